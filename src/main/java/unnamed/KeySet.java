package unnamed;

/** Contains key codes for keypresses. */
public interface KeySet 
{
	/**
	 * Ten fixed key codes; their meaning is set where they are used.
	 */
	public final static int[] keyCodes = {33, 46, 47, 48, 50, 37, 36, 35, 27, 38};
}
