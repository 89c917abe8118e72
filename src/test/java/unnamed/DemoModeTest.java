package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** Demo mode: with UNITYDEMOMODE=Y a random race follows the licensor, and its end leads to main menu 6. */
public class DemoModeTest extends StoryDriver {

    @Test
    public void licensorStartsARandomRaceWhoseEndLeadsToTheMainMenu() throws Exception {
        // Passed as a .jad entry, where the game reads its application properties.
        game = MidletHarness.start(MidletHarness.GAME, Collections.singletonMap("UNITYDEMOMODE", "Y"));
        // -6 answers the sound prompt, with sound on.
        game.key(-6);
        engine = game.staticField("unnamed.Display", "engine");
        assertTrue(MidletHarness.waitUntil(20000, () -> StartTest.atMenu(engine, 0)));
        press(53);
        at(3);
        press(53);
        at(5);
        // the licensor's 10 s run out with no key pressed
        assertTrue("race loading", MidletHarness.waitUntil(12000, () -> isScreen(6)));
        assertTrue((Boolean) MidletHarness.field(engine, "rotationState"));
        assertTrue(MidletHarness.waitUntil(20000, () -> loading() > 0));
        assertTrue(MidletHarness.waitUntil(20000, () -> loading() == 0));
        until(53, () -> isScreen(5));
        assertTrue(MidletHarness.waitUntil(8000, () -> state() == 6));
        // #7946 wins the running race
        press(35, 55, 57, 52, 54);
        assertTrue(MidletHarness.waitUntil(1000, () -> state() == 7));
        // A won race gives raceResult 2, where the losing code gives 3.
        assertEquals(2, MidletHarness.intField(engine, "raceResult"));
        assertTrue("main menu", MidletHarness.waitUntil(15000, () -> StartTest.atMenu(engine, 6)));
    }
}
