package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The event types other than the street race (J7, J9): each chosen in quick race, won and lost. */
public class ModesTest {

    private MidletHarness game;
    private Object e;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
        MidletHarness.clearRms();
    }

    private int state() throws Exception {
        return MidletHarness.intField(e, "stateId");
    }

    private int get(String name) throws Exception {
        return MidletHarness.intField(e, name);
    }

    private int[][] cars() throws Exception {
        return (int[][]) MidletHarness.field(e, "carPositions");
    }

    private boolean on(int screen, int state) {
        try {
            return StartTest.screen(e) == screen && state() == state;
        } catch (Exception x) {
            return false;
        }
    }

    /**
     * Main menu, Quick race, the event type's row, its first track (the type's tracks opened in
     * the profile first), the garage's start, then 5 once loaded.
     */
    private void startRace(int type) throws Exception {
        game = MidletHarness.start();
        game.key(-6);
        e = game.staticField("unnamed.Display", "engine");
        assertTrue(MidletHarness.waitUntil(20000, () -> StartTest.atMenu(e, 0)));
        int[][] steps = {{53, 3}, {53, 5}, {53, 6}, {53, 37}, {53, 39}};
        for (int[] k : steps) {
            Thread.sleep(300);
            game.key(k[0]);
            assertTrue("menu " + k[1], MidletHarness.waitUntil(3000, () -> StartTest.atMenu(e, k[1])));
        }
        for (int[] row : (int[][]) MidletHarness.field(e, "trackTable")) {
            row[type] = 4;
        }
        for (int i = 0; i <= type; i++) {
            Thread.sleep(200);
            game.key(-2);
        }
        for (int menu : new int[] {28, 40}) {
            Thread.sleep(300);
            game.key(53);
            assertTrue("menu " + menu, MidletHarness.waitUntil(3000, () -> StartTest.atMenu(e, menu)));
        }
        assertEquals(type, get("carType"));
        Thread.sleep(300);
        game.key(53);
        assertTrue("loading", MidletHarness.waitUntil(3000, () -> queue() > 0));
        assertTrue("loaded", MidletHarness.waitUntil(25000, () -> on(6, 0) && queue() == 0));
        Thread.sleep(300);
        game.key(53);
        assertTrue("started", MidletHarness.waitUntil(3000, () -> {
            try {
                return StartTest.screen(e) == 5 && state() >= 2;
            } catch (Exception x) {
                return false;
            }
        }));
    }

    private int queue() {
        try {
            return get("queueSamples");
        } catch (Exception x) {
            return -1;
        }
    }

    /**
     * Drives until the race ends (or the time runs out), steering back to the middle of the road,
     * or away from a car ahead in the player's line when dodge is set; key is held while driving.
     */
    private void drive(int key, boolean dodge, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int steer = 0;
        if (key != 0) {
            game.keyPressed(key);
        }
        while (state() < 7 && System.currentTimeMillis() < end) {
            int[][] c = cars();
            int x = c[0][0];
            int want = x < -8000 ? -4 : x > 8000 ? -3 : 0;
            for (int i = 1; dodge && i < c.length && i < get("laneCount"); i++) {
                int dz = c[i][1] - c[0][1];
                if (dz > 0 && dz < 250000 && Math.abs(c[i][0] - x) < 30000) {
                    want = c[i][0] > x ? -3 : -4;
                }
            }
            if (want != steer) {
                if (steer != 0) {
                    game.keyReleased(steer);
                }
                if (want != 0) {
                    game.keyPressed(want);
                }
                steer = want;
            }
            Thread.sleep(40);
        }
        if (steer != 0) {
            game.keyReleased(steer);
        }
        if (key != 0) {
            game.keyReleased(key);
        }
    }

    private void result(int raceResult, String firstLine) throws Exception {
        assertTrue("results", MidletHarness.waitUntil(3000, () -> on(5, 7)));
        assertEquals(raceResult, get("raceResult"));
        assertEquals(firstLine, ((String[]) MidletHarness.field(e, "messages"))[0]);
    }

    private String text(int id) throws Exception {
        return (String) MenuDriver.call(e, "getText", id);
    }

    @Test
    public void checkpointRaceGivesTimeAtCheckpointsAndIsLostWhenTheClockRunsOut() throws Exception {
        startRace(1);
        assertTrue(MidletHarness.waitUntil(6000, () -> on(5, 6)));
        int track = get("trackIndex");
        int[][] allowances = (int[][]) MidletHarness.field(e, "rivalRoutes");
        int clock = get("bonusTime");
        assertTrue("the start's allowance: " + clock, clock > allowances[0][track] * 1000 - 1000 && allowances[0][track] > 10);
        drive(53, false, 60000);
        result(2, text(472));
        assertTrue("time added at the checkpoints", get("bonusTime") > allowances[0][track] * 1000);
        assertTrue(get("distanceTravelled") >= (Integer) game.staticField("unnamed.RaceScreen", "finishDistance"));

        assertTrue("retry or next", MidletHarness.waitUntil(12000, () -> !on(5, 7)));
        game.stop();
        game = null;
        MidletHarness.clearRms();
        startRace(1);
        drive(56, false, 60000);
        result(3, text(472));
        assertTrue(get("bonusTime") < 0);
        assertEquals("no checkpoint reached", 0, get("tickSpeed"));
    }

    @Test
    public void pursuitHasNoCountdownIsWonByDodgingTheChasersAndLostWhenRammedToAStop() throws Exception {
        startRace(2);
        assertTrue("no countdown", MidletHarness.waitUntil(1500, () -> on(5, 6)));
        int behind = cars()[0][1] - cars()[1][1];
        assertTrue("the chasers start behind: " + behind, behind >= 163840);
        drive(56, false, 15000);
        result(3, text(87));
        assertTrue(get("collisionCount") > 0);
        assertTrue(cars()[1][1] > cars()[0][1] - 20000 || cars()[2][1] > cars()[0][1] - 20000);

        game.stop();
        game = null;
        MidletHarness.clearRms();
        startRace(2);
        drive(53, true, 90000);
        result(2, text(472));
    }

    @Test
    public void dragRaceShiftsGearsWithTheRevNeedleAndBlowsTheEngineWhenOverRevved() throws Exception {
        startRace(3);
        assertTrue(MidletHarness.waitUntil(6000, () -> on(5, 6)));
        assertEquals(1, get("gear"));
        int score = 0;
        while (state() == 6) {
            if (get("rpm") > 3800 && get("gear") < 5) {
                game.key(-1);
                Thread.sleep(150);
            }
            score = Math.max(score, get("repairTimer"));
            Thread.sleep(30);
        }
        assertEquals(5, get("gear"));
        assertTrue("good shifts shown", score > 0);
        result(2, text(472));
        assertTrue(get("volume") >= 20);

        assertTrue(MidletHarness.waitUntil(12000, () -> !on(5, 7)));
        game.stop();
        game = null;
        MidletHarness.clearRms();
        startRace(3);
        assertTrue(MidletHarness.waitUntil(6000, () -> on(5, 6)));
        assertTrue(MidletHarness.waitUntil(8000, () -> on(5, 7)));
        assertEquals(1, get("gear"));
        result(3, text(88));
    }

    @Test
    public void crewBossRaceWonBanksTheBossBonus() throws Exception {
        startRace(4);
        assertEquals("the player and the boss", 2, get("laneCount"));
        drive(53, false, 80000);
        result(2, text(472));
        assertTrue("500 bonus points: " + get("volume"), get("volume") >= 500);
    }
}
