/*
 * Plays levels through a Phone, checking movement, dialogs, pausing, the clock, game over, name
 * entry, winning and hiding the canvas. Each level is unlocked by writing the saved setting and
 * started from the level select. Positions are pixels on a map of 14-pixel cells. Tests move the
 * hero or change score, health or time by writing the game's fields, then wait for the game loop
 * on its own thread to react. Per the wait messages, dialogs are state 120, play is 2 and the
 * game-over screen is 121.
 */
package play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static play.Phone.call;
import static play.Phone.get;
import static play.Phone.num;
import static play.Phone.set;
import static play.Phone.waitFor;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 9 to 18: playing a level and what follows from it. */
public class PlayTest {

    /** Puts the hero in a cell of the level map, just above its bottom edge, to drop onto what is below. */
    static void placeHero(Phone phone, int col, int row) {
        // For column 1 and row 7, x becomes 21, the middle of the cell spanning 14 to 27. y
        // becomes 7 * 14 + 10 = 108, four pixels above the cell's lower edge at 112.
        Object hero = phone.hero();
        set(hero, "y", row * 14 + 14 - 4);
        set(hero, "x", col * 14 + 7);
    }

    /** Moves the hero onto the bottom floor beside the exit and leaves through it: fire, fire, fire. */
    static void finishLevel(Phone phone) throws Exception {
        // Column 4 of the second-last row lies beside the exit for the levels this helper is used
        // on. The game raises its exit hint once the hero is there.
        placeHero(phone, 4, num(phone.game, "levelHeight") - 2);
        waitFor("the exit hint", () -> (Boolean) get(phone.game, "showExitHint"));
        // The first fire starts the exit, the second moves on to the last dialog, and the third
        // fire closes that dialog.
        phone.tap(phone.fire);
        assertTrue((Boolean) get(phone.game, "exiting"));
        phone.tap(phone.fire);
        waitFor("the last dialog", () -> phone.state() == 120);
        // The dialog shown on leaving is numbered dialogCount, the last one.
        assertEquals(num(phone.game, "dialogCount"), num(phone.game, "dialogTarget"));
        phone.tap(phone.fire);
    }

    /**
     * On level 0 the hero lands at y 14, walks left to the wall at x 9, and jumps above y 0 and
     * lands with cameraY still 0. Walking right then opens the dialog of a letter, which back
     * closes. From x 27 or more, a jump reaches the next floor at y 70.
     */
    @Test
    public void heroWalksJumpsFallsAndLandsWithTheCameraFollowing() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        Object hero = phone.hero();
        waitFor("the hero to land", () -> num(hero, "state") == 1 && num(hero, "y") == 14);
        phone.press(phone.left);
        waitFor("the hero at the left wall", () -> num(hero, "x") == 9);
        phone.release(phone.left);
        phone.tap(phone.up);
        waitFor("the jump", () -> num(hero, "y") < 0);
        waitFor("the landing", () -> num(hero, "state") == 1 && num(hero, "y") == 14);
        assertEquals(0, num(phone.game, "cameraY"));

