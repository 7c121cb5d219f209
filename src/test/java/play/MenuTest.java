/*
 * Drives the main menu of a headless phone through Phone, tapping keys and reading the game's
 * public fields by reflection. It checks the start sequence, the six-item menu and each screen the
 * menu opens. Each test builds a new Phone, which switches off the one before it, so no two tests
 * share a running game; most then call toMenu to skip the logos. The select helper counts down
 * from the top item, so it assumes the highlight starts at position 0.
 */
package play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static play.Phone.call;
import static play.Phone.get;
import static play.Phone.num;
import static play.Phone.waitFor;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 8: the start, the main menu and the screens it opens. */
public class MenuTest {

    /**
     * Positions in the menu as it cycles downward from the top. HIGH_SCORES is position 3 even
     * though the item there has id 7, as the cycling test records.
     */
    private static final int NEW_GAME = 0, RULES = 1, SOUND = 2, HIGH_SCORES = 3, ABOUT = 4, EXIT = 5;

    /**
     * Taps down item times, checks that menuSelection landed on that position, then fires. The
     * check fails if the highlight was not at position 0 to begin with.
     */
    private static void select(Phone phone, int item) throws Exception {
        for (int i = 0; i < item; i++) {
            phone.tap(phone.down);
        }
        assertEquals(item, num(phone.game, "menuSelection"));
        phone.tap(phone.fire);
    }

    /**
     * The start passes through the first logo and then the second logo. The second logo is only
     * waited for, then skipped, and the state must change by the time tap returns, about 300 ms
     * after the press.
     */
    @Test
    public void startShowsLogosLoadingThenMenuWithMusic() throws Exception {
        Phone phone = new Phone();
        waitFor("the first logo", () -> phone.state() == 112);
        waitFor("the second logo by itself", () -> phone.state() == 115);
        phone.tap(Phone.SKIP);
        assertNotEquals("a key skips the second logo", 115, phone.state());
        waitFor("the main menu", () -> phone.state() == 1);
        // Loading must have reached 100 percent by the time the menu shows.
        assertEquals(100, num(phone.game, "loadPercent"));
        // Player slot 0 carries the menu music. It may start some time after the menu appears,
        // hence the wait.
        waitFor("the menu music", () -> phone.player(0).getState() == Player.STARTED);
    }

    /**
     * Six taps of down from position 0 visit each item once and wrap back to 0. One tap of up from
     * 0 wraps to the last position, 5.
     */
    @Test
    public void menuCyclesThroughSixItemsBothWays() throws Exception {
        Phone phone = new Phone().toMenu();
        Vector<?> items = (Vector<?>) get(phone.game, "menuItems");
        int[] ids = new int[6];
        for (int i = 0; i < 6; i++) {
            // Records the id field of the element at the current selection index. The result shows
            // position 3 holding id 7.
            ids[i] = num(items.elementAt(num(phone.game, "menuSelection")), "id");
            phone.tap(phone.down);
        }
        assertEquals("[0, 1, 2, 7, 4, 5]", java.util.Arrays.toString(ids));
        assertEquals(0, num(phone.game, "menuSelection"));
        phone.tap(phone.up);
        assertEquals(5, num(phone.game, "menuSelection"));
    }

    /**
     * Selecting SOUND turns volume setting [0] to 0 and stops the music. Restart keeps the same
     * record store, so the 0 is read back. A second select sets 100 and the music starts again.
     */
    @Test
    public void soundSwitchesMusicAndIsKeptAcrossARestart() throws Exception {
        Phone phone = new Phone().toMenu();
        waitFor("the menu music", () -> phone.player(0).getState() == Player.STARTED);
        select(phone, SOUND);
        assertEquals(0, phone.settings()[0]);
        assertNotEquals(Player.STARTED, phone.player(0).getState());

        phone.restart();
        assertEquals(0, phone.settings()[0]);
        // Gives the restarted game time to start a player if it is going to, so the check is not
        // made too early.
        Thread.sleep(300);
        assertNotEquals(Player.STARTED, phone.player(0).getState());
        select(phone, SOUND);
        assertEquals(100, phone.settings()[0]);
        waitFor("the menu music again", () -> phone.player(0).getState() == Player.STARTED);

        // A second sound object of the same class, built through its (int, int) constructor with 2
        // and 60, has no players in its slots. setVolume(0) must still set its volume.
        Object unloaded = get(phone.game, "sound").getClass().getConstructor(int.class, int.class).newInstance(2, 60);
        call(unloaded, "setVolume", 0);
        assertEquals("a volume change passes slots that hold no player", 0, num(unloaded, "volume"));
    }

