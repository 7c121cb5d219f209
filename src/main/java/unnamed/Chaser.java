/*
 * Enemy that descends toward the hero and hurts it on contact, drawn hanging from a vertical line
 * that starts at the screen top. update advances a tick counter, tests contact once per cycle,
 * then calls chase to move. A positive shake, counted down in draw, freezes all three. The contact
 * test uses the screen position from the last draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Chaser extends Sprite implements KeySet {

	public int animTick = 0;

	public int animStep = 0;
	public int frameCount = 3;

	public int direction;

	public int frameWidth = 36;

	public int frameHeight = 35;

	public int dashesLeft = 0;
	public int dashStep = 0;
	public int lastX;

	public Chaser(int pX, int pY, GameScreen o) {
		super(pX, pY, spriteSizes[6], spriteSizes[7], 3);
		this.lastX = 0;
		this.shownHealth = 50;
		this.setState(2);
		this.dir = ((GameScreen.randomInt(2) - 1 == 0) ? 1 : -1);
		this.direction = 1;
	}

	public final void draw(Graphics g) {
		this.centerX = this.x - owner.cameraX;
		this.bottomY = this.y - owner.cameraY;
		this.jitterX = 0;
		this.jitterY = 0;
		if (this.shake > 0) {
			this.jitterX = GameScreen.randomInt(3) - 1;
			this.jitterY = GameScreen.randomInt(3) - 1;
			--this.shake;
		}
		switch (this.state) {
		case 2: {
			// The line is drawn only while the frame's top edge lies below the screen top.
			if (this.bottomY > 0 && this.bottomY - this.frameHeight > 0) {
				g.setClip(0, 0, 128, 128);
				g.setColor(16777215);
				g.fillRect(this.centerX - 1, 0, 2, this.bottomY - this.frameHeight);
			}
			g.setClip(this.centerX - this.frameWidth / 2 + this.jitterX, this.bottomY - this.frameHeight + this.jitterY, this.frameWidth, this.frameHeight);
			// The offset term is zero, so the first frame of the image is always shown.
			g.drawImage(owner.chaserImage, this.centerX - this.frameWidth / 2 - 0 * this.frameWidth + this.jitterX, this.bottomY - this.frameHeight + this.jitterY, 0);
			break;
		}
		}
		g.setClip(0, 0, 128, 128);
	}

	public final void update() {
		switch (this.state) {
		case 2: {
			this.animStep = 50;
			// Contact is tested only at animTick 200 and not while shaking.
			if (this.animTick == 200 && this.shake == 0 && owner.luntik.contains(this.centerX, this.bottomY - 8)) {
				owner.luntik.reset(-6);
				owner.luntik.takeDamage(5);
			}
			if (this.shake == 0) {
				this.animTick += this.animStep;
			}
			// With frameCount 3 and a step of 50, animTick wraps at 300, giving a six-update cycle
			// in which contact is tested once; the wrapping update skips dashing and chasing.
			if (this.animTick / 100 == this.frameCount) {
				if (this.frameCount > 5) {
					super.dead = true;
					this.setState(4);
				}
				this.animTick = 0;
				break;
			}
			if (this.dashesLeft > 0 && this.animTick >= 400) {
				--this.dashesLeft;
				this.x += this.dashStep * 3;
			}
			this.chase(this.dir);
			break;
		}
		}
	}

	public final void setState(int animTick) {
		this.animTick = 0;
		super.setState(animTick);
	}

	private void chase(int d) {
		if (d == 0 || this.shake > 0) {
			return;
		}
		this.lastX = this.x;
		// When the chaser is more than 85 pixels above the hero, the gap is clamped to 128 and it
		// moves 2 sideways per update while in a different 14-pixel column.
		if (owner.luntik.y - this.y > 85) {
			if (owner.luntik.y - this.y > 128) {
				this.y = owner.luntik.y - 128;
			}
			if (this.direction < 0) {
				this.direction = 1;
			}
			if (this.x < 0 || this.x > 128) {
				this.dir = -this.dir;
			}
			this.col = this.x / 14;
			if (owner.luntik.col != this.col) {
				this.lastX += 2 * this.dir;
			}
		}
		else {
			// When closer, direction turns -1 once the hero is less than frameHeight/2 (17) below,
			// and the chaser then climbs 4 per update; otherwise it descends 2.
			if (owner.luntik.y < this.y) {
				this.direction = -1;
			}
			if (this.y + this.frameHeight / 2 > owner.luntik.y) {
				this.direction = -1;
			}
			if (this.direction > 0) {
				this.y += 2 * this.direction;
			}
			else {
				this.y += 4 * this.direction;
			}
		}
		this.x = this.lastX;
	}

}