        phone.press(phone.right);
        waitFor("the dialog of the letter on the way", () -> phone.state() == 120);
        Thread.sleep(100); // back in the frame that opens a dialog would pause over it
        phone.tap(Phone.BACK);
        phone.press(phone.right);
        waitFor("the hero at the edge of the first floor", () -> num(hero, "x") >= 27);
        phone.tap(phone.up);
        waitFor("the landing on the next floor", () -> num(hero, "state") != 0 && num(hero, "y") == 5 * 14);
        phone.release(phone.right);
        // With the hero at y 70, this waits for cameraY to reach 70 - 64 = 6, keeping the hero 64
        // pixels below the top of the view.
        waitFor("the camera centring the hero", () -> num(phone.game, "cameraY") == num(hero, "y") - 64);
        assertEquals("a full health bar", 100, num(hero, "shownHealth"));
    }

    /**
     * Walking right from the start reaches letter C, dialog 2, showing the hero's portrait. Fire
     * advances dialogIndex by two; the numbering test reads a dialog's text at dialogIndex + 1.
     * The text wraps past five rows, so down scrolls it to -10 and up brings it back to 0.
     */
    @Test
    public void letterOpensItsDialogWhichScrollsAdvancesAndCloses() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        Object hero = phone.hero();
        phone.press(phone.right);
        waitFor("the dialog of letter C", () -> phone.state() == 120);
        phone.release(phone.right);
        // Start of the open dialog. When play resumes, the hero's startTime must be at least the
        // time since then, less 400 ms of slack.
        long opened = System.currentTimeMillis();
        assertEquals(2, num(phone.game, "dialogTarget"));
        assertSame("the portrait", get(phone.game, "luntikPortrait"), get(phone.game, "dialogImage"));
        int first = num(phone.game, "dialogIndex");
        phone.tap(phone.fire);
        assertEquals("the next line", first + 2, num(phone.game, "dialogIndex"));
        assertTrue(((byte[][]) get(phone.game, "wrappedText")).length > 5);
        phone.tap(phone.down);
        assertEquals(-10, num(phone.game, "dialogScroll"));
        phone.tap(phone.up);
        assertEquals(0, num(phone.game, "dialogScroll"));
        phone.tap(Phone.BACK);
        waitFor("play again", () -> phone.state() == 2);
        assertTrue("timers moved on by the time the dialog was open",
                ((Number) get(hero, "startTime")).longValue() >= System.currentTimeMillis() - opened - 400);
    }

    /**
     * Leaving level 0 saves setting [2] as 1 and starts level 1. Quitting through back, select,
     * select and reopening the level select shows maxLevel 1, so the unlock is kept.
     */
    @Test
    public void exitLeadsThroughTheLastDialogToTheNextLevelWhichStaysUnlocked() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        finishLevel(phone);
        waitFor("level 1", () -> phone.state() == 2 && num(phone.game, "levelIndex") == 1);
        assertEquals(1, phone.settings()[2]);
        phone.tap(Phone.BACK);
        phone.tap(Phone.SELECT);
        phone.tap(Phone.SELECT);
        waitFor("the menu", () -> phone.state() == 1);
        phone.tap(phone.fire);
        waitFor("the level select", () -> phone.state() == 110);
        assertEquals(1, num(phone.game, "maxLevel"));
    }

    /**
     * Back pauses into state 119, and back again resumes. From pause, select opens the quit
     * question, 333, where back returns straight to play. Back, select, select quits to the menu.
     */
    @Test
    public void pauseResumesOrQuitsToTheMenu() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        phone.tap(Phone.BACK);
        assertEquals(119, phone.state());
        phone.tap(Phone.BACK);
        assertEquals(2, phone.state());
        phone.tap(Phone.BACK);
        phone.tap(Phone.SELECT);
        assertEquals("the quit question", 333, phone.state());
        phone.tap(Phone.BACK);
        assertEquals(2, phone.state());
        phone.tap(Phone.BACK);
        phone.tap(Phone.SELECT);
        phone.tap(Phone.SELECT);
        assertEquals(1, phone.state());
    }

    /**
     * Level 5 is timed and shows 01:59 once a second has gone. Dropping the hero at cell (7, 12)
     * takes a pickup that adds a minute, roughly 119 + 60 = 179, above 170. Writing timeLeft as 1
     * then runs out the clock into dialog 1 and a game-over screen with won false.
     */
    @Test
    public void timedLevelCountsDownGainsAMinuteFromAPickupAndTimeUpEndsTheGame() throws Exception {
        Phone phone = new Phone().toMenu().play(5);
        assertTrue((Boolean) get(phone.game, "timed"));
        // minutesStr and secondsStr are joined with a colon, so each must carry its own leading
        // zero.
        waitFor("the clock", () -> "01:59".equals(get(phone.game, "minutesStr") + ":" + get(phone.game, "secondsStr")));
        placeHero(phone, 7, 12);
        waitFor("the +time pickup", () -> ((Number) get(phone.game, "timeLeft")).longValue() > 170);
        set(phone.game, "timeLeft", 1L);
        waitFor("the time-up dialog", () -> phone.state() == 120);
        assertEquals(1, num(phone.game, "dialogTarget"));
        phone.tap(phone.fire);
        waitFor("the game-over screen", () -> phone.state() == 121);
        assertFalse((Boolean) get(phone.game, "won"));
    }

    /**
     * Health set to 0 opens dialog 0, which takes two fires to close, then the game-over screen.
     * Select goes to name entry, 201. A fresh table holds only zeros, and the score table test
     * shows a new score ranking above equal ones.
     */
    @Test
    public void outOfHealthShowsItsDialogThenGameOverThenNameEntry() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        set(phone.hero(), "health", 0);
        waitFor("the out-of-health dialog", () -> phone.state() == 120);
        assertEquals(0, num(phone.game, "dialogTarget"));
        phone.tap(phone.fire);
        phone.tap(phone.fire);
        waitFor("the game-over screen", () -> phone.state() == 121);
        phone.tap(Phone.SELECT);
        assertEquals("a score that reaches the table", 201, phone.state());
    }

    /**
     * With score 300, back closes dialog 0 at once, where the previous test used two fires.
     */
    @Test
    public void nameEntryAddsDeletesAndSavesTheScoreAtItsRank() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        set(phone.game, "score", 300);
        set(phone.hero(), "health", 0);
        waitFor("the out-of-health dialog", () -> phone.state() == 120);
        Thread.sleep(100); // back in the frame that opens a dialog would pause over it
        phone.tap(Phone.BACK);
        waitFor("the game-over screen", () -> phone.state() == 121);
        phone.tap(Phone.SELECT);
        assertEquals(201, phone.state());
        // Name bytes are indices into strings[0], as the check after restart reads them back.
        String letters = (String) ((Object[]) get(phone.game, "strings"))[0];
        // Fire adds the highlighted letter: index 0 first, then right moves to 1, then down moves
        // to 9, a step of eight.
        phone.tap(phone.fire);
        phone.tap(phone.right);
        phone.tap(phone.fire);
        phone.tap(phone.down);
        phone.tap(phone.fire);
        assertEquals("" + letters.charAt(0) + letters.charAt(1) + letters.charAt(9), get(phone.game, "nameInput"));
        // Back deletes the last letter, leaving two. Nine more fires would make eleven letters,
        // but the name stops at ten.
        phone.tap(Phone.BACK);
        assertEquals(2, ((String) get(phone.game, "nameInput")).length());
        for (int i = 0; i < 9; i++) {
            phone.tap(phone.fire);
        }
        assertEquals("at most ten letters", 10, ((String) get(phone.game, "nameInput")).length());
        String name = (String) get(phone.game, "nameInput");
        phone.tap(Phone.SELECT);
        waitFor("the score table", () -> phone.state() == 202);

        // Restart reloads the same store. The top entry must hold 300, and its bytes, mapped
        // through letters, must spell the typed name.
        phone.restart();
        Object data = get(phone.game, "data");
        assertEquals(300, ((int[]) get(data, "scores"))[0]);
        StringBuilder saved = new StringBuilder();
        for (byte b : ((byte[][]) get(data, "names"))[0]) {
            saved.append(letters.charAt(b));
        }
        assertEquals(name, saved.toString());
    }

    /**
     * Level 7 is the last. Finishing it shows the game-over screen with won set. Select opens the
     * win text, state 500, with at least one row, and fire goes on to name entry.
     */
    @Test
    public void finishingTheLastLevelWinsAndShowsTheWinText() throws Exception {
        Phone phone = new Phone().toMenu().play(7);
        finishLevel(phone);
        waitFor("the win screen", () -> phone.state() == 121);
        assertTrue((Boolean) get(phone.game, "won"));
        phone.tap(Phone.SELECT);
        assertEquals(500, phone.state());
        assertTrue(((byte[][]) get(phone.game, "textRows")).length > 0);
        phone.tap(phone.fire);
        assertEquals(201, phone.state());
    }

    @Test
    public void hidingTheCanvasDuringPlayReturnsToTheMenu() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        // Putting a Form on the display hides the game canvas. The game then leaves play for the
        // menu and starts the menu music.
        call(phone.midlet, "setDisplayable", new Form("call"));
        waitFor("the menu", () -> phone.state() == 1);
        waitFor("the menu music", () -> phone.player(0).getState() == Player.STARTED);
    }

    /**
     * Dropping the hero at cell (7, 28) of level 0 opens dialog 17, which stays open for a second.
     * After two fires, startTime must be 1000 or more. Player 1 must start only about three
     * seconds later, with 50 ms of slack in the 2950 check.
     */
    @Test
    public void closingDialog17WithFireMovesTheTimersOnAndPlaysTheHintSoundThreeSecondsLater() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        placeHero(phone, 7, 28);
        waitFor("dialog 17", () -> phone.state() == 120 && num(phone.game, "dialogTarget") == 17);
        Thread.sleep(1000);
        phone.tap(phone.fire);
        long closed = System.currentTimeMillis();
        phone.tap(phone.fire);
        waitFor("play", () -> phone.state() == 2);
        assertTrue("timers moved on by the time the dialog was open",
                ((Number) get(phone.hero(), "startTime")).longValue() >= 1000);
        // Right after closing, the hint player must not yet be started.
        assertTrue(phone.player(1).getState() != Player.STARTED);
        waitFor("the hint sound", 6000, () -> phone.player(1).getState() == Player.STARTED);
        assertTrue(System.currentTimeMillis() - closed >= 2950);
    }
}