    /**
     * The rules must wrap to more rows than fit on screen, so down can scroll. Up is then tapped
     * until scrollRow is 0, and once more to show it stays there.
     */
    @Test
    public void rulesScrollWhenLongerThanTheScreenAndBackReturns() throws Exception {
        Phone phone = new Phone().toMenu();
        select(phone, RULES);
        waitFor("the rules", () -> phone.state() == 103);
        assertTrue(((byte[][]) get(phone.game, "textRows")).length > num(phone.game, "visibleRows"));
        phone.tap(phone.down);
        assertTrue(num(phone.game, "scrollRow") > 0);
        while (num(phone.game, "scrollRow") > 0) {
            phone.tap(phone.up);
        }
        phone.tap(phone.up);
        assertEquals(0, num(phone.game, "scrollRow"));
        phone.tap(Phone.BACK);
        waitFor("the menu", () -> phone.state() == 1);
    }

    /**
     * Thirteen lines of about text wrap to one or more rows each, so there are at least 13 rows.
     * Here fire, not back, returns to the menu.
     */
    @Test
    public void aboutShowsItsTextAndFireReturns() throws Exception {
        Phone phone = new Phone().toMenu();
        select(phone, ABOUT);
        waitFor("the about text", () -> phone.state() == 104);
        assertTrue("one row or more for each of the 13 lines", ((byte[][]) get(phone.game, "textRows")).length >= 13);
        phone.tap(phone.fire);
        waitFor("the menu", () -> phone.state() == 1);
    }

    /**
     * A new, empty record store still yields five table entries, each with score 0.
     */
    @Test
    public void highScoresShowFiveEntriesFromTheRecordStore() throws Exception {
        Phone phone = new Phone().toMenu();
        select(phone, HIGH_SCORES);
        waitFor("the score table", () -> phone.state() == 202);
        Object data = get(phone.game, "data");
        assertEquals(5, ((byte[][]) get(data, "names")).length);
        assertEquals("[0, 0, 0, 0, 0]", java.util.Arrays.toString((int[]) get(data, "scores")));
        phone.tap(Phone.BACK);
        waitFor("the menu", () -> phone.state() == 1);
    }

    /**
     * Back on the exit question keeps EXIT highlighted, so a bare fire reopens the question.
     * SELECT ends the MIDlet, seen when the emulator's current MIDlet is no longer this one.
     */
    @Test
    public void exitAsksThenBackStaysAndSelectClosesTheMidlet() throws Exception {
        Phone phone = new Phone().toMenu();
        select(phone, EXIT);
        waitFor("the exit question", () -> phone.state() == 203);
        phone.tap(Phone.BACK);
        waitFor("the menu", () -> phone.state() == 1);
        phone.tap(phone.fire);
        waitFor("the exit question", () -> phone.state() == 203);
        phone.tap(Phone.SELECT);
        waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * A fresh store has maxLevel 0. Up from 0 wraps to 7, and two downs go 7, 0, 1, so the list
     * holds eight levels. Fire on locked level 1 leaves the state at 110. After back, the list
     * reopens at 0, which starts.
     */
    @Test
    public void levelSelectWrapsAndStartsOnlyUnlockedLevels() throws Exception {
        Phone phone = new Phone().toMenu();
        select(phone, NEW_GAME);
        waitFor("the level select", () -> phone.state() == 110);
        assertEquals(0, num(phone.game, "maxLevel"));
        phone.tap(phone.up);
        assertEquals(7, num(phone.game, "menuIndex"));
        phone.tap(phone.down);
        phone.tap(phone.down);
        assertEquals(1, num(phone.game, "menuIndex"));
        phone.tap(phone.fire);
        assertEquals("a locked level does not start", 110, phone.state());
        phone.tap(Phone.BACK);
        waitFor("the menu", () -> phone.state() == 1);
        phone.tap(phone.fire);
        waitFor("the level select", () -> phone.state() == 110);
        phone.tap(phone.fire);
        waitFor("level 0", () -> phone.state() == 2);
        assertEquals(0, num(phone.game, "levelIndex"));
    }
}
