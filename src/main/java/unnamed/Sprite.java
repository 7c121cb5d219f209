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

	public int index = 0;

	public long startTime = 0;


	/** Bounds */

	public int x, y, width, height, centerX, bottomY;

	/** Modes */

	public int state = 0;

	/** Animation */

	public int count = 0, frame = 0;

	/** Physics */

	public int delay = 0;

	public boolean active = false;

	/** Data */

	public int hits = 0;

	public int misses = 0;

	public int level = 0;

	public int cellW, cellH;

	public Block previous = null;

	/** Platform below the sprite. */

	public Block target = null;

	/** Platform landed on. */

	public Block current = null;

	public int phase = 0;
	public int frames = 0;

	/**
	 * The index argument is ignored; the index field stays 0.
	 */
	public Sprite(int x, int y, int width, int height, int index) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void update() {
		switch (state) {
		case 0: // Falling
			// Frame doubles as fall speed, growing by one each tick up to 10.
			y += frame;
			cellW = x / 14;
			cellH = y / 14;
			target = owner.platformAt(x, y + 5);

			frame++;
			if (frame > 10) {
				frame = 10;
			}

			// Lands only on a platform different from the previous one, so it does not land again
			// on the block it just left.
			if (previous != target && frame >= 0 && target != null) {
				// Above level 20 landing enters state 6 instead of 1.
				setState(level > 20 ? 6 : 1);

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

	public final void reset(int frame) {
		// Already falling: the speed stays unchanged.
		if (state == 0) {
			return;
		}

		setState(0);
		this.frame = frame;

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
