package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A falling actor that stops on the first new platform found below it through the owner.
 */
public class Sprite implements KeySet
{
	/**
	 * Must be set before update is called.
	 */
	public static GameScreen owner;

	/** States */

	public int shake = 0;

	public long startTime = 0;


	/** Bounds */

	public int x, y, width, height, centerX, bottomY;

	/** Modes */

	public int state = 0;

	/** Animation */

	public int dir = 0, fallSpeed = 0;

	/** Physics */

	public int shownHealth = 0;

	public boolean dead = false;

	/** Data */

	public int frameTick = 0;

	public int side = 0;

	public int fallTicks = 0;

	public int col, row;

	public Block previous = null;

	/** Platform below the sprite. */

	public Block target = null;

	/** Platform landed on. */

	public Block current = null;

	public int jitterX = 0;
	public int jitterY = 0;

	/**
	 * The kind argument is ignored.
	 */
	public Sprite(int x, int y, int width, int height, int kind) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void update() {
		switch (state) {
		case 0: // Falling
			// The fall speed grows by one each tick up to 10.
			y += fallSpeed;
			col = x / 14;
			row = y / 14;
			target = owner.platformAt(x, y + 5);

			fallSpeed++;
			if (fallSpeed > 10) {
				fallSpeed = 10;
			}

			// Lands only on a platform different from the previous one, so it does not land again
			// on the block it just left.
			if (previous != target && fallSpeed >= 0 && target != null) {
				// After more than 20 falling updates, landing enters state 6 instead of 1.
				setState(fallTicks > 20 ? 6 : 1);

				y = target.y;

				current = target;
				current.bump();

				previous = target;
			} else {
				previous = target;
			}
			break;

		default:
			break;
		}
	}

	public void draw(Graphics graphics) {
	}


	public void setState(int state) {
		this.state = state;
	}

	/** Returns to the falling state with the given fall speed. */

	public final void reset(int fallSpeed) {
		// Already falling: the speed stays unchanged.
		if (state == 0) {
			return;
		}

		setState(0);
		this.fallSpeed = fallSpeed;

		current = null;
		previous = null;

	}



	/** Checks whether the point lies within the sprite's bounds. */

	public final boolean contains(int x, int y) {
		if (x > centerX-width/2 && x < centerX+width/2 && y > bottomY-height && y < bottomY) {
			return true;
		}

		return false;
	}
}
