/*
 * Checks what a finished story race changes in the profile: points, level, unlock flags,
 * achievements, notices and stage state. The helpers reach the first story race and use the race
 * intro's '*' form 87 to pick a win or a loss, and the tests read engine fields by reflection
 * before and after. A restart shows the flags were saved. Two tests type '#' key codes to bank a
 * race at once or to jump straight to form 87.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What a finished story race changes: points, level, unlocks, achievements. */
public class ProgressTest extends StoryDriver {

    int points() throws Exception {
        return MidletHarness.intField(engine, "playerPoints");
    }

    int level() throws Exception {
        return MidletHarness.intField(engine, "playerLevel");
    }

    boolean[] flags(String name) throws Exception {
        // unlockFlags is a static array of RaceScreen; every other flag array is an instance field
        // of the engine.
        Object o = name.equals("unlockFlags") ? game.staticField("unnamed.RaceScreen", name) : MidletHarness.field(engine, name);
        return (boolean[]) o;
    }

    /** New game, crew 0, briefing 31, garage 40, start; the first stage's (checkpoint race) intro 36, then back to the race. */
    void toStoryRace() throws Exception {
        toMainMenu();
        newGame(0);
        toMode(53, 32);
        toMode(53, 31);
        toMode(-6, 40);
        startStoryRace();
    }

    /** '*' in the race intro opens form 87 (1000 points): win or lose, then OK. */
    void result(boolean win) throws Exception {
        // Key 42 opens form 87; -2 moves to the choice and -4 or -3 picks won or lost; -6 then
        // takes the wait to menu 82.
        until(42, () -> in4(87));
        press(-2, win ? -4 : -3);
        until(-6, () -> in4(82));
    }

    @Test
    public void wonStoryRaceBanksPointsRaisesLevelUnlocksCarsAndAnAchievement() throws Exception {
        toStoryRace();
        assertEquals(0, points());
        assertTrue(flags("roadSegmentsOpen")[1]);
        assertFalse(flags("roadSegmentsOpen")[2]);
        assertFalse(flags("unlockFlags")[14]);
        result(true);
        // the results' text moves a line a key
        press(-2, -2);
        // Two -2 presses leave lines[7] at 2, and one -1 brings it back to 1.
        int[] lines = (int[]) call(MidletHarness.field(engine, "board"), "getInts");
        assertEquals(2, lines[7]);
        press(-1);
        assertEquals(1, lines[7]);
        // 1000 points from a level-0 start give level 4.
        assertEquals(1000, points());
        assertEquals(4, level());
        // a checkpoint race (stage 0) won with no race points
        assertTrue(flags("unlockFlags")[14]);
        assertTrue((Boolean) MidletHarness.field(engine, "popupActive"));
        // new cars and parts: one notice each
        assertEquals(7, notices());
        assertTrue(flags("roadSegmentsOpen")[5]);
        assertFalse(flags("roadSegmentsOpen")[6]);
        at(31);
        // trackState 3 on stage 1 marks the next stage as open after the win.
        assertEquals("the next stage is open", 3, ints("trackState")[1]);
        // The restart reloads from RMS, so flag 14 still set proves the achievement was saved.
        restart();
        assertTrue("saved", flags("unlockFlags")[14]);
        press(-2, -2, -2, 53); // Continue, Quick race, New game, Achievements
        at(17);
    }

    @Test
    public void lostRaceStillBanksUpToTheTopLevelAndOffersARetry() throws Exception {
        toStoryRace();
        set(engine, "playerPoints", 24000);
        // A loss still banks the 1000: 24000 becomes 25000, while the level stops at 34 rather
        // than rising further.
        result(false);
        assertEquals(25000, points());
        assertEquals("the level stops at 34", 34, level());
        assertTrue("top level achievement", flags("unlockFlags")[10]);
        notices();
        assertTrue("retry", MidletHarness.waitUntil(3000, () -> in4(62)));
        // Stage 0 keeps state 3, so the lost stage can be raced again.
        assertEquals("the stage stays open", 3, ints("trackState")[0]);
    }

    @Test
    public void winCodeBanksTheRaceOnce() throws Exception {
        toStoryRace();
        assertTrue("race", MidletHarness.waitUntil(8000, () -> state() == 6));
        // Two '#'-led key sequences typed during the race end it as won, reaching results state 7
        // within 3 s.
        press(35, 49, 56, 56, 55);
        press(35, 55, 57, 52, 54);
        assertTrue("results", MidletHarness.waitUntil(3000, () -> state() == 7));
        // Points started at 0, so points() equal to racePoints shows the race was banked exactly
        // once.
        int banked = MidletHarness.intField(engine, "racePoints");
        assertTrue(banked >= 1000);
        assertEquals(banked, points());
    }

    @Test
    public void code3727ShowsTheResultFormForAStoryRaceUntilTypedAgain() throws Exception {
        toMainMenu();
        press(35, 51, 55, 50, 55, 56); // #3727; its 2 moved the highlight up, 8 moves it back
        newGame(0);
        toMode(53, 32);
        toMode(53, 31);
        toMode(-6, 40);
        // With the code on, the garage start opens form 87 at once instead of loading the race.
        until(53, () -> in4(87));
        press(-2, -3); // not won
        until(-6, () -> in4(82));
        assertEquals(1000, points());
        notices();
        assertTrue("retry", MidletHarness.waitUntil(3000, () -> in4(62)));
        assertEquals("the stage stays open", 3, ints("trackState")[0]);
        // Typing the code again from main menu 6 turns it off, so the garage start now reaches
        // screen 6 and a finished load in state 0.
        toMode(-7, 6);
        press(35, 51, 55, 50, 55, 56);
        toMode(53, 31); // Continue
        toMode(-6, 40);
        until(53, () -> isScreen(6));
        assertTrue("the race", MidletHarness.waitUntil(20000, () -> loading() == 0 && state() == 0));
    }
}
