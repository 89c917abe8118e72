/*
 * Drives the game from main menu 6 into its non-race items by key codes, then checks the outcome
 * by reflection on the engine and by reading the saved records "a" and "b". Each test starts a
 * fresh game through MenuDriver, whose stop clears the in-memory record stores afterwards, so no
 * test sees another's saves. Menu numbers given to open and at are the engine's mode values. Key
 * 53 selects, -2 moves down, -6 confirms and -7 goes back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu 6 items that are not races: options, language, reset, pages, more games, exit. */
public class MenusTest extends MenuDriver {

    @Test
    public void optionsToggleAndSaveAtOnceAndResetClearsProgress() throws Exception {
        toMainMenu();
        open(4, 8);
        assertTrue((Boolean) call(engine, "hasFlag", 1));
        press(53);
        assertFalse("sound off", (Boolean) call(engine, "hasFlag", 1));
        // A toggle is written at once: byte 0 of record "b" already holds the sound flag as 0,
        // with no menu exit in between.
        assertEquals(0, record("b")[0]);
        press(53);
        assertTrue("sound on again", (Boolean) call(engine, "hasFlag", 1));
        press(-2, 53);
        assertTrue("option B", (Boolean) call(engine, "getVisible"));
        // Option B's state is saved in byte 2 of the same record.
        assertEquals(1, record("b")[2]);
        assertTrue(rows().contains(text(64)));

        set(engine, "playerLevel", 9);
        set(engine, "playerPoints", 12000);
        // Progress is planted by reflection so the reset has something to clear; the first reset
        // dialog is left with -7 and must keep the 12000 points.
        call(engine, "setSaveText", "ZOE".toCharArray());
        press(-2, -2, 53);
        at(13);
        press(-7);
        at(8);
        assertEquals(12000, MidletHarness.intField(engine, "playerPoints"));
        press(-2, -2, -2, 53);
        at(13);
        // This time -6 confirms, so level, points and save text drop to zero in memory and in the
        // two leading ints of record "a".
        press(-6);
        at(6);
        assertEquals(0, MidletHarness.intField(engine, "playerLevel"));
        assertEquals(0, MidletHarness.intField(engine, "playerPoints"));
        assertEquals(0, ((char[]) MidletHarness.field(engine, "saveText")).length);
        assertEquals("ZED ", new String(((char[][]) MidletHarness.field(engine, "names"))[0]));
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record("a")));
        assertEquals("level saved", 0, saved.readInt());
        assertEquals("points saved", 0, saved.readInt());
    }

    @Test
    public void firstRunAsksTheLanguageAndOptionsChangeIt() throws Exception {
        start();
        // With empty record stores the language menu, mode 0, comes first; down then 5 picks row 1
        // and sets langIndex to 1.
        assertEquals("first run shows the language menu", 0, mode());
        press(-2, 53);
        at(3);
        assertEquals(1, game.staticField("unnamed.TextLoader", "langIndex"));
        assertEquals("设置", text(44));
        press(53);
        at(5);
        press(53);
        at(6);
        open(4, 8);
        open(2, 25);
        press(53);
        at(8);
        assertEquals(0, game.staticField("unnamed.TextLoader", "langIndex"));
        assertEquals("Options", text(44));
        open(2, 25);
        press(-2, 53);
        at(8);
        assertEquals(1, game.staticField("unnamed.TextLoader", "langIndex"));
        game.stop();
        // The record stores live for the whole JVM and are cleared only after the test, so the
        // second start reads the saved language, skips menu 0 and lands on 3.
        start();
        assertEquals("the choice is kept", 3, mode());
        assertEquals("设置", text(44));
    }

    @Test
    public void achievementsHighScoresHelpAndAboutPages() throws Exception {
        toMainMenu();
        open(2, 17);
        // One row for each of the 31 achievements.
        assertEquals(31, rows().split("\n").length);
        press(-2, -2, -2);
        // After three downs the board's highlight is row 3, and the title text shows that row's
        // description.
        assertEquals(3, call(MidletHarness.field(engine, "board"), "getCurrent"));
        String description = text(415);
        java.lang.reflect.Field shown = game.gameClass("unnamed.MenuScreen").getDeclaredField("titleText");
        assertTrue("the highlighted one's description", MidletHarness.waitUntil(1000, () -> {
            try {
                return description.equals(shown.get(engine));
            } catch (Exception e) {
                return false;
            }
        }));
        press(-7);
        at(6);
        open(5, 15);
        assertTrue(rows().startsWith("1.ACE \n2.MAX \n"));
        assertTrue(rows().endsWith("10.ELK \n"));
        press(-7);
        at(6);
        open(6, 19);
        press(53);
        at(20);
        press(-1, -2, -7);
        at(19);
        press(-2, 53);
        at(21);
        press(-7);
        at(19);
        press(-7);
        at(6);
        open(7, 22);
        String about = rows();
        assertTrue(about, about.contains("Street Racing 1.0.0") && about.contains("ixtatec"));
    }

    @Test
    public void moreGamesSavesAndCloses() throws Exception {
        toMainMenu();
        press(-2, -2, -2, 53);
        // The more-games item stops the game loop, and both records must already be saved.
        assertTrue("closed", MidletHarness.waitUntil(5000, () -> {
            try {
                return !(Boolean) MidletHarness.field(engine, "running");
            } catch (Exception e) {
                return false;
            }
        }));
        assertTrue(record("a") != null && record("b") != null);
    }

    @Test
    public void exitYesShowsThePromoPageThenQuits() throws Exception {
        toMainMenu();
        press(-1, 53);
        at(23);
        press(-7);
        at(6);
        press(-1, 53);
        at(23);
        press(-6);
        assertEquals(1, game.staticField("unnamed.StatsCanvas", "memoryFree"));
        // After yes, the engine stays on screen 3 in mode 23, the promo page; -7 then ends the
        // loop, with record "a" saved.
        assertArrayEquals(new int[] {3, 23}, new int[] {StartTest.screen(engine), mode()});
        press(-7);
        assertFalse((Boolean) MidletHarness.field(engine, "running"));
        assertTrue(record("a") != null);
    }
}
