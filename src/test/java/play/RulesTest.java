/*
 * Checks the rules under the jobs by calling the game's own methods and reading its fields by
 * reflection. Covered are the score table and its record store, block boxes, crumbling and sliding
 * blocks, pickups, a patrolling enemy, dialog numbering and text wrapping. Levels start through
 * Phone.play, and placeHero from PlayTest moves the hero in 14-pixel cells. Waits on a block or
 * pickup coming back get longer time limits.
 */
package play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static play.Phone.call;
import static play.Phone.find;
import static play.Phone.get;
import static play.Phone.num;
import static play.Phone.set;
import static play.Phone.waitFor;
import static play.PlayTest.placeHero;

import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

    /**
     * Asks the game for the platform whose box holds pixel (x, y); null where none does.
     */
    private static Object blockAt(Phone phone, int x, int y) throws Exception {
        return call(phone.game, "platformAt", x, y);
    }

    @Test
    public void scoreTableRanksNewScoresAboveEqualOnesAndRoundTripsThroughTheRecordStore() throws Exception {
        Phone phone = new Phone().toMenu();
        Object data = get(phone.game, "data");
        byte[] first = {1, 2}, high = {3}, second = {4, 5, 6};
        // Scores go in as 300, 16000, then 300 again. The later 300 ranks above the earlier, so
        // names run high, second, first, with two zero places below.
        call(data, "addScore", 300, first);
        call(data, "addScore", 16000, high);
        call(data, "addScore", 300, second);
        assertArrayEquals(new int[] {16000, 300, 300, 0, 0}, (int[]) get(data, "scores"));
        assertArrayEquals(second, ((byte[][]) get(data, "names"))[1]);
        assertArrayEquals(first, ((byte[][]) get(data, "names"))[2]);

        // A new data object, loaded from the store, must read the same table back, so addScore
        // wrote through to the record store.
        Object stored = data.getClass().getConstructor().newInstance();
        call(stored, "load");
        assertArrayEquals(new int[] {16000, 300, 300, 0, 0}, (int[]) get(stored, "scores"));
        assertArrayEquals(second, ((byte[][]) get(stored, "names"))[1]);
    }

    @Test
    public void heroLandsInsideABlocksBoxAndACrumblingBlockGivesWayThenComesBack() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        // One block covers (40, 14) and (49, 30) but neither x 50 nor y 31, so its box includes x
        // 49 and y 30 and ends there.
        Object block = blockAt(phone, 40, 14);
        assertNotNull(block);
        assertSame("the box's right edge", block, blockAt(phone, 49, 30));
        assertNull(blockAt(phone, 50, 14));
        assertNull(blockAt(phone, 40, 31));

        Object hero = phone.hero();
        // From cell (1, 7), at y 108, the hero drops onto the type 2 block at y 126. Standing on
        // it raises its phase, and the hero falls through past y 142. Within eight seconds the
        // phase is back at 0 and the block is found again.
        placeHero(phone, 1, 7);
        Object crumbling = blockAt(phone, 21, 9 * 14);
        assertEquals(2, num(crumbling, "type"));
        waitFor("the landing on the crumbling block", () -> get(hero, "current") == crumbling);
        assertTrue(num(crumbling, "phase") > 0);
        waitFor("the hero falling through", () -> num(hero, "y") > 9 * 14 + 16);
        waitFor("the block to come back", 8000, () -> num(crumbling, "phase") == 0);
        assertSame(crumbling, blockAt(phone, 21, 9 * 14 + 5));
    }

    @Test
    public void slidingBlockCarriesTheHeroStandingOnIt() throws Exception {
        Phone phone = new Phone().toMenu().play(2);
        // find keeps the last type 1 block in platforms. The hero is set on its top at its centre
        // with current cleared, so the game must land it afresh. Once the block has moved more
        // than 20 pixels, the hero's offset from its centre must be unchanged.
        Object block = find(phone.game, "platforms", b -> num(b, "type") == 1);
        Object hero = phone.hero();
        set(hero, "y", num(block, "y"));
        set(hero, "x", num(block, "centerX"));
        set(hero, "current", null);
        waitFor("the hero on the sliding block", () -> get(hero, "current") == block);
        int offset = num(hero, "x") - num(block, "centerX");
        int start = num(block, "centerX");
        waitFor("the block to move", () -> Math.abs(num(block, "centerX") - start) > 20);
        assertEquals(offset, num(hero, "x") - num(block, "centerX"));
        assertSame(block, get(hero, "current"));
    }

    @Test
    public void scorePickupCountsOncePowerUpRaisesTheJumpAndComesBack() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        Object hero = phone.hero();
        Vector<?> letters = (Vector<?>) get(phone.game, "letters");
        int count = letters.size();
        // Cell (7, 4) holds a +50 pickup. It must score once and leave letters, and 300 ms later
        // the score is still 50.
        placeHero(phone, 7, 4);
        waitFor("the +50", () -> num(phone.game, "score") == 50);
        Thread.sleep(300);
        assertEquals(50, num(phone.game, "score"));
        assertEquals(count - 1, letters.size());

        // Cell (7, 12) holds the power-up, which sets invincibleTimer to 10, hides itself and
        // records expireAt. Within 14 seconds it must return with a later expireAt.
        placeHero(phone, 7, 12);
        waitFor("the power-up", () -> num(phone.game, "invincibleTimer") == 10);
        Object item = find(phone.game, "letters", letter -> num(letter, "kind") == 1);
        long taken = ((Number) get(item, "expireAt")).longValue();
        waitFor("the power-up to hide", () -> !(Boolean) get(item, "visible"));
        waitFor("standing", () -> num(hero, "state") == 1);
        int floor = num(hero, "y");
        int[] top = {floor};
        phone.press(phone.up);
        // Keeps the least y seen during the jump. The wait ends once the hero has been above the
        // floor and state is no longer 0.
        waitFor("the high jump's landing", () -> {
            top[0] = Math.min(top[0], num(hero, "y"));
            return top[0] < floor && num(hero, "state") != 0;
        });
        phone.release(phone.up);
        assertTrue("higher than the 36 px of a plain jump", floor - top[0] > 80);
        waitFor("the power-up to come back", 14000, () -> ((Number) get(item, "expireAt")).longValue() > taken);
    }

    @Test
    public void patrollingEnemyMovesAndHurtsOnContact() throws Exception {
        Phone phone = new Phone().toMenu().play(3);
        // On level 3 the Coin entity is the enemy, and a change in its x shows it moving. The hero
        // dropped from cell (6, 0) lands at y 70 and loses health from contact.
        Object coin = find(phone.game, "entities", sprite -> sprite.getClass().getSimpleName().equals("Coin"));
        int x = num(coin, "x");
        waitFor("the enemy to move", () -> num(coin, "x") != x);
        Object hero = phone.hero();
        placeHero(phone, 6, 0);
        waitFor("the hero to land below it", () -> num(hero, "state") == 1 && num(hero, "y") == 5 * 14);
        assertTrue(num(hero, "health") < 100);
    }

    /**
     * Level 0 has 18 dialogs. startDialog(n) sets dialogIndex so that line dialogIndex + 1 is the
     * first text, checked here by its opening words. 18 is the exit dialog. Dialog 0 has two
     * pieces: one fire leaves it open and the second closes it.
     */
    @Test
    public void dialogsAreNumberedInFileOrderAndTheLastIsTheExitDialog() throws Exception {
        Phone phone = new Phone().toMenu().play(0);
        assertEquals(18, num(phone.game, "dialogCount"));
        Vector<?> lines = (Vector<?>) get(phone.game, "dialogLines");
        String[] first = {"Ой", "Время", "Где", "Подсказка 3", "Слышишь", "Вот и выход"};
        int[] numbers = {0, 1, 2, 3, 17, 18};
        for (int i = 0; i < numbers.length; i++) {
            call(phone.game, "startDialog", numbers[i]);
            String text = (String) lines.elementAt(num(phone.game, "dialogIndex") + 1);
            assertTrue(numbers[i] + ": " + text, text.startsWith(first[i]));
        }
        call(phone.game, "startDialog", 0);
        phone.tap(phone.fire);
        assertEquals("the second piece of dialog 0", 120, phone.state());
        phone.tap(phone.fire);
        waitFor("the end of dialog 0", () -> phone.state() != 120);
    }

    @Test
    public void textWrapsWithinTheWidthBreaksAtNewlinesAndHyphenatesLongWords() throws Exception {
        Phone phone = new Phone().toMenu();
        Object font = get(phone.game, "font");
        // Each row's last byte plus 127 must be at most 60, the width passed in. After the
        // newline, the last row holds the four letters of its word plus that byte, five in all.
        byte[][] rows = (byte[][]) call(font, "wrapEncode", "один два три четыре пять шесть\nсемь", 60);
        for (byte[] row : rows) {
            assertTrue(row[row.length - 1] + 127 <= 60);
        }
        byte[] last = rows[rows.length - 1];
        assertEquals("семь on its own row", 5, last.length);

        String charset = (String) get(font, "charset");
        int hyphen = ((int[]) get(font, "charIndex"))[charset.indexOf('-')];
        // A twelve-letter word too wide for 60 splits over two rows. The first row ends with the
        // hyphen's index and then the last byte. Letters add to 12: the first row's length less 2
        // plus the second's less 1.
        rows = (byte[][]) call(font, "wrapEncode", "длинноеслово", 60);
        assertEquals(2, rows.length);
        assertEquals("the cut row ends in a hyphen", hyphen, rows[0][rows[0].length - 2]);
        assertTrue(rows[0][rows[0].length - 1] + 127 <= 60);
        assertEquals(12, rows[0].length - 2 + rows[1].length - 1);
    }
}
