package unnamed;

import static org.junit.Assert.assertTrue;



/** Drives the menus of the story and the quick race as the player does, keys by key code. */
public abstract class StoryDriver extends MenuDriver {

    /** Starts the game (RMS as the last run left it) and waits for main menu 6. */
    void boot() throws Exception {
        toMainMenu();
    }

    /** The race state, or -1 while it cannot be read. */
    int state() {
        try {
            return MidletHarness.intField(engine, "stateId");
        } catch (Exception e) {
            return -1;
        }
    }

    int loading() {
        try {
            return MidletHarness.intField(engine, "queueSamples");
        } catch (Exception e) {
            return -1;
        }
    }

    void restart() throws Exception {
        game.stop();
        boot();
    }

    /** Presses the keys one by one, each in its own frames. */
    void press(int... keys) throws Exception {
        for (int k : keys) {
            Thread.sleep(300);
            game.key(k);
        }
        Thread.sleep(300);
    }

    void waitMode(int mode) throws Exception {
        assertTrue("menu " + mode + ", at " + MidletHarness.intField(engine, "mode"),
                MidletHarness.waitUntil(5000, () -> StartTest.atMenu(engine, mode)));
    }

    /**
     * Presses the key until the condition holds (at most 5 times). A key read in the frame right
     * after a menu is rebuilt is dropped, and name entry 27 is rebuilt twice a second to blink.
     */
    void until(int key, java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
            game.key(key);
            MidletHarness.waitUntil(600, done);
        }
        assertTrue("after key " + key, done.getAsBoolean());
    }

    void toMode(int key, int mode) throws Exception {
        until(key, () -> StartTest.atMenu(engine, mode));
    }

    String text() {
        try {
            return new String((char[]) MidletHarness.field(engine, "text"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Types one character in name entry 27 and lets its multi-tap time run out. */
    void type(int key) throws Exception {
        int length = text().length();
        until(key, () -> text().length() > length);
        Thread.sleep(1100);
    }

    int[] ints(String name) throws Exception {
        return (int[]) MidletHarness.field(engine, name);
    }

    String name() throws Exception {
        return new String((char[]) MidletHarness.field(engine, "saveText"));
    }

    /** Main menu -> New game -> name "A" -> 35 -> 30 -> crew list 29, highlight moved down 'down' times. */
    void newGame(int down) throws Exception {
        press(56);
        toMode(53, 27);
        type(50);
        toMode(-6, 35);
        toMode(-6, 30);
        toMode(-6, 29);
        for (int i = 0; i < down; i++) {
            press(56);
        }
    }

    /** Ends the story stage of the briefing as a won race does, then takes the post-race screen 12. */
    void winStage() throws Exception {
        call(engine, "selectCar", MidletHarness.intField(engine, "selectedGear"));
        call(engine, "finishStage", true);
        call(engine, "updateProgress");
        call(engine, "setScreen", 12);
        assertTrue(MidletHarness.waitUntil(5000, () -> StartTest.atMenu(engine, 6) || !isScreen(12)));
    }

    boolean isScreen(int id) {
        try {
            return StartTest.screen(engine) == id;
        } catch (Exception e) {
            return false;
        }
    }
}
