/*
 * Player character that walks left or right on a 128-pixel-wide screen, runs animation states and
 * tracks health and lives. update returns at once while an Effect is held. Otherwise it calls the
 * base update, eases shownHealth toward health, handles respawning, moves, then advances the
 * current state's animation. draw reads the frame counter that update advances. takeDamage only
 * lowers health, so damage shows over later updates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player character; shownHealth is the displayed health that moves 2 per update toward health, and time
 * runs out when it reaches 0.
 */
public final class Hero extends Sprite implements KeySet {

	public int frameWidth;

	public int frameHeight;

	public int startX;
	public int startY;

	public int health;

	public Effect heldEffect;

	public int nextX;

	public boolean respawning;

	public int isMain;

	public Hero(int pX, int pY, int n, GameScreen gs) {
		super(pX, pY, 44, 49, 0);
		this.frameWidth = 32;
		this.frameHeight = 36;
		this.startX = pX;
		this.startY = pY;
		this.setState(0);
		this.dir = 1;
		this.shownHealth = 100;
		this.health = this.shownHealth;
	}

	public final void update() {
		if (this.heldEffect != null) {
			return;
		}
		super.update();
		if (this.row >= owner.levelHeight) {
			this.setState(1);
		}
		// A hit of 10 from 100 takes five updates to show as 90.
		if (this.health < this.shownHealth) {
			this.shownHealth -= 2;
			if (this.shownHealth <= 0) {
				owner.timeUp = true;
				owner.startDialog(0);
			}
		}
		if (this.health > this.shownHealth) {
			this.shownHealth += 2;
		}
		// side picks the left or right image strip; a dir of 0 keeps the last one.
		if (this.dir == -1) {
			this.side = 0;
		}
		if (this.dir == 1) {
			this.side = 1;
		}
		// while respawning, spend a life or end the game when none are left
		if (this.respawning) {
			if (owner.lives > 1) {
				owner.lives--;
				this.respawn();
				return;
			}
			// With one life left this update sets timeUp; a later update that still finds
			// respawning with no lives calls owner.setState(121).
			if (owner.lives == 1) {
				owner.lives--;
				owner.timeUp = true;
				return;
			}
			if (owner.lives == 0) {
				owner.setState(121);
			}
			return;
		}
		this.tryMove(this.dir);
		// Without a platform 5 pixels below, reset(-2) is applied every update.
		if (owner.platformAt(this.x, this.y + 5) == null) {
			this.reset(-2);
		}
		switch (this.state) {
		case 0: {
			this.frameTick += 16;
			if (this.frameTick / 100 == owner.luntikFrames[2].getWidth() / 42) {
				this.frameTick = 0;
			}
			// In state 0 with a positive fallSpeed, fallTicks counts updates; at 17 or more, draw
			// switches to the single 44-wide image.
			if (this.fallSpeed > 0) {
				++this.fallTicks;
				return;
			}
			break;
		}
		case 1: {
			if (this.dir != 0) {
				this.setState(2);
			}
			if (super.current == null) {
				super.current = owner.platformAt(this.x, this.y + 5);
				break;
			}
			break;
		}
		case 2: {
			this.frameTick += 50;
			// Frames are frameWidth wide; frameTick climbs 50 per update, so each frame shows for two
			// updates.
			if (this.frameTick / 100 == owner.luntikFrames[this.side].getWidth() / this.frameWidth) {
				this.frameTick = 0;
			}
			if (this.dir == 0) {
				this.setState(1);
			}
			if (super.current == null) {
				super.current = owner.platformAt(this.x, this.y + 5);
				break;
			}
			break;
		}
		case 6: {
			this.frameTick += 20;
			if (this.frameTick / 100 == owner.luntikFrames[3].getWidth() / 44) {
				// Each wrap restarts at frame 1, not 0, and is counted in fallTicks; after more
				// than three wraps the hero stands again and loses 10 health.
				this.frameTick = 100;
				++this.fallTicks;
				if (this.fallTicks > 3) {
					this.fallTicks = 0;
					this.setState(1);
					this.takeDamage(10);
				}
			}
			break;
		}
		}
	}

	private void tryMove(int dir) {
		if (dir == 0 || this.state == 4 || this.heldEffect != null) {
			return;
		}
		// Standing on a platform of type 1 or 3 blocks walking.
		if (super.current != null && (super.current.type == 1 || super.current.type == 3)) {
			return;
		}
		this.nextX = this.x;
		// A step is 3 pixels; with frameWidth 32 the quarter is 8, so x stays within 9 to 119.
		this.nextX += 3 * dir;
		// A step is taken only if a quarter of frameWidth stays inside the 128-pixel screen on both
		// sides.
		if (this.nextX - (this.frameWidth >> 2) > 0 && this.nextX + (this.frameWidth >> 2) < 128) {
			this.x = this.nextX;
		}
	}

	private void respawn() {
		this.respawning = false;
		this.x = this.startX;
		this.y = this.startY;
		this.dir = 1;
		this.side = 1;
		// state is assigned directly, so setState's frameTick reset is skipped.
		this.state = 1;
		owner.updateCamera();
		owner.setState(2);
	}

	public final void setState(int i) {
		this.frameTick = 0;
		super.setState(i);
		switch (i) {
		case 0: {
			this.fallSpeed = 0;
			break;
		}
		case 1:
		case 2: {
			break;
		}
		}
	}

	public final void jump(int n) {
		this.fallTicks = 0;
		this.reset(n);
		// Clearing current makes states 1 and 2 look up the platform below again.
		super.current = null;
	}

	public final void draw(Graphics graphics) {
		this.centerX = this.x - owner.cameraX;
		this.bottomY = this.y - owner.cameraY;
		// While timerStart is later than now, the hero is not drawn when framesDelay/100 is 0 or
		// 2.
		if (owner.timerStart > owner.now && (owner.framesDelay / 100 == 2 || owner.framesDelay / 100 == 0)) {
			return;
		}
		switch (this.state) {
		case 0: {
			if (this.fallTicks < 17) {
				graphics.setClip(this.centerX - 21, this.bottomY - 37, 42, 37);
				graphics.drawImage(owner.luntikFrames[2], this.centerX - 21 - this.frameTick / 100 * 42, this.bottomY - 37, 0);
				break;
			}
			graphics.setClip(this.centerX - 22, this.bottomY - 34, 44, 34);
			graphics.drawImage(owner.luntikFrames[3], this.centerX - 22, this.bottomY - 34, 0);
			break;
		}
		case 1: {
			graphics.setClip(this.centerX - this.frameWidth / 2, this.bottomY - this.frameHeight, this.frameWidth, this.frameHeight);
			// Standing uses frame 3 of the side's strip.
			graphics.drawImage(owner.luntikFrames[this.side], this.centerX - this.frameWidth / 2 - 3 * this.frameWidth, this.bottomY - this.frameHeight, 0);
			break;
		}
		case 2: {
			graphics.setClip(this.centerX - this.frameWidth / 2, this.bottomY - this.frameHeight, this.frameWidth, this.frameHeight);
			graphics.drawImage(owner.luntikFrames[this.side], this.centerX - this.frameWidth / 2 - this.frameTick / 100 * this.frameWidth, this.bottomY - this.frameHeight, 0);
			break;
		}
		case 6: {
			graphics.setClip(this.centerX - 22, this.bottomY - 34, 44, 34);
			graphics.drawImage(owner.luntikFrames[3], this.centerX - 22 - this.frameTick / 100 * 44, this.bottomY - 34, 0);
			break;
		}
		}
	}

	public final void takeDamage(int s) {
		this.health -= s;
	}

}
