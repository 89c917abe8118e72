/*
 * Plays street races (type 0) from quick race with StoryDriver's startRace and drive, reading
 * engine and Camera fields by reflection. One test wins with nitro and returns to quick race menu
 * 39. Others check that the camera zoom pulls back behind a close car, that a braked race is lost
 * and offers a retry, and that the pause menu holds the race clock and can quit to main menu 6.
 * The last draws a rival's sprite on the event thread into an image and checks its pixels at the
 * left edge.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The race: a street race from quick race, driven by key codes, to its result. */
public class RaceTest extends StoryDriver {

    private int[] player() throws Exception {
        return cars()[0];
    }

    @Test
    public void streetRaceWonWithNitroEndsInResultsAndQuickRaceMenu() throws Exception {
        startRace(0);
        // carRanks[0] is the player's place, 0 being first; the grid puts the player at 5.
        assertEquals("the player starts last", 5, rank());
        assertEquals("the intro zoom ends at the camera's base zoom", 20480, game.staticField("unnamed.Camera", "zoom"));
        int[] start = player().clone();
        // The returned string lists each change of rank in order, so a win from the back reads
        // like "5…0".
        String ranks = drive(53, 0, false, 120000);
        assertTrue("passed its rivals: " + ranks, ranks.startsWith("5") && ranks.endsWith("0"));
        // topSpeed is kept by drive as the highest carSpeeds[0] seen over the whole race.
        assertTrue("nitro beats the road limit of 238000", topSpeed > 238000);
        assertTrue(player()[1] > start[1]);
        assertEquals(0, rank());
        assertEquals(2, get("raceResult"));
        // atMenu needs menu screen 3 with mode 39, which is the quick race menu.
        assertTrue("back to the quick race menu", MidletHarness.waitUntil(12000, () -> StartTest.atMenu(engine, 39)));
    }

    /** The camera pulls back while a car is close ahead of the player, and comes in once none is. */
    @Test
    public void cameraPullsBackBehindACloseCarAhead() throws Exception {
        startRace(0);
        // Gives -1 when the static field cannot be read, so the waits keep polling instead of
        // failing.
        IntSupplier zoom = () -> {
            try {
                return (Integer) game.staticField("unnamed.Camera", "zoom");
            } catch (Exception x) {
                return -1;
            }
        };
        assertTrue(MidletHarness.waitUntil(5000, () -> on(5, 6)));
        // Holding 53 brings the player close behind a car on the grid, which must push the zoom
        // above its base 20480.
        game.keyPressed(53);
        assertTrue("pulled back behind the car ahead on the grid",
                MidletHarness.waitUntil(5000, () -> zoom.getAsInt() > 20480));
        game.keyReleased(53);
        // Key 56 is held instead until no rival is close ahead and the zoom is back at exactly
        // 20480.
        game.keyPressed(56);
        assertTrue("in again once the rivals are gone",
                MidletHarness.waitUntil(20000, () -> zoom.getAsInt() == 20480));
        game.keyReleased(56);
    }

    @Test
    public void raceLostByBrakingOffersARetryThatRestartsIt() throws Exception {
        startRace(0);
        // Key 56 is pressed only while the speed is above 190000, so the top speed stays below
        // 200000 and the player cannot reach first.
        drive(56, 190000, false, 120000);
        assertTrue(rank() > 0);
        assertTrue(topSpeed < 200000);
        // A loss leads to in-race menu 62, where 53 restarts the race at state 2 with the player
        // back in rank 5.
        assertTrue("retry menu", MidletHarness.waitUntil(12000, () -> in4(62)));
        press(53);
        assertTrue("restarted", MidletHarness.waitUntil(3000, () -> on(5, 2)));
        assertEquals(5, rank());
    }

    @Test
    public void pauseMenuResumesTheRaceAndQuitsToTheMainMenu() throws Exception {
        startRace(0);
        assertTrue(MidletHarness.waitUntil(5000, () -> on(5, 6)));
        // The race music must be both currentSound and activeSound, and non-zero.
        assertTrue("its music is the current sound", MidletHarness.waitUntil(3000, () -> {
            try {
                return get("currentSound") == get("activeSound") && get("activeSound") != 0;
            } catch (Exception x) {
                return false;
            }
        }));
        // Pauses twice: raceTime must not change over 4 frames in pause menu 60, and after 53
        // resumes, stackIndex is back at 0 and raceTime rises again.
        for (int i = 0; i < 2; i++) {
            press(-7);
            assertTrue("pause menu", MidletHarness.waitUntil(3000, () -> in4(60)));
            int time = get("raceTime");
            frames(4);
            assertEquals("the race holds", time, get("raceTime"));
            press(53);
            assertTrue("resumed", MidletHarness.waitUntil(3000, () -> on(5, 6)));
            assertEquals(0, get("stackIndex"));
            assertTrue("the race goes on", MidletHarness.waitUntil(3000, () -> {
                try {
                    return get("raceTime") > time;
                } catch (Exception x) {
                    return false;
                }
            }));
        }
        press(-7);
        assertTrue(MidletHarness.waitUntil(3000, () -> in4(60)));
        // From the pause menu, -1 then 53 picks the quit row, menu 63 asks to confirm, and 53
        // quits to main menu 6.
        press(-1, 53);
        assertTrue("quit confirm", MidletHarness.waitUntil(3000, () -> in4(63)));
        press(53);
        assertTrue("main menu", MidletHarness.waitUntil(10000, () -> StartTest.atMenu(engine, 6)));
        assertEquals(0, get("stackIndex"));
    }

    /**
     * A rival's car whose middle is 20 px past the left screen edge still shows its right 14 px
     * (drawn on the event thread, as the race paints, at the camera's base zoom: full size).
     */
    @Test
    public void carPartlyPastTheLeftEdgeIsDrawn() throws Exception {
        startRace(0);
        // carSprites[1] is a rival's car, whose sprite is drawn directly rather than through the
        // race.
        Object sprite = call(((Object[]) MidletHarness.field(engine, "carSprites"))[1], "getSprite");
        Image image = Image.createImage(240, 320);
        int[] result = {-1};
        CountDownLatch done = new CountDownLatch(1);
        // The draw runs through callSerially on the event thread; the latch lets the test wait up
        // to 10 s, and result stays -1 if the call throws.
        Display.getDisplay(game.midlet()).callSerially(() -> {
            try {
                result[0] = (Integer) call(sprite, "draw", image.getGraphics(), 0, -20, 160, 20480, 4096);
            } catch (Exception e) {
                // result stays -1
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("an image part was drawn", 1, result[0]);
        // Reads a 14-by-32 block at the image's left edge from y 128; MIDP fills a new mutable
        // image white, so any pixel whose low 24 bits differ from 0xffffff was painted by the
        // draw.
        int[] edge = new int[14 * 32];
        image.getRGB(edge, 0, 14, 0, 128, 14, 32);
        boolean painted = false;
        for (int pixel : edge) {
            painted |= (pixel & 0xffffff) != 0xffffff;
        }
        assertTrue("car pixels at the left edge", painted);
    }
}
