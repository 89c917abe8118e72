package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick race: event type, random race, track list and the garage. */
public class QuickRaceTest extends StoryDriver {

    int paint() throws Exception {
        return MidletHarness.intField(engine, "lapCountTotal");
    }

    int part0() throws Exception {
        return ((int[]) MidletHarness.field(engine, "modeSettings"))[0];
    }

    /** The colour at the middle of the showroom car's body, once painted at rest. */
    int carColour() throws Exception {
        // The car must be at rest, since a sliding car moves the sampled pixel.
        assertTrue("no slide moves", MidletHarness.waitUntil(3000, this::takesKeys));
        frames(2);
        // Alpha is masked off so the value compares with a plain RGB such as 0xD02020.
        return game.screenshot().getRGB(100, 163) & 0xFFFFFF;
    }

    /** Main menu 6 -> 37 -> 39 -> Street race -> its track list 28 -> the garage 40. */
    void toGarage() throws Exception {
        toMode(53, 39);
        press(56);
        toMode(53, 28);
        toMode(53, 40);
    }

    @Test
    public void trackThenGarageCarPaintAndPartsAreKeptPerGarage() throws Exception {
        toMainMenu();
        toMode(53, 37);
        press(35, 54, 54, 50, 50); // #6622 opens every garage, car and part
        // a won quick race reports the new parts, which opens the tuning, and leads back to 39
        call(engine, "finishStage", true);
        call(engine, "updateProgress");
        call(engine, "setScreen", 12);
        at(39);
        toMode(-7, 6);
        toMode(53, 37);
        toGarage();
        int red = carColour();
        assertEquals(0xD02020, red);
        // -4 steps the paint; the wait also needs the slide to have stopped.
        until(-4, () -> paintIs(1));
        assertNotEquals(red, carColour());
        press(56); // to Tuning
        toMode(53, 41);
        until(-4, () -> partIs(1));
        // The chosen part is also stored per garage in lapTimes.
        assertEquals(1, ((int[][]) MidletHarness.field(engine, "lapTimes"))[0][0]);
        toMode(-7, 40);
        toMode(-7, 28);
        toMode(53, 40);
        assertEquals(1, paint());
        assertEquals(1, part0());
        press(50); // up to the garage row: the next garage has its own car and parts
        until(-4, () -> paintIs(0));
        // Moving to the next garage shows its own paint 0 and part 0. Going back with -3 restores
        // 1 and 1.
        assertEquals(0, part0());
        until(-3, () -> paintIs(1));
        assertEquals(1, part0());
        until(53, () -> isScreen(6));
        restart();
        // After the restart the paint and the part are read from the saved record, so both were
        // kept.
        assertEquals(1, ((int[]) MidletHarness.field(engine, "distanceLeft"))[0]);
        assertEquals(1, ((int[][]) MidletHarness.field(engine, "lapTimes"))[0][0]);
    }

    boolean paintIs(int p) {
        try {
            // Paint alone is not enough; the showroom slide must be over too.
            return paint() == p && !(Boolean) MidletHarness.field(engine, "slidingX");
        } catch (Exception e) {
            // An unreadable field counts as not yet, so the wait keeps polling.
            return false;
        }
    }

    boolean partIs(int p) {
        try {
            return part0() == p;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void randomRaceReachesTheLoadingScreen() throws Exception {
        toMainMenu();
        toMode(53, 37);
        toMode(53, 39);
        // Five downs reach the boss row.
        press(56, 56, 56, 56, 56);
        press(53); // no boss track is open yet: a message instead of the list
        assertEquals(39, MidletHarness.intField(engine, "mode"));
        until(53, () -> !visible());
        press(56); // wraps round to Random race
        until(53, () -> isScreen(6));
        assertTrue((Boolean) MidletHarness.field(engine, "rotationState"));
        int type = MidletHarness.intField(engine, "carType");
        // The loaded event type is the trackLanes entry at the selected index, always within 0 to
        // 3.
        assertEquals(ints("trackLanes")[MidletHarness.intField(engine, "selectedGear")], type);
        assertTrue(type >= 0 && type <= 3);
    }

    boolean visible() {
        try {
            return (Boolean) MidletHarness.field(engine, "messageVisible");
        } catch (Exception e) {
            // An unreadable field counts as still shown, so the wait does not pass early.
            return true;
        }
    }

    @Test
    public void quickRaceDuringTheStoryKeepsItsOpenStageAndStartsTheListedTrack() throws Exception {
        toMainMenu();
        newGame(0); // the Red Vipers
        toMode(53, 32);
        toMode(53, 31);
        toMode(-7, 6);
        press(56);
        toMode(53, 37);
        toMode(53, 39);
        press(56);
        toMode(53, 28);
        String listed = rows();
        toMode(53, 40);
        // The story's open stage, value 3, survives a quick race.
        assertEquals(3, ((int[][]) MidletHarness.field(engine, "trackTable"))[0][1]);
        until(53, () -> isScreen(6));
        int track = MidletHarness.intField(engine, "trackIndex");
        // Track names are text 262 plus the index. The "\n" makes the match a whole list row.
        assertTrue(track + " in " + listed, listed.contains(text(262 + track) + "\n"));
    }
}
