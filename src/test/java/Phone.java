/*
 * Runs the Game MIDlet in MicroEmulator's Headless mode and drives it like a user. launch starts
 * the MIDlet and wraps it; every read, write and call then goes by reflection to its mainScreen
 * canvas. Keys go in through the emulator's display access, and await and playMatch poll the
 * canvas against deadlines. fixRandom swaps the canvas's static random, and close puts a fresh one
 * back.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The Game MIDlet started in MicroEmulator without a display, played with the phone's keys;
 * the canvas's state is read by reflection.
 */
final class Phone {
    static final int SOFT1 = -6;
    static final int SOFT2 = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;

    final MIDlet midlet;
    final Object canvas;

    Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = get(midlet, "mainScreen");
    }

    static Phone launch(String... options) throws Exception {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        // launch("--appclassloader", "system") passes {"--appclassloader", "system", "Game"}, with
        // the MIDlet class last.
        args[options.length] = "Game";
        Headless.main(args);
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    // Launches with the application class loader and opens the main menu.
    static Phone atMainMenu() throws Exception {
        Phone phone = launch("--appclassloader", "system");
        phone.await("logo", () -> phone.num("screen") == 10);
        phone.press(SOFT1);
        phone.await("main menu", () -> phone.num("screen") == 15);
        return phone;
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones.
     */
    private static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    Object get(String name) {
        try {
            return get(canvas, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int num(String name) {
        Object value = get(name);
        // Booleans read as 1 or 0, and other numbers widen, so tests compare every flag as an int;
        // any other type throws ClassCastException.
        return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
    }

    byte[] bytes(String name) {
        // The copy keeps a snapshot that later play cannot change, as the replay test needs.
        return ((byte[]) get(name)).clone();
    }

    void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    Object call(String name, Object... args) throws Exception {
        // The first method with this name and argument count is taken, so equal-arity overloads
        // are not told apart; arguments must be boxed to the parameter types, such as Byte for
        // byte.
        for (Method method : canvas.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Every randomInt(limit) of the game then gives value % limit.
    void fixRandom(final int value) throws Exception {
        field(canvas.getClass(), "random").set(null, new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
            Thread.sleep(150);
        }
    }

    // Takes the entry of the menu on screen.
    void select(int entry) throws InterruptedException {
        // The entry must exist on the menu shown, or DOWN is pressed forever.
        while (num("menuCursor") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void await(String what, Condition condition) throws Exception {
        // Polls every 20 ms for up to 60 seconds; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // Plays the current match with fire, taking choice 0 or 2 at each list, until it leaves the match.
    void playMatch(int choice) throws Exception {
        long end = System.currentTimeMillis() + 240000;
        while (num("screen") == 20 && num("subState") == 0) {
            if (System.currentTimeMillis() > end) {
                fail("the match does not end");
            }
            // At a visible list, DOWN is pressed until choiceIndex reaches the choice, e.g. twice
            // for choice 2 from 0, then FIRE.
            if (num("choiceVisible") == 1 && num("choiceIndex") < choice) {
                press(DOWN);
            } else {
                press(FIRE);
            }
        }
    }

    // Writes a save of the game's own layout (team, then the seven stats) and continues it.
    void continueSave(int team, byte[] stats) throws Exception {
        // addRecord appends, so this save is record 1 only in an empty store.
        RecordStore store = RecordStore.openRecordStore("worldcup", true);
        byte[] record = new byte[1 + stats.length];
        record[0] = (byte) team;
        System.arraycopy(stats, 0, record, 1, stats.length);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        // Needs the main menu with the cursor on entry 0.
        press(DOWN, FIRE);
        await("training menu", () -> num("screen") == 20 && num("subState") == 1);
    }

    void close() throws Exception {
        // random is static, and with the system class loader the game class can stay loaded across
        // launches, so a fixed Random could outlive the test.
        field(canvas.getClass(), "random").set(null, new Random());
        set("exitRequested", Boolean.TRUE);
    }
}
