package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Patrolling enemy that moves vertically between minY and maxY, snapped to one side of a
 * 128-pixel-wide screen, and fires Effects on a timer.
 */
public final class Walker extends Sprite implements KeySet {

	public int animTick = 0;

	public int animStep = 0;
	public int frameCount = 2;

	public int frameWidth = 27;

	public int frameHeight = 38;

	public int minY;
	public int maxY;

	public int facing = 0;
	public boolean canShoot;

	public int pauseTimer;

	public Walker(int pX, int pY, GameScreen o2) {
		super(pX, pY, spriteSizes[8], spriteSizes[9], 4);
		this.canShoot = true;
		// Spawns left of x 32 stick to the left edge facing 0; all others stick to the right edge
		// facing 1, half a sprite width in from it.
		if (this.x < 32) {
			this.x = this.frameWidth / 2;
			this.facing = 0;
		}
		else {
			this.x = 128 - this.frameWidth / 2;
			this.facing = 1;
		}
		this.shownHealth = 40;
		this.setState(2);
		this.randomizeDirection();
	}

	private void randomizeDirection() {
		this.dir = ((GameScreen.randomInt(2) - 1 == 0) ? 1 : -1);
	}

	public final void draw(Graphics g) {
		this.centerX = this.x - owner.cameraX;
		this.bottomY = this.y - owner.cameraY;
		switch (state) {
		case 2: {
			// Each frame lasts 100 ticks; at 50 per update that is two updates per frame, capped
			// at frame 6.
			int n = this.animTick / 100;
			if (n > 6) {
				n = 6;
			}
			if (this.frameCount == 15) {
				n = 3;
			}
			g.setClip(this.centerX - this.frameWidth / 2 + this.jitterX, this.bottomY - this.frameHeight + this.jitterY, this.frameWidth, this.frameHeight);
			g.drawImage(owner.kukaFrames[this.facing], this.centerX - this.frameWidth / 2 - n * this.frameWidth + this.jitterX, this.bottomY - this.frameHeight + this.jitterY, 0);
			break;
		}
		}
		g.setClip(0, 0, 128, 128);
	}

	public final void update() {
		if (this.pauseTimer > 0) {
			--this.pauseTimer;
			if (this.pauseTimer == 0) {
				this.randomizeDirection();
			}
			this.animTick = 0;
		}
		switch (this.state) {
		case 2: {
			this.animStep = 50;
			if (this.shake == 0) {
				this.animTick += this.animStep;
			}
			// Wraps after frameCount frames, e.g. 2 frames reset at animTick 200.
			if (this.animTick / 100 == this.frameCount) {
				this.animTick = 0;
			}
			this.move(this.dir);
			break;
		}
		}
	}

	public final void setState(int animTick) {
		this.animTick = 0;
		super.setState(animTick);
	}

	private void fireShot() {
		if (this.canShoot) {
			owner.pickups.addElement(new Effect(this.x + this.jitterX, this.y - 5, 0, owner));
		}
	}

	private void move(int d) {
		// No movement or shooting while shake is positive or a pause is running.
		if (d == 0 || this.shake > 0 || this.pauseTimer > 0) {
			return;
		}
		// shoot again after a random delay of 2 to 5.5 seconds
		if (owner.now > this.startTime) {
			this.fireShot();
			this.startTime = owner.now + GameScreen.randomInt(8) * 500 + 2000L;
		}
		if (this.y < 0 || this.y > owner.levelPixelHeight) {
			this.dir = -this.dir;
		}
		// Reaching minY or maxY reverses direction and skips that step.
		if (this.y < this.minY && this.dir == -1) {
			this.dir = 1;
			return;
		}
		if (this.y > this.maxY && this.dir == 1) {
			this.dir = -1;
			return;
		}
		// Moves 3 pixels per update in the current direction.
		this.y += 3 * this.dir;
	}

}
