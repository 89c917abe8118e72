/*
 * Checks the start from the sound prompt to main menu 6. After key -6 answers the prompt, loading
 * must end at language menu 0, and each 53 then steps to screens 3, 5 and 6. The static helpers
 * screen and atMenu read the engine's screen stack and are also used by the other tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the sound prompt, the load steps, the first-run language menu, splash and licensor, then main menu 6. */
public class StartTest extends MenuDriver {

    static int screen(Object engine) throws Exception {
        // The current screen is the stackValues entry at stackIndex, the top of the stack.
        int[] stack = (int[]) MidletHarness.field(engine, "stackValues");
        return stack[MidletHarness.intField(engine, "stackIndex")];
    }

    static boolean atMenu(Object engine, int mode) {
        try {
            // Menu screen 3 with the given mode; a failed reflective read counts as not there.
            return screen(engine) == 3 && MidletHarness.intField(engine, "mode") == mode;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void soundPromptLeadsThroughLoadingToMainMenu() throws Exception {
        game = MidletHarness.start();
        assertEquals("unnamed.Initializer", game.current().getClass().getName());
        game.key(-6);
        engine = game.staticField("unnamed.Display", "engine");
        assertTrue("loading ends at the language menu", MidletHarness.waitUntil(20000, () -> atMenu(engine, 0)));
        press(53);
        at(3);
        assertTrue((Boolean) game.staticField("unnamed.Initializer", "enabled"));
        press(53);
        at(5);
        press(53);
        at(6);
    }
}
