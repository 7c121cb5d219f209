/*
 * Enemy that flies back and forth across the 128-pixel width and up and down in a band 56 pixels
 * above and below its start, hurting the hero on overlap. update advances a two-frame animation,
 * tests the overlap once per cycle, sometimes rerolls speed and then moves. draw picks the frame
 * from animTick and jitters on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Flyer extends Sprite implements KeySet {

	public int animTick = 0;

	public int animStep = 0;

	public int frameCount = 2;
	public int minY;
	public int maxY;
	public int speed;
	public int verticalVelocity;

	public int frameWidth = 34;

	public int frameHeight = 35;

	public Flyer(int pX, int pY, GameScreen o) {
		super(pX, pY, spriteSizes[2], spriteSizes[3], 1);
		this.minY = this.y - 56;
		this.maxY = this.y + 56;
		this.setState(2);
		this.speed = 3;
		this.randomizeDirection();
		this.shownHealth = 10;
	}

	public final void draw(Graphics g) {
		this.centerX = this.x;
		this.bottomY = this.y - owner.cameraY;
		this.jitterX = GameScreen.randomInt(3) - 1;
		this.jitterY = GameScreen.randomInt(3) - 1;
		--this.shake;
		switch (this.state) {
		case 2: {
			g.setClip(this.centerX - this.frameWidth / 2 + this.jitterX, this.bottomY - this.frameHeight + this.jitterY, this.frameWidth, this.frameHeight);
			// The frame is animTick/100, so 70 and 0 show frame 0 and 140 shows frame 1.
			g.drawImage(owner.flyerImage, this.centerX - this.frameWidth / 2 - this.animTick / 100 * this.frameWidth + this.jitterX, this.bottomY - this.frameHeight + this.jitterY, 0);
			break;
		}
		}
	}

	public final void update() {
		switch (this.state) {
		case 2: {
			this.animStep = 70;
			this.animTick += this.animStep;
			// animTick goes 70, 140, then 210, which wraps to 0, so this test runs once every
			// three updates; both boxes are the central half-width, half-height part of each
			// frame, in world coordinates.
			if (this.animTick == 70 && GameScreen.overlaps(owner.luntik.x - owner.luntik.frameWidth / 4, owner.luntik.y - 3 * owner.luntik.frameHeight / 4, owner.luntik.frameWidth / 2, owner.luntik.frameHeight / 2, this.x - this.frameWidth / 4, this.y - 3 * this.frameHeight / 4, this.frameWidth / 2, this.frameHeight / 2)) {
				owner.luntik.reset(-6);
				owner.luntik.takeDamage(1);
			}
			if (this.animTick / 100 == this.frameCount) {
				this.animTick = 0;
			}
			if (GameScreen.randomInt(10) == 5) {
				this.speed = GameScreen.randomInt(4);
			}
			// speed scales both axes, so horizontal and vertical steps change together.
			this.x += this.dir * this.speed;
			this.y += this.verticalVelocity * this.speed;
			if (this.x < 0 || this.x > 128) {
				// Past either side, dir is set to point back inside.
				this.dir = this.x < 0 ? 1 : -1;
			}
			// Leaving the band turns the flyer back toward it only after moving one more step.
			if (this.y < this.minY || this.y > this.maxY) {
				this.verticalVelocity = this.y < this.minY ? 1 : -1;
			}
			break;
		}
		}
	}

	public final void setState(int animTick) {
		this.animTick = 0;
		super.setState(animTick);
	}

	private void randomizeDirection() {
		this.dir = ((GameScreen.randomInt(2) - 1 == 0) ? 1 : -1);
		this.verticalVelocity = ((GameScreen.randomInt(2) - 1 == 0) ? 1 : -1);
	}

}
