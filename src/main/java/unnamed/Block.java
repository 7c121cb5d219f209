/*
 * Platforms laid out on 14-pixel tiles and sharing one static game reference: type 0 is fixed, 1
 * slides sideways, 3 moves up and down, 2 plays an animation after a bump and then goes undrawn
 * for a while, and 6 is fixed and ignores bumps. update sets the draw box and runs the type's
 * motion, moving game.luntik along whenever the Sprite's current points at this block. paint draws
 * the type's image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Block implements KeySet {

    public static GameScreen game;
    public int col;
    public int row;
    public int minY;
    public int maxY;
    public int centerX;
    public int y;
    public int speed;
    public int type;
    public int dir = 1;
    public int jitterX;
    public int jitterY;
    public int timer = 0;
    public int phase = 0;
    public int drawX;
    public int drawY;
    public int drawW;
    public int drawH;
    public int shake = 0;
    public long deadline = 0;

    public Block(int col, int row, int minRow, int maxRow, int speed, int type) {
        this.col = col;
        this.row = row;
        // minY and maxY are tile centres in pixels, for example row 3 gives 49; type 1 uses them
        // as x limits and type 3 as y limits.
        minY = minRow * 14 + 7;
        maxY = maxRow * 14 + 7;
        this.type = type;
        this.speed = speed;
        centerX = this.col * 14 + 7;
        y = this.row * 14;
        phase = 0;
    }

    public final void update() {
        switch (type) {
            case 0: {
                drawX = centerX - 14;
                drawY = y;
                drawW = 28;
                drawH = 16;
                break;
            }
            case 1: {
                drawX = centerX - 10;
                drawY = y;
                drawW = 20;
                drawH = 16;
                moveSideways();
                break;
            }
            case 2: {
                drawX = centerX - 14;
                drawY = y;
                drawW = 28;
                drawH = 16;
                springPhase();
                break;
            }
            case 3: {
                drawX = centerX - 10;
                drawY = y;
                drawW = 20;
                drawH = 26;
                moveVertically();
                break;
            }
            case 6: {
                drawX = 0;
                drawY = y;
                drawW = 18;
                drawH = 16;
                break;
            }
            default: {
            }
        }
        // bump pushes the block down 3 and sets shake to 3; the next three updates lift it one
        // pixel each, so it returns to where it was.
        if (shake > 0) {
            y--;
            shake--;
            if (game.luntik.current == this) {
                game.luntik.y--;
            }
        }
    }

    private void moveSideways() {
        centerX += speed * dir;
        if (game.luntik.current == this) {
            game.luntik.x += speed * dir;
        }
        if (dir == 1) {
            // Reverses once the block's edge reaches the limit: with centerX 100, drawW 20 and
            // maxY 105, the right edge at 110 is past it and dir flips to -1.
            if (centerX + drawW / 2 < maxY) {
                return;
            }
            dir = -1;
        } else {
            if (centerX - drawW / 2 > minY) {
                return;
            }
            dir = 1;
        }
    }

    private void moveVertically() {
        y += speed * dir;
        if (game.luntik.current == this) {
            // A carried game.luntik is snapped to the block's y rather than moved by the same
            // step.
            game.luntik.y = y;
        }
        if (dir == 1) {
            if (y + drawH / 2 < maxY) {
                return;
            }
            dir = -1;
        } else {
            if (y - drawH / 2 > minY) {
                return;
            }
            dir = 1;
        }
    }

    private void springPhase() {
        // Phase 1 waits for the deadline, then advances timer by 50 per update until timer / 100
        // equals the frame count of platformFrames[1]; a 136-pixel-wide sheet gives 4 frames,
        // reached after 8 updates.
        if (phase == 1 && deadline <= game.now) {
            if (game.luntik.current == this && game.luntik.state != 0) {
                // During the animation, a carried game.luntik in any state other than 0 gets its
                // fallTicks set to 0.
                game.luntik.fallTicks = 0;
            }
            timer += 50;
            // one animation frame is 34 pixels wide
            if (timer / 100 == game.platformFrames[1].getWidth() / 34) {
                phase = 2;
                deadline = game.now;
            }
        }
        if (phase == 2) {
            timer++;
            // Phase 2 keeps the block undrawn until game.now is more than 5000 past the moment
            // phase 2 began, then returns it to phase 0.
            if (game.now - deadline > 5000) {
                phase = 0;
                timer = 0;
            }
        }
    }

    public final void bump() {
        // A block that is already shaking, or is of type 6, ignores bumps, so repeated hits do not
        // stack the 3-pixel push.
        if (shake > 0 || type == 6) {
            return;
        }
        y += 3;
        shake += 3;
        if (game.luntik.current == this) {
            game.luntik.y += 3;
        }
        // Type 2 only starts its countdown while game.exiting is false; otherwise a bump just
        // shakes it.
        if (type == 2 && !game.exiting) {
            phase = 1;
            deadline = game.now + 800;
        }
    }

    public final void paint(Graphics g) {
        switch (type) {
            case 0: {
                if (game.levelIndex < 6) {
                    g.setClip(centerX - game.cameraX - 17, y - game.cameraY, 34, 18);
                    g.drawImage(game.platformFrames[1], centerX - game.cameraX - 17, y - game.cameraY, 0);
                } else {
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(game.bushImage, centerX - game.cameraX - 20, y - game.cameraY - 4, 0);
                }
                break;
            }
            case 1: {
                g.setClip(centerX - game.cameraX - 18, y - game.cameraY, 36, 16);
                g.drawImage(game.platformFrames[2], centerX - game.cameraX - 18, y - game.cameraY - timer / 100 * 16, 0);
                break;
            }
            case 2: {
                if (phase >= 2) {
                    break;
                }
                jitterX = 0;
                jitterY = 0;
                // Before its deadline, and only while game.state is 2, a bumped type 2 block is
                // drawn jittered by offsets from GameScreen.randomInt(2) - 1 on each paint.
                if (deadline > game.now && phase == 1 && game.state == 2) {
                    jitterX = GameScreen.randomInt(2) - 1;
                    jitterY = GameScreen.randomInt(2) - 1;
                }
                g.setClip(centerX - game.cameraX - 17 + jitterX, y - game.cameraY + jitterY, 34, 18);
                // The strip is shifted left 34 pixels per animation frame under a 34-pixel clip,
                // so one frame shows at a time.
                g.drawImage(game.platformFrames[1], centerX - game.cameraX - 17 - (timer / 100) * 34 + jitterX, y - game.cameraY + jitterY, 0);
                break;
            }
            case 3: {
                g.setClip(centerX - game.cameraX - 18, y - game.cameraY, 36, 16);
                g.drawImage(game.platformFrames[2], centerX - game.cameraX - 18, y - game.cameraY - timer / 100 * 16, 0);
                break;
            }
            case 6: {
                g.setClip(0, 0, 128, 128);
                g.drawImage(game.hillImage, centerX - game.cameraX - 15, y - game.cameraY, 0);
                break;
            }
            default: {
            }
        }
    }
}
