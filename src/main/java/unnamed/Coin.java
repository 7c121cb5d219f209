/*
 * An enemy Sprite that paces left and right between minX and maxX and hurts game.luntik on
 * contact. draw stores its screen position in centerX and bottomY, which update then uses for the
 * hit probes, and jitters it while index is above 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Coin extends Sprite implements KeySet {

    public int timer = 0;
    public int step2 = 0;
    public int limit = 2;
    public int width6 = 50;
    public int height6 = 37;
    public int minX;
    public int maxX;
    public int nextX = 0;

    public Coin(int COL, int ROW, GameScreen game) {
        super(COL, ROW, KeySet.keyCodes[4], KeySet.keyCodes[5], 2);
        delay = 75;
        setState(2);
        // count holds the walking direction, +1 or -1, picked from GameScreen.randomInt.
        count = GameScreen.randomInt(2) - 1 == 0 ? 1 : -1;
    }

    public final void draw(Graphics g) {
        centerX = x - owner.cameraX;
        bottomY = y - owner.cameraY;
        phase = 0;
        frames = 0;
        if (index > 0) {
            phase = GameScreen.randomInt(3) - 1;
            frames = GameScreen.randomInt(3) - 1;
            --index;
        }
        switch (state) {
            case 2: {
                int anime=timer / 100;
                if (limit == 15) {
                    anime = 3;
                }
                g.setClip(centerX - width6 / 2 + phase, bottomY - height6 + frames, width6, height6);
                // The strip in playerIcons[0] has frames 50 pixels wide; limit 15 would pin the
                // frame to 3.
                g.drawImage(owner.playerIcons[0], centerX - width6 / 2 - anime * width6 + phase, bottomY - height6 + frames, 0);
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
                step2 = 50;
                // The probes sit 19 pixels either side of centre and 23 above the bottom, using
                // the position saved by the last draw.
                if (owner.luntik.contains(centerX - 19, bottomY - 23) || owner.luntik.contains(centerX + 19, bottomY - 23)) {
                    owner.luntik.takeDamage(1);
                }
                if (index == 0) {
                    timer += step2;
                }
                // With timer advancing 50 per update and limit 2, the timer wraps every 4 updates
                // and that update skips the step; only a limit above 5 switches to state 4.
                if (timer / 100 == limit) {
                    if (limit > 5) {
                        active = true;
                        setState(4);
                    }
                    timer = 0;
                    break;
                }
                moveX(count);
                break;
            }
            default: {
            }
        }
    }

    public final void setState(int newState) {
        timer = 0;
        super.setState(newState);
    }

    private void moveX(int direction) {
        if (direction == 0 || index > 0) {
            return;
        }
        nextX = x;
        nextX += 2 * count;
        // Turns around without moving when the next 2-pixel step would put an edge at or past a
        // limit.
        if (nextX + width6 / 2 >= maxX && count == 1) {
            count = -1;
            return;
        }
        if (nextX - width6 / 2 <= minX && count == -1) {
            count = 1;
            return;
        }
        x = nextX;
    }
}
