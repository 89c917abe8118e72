package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drives the menus of the story and the quick race, and the race itself, as the player does. */
public abstract class StoryDriver extends MenuDriver {

    /**
     * Kept across drive calls; it is only ever raised.
     */
    int topSpeed;

    /** The race state, or -1 while it cannot be read. */
    int state() {
        try {
            return MidletHarness.intField(engine, "stateId");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * queueSamples is 0 once loading is done. -1 means it could not be read.
     */
    int loading() {
        try {
            return MidletHarness.intField(engine, "queueSamples");
        } catch (Exception e) {
            return -1;
        }
    }

    /** Starts the game again (RMS as the last run left it) and waits for main menu 6. */
    void restart() throws Exception {
        game.stop();
        toMainMenu();
    }

    /** Presses the key once and waits until the condition holds. */
    void until(int key, java.util.function.BooleanSupplier done) throws Exception {
        press(key);
        // Each key gets at most 5 s to take effect.
        assertTrue("after key " + key, MidletHarness.waitUntil(5000, done));
    }

    void toMode(int key, int mode) throws Exception {
        press(key);
        at(mode);
    }

    String text() {
        try {
            return new String((char[]) MidletHarness.field(engine, "text"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Types one character in name entry 27 and waits until its multi-tap time has run out. */
    void type(int key) throws Exception {
        press(key);
        // Wait for the pending character to be committed, so the next key starts a new character
        // instead of cycling this one.
        assertTrue(MidletHarness.waitUntil(3000, () -> {
            try {
                return !(Boolean) MidletHarness.field(engine, "pending");
            } catch (Exception e) {
                return false;
            }
        }));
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
        // The car is selected from the current selection before the stage is ended.
        call(engine, "selectCar", MidletHarness.intField(engine, "selectedGear"));
        call(engine, "finishStage", true);
        call(engine, "updateProgress");
        call(engine, "setScreen", 12);
        // Passes once the post-race screen is left, or the main menu is reached.
        assertTrue(MidletHarness.waitUntil(5000, () -> StartTest.atMenu(engine, 6) || !isScreen(12)));
    }

    boolean isScreen(int id) {
        try {
            return StartTest.screen(engine) == id;
        } catch (Exception e) {
            return false;
        }
    }

    boolean on(int screen, int state) {
        return isScreen(screen) && state() == state;
    }

    /** The in-race menu screen 4 showing menu mode. */
    boolean in4(int mode) {
        try {
            return isScreen(4) && mode() == mode;
        } catch (Exception e) {
            return false;
        }
    }

    /** From the story's garage 40: its start, the loaded race, the intro 36, then the race screen 5. */
    void startStoryRace() throws Exception {
        until(53, () -> isScreen(6));
        assertTrue("loaded", MidletHarness.waitUntil(20000, () -> loading() == 0 && state() == 0));
        until(53, () -> in4(36));
        until(53, () -> isScreen(5));
    }

    /** Presses OK while menu 83 shows a notice; returns how many it showed. */
    int notices() throws Exception {
        int n = 0;
        // Presses -6 first, then counts each notice in 83 and presses again. Returns 0 when none
        // shows.
        for (press(-6); in4(83); press(-6)) {
            n++;
        }
        return n;
    }

    int get(String name) throws Exception {
        return MidletHarness.intField(engine, name);
    }

    int[][] cars() throws Exception {
        return (int[][]) MidletHarness.field(engine, "carPositions");
    }

    int rank() throws Exception {
        return ((short[]) MidletHarness.field(engine, "carRanks"))[0];
    }

    /**
     * From the first start: main menu, Quick race, the event type's row, its first track (the
     * type's tracks opened in the profile first), the garage's start, then 5 once loaded.
     */
    void startRace(int type) throws Exception {
        start();
        walkToMainMenu();
        open(0, 37);
        toMode(53, 39);
        // Writing 4 into the type's column of every row opens that type's tracks before its row is
        // picked.
        for (int[] row : (int[][]) MidletHarness.field(engine, "trackTable")) {
            row[type] = 4;
        }
        // Type 0 takes one -2, and each further type one more.
        for (int i = 0; i <= type; i++) {
            press(-2);
        }
        toMode(53, 28);
        toMode(53, 40);
        assertEquals(type, get("carType"));
        press(53);
        assertTrue("loaded", MidletHarness.waitUntil(25000, () -> on(6, 0) && loading() == 0));
        // The second 53 starts the race from the loading screen once loading is done.
        press(53);
        assertTrue("started", MidletHarness.waitUntil(3000, () -> isScreen(5) && state() >= 2));
    }

    /**
     * Drives until the race ends or the time is up, a frame at a time, steering back to the middle
     * of the road, or away from a car ahead in the player's line when dodge is set. The key is held
     * while driving, the brake 8 only while the car is faster than brakeAbove. Returns the player's
     * ranks seen on the way.
     */
    String drive(int key, int brakeAbove, boolean dodge, long millis) throws Exception {
        StringBuilder ranks = new StringBuilder();
        long end = System.currentTimeMillis() + millis;
        int steer = 0;
        if (key != 0) {
            game.keyPressed(key);
        }
        while (state() < 7 && System.currentTimeMillis() < end) {
            int[][] c = cars();
            int x = c[0][0];
            // Dead zone of ±8000 round the middle: left of it steer with -4, right of it with -3.
            int want = x < -8000 ? -4 : x > 8000 ? -3 : 0;
            // Only cars up to laneCount are rivals. A later car in the loop overrides an earlier
            // one.
            for (int i = 1; dodge && i < c.length && i < get("laneCount"); i++) {
                int dz = c[i][1] - c[0][1];
                // A car between 0 and 250000 ahead and within 30000 sideways makes the player
                // steer to the side away from it.
                if (dz > 0 && dz < 250000 && Math.abs(c[i][0] - x) < 30000) {
                    want = c[i][0] > x ? -3 : -4;
                }
            }
            // The old steer key is always released before the new one is pressed, so two steer
            // keys are never held together.
            if (want != steer) {
                if (steer != 0) {
                    game.keyReleased(steer);
                }
                if (want != 0) {
                    game.keyPressed(want);
                }
                steer = want;
            }
            int speed = ((int[]) MidletHarness.field(engine, "carSpeeds"))[0];
            // Only key 56 is toggled. It is released at or below brakeAbove and held above it, so
            // with 190000 the brake lets go at 190000. With -1 it stays held at any speed of 0 or
            // more.
            if (key == 56 && speed <= brakeAbove) {
                game.keyReleased(key);
            } else if (key == 56) {
                game.keyPressed(key);
            }
            topSpeed = Math.max(topSpeed, speed);
            // A rank is appended only when it changes. The char compare assumes single-digit
            // ranks.
            if (ranks.length() == 0 || ranks.charAt(ranks.length() - 1) != '0' + rank()) {
                ranks.append(rank());
            }
            frames(1);
        }
        // Released at the end, so no key stays held into the next step.
        if (steer != 0) {
            game.keyReleased(steer);
        }
        if (key != 0) {
            game.keyReleased(key);
        }
        return ranks.toString();
    }
}
