package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Test;

/** The race (J9-J11): a street race from quick race, driven by key codes, to its result. */
public class RaceTest {

    private MidletHarness game;
    private Object e;
    private int topSpeed;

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

    private int[] player() throws Exception {
        return ((int[][]) MidletHarness.field(e, "carPositions"))[0];
    }

    private int rank() throws Exception {
        return ((short[]) MidletHarness.field(e, "carRanks"))[0];
    }

    private boolean on(int screen, int state) {
        try {
            return StartTest.screen(e) == screen && state() == state;
        } catch (Exception x) {
            return false;
        }
    }

    /** The in-race menu screen 4 showing menu mode. */
    static boolean atMenu4(Object engine, int mode) {
        try {
            return StartTest.screen(engine) == 4 && MidletHarness.intField(engine, "mode") == mode;
        } catch (Exception x) {
            return false;
        }
    }

    /** Load steps queued for the screen (0 once they have all run). */
    private int loading() {
        try {
            return MidletHarness.intField(e, "queueSamples");
        } catch (Exception x) {
            return -1;
        }
    }

    /** Main menu, Quick race, Street race, the first track, the garage's start, then 5 when loaded. */
    private void startStreetRace() throws Exception {
        game = MidletHarness.start();
        game.key(-6);
        e = game.staticField("unnamed.Display", "engine");
        assertTrue(MidletHarness.waitUntil(20000, () -> StartTest.atMenu(e, 0)));
        int[][] steps = {{53, 3}, {53, 5}, {53, 6}, {53, 37}, {53, 39}, {-2, 39}, {53, 28}, {53, 40}};
        for (int[] k : steps) {
            Thread.sleep(300);
            game.key(k[0]);
            assertTrue("menu " + k[1], MidletHarness.waitUntil(3000, () -> StartTest.atMenu(e, k[1])));
        }
        Thread.sleep(300);
        game.key(53);
        assertTrue("loading", MidletHarness.waitUntil(3000, () -> loading() > 0));
        assertTrue("loaded", MidletHarness.waitUntil(20000, () -> loading() == 0 && on(6, 0)));
        Thread.sleep(300);
        game.key(53);
        assertTrue("countdown", MidletHarness.waitUntil(3000, () -> on(5, 2)));
    }

    /**
     * Drives until the race ends, holding the road by steering back to its middle (6 or 4 held), with
     * 5 held through the race (nitro) or 8 held whenever the car goes faster than 190000 (139 km/h);
     * returns the player's ranks seen on the way.
     */
    private String drive(int extra) throws Exception {
        StringBuilder ranks = new StringBuilder();
        int steer = 0;
        while (state() < 7) {
            int x = player()[0];
            int want = x < -8000 ? -4 : x > 8000 ? -3 : 0;
            if (want != steer) {
                if (steer != 0) {
                    game.keyReleased(steer);
                }
                if (want != 0) {
                    game.keyPressed(want);
                }
                steer = want;
            }
            if (extra == 53 && state() == 6) {
                game.keyPressed(extra);
            } else if (extra == 56) {
                if (((int[]) MidletHarness.field(e, "carSpeeds"))[0] > 190000) {
                    game.keyPressed(extra);
                } else {
                    game.keyReleased(extra);
                }
            }
            topSpeed = Math.max(topSpeed, ((int[]) MidletHarness.field(e, "carSpeeds"))[0]);
            if (ranks.length() == 0 || ranks.charAt(ranks.length() - 1) != '0' + rank()) {
                ranks.append(rank());
            }
            Thread.sleep(60);
        }
        if (steer != 0) {
            game.keyReleased(steer);
        }
        if (extra != 0) {
            game.keyReleased(extra);
        }
        return ranks.toString();
    }

    @Test
    public void streetRaceWonWithNitroEndsInResultsAndQuickRaceMenu() throws Exception {
        startStreetRace();
        assertEquals("the player starts last", 5, rank());
        assertEquals("the intro zoom ends at the camera's base zoom", 20480, game.staticField("unnamed.Camera", "zoom"));
        int[] start = player().clone();
        String ranks = drive(53);
        assertTrue("passed its rivals: " + ranks, ranks.startsWith("5") && ranks.endsWith("0"));
        assertTrue("nitro beats the road limit of 238000", topSpeed > 238000);
        assertTrue(player()[1] > start[1]);
        assertEquals(0, rank());
        assertEquals(2, MidletHarness.intField(e, "raceResult"));
        assertTrue("back to the quick race menu", MidletHarness.waitUntil(12000, () -> StartTest.atMenu(e, 39)));
    }

    /** The camera pulls back while a car is close ahead of the player, and comes in once none is. */
    @Test
    public void cameraPullsBackBehindACloseCarAhead() throws Exception {
        startStreetRace();
        IntSupplier zoom = () -> {
            try {
                return (Integer) game.staticField("unnamed.Camera", "zoom");
            } catch (Exception x) {
                return -1;
            }
        };
        assertTrue(MidletHarness.waitUntil(5000, () -> on(5, 6)));
        game.keyPressed(53);
        assertTrue("pulled back behind the car ahead on the grid",
                MidletHarness.waitUntil(5000, () -> zoom.getAsInt() > 20480));
        game.keyReleased(53);
        game.keyPressed(56);
        assertTrue("in again once the rivals are gone",
                MidletHarness.waitUntil(20000, () -> zoom.getAsInt() == 20480));
        game.keyReleased(56);
    }

    @Test
    public void raceLostByBrakingOffersARetryThatRestartsIt() throws Exception {
        startStreetRace();
        String ranks = drive(56);
        assertTrue(rank() > 0);
        assertTrue(topSpeed < 200000);
        assertTrue("retry menu", MidletHarness.waitUntil(12000, () -> atMenu4(e, 62)));
        Thread.sleep(300);
        game.key(53);
        assertTrue("restarted", MidletHarness.waitUntil(3000, () -> on(5, 2)));
        assertEquals(5, rank());
    }

    @Test
    public void pauseMenuResumesTheRaceAndQuitsToTheMainMenu() throws Exception {
        startStreetRace();
        assertTrue(MidletHarness.waitUntil(5000, () -> on(5, 6)));
        for (int i = 0; i < 2; i++) {
            game.key(-7);
            assertTrue("pause menu", MidletHarness.waitUntil(3000, () -> atMenu4(e, 60)));
            int time = MidletHarness.intField(e, "raceTime");
            Thread.sleep(500);
            assertEquals("the race holds", time, MidletHarness.intField(e, "raceTime"));
            game.key(53);
            assertTrue("resumed", MidletHarness.waitUntil(3000, () -> on(5, 6)));
            assertEquals(0, MidletHarness.intField(e, "stackIndex"));
            Thread.sleep(500);
            assertTrue("the race goes on", MidletHarness.intField(e, "raceTime") > time);
        }
        game.key(-7);
        assertTrue(MidletHarness.waitUntil(3000, () -> atMenu4(e, 60)));
        Thread.sleep(300);
        game.key(-1);
        Thread.sleep(300);
        game.key(53);
        assertTrue("quit confirm", MidletHarness.waitUntil(3000, () -> atMenu4(e, 63)));
        Thread.sleep(300);
        game.key(53);
        assertTrue("main menu", MidletHarness.waitUntil(10000, () -> StartTest.atMenu(e, 6)));
        assertEquals(0, MidletHarness.intField(e, "stackIndex"));
    }
}
