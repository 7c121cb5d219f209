/*
 * Level items placed on a 14-pixel grid and chosen by kind: kind 0 opens a dialog, 1 and 3 are
 * pickups that hide for a while after use, 2 only reports overlap through game.showExitHint, 4 to
 * 6 add score once, and 7 is an animated hazard. update tests the point 10 pixels above
 * game.luntik's position against the item's box and applies the effect to GameScreen fields. paint
 * draws with the camera offset and skips hidden items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Letter implements KeySet {

    public int x;
    public int y;
    public GameScreen game;
    public int kind;
    public int dialogNumber = 0;
    public int anim = 0;
    public int width;
    public int height;
    public boolean taken = false;
    public boolean visible = true;
    public long expireAt = 0;
    public int[] bobOffsets = {0, -2, -4, -5, -5, -4, -2};
    /**
     * frameTable maps each animation step of kind 7 to a hazardFrames index; only steps 1 to 5
     * show a frame other than 0.
     */
    public int[] frameTable = {0, 1, 2, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int frameCount = 4;

    public Letter(int col, int row, int kind, GameScreen game) {
        this.game = game;
        x = col * 14;
        y = row * 14;
        this.kind = kind;
        // Each kind shifts the tile origin and sets its own box size; for example kind 2 at column
        // 10, row 5 gets x 122, y 34 and a 59 by 66 box.
        switch (this.kind) {
            case 0: {
                y -= 12;
                width = 17;
                height = 33;
                break;
            }
            case 2: {
                x -= 18;
                y -= 36;
                width = 59;
                height = 66;
                break;
            }
            case 7: {
                width = 26;
                height = 26;
                x -= 3;
                // Kind 7 starts its table at a random step from GameScreen.randomInt, so separate
                // hazards need not pulse in step.
                anim = GameScreen.randomInt(frameTable.length - 1) * 100;
                x -= 5;
                y -= 5;
                return;
            }
            default: {
                x -= 4;
                y -= 5;
                width = 23;
                height = 20;
                break;
            }
        }
    }

    public final void update() {
        // Hidden while game.now is before expireAt; expireAt starts at 0, so an item stays visible
        // until a timed pickup sets it.
        visible = expireAt <= game.now;
        switch (kind) {
            case 0: {
                frameCount = 1;
                // anim counts in hundredths of a step; with frameCount 1 it wraps at 100, so paint
                // always uses offset 0 of dialogItemImage.
                anim += 50;
                if (anim / 100 == frameCount) {
                    anim = 0;
                }
                if (contains(game.luntik.x, game.luntik.y - 10)) {
                    // Setting taken makes contains return false from now on, so the dialog starts
                    // only once.
                    game.startDialog(dialogNumber);
                    taken = true;
                    return;
                }
                break;
            }
            case 1: {
                anim += 50;
                // Adding 50 per update holds each bobOffsets entry for two updates, a 14-update
                // cycle, and the wrap keeps anim / 100 a valid index for paint.
                if (anim / 100 == bobOffsets.length) {
                    anim = 0;
                }
                if (contains(game.luntik.x, game.luntik.y - 10) && visible) {
                    // Hiding for 10000 units of game.now makes this a pickup that comes back
                    // rather than one that is used up.
                    game.invincibleTimer = 10;
                    expireAt = game.now + 10000;
                    return;
                }
                break;
            }
            case 2: {
                game.showExitHint = false;
                // showExitHint is cleared and set again on every update, so it is true only while
                // game.luntik overlaps the box.
                if (contains(game.luntik.x, game.luntik.y - 10)) {
                    game.showExitHint = true;
                }
                break;
            }
            case 3: {
                anim += 50;
                if (anim / 100 == bobOffsets.length) {
                    anim = 0;
                }
                if (contains(game.luntik.x, game.luntik.y - 10) && visible) {
                    expireAt = game.now + 10000;
                    game.timeLeft += 60;
                    return;
                }
                break;
            }
            case 4: {
                anim += 50;
                if (anim / 100 == bobOffsets.length) {
                    anim = 0;
                }
                if (contains(game.luntik.x, game.luntik.y - 10) && visible) {
                    game.score += 50;
                    taken = true;
                    return;
                }
                break;
            }
            case 5: {
                anim += 50;
                if (anim / 100 == bobOffsets.length) {
                    anim = 0;
                }
                if (contains(game.luntik.x, game.luntik.y - 10) && visible) {
                    game.score += 100;
                    taken = true;
                    return;
                }
                break;
            }
            case 6: {
                anim += 50;
                if (anim / 100 == bobOffsets.length) {
                    anim = 0;
                }
                if (contains(game.luntik.x, game.luntik.y - 10) && visible) {
                    game.score += 500;
                    taken = true;
                    return;
                }
                break;
            }
            case 7: {
                // Adding 25 holds each frameTable step for four updates, which gives an 80-update
                // cycle.
                anim += 25;
                if (anim / 100 == frameTable.length) {
                    anim = 0;
                }
                // Damage applies only on step 3 and only while game.luntik.state is 1 or 2,
                // followed by reset(-4) as Effect does for projectiles.
                if (contains(game.luntik.x, game.luntik.y - 10) && anim / 100 == 3
                        && (game.luntik.state == 2 || game.luntik.state == 1)) {
                    game.luntik.health -= 10;
                    game.luntik.reset(-4);
                    return;
                }
                break;
            }
            default: {
            }
        }
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        switch (kind) {
            case 0: {
                g.setClip(x - game.cameraX, y - game.cameraY, 17, 33);
                g.drawImage(game.dialogItemImage, (x - game.cameraX) - (anim / 100) * 17, y - game.cameraY, 0);
                break;
            }
            case 1: {
                g.setClip(0, 0, 128, 128);
                g.drawImage(game.invincibleImage, x - game.cameraX, (y - game.cameraY) + bobOffsets[anim / 100], 0);
                break;
            }
            case 2: {
                g.setClip(0, 0, 128, 128);
                g.drawImage(game.exitImage, x - game.cameraX, y - game.cameraY, 0);
                break;
            }
            case 3: {
                g.setClip(0, 0, 128, 128);
                g.drawImage(game.timeBonusImage, x - game.cameraX, (y - game.cameraY) + bobOffsets[anim / 100], 0);
                break;
            }
            case 4: {
                g.setClip(0, 0, 128, 128);
                g.drawImage(game.bonus50Image, x - game.cameraX, (y - game.cameraY) + bobOffsets[anim / 100], 0);
                break;
            }
            case 5: {
                g.setClip(0, 0, 128, 128);
                g.drawImage(game.bonus100Image, x - game.cameraX, (y - game.cameraY) + bobOffsets[anim / 100], 0);
                break;
            }
            case 6: {
                g.setClip(0, 0, 128, 128);
                g.drawImage(game.bonus500Image, x - game.cameraX, (y - game.cameraY) + bobOffsets[anim / 100], 0);
                break;
            }
            case 7: {
                g.setClip(0, 0, 128, 128);
                g.drawImage(game.hazardFrames[frameTable[anim / 100]], x - game.cameraX, y - game.cameraY, 0);
                break;
            }
        }
    }

    private boolean contains(int px, int py) {
        if (taken) {
            return false;
        }
        // The comparisons are strict, so a point on the box edge does not count as inside.
        return px > x && px < x + width && py > y && py < y + height;
    }
}
