/*
 * An enemy Sprite that paces left and right between minX and maxX and hurts game.luntik on
 * contact. draw stores its screen position in centerX and bottomY, which update then uses for the
 * hit probes, and jitters it while shake is above 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Coin extends Sprite implements KeySet {

    public int animTick = 0;
    public int animStep = 0;
    public int frameCount = 2;
    public int frameWidth = 50;
    public int frameHeight = 37;
    public int minX;
    public int maxX;
    public int nextX = 0;

    public Coin(int pX, int pY, GameScreen game) {
        super(pX, pY, KeySet.spriteSizes[4], KeySet.spriteSizes[5], 2);
        shownHealth = 75;
        setState(2);
        // dir holds the walking direction, +1 or -1, picked from GameScreen.randomInt.
        dir = GameScreen.randomInt(2) - 1 == 0 ? 1 : -1;
    }

    public final void draw(Graphics g) {
        centerX = x - owner.cameraX;
        bottomY = y - owner.cameraY;
        jitterX = 0;
        jitterY = 0;
        if (shake > 0) {
            jitterX = GameScreen.randomInt(3) - 1;
            jitterY = GameScreen.randomInt(3) - 1;
            --shake;
        }
        switch (state) {
            case 2: {
                int frameIndex=animTick / 100;
                if (frameCount == 15) {
                    frameIndex = 3;
                }
                g.setClip(centerX - frameWidth / 2 + jitterX, bottomY - frameHeight + jitterY, frameWidth, frameHeight);
                // The strip in coinFrames[0] has frames 50 pixels wide; frameCount 15 would pin
                // the frame to 3.
                g.drawImage(owner.coinFrames[0], centerX - frameWidth / 2 - frameIndex * frameWidth + jitterX, bottomY - frameHeight + jitterY, 0);
                break;
            }
            default: {
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    public final void update() {
        switch (state) {
            case 2: {
                animStep = 50;
                // The probes sit 19 pixels either side of centre and 23 above the bottom, using
                // the position saved by the last draw.
                if (owner.luntik.contains(centerX - 19, bottomY - 23) || owner.luntik.contains(centerX + 19, bottomY - 23)) {
                    owner.luntik.takeDamage(1);
                }
                if (shake == 0) {
                    animTick += animStep;
                }
                // With animTick advancing 50 per update and frameCount 2, animTick wraps every 4
                // updates and that update skips the step; only a frameCount above 5 switches to
                // state 4.
                if (animTick / 100 == frameCount) {
                    if (frameCount > 5) {
                        dead = true;
                        setState(4);
                    }
                    animTick = 0;
                    break;
                }
                moveX(dir);
                break;
            }
            default: {
            }
        }
    }

    public final void setState(int newState) {
        animTick = 0;
        super.setState(newState);
    }

    private void moveX(int direction) {
        if (direction == 0 || shake > 0) {
            return;
        }
        nextX = x;
        nextX += 2 * dir;
        // Turns around without moving when the next 2-pixel step would put an edge at or past a
        // frameCount.
        if (nextX + frameWidth / 2 >= maxX && dir == 1) {
            dir = -1;
            return;
        }
        if (nextX - frameWidth / 2 <= minX && dir == -1) {
            dir = 1;
            return;
        }
        x = nextX;
    }
}
