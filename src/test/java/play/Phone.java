package play;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started in MicroEmulator without a window, from the built classes and data files. The
 * game's classes live in the emulator's MIDlet class loader, so the running game is read and driven
 * by reflection; keys go in through the canvas's own keyPressed and keyReleased.
 */
final class Phone {

    final Object midlet;
    Object game;
    final int fire, up, down, left, right;
    static final int SELECT = -6, BACK = -7;
    /** A key with no game action: it skips a logo and leaves nothing held for the menu. */
    static final int SKIP = Canvas.KEY_NUM0;

    private static Phone last;

    /** Starts a new phone with an empty record store; the phone before it is switched off. */
    Phone() throws Exception {
        switchOff();
        Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(),
                "Container.GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getField("game").get(null);
        Canvas canvas = (Canvas) game;
        fire = canvas.getKeyCode(Canvas.FIRE);
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        last = this;
    }

    /** Ends the last phone's game loop and closes its players, which the emulator leaves running. */
    static void switchOff() {
        if (last != null) {
            set(last.game, "gameThread", null);
            for (Object player : (Object[]) get(get(last.game, "sound"), "players")) {
                ((Player) player).close();
            }
            last = null;
        }
    }

    /** Skips the logos to the main menu. */
    Phone toMenu() throws Exception {
        waitFor("the logos", () -> state() == 112);
        while (state() == 112 || state() == 115) {
            tap(SKIP);
        }
        waitFor("the main menu", () -> state() == 1);
        return this;
    }

    /** Starts the game anew on the same phone and record store, as the MIDlet does when resumed. */
    Phone restart() throws Exception {
        switchOff();
        call(midlet, "startApp");
        game = midlet.getClass().getField("game").get(null);
        last = this;
        return toMenu();
    }

    /** Unlocks levels up to n through the saved setting, then starts level n from the level select. */
    Phone play(int n) throws Exception {
        settings()[2] = (byte) n;
        tap(fire);
        waitFor("the level select", () -> state() == 110);
        for (int i = 0; i < n; i++) {
            tap(down);
        }
        tap(fire);
        waitFor("level " + n, () -> state() == 2 && num(game, "levelIndex") == n);
        return this;
    }

    int state() {
        return num(game, "state");
    }

    /** The saved settings: [0] the sound volume, [2] the highest unlocked level. */
    byte[] settings() {
        return (byte[]) get(get(game, "data"), "settings");
    }

    Object hero() {
        return get(game, "luntik");
    }

    Player player(int n) {
        return (Player) ((Object[]) get(get(game, "sound"), "players"))[n];
    }

    void press(int key) throws Exception {
        game.getClass().getMethod("keyPressed", int.class).invoke(game, key);
    }

    void release(int key) throws Exception {
        game.getClass().getMethod("keyReleased", int.class).invoke(game, key);
    }

    /** A press held for three frames, as long as a thumb holds it. */
    void tap(int key) throws Exception {
        press(key);
        Thread.sleep(200);
        release(key);
        Thread.sleep(100);
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last element of the game's Vector field that matches. */
    static Object find(Object o, String vector, Predicate<Object> matches) {
        Object found = null;
        for (Object element : (Vector<?>) get(o, vector)) {
            if (matches.test(element)) {
                found = element;
            }
        }
        return found;
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object o, String name) {
        try {
            return o.getClass().getField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 20000, condition);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
