package unnamed;

/** Holds the sprite sizes. */
public interface KeySet 
{
	/**
	 * Width and height of each sprite kind, two entries per kind.
	 */
	public final static int[] spriteSizes = {33, 46, 47, 48, 50, 37, 36, 35, 27, 38};
}
