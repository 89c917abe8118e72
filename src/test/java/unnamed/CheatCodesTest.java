package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;

/** The # codes, typed by key codes as the player types them, and the overlay they toggle. */
public class CheatCodesTest extends StoryDriver {

    /** Types '#' and the rest of the code, one key at a time. */
    void code(String keys) throws Exception {
        // 35 is the '#' key code. MIDP number keys use the digit's character code, so each char is
        // pressed as it stands.
        press(35);
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    /** StatsCanvas's overlay lines: FPS, free memory, total memory. */
    char[][] overlay() throws Exception {
        Field f = game.gameClass("unnamed.StatsCanvas").getDeclaredField("messages");
        f.setAccessible(true);
        // The field belongs to the MIDlet's own StatsCanvas class, loaded by the emulator, so it
        // is looked up there and not in the test's copy.
        return (char[][]) f.get(engine);
    }

    boolean flag(String name) throws Exception {
        return (Boolean) MidletHarness.field(engine, name);
    }

    /** From quick race menu 39 (Random race highlighted): a street race, loaded, then 5 to start it. */
    void race() throws Exception {
        open(1, 28);
        toMode(53, 40);
        press(53);
        assertTrue("loaded", MidletHarness.waitUntil(20000, () -> isScreen(6) && loading() == 0));
        until(53, () -> isScreen(5));
    }

    @Test
    public void overlayCodesShowReadableFpsAndMemoryLines() throws Exception {
        toMainMenu();
        code("7377");
        code("2006");
        char[][] lines = overlay();
        // The game refills these rows in place, so the array read once shows later frames.
        assertTrue(MidletHarness.waitUntil(3000, () -> lines[0] != null && lines[2] != null
                && Character.isDigit(lines[0][0]) && Character.isDigit(lines[1][0]) && Character.isDigit(lines[2][0])));
        // Two frames make sure the overlay has been painted before the screenshot.
        frames(2);
        // each row is a magenta strip with the digits in the white bitmap font on it
        BufferedImage s = game.screenshot();
        int white = 0;
        int magenta = 0;
        // Counts pixels in the top-left 60 x 45 area, where the overlay rows are drawn.
        for (int y = 0; y < 45; y++) {
            for (int x = 0; x < 60; x++) {
                int rgb = s.getRGB(x, y) & 0xffffff;
                white += rgb == 0xffffff ? 1 : 0;
                magenta += rgb == 0xff00ff ? 1 : 0;
            }
        }
        assertTrue("glyphs " + white + ", strip " + magenta, white > 60 && magenta > 200);
        // '#' starts a code over even in the middle of one; #3767 has no handler
        code("73#7377");
        code("3767");
        // A second #7377 clears the FPS line and leaves the memory lines. #2006 then clears both
        // memory lines.
        assertNull(lines[0]);
        assertNotNull(lines[2]);
        code("2006");
        assertNull(lines[1]);
        assertNull(lines[2]);
    }

    @Test
    public void menuCodesAddFreePlayAndStoryHistoryAndUnlockAll() throws Exception {
        toMainMenu();
        // the digits also move the highlight: down 3, then up 3
        code("7898");
        code("7879");
        code("6622");
        code("3727");
        assertTrue(flag("demoMode"));
        for (boolean[] open : new boolean[][] {(boolean[]) MidletHarness.field(engine, "laneBlocked"),
                (boolean[]) MidletHarness.field(engine, "roadSegmentsOpen"), ((boolean[][]) MidletHarness.field(engine, "segmentFlags"))[2]}) {
            for (boolean b : open) {
                assertTrue("all cars, paints and parts open", b);
            }
        }
        // the main menu built again lists Free play (menu 39 with every track) and Story History
        open(0, 37);
        press(-7);
        at(6);
        open(2, 39);
        assertTrue(flag("isLocked"));
        press(-7);
        at(6);
        open(6, 16);
    }

    @Test
    public void raceCodesAddPointsLoseAndPlayAllPopups() throws Exception {
        toMainMenu();
        open(0, 37);
        press(53);
        at(39);
        race();
        assertTrue(MidletHarness.waitUntil(8000, () -> state() == 6));
        int points = MidletHarness.intField(engine, "racePoints");
        code("1887");
        // At least, not exactly: points may still grow from the race between the two reads.
        assertTrue(MidletHarness.intField(engine, "racePoints") >= points + 1000);
        code("5673");
        assertEquals(7, state());
        // #5673 ends the race lost, with the player placed at index 3.
        assertEquals(3, ((short[]) MidletHarness.field(engine, "carRanks"))[0]);
        assertEquals(3, MidletHarness.intField(engine, "raceResult"));
        // #2244 plays the 31 achievement popups in turn where popups show: here the results
        // menu 82, reached by * in the intro of the race tried again and the result form 87
        code("2244");
        assertTrue(flag("flashing"));
        assertTrue(MidletHarness.waitUntil(12000, () -> in4(62)));
        until(-6, () -> state() == 1);
        until(42, () -> in4(87));
        until(-6, () -> in4(82));
        assertTrue(MidletHarness.waitUntil(8000, () -> {
            try {
                // flashIndex is static in the MIDlet's RaceScreen. A reflection failure counts as
                // not yet.
                return (Integer) game.staticField("unnamed.RaceScreen", "flashIndex") >= 2;
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void code3727FormCountsForAStoryContinuedInAFreshRunAndItsRetryShowsItAgain() throws Exception {
        toMainMenu();
        newGame(0);
        toMode(53, 32);
        toMode(53, 31);
        restart();
        code("3727");
        // 8 moves the highlight back down.
        press(56); // its 2 moved the highlight up
        toMode(53, 31); // Continue
        toMode(-6, 40);
        until(53, () -> in4(87));
        press(-2, -3); // not won
        until(-6, () -> in4(82));
        // The points from #3727 are kept although the race was not won.
        assertEquals("banked", 1000, get("playerPoints"));
        notices();
        assertTrue("retry", MidletHarness.waitUntil(3000, () -> in4(62)));
        until(-6, () -> in4(87));
    }
}
