/*
 * Moving hazards advanced by update and drawn by paint relative to game.cameraX and game.cameraY.
 * Kind 0 is a projectile that flies sideways toward the screen centre and hurts game.luntik on
 * contact. Kind 1 runs a state machine that charges along the level, grabs game.luntik, carries it
 * down, then carries it back on screen before letting go. dead is set once an object leaves its
 * range.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect implements KeySet {

    public int x;
    public int y;
    public int direction;
    public GameScreen game;
    public boolean dead = false;
    public int kind;
    public int state = 0;
    public int speed = 0;
    public int accel = 10;
    public int frame = 0;

    public Effect(int X, int Y, int kind, GameScreen game) {
        x = X;
        // kinds other than 0 keep x in hundredths of a pixel
        if (kind == 1) {
            x *= 100;
        }
        y = Y;
        this.game = game;
        // Direction points toward x 64, the middle of the 128-pixel clip: a projectile spawned at
        // x 20 moves right, one at 100 moves left.
        direction = x < 64 ? 1 : -1;
        this.kind = kind;
    }

    public final void update() {
        switch (kind) {
            case 0: {
                x += direction * 4;
                if (x < 0 || x > 128) {
                    dead = true;
                }
                // The hit box is game.luntik's width and height with its top-left corner at x -
                // 22, y - 49.
                if (x > game.luntik.x - 22 && x < game.luntik.x - 22 + game.luntik.width
                        && y > game.luntik.y - 49 && y < game.luntik.y - 49 + game.luntik.height) {
                    dead = true;
                    game.luntik.health -= 2;
                    if (game.luntik.state == 2 || game.luntik.state == 1) {
                        game.luntik.reset(-4);
                    }
                }
                break;
            }
            default: {
                // State 0 waits until game.luntik's y is within 40 pixels below this object's y.
                if (state == 0 && y < game.luntik.y && y > game.luntik.y - 40) {
                    state = 1;
                }
                if (state == 1) {
                    // speed is in hundredths of a pixel per update, growing by 10 each update and
                    // capped at 1000, so after 50 updates it moves 5 pixels per update and from
                    // 100 updates on it moves 10.
                    speed += accel;
                    if (speed / 100 >= 10) {
                        speed = 1000;
                    }
                    x += speed;
                    if (game.luntik.heldEffect == this) {
                        game.luntik.x = x / 100 + 38;
                    }
                    if (x / 100 + game.carrierImage.getWidth() / 2 > game.luntik.x
                            && x / 100 + game.carrierImage.getWidth() / 2 < game.luntik.x + game.luntik.width
                            && y + game.carrierImage.getHeight() - 10 < game.luntik.y
                            && y + game.carrierImage.getHeight() - 10 > game.luntik.y - game.luntik.height) {
                        game.luntik.heldEffect = this;
                        game.luntik.takeDamage(2);
                    }
                    // Once past x 153, an object that is carrying game.luntik goes on to state 2;
                    // an empty one is finished.
                    if (x / 100 > 153) {
                        if (game.luntik.heldEffect == this) {
                            state = 2;
                        } else {
                            dead = true;
                        }
                    }
                }
                if (state == 2) {
                    // State 2 lowers both by 20 pixels per update until y reaches (levelHeight -
                    // 7) * 14, then restarts x at -50 pixels for the pass in state 3.
                    if (y < (game.levelHeight - 7) * 14) {
                        y += 20;
                        game.luntik.y += 20;
                    } else {
                        state = 3;
                        x = -5000;
                    }
                }
                if (state == 3) {
                    if (game.luntik.heldEffect == this) {
                        game.luntik.x = x / 100 + 38;
                    }
                    x += 1000;
                    // Past x 64 the carried game.luntik is released once into state 0; the object
                    // itself lives on until x 152.
                    if (x / 100 > 64 && game.luntik.heldEffect == this) {
                        game.luntik.heldEffect = null;
                        game.luntik.current = null;
                        game.luntik.setState(0);
                    }
                    if (x / 100 > 152) {
                        dead = true;
                    }
                }
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);
        switch (kind) {
            case 0: {
                g.drawImage(game.shotImage, x - 4 - game.cameraX, y - 4 - game.cameraY, 0);
                break;
            }
            case 1: {
                g.drawImage(game.carrierImage, x / 100 - game.cameraX, y - game.cameraY, 0);
                if (state != 0) {
                    frame += 50;
                    if (frame / 100 == 2) {
                        frame = 0;
                    }
                }
                break;
            }
        }
    }
}
