/*
 * Checks the RMS records and the pause on phone interruptions. One test changes an option, the
 * level, points and name, stops the game and starts it again, then compares every field with a
 * snapshot taken before the stop. Another writes each record to a byte stream, reads it back and
 * writes it again to prove fields are read in the order written. The last test sends hideNotify,
 * and then pauseApp and startApp, and checks the pause screen and how key 53 resumes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Records "a" and "b" across restarts, and the pause on phone interruptions. */
public class SaveLoadTest extends MenuDriver {

    int[] ints(String name) throws Exception {
        // The clone keeps a snapshot that later writes to the engine's array cannot change.
        return ((int[]) MidletHarness.field(engine, name)).clone();
    }

    String names() throws Exception {
        StringBuilder b = new StringBuilder();
        // Joins every name with a trailing comma, so names are compared in order, empty ones
        // included.
        for (char[] name : (char[][]) MidletHarness.field(engine, "names")) {
            b.append(name).append(',');
        }
        return b.toString();
    }

    boolean paused() {
        try {
            // False when StatsCanvas.shown cannot be read, so waits on it simply keep polling.
            return (Boolean) game.staticField("unnamed.StatsCanvas", "shown");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void optionLevelPointsNameAndHighScoresSurviveARestart() throws Exception {
        toMainMenu();
        // Menu 8 is opened, -2 and 53 change an option there, and -7 returns to main menu 6, so
        // the option is part of the saved state.
        open(4, 8);
        press(-2, 53, -7);
        at(6);
        set(engine, "playerLevel", 9);
        set(engine, "playerPoints", 12000);
        // The high-score table opened in menu 15 must show the new name in row 8 before the stop.
        call(engine, "setSaveText", "ZOE".toCharArray());
        open(5, 15);
        assertTrue(rows().contains("8.ZOE\n"));
        int[] levels = ints("levels");
        int[] scores = ints("scores");
        String names = names();
        game.stop();

        // start() creates the engine again, so every value below is the one read back from RMS.
        start();
        assertTrue((Boolean) call(engine, "getVisible"));
        assertEquals(9, MidletHarness.intField(engine, "playerLevel"));
        assertEquals(12000, MidletHarness.intField(engine, "playerPoints"));
        assertEquals("ZOE", new String((char[]) MidletHarness.field(engine, "saveText")));
        assertArrayEquals(levels, ints("levels"));
        assertArrayEquals(scores, ints("scores"));
        assertEquals(names, names());
        // Saved level 9 reads back as pendingLevel 10, while pendingPoints keeps the saved 12000.
        assertEquals("pending entry", 10, game.staticField("unnamed.RaceScreen", "pendingLevel"));
        assertEquals(12000, game.staticField("unnamed.RaceScreen", "pendingPoints"));
        assertEquals("screen size kept", 240, game.staticField("unnamed.StatsCanvas", "screenWidth"));
        assertEquals(320, game.staticField("unnamed.StatsCanvas", "screenHeight"));
    }

    /** Writes the record, spoils the fields, reads it back: the same record comes out again. */
    void roundTrip(String write, String read, int[] field, int index) throws Exception {
        // Marks one field with 4321 and zeroes it after the write; the read must restore 4321, and
        // the second write must give the same bytes. A field read out of order would shift every
        // value after it and fail either check.
        field[index] = 4321;
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        call(engine, write, new DataOutputStream(first));
        field[index] = 0;
        call(engine, read, new DataInputStream(new ByteArrayInputStream(first.toByteArray())));
        assertEquals(read, 4321, field[index]);
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        call(engine, write, new DataOutputStream(second));
        assertArrayEquals(read, first.toByteArray(), second.toByteArray());
    }

    @Test
    public void everyFieldWrittenIsReadBackInOrder() throws Exception {
        toMainMenu();
        // Marks scores[9] in the state record and rivalLanes[47] in the extra record.
        roundTrip("writeState", "readState", (int[]) MidletHarness.field(engine, "scores"), 9);
        roundTrip("writeExtra", "readExtra", (int[]) MidletHarness.field(engine, "rivalLanes"), 47);
    }

    @Test
    public void interruptionPausesAndFiveResumes() throws Exception {
        start();
        int left = mode();
        // hideNotify alone must show pause screen 9 within 2 s.
        call(engine, "hideNotify");
        assertTrue("pause screen 9", MidletHarness.waitUntil(2000, () -> {
            try {
                return StartTest.screen(engine) == 9;
            } catch (Exception e) {
                return false;
            }
        }));
        call(engine, "showNotify");
        // After showNotify, -2 and 53 leave the pause and return to the screen that was showing
        // before.
        press(-2, 53);
        at(left);

        walkToMainMenu();
        // pauseApp followed by startApp leaves main menu 6 showing with StatsCanvas shown set.
        call(game.midlet(), "pauseApp");
        call(game.midlet(), "startApp");
        assertTrue(MidletHarness.waitUntil(1000, () -> StartTest.atMenu(engine, 6) && paused()));
        // The -2 pressed while paused still counts, so the board's current row goes to 3, and one
        // more -2 gives 1.
        press(-2, 53);
        assertFalse("5 resumes", paused());
        assertEquals("keys are held while paused, Quick race", 3, call(MidletHarness.field(engine, "board"), "getCurrent"));
        press(-2);
        assertEquals("New game", 1, call(MidletHarness.field(engine, "board"), "getCurrent"));
    }
}
