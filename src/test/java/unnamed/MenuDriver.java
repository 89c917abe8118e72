package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;

/** Drives the game through its menus by key codes, for MenusTest and SaveLoadTest. */
public abstract class MenuDriver {

    MidletHarness game;
    Object engine;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
        // The record stores outlive the MIDlet in the JVM, so clearing them lets every test start
        // at a first run.
        MidletHarness.clearRms();
    }

    /** Starts the game with sound on; at a first run picks language row 0. Returns at menu 3 or 0. */
    void start() throws Exception {
        game = MidletHarness.start();
        game.key(-6);
        engine = game.staticField("unnamed.Display", "engine");
        // Menu 0 is the first-run language menu; 3 is reached once a language has been saved.
        assertTrue("loaded", MidletHarness.waitUntil(20000, () -> StartTest.atMenu(engine, 3) || StartTest.atMenu(engine, 0)));
    }

    /** Starts the game and goes through splash and licensor to main menu 6. */
    void toMainMenu() throws Exception {
        start();
        walkToMainMenu();
    }

    /** From the first-run language menu or the splash to main menu 6. */
    void walkToMainMenu() throws Exception {
        if (mode() == 0) {
            press(53);
            at(3);
        }
        press(53);
        at(5);
        press(53);
        at(6);
    }

    /** Presses each key once the game takes it, and returns when a frame after it has run. */
    void press(int... keys) throws Exception {
        for (int k : keys) {
            // A key sent before the screen reads keys would be lost, so each key waits for
            // takesKeys.
            assertTrue("key " + k + " taken", MidletHarness.waitUntil(5000, this::takesKeys));
            game.key(k);
            // The key is handled by the game loop, so two frames are waited for it to take effect.
            frames(2);
        }
    }

    /**
     * Whether a key pressed now is read: a menu screen reads none in its first frame after it is
     * built, nor while a slide moves; the loading screen 6 none before its steps have run.
     */
    boolean takesKeys() {
        try {
            int screen = StartTest.screen(engine);
            if (screen == 6) {
                // Keys are read on the loading screen only once queueSamples has dropped to 0.
                return MidletHarness.intField(engine, "queueSamples") == 0;
            }
            // && binds tighter than ||. Screens other than 3, 4, 9 and 10 take keys at once; those
            // four need a frame run and no slide under way.
            return screen != 3 && screen != 4 && screen != 9 && screen != 10
                    || MidletHarness.intField(engine, "elapsed") > 0 && MidletHarness.intField(engine, "animFrame") == 0
                    && MidletHarness.intField(engine, "slideOffsetX") == 0;
        } catch (Exception e) {
            // A field that cannot be read counts as not ready, and the wait goes on.
            return false;
        }
    }

    /** Waits until the game loop has run n more frames, or has ended. */
    void frames(int n) throws Exception {
        int from = MidletHarness.intField(engine, "frameCount");
        assertTrue(n + " frames", MidletHarness.waitUntil(5000, () -> {
            try {
                // Also ends when the loop has stopped, so a wait after the game closes does not
                // time out.
                return MidletHarness.intField(engine, "frameCount") >= from + n || !(Boolean) MidletHarness.field(engine, "running");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    void at(int menu) throws Exception {
        assertTrue("menu " + menu + ", not " + mode(), MidletHarness.waitUntil(5000, () -> StartTest.atMenu(engine, menu)));
    }

    /** From main menu 6: down n times, then 5. */
    void open(int downs, int menu) throws Exception {
        for (int i = 0; i < downs; i++) {
            press(-2);
        }
        press(53);
        at(menu);
    }

    int mode() throws Exception {
        return MidletHarness.intField(engine, "mode");
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class as target means a static method, invoked with a null receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Takes the first method with that name and argument count, from the class upward;
                // overloads with the same count are not told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(Object target, String name, Object value) throws Exception {
        for (Class<?> k = target.getClass(); ; k = k.getSuperclass()) {
            try {
                java.lang.reflect.Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    String text(int id) throws Exception {
        return (String) call(game.gameClass("unnamed.DataLoader"), "getText", id);
    }

    /** The text of every row of the shown board, one line each. */
    String rows() throws Exception {
        Object board = MidletHarness.field(engine, "board");
        // slots[1] holds the text of each row, as lines of chars.
        char[][][] layers = (char[][][]) ((Object[]) MidletHarness.field(board, "slots"))[1];
        StringBuilder b = new StringBuilder();
        for (char[][] row : layers) {
            for (char[] line : row) {
                // Every line ends in '\n', so splitting on it gives one entry per line.
                b.append(line).append('\n');
            }
        }
        return b.toString();
    }

    byte[] record(String name) throws Exception {
        return (byte[]) call(game.gameClass("unnamed.PersistentData"), "readRecord", name);
    }
}
