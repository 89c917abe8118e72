/*
 * Runs the checkpoint race, pursuit, drag race and crew boss event types from quick race, through
 * StoryDriver's startRace and drive. Each test except the boss test plays one race to a win and
 * then, after stopping the game and clearing RMS so startRace begins from a first start again, a
 * second race to a loss. The shared result helper checks the end state: raceResult 2 for each win
 * and 3 for each loss, plus the first line of the engine's messages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The event types other than the street race: each chosen in quick race, won and lost. */
public class ModesTest extends StoryDriver {

    private void result(int raceResult, String firstLine) throws Exception {
        // Waits up to 3 s for race screen 5 in state 7 before reading raceResult and messages[0],
        // so both are read once the race has ended.
        assertTrue("results", MidletHarness.waitUntil(3000, () -> on(5, 7)));
        assertEquals(raceResult, get("raceResult"));
        assertEquals(firstLine, ((String[]) MidletHarness.field(engine, "messages"))[0]);
    }

    @Test
    public void checkpointRaceGivesTimeAtCheckpointsAndIsLostWhenTheClockRunsOut() throws Exception {
        startRace(1);
        assertTrue(MidletHarness.waitUntil(6000, () -> on(5, 6)));
        int track = get("trackIndex");
        int[][] allowances = (int[][]) MidletHarness.field(engine, "rivalRoutes");
        int clock = get("bonusTime");
        // rivalRoutes[0][track] is read as whole seconds and bonusTime as milliseconds, allowing
        // up to one second already spent: an allowance of 30 needs a clock above 29000.
        assertTrue("the start's allowance: " + clock, clock > allowances[0][track] * 1000 - 1000 && allowances[0][track] > 10);
        drive(53, 0, false, 60000);
        result(2, text(472));
        assertTrue("time added at the checkpoints", get("bonusTime") > allowances[0][track] * 1000);
        assertTrue(get("distanceTravelled") >= (Integer) game.staticField("unnamed.RaceScreen", "finishDistance"));

        // Waits for the results to give way to the next menu before stopping, then clears RMS so
        // the second startRace walks from a first start again.
        assertTrue("retry or next", MidletHarness.waitUntil(12000, () -> !on(5, 7)));
        game.stop();
        game = null;
        MidletHarness.clearRms();
        startRace(1);
        // With brakeAbove -1, drive presses key 56 on every frame in which the speed is above -1.
        drive(56, -1, false, 60000);
        result(3, text(472));
        assertTrue(get("bonusTime") < 0);
        assertEquals("no checkpoint reached", 0, get("tickSpeed"));
    }

    @Test
    public void pursuitHasNoCountdownIsWonByDodgingTheChasersAndLostWhenRammedToAStop() throws Exception {
        startRace(2);
        assertTrue("no countdown", MidletHarness.waitUntil(1500, () -> on(5, 6)));
        // cars()[i][1] is each car's distance along the road; the chasers' index-1 car must start
        // at least 163840 behind the player.
        int behind = cars()[0][1] - cars()[1][1];
        assertTrue("the chasers start behind: " + behind, behind >= 163840);
        drive(56, -1, false, 15000);
        result(3, text(87));
        assertTrue(get("collisionCount") > 0);
        // At least one of the two chasers ends within 20000 of the player's distance, as left by
        // the rams.
        assertTrue(cars()[1][1] > cars()[0][1] - 20000 || cars()[2][1] > cars()[0][1] - 20000);

        game.stop();
        game = null;
        MidletHarness.clearRms();
        startRace(2);
        // Dodge steers away from any car ahead within 250000 along the road and 30000 across,
        // among the first laneCount cars.
        drive(53, 0, true, 90000);
        result(2, text(472));
    }

    @Test
    public void dragRaceShiftsGearsWithTheRevNeedleAndBlowsTheEngineWhenOverRevved() throws Exception {
        startRace(3);
        assertTrue(MidletHarness.waitUntil(6000, () -> on(5, 6)));
        assertEquals(1, get("gear"));
        int score = 0;
        // Each frame until the race leaves state 6: shifts up with key -1 once rpm passes 3800,
        // stopping at gear 5, and keeps the highest repairTimer seen as the good-shift score.
        while (state() == 6) {
            if (get("rpm") > 3800 && get("gear") < 5) {
                press(-1);
            }
            score = Math.max(score, get("repairTimer"));
            frames(1);
        }
        assertEquals(5, get("gear"));
        assertTrue("good shifts shown", score > 0);
        result(2, text(472));
        assertTrue(get("racePoints") >= 20);

        assertTrue(MidletHarness.waitUntil(12000, () -> !on(5, 7)));
        game.stop();
        game = null;
        MidletHarness.clearRms();
        startRace(3);
        assertTrue(MidletHarness.waitUntil(6000, () -> on(5, 6)));
        // The second drag race presses no key at all; it must reach state 7 within 8 s still in
        // gear 1 and end lost with text 88.
        assertTrue(MidletHarness.waitUntil(8000, () -> on(5, 7)));
        assertEquals(1, get("gear"));
        result(3, text(88));
    }

    @Test
    public void crewBossRaceWonBanksTheBossBonus() throws Exception {
        startRace(4);
        assertEquals("the player and the boss", 2, get("laneCount"));
        drive(53, 0, false, 80000);
        result(2, text(472));
        assertTrue("500 bonus points: " + get("racePoints"), get("racePoints") >= 500);
    }
}
