/*
 * Tests that drive the story's menus and races through StoryDriver's key presses (press, type,
 * until, toMode) and read or edit the engine's private fields by reflection through MidletHarness.
 * Each test starts at the main menu and either plays a new game or reopens a saved one with
 * restart() and Continue. toFirstCrewBoss builds a late story state by writing straight into the
 * live trackState and trackTable arrays and then re-entering through Continue, so the engine picks
 * the edits up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, Continue and the story's menus around a race. */
public class StoryTest extends StoryDriver {

    @Test
    public void newGameTakesNameAndCrewAndOpensBriefingAndGarage() throws Exception {
        toMainMenu();
        newGame(1);
        assertEquals("A", name());
        // The crew number given to newGame is what gearOffset reads back afterwards.
        assertEquals(1, MidletHarness.intField(engine, "gearOffset"));
        toMode(53, 32);
        toMode(53, 31);
        assertEquals(1, ints("gearIndex")[0]);
        // the crew's first stage is open: row 5 (crew 1), type 1
        assertEquals(3, ((int[][]) MidletHarness.field(engine, "trackTable"))[5][1]);
        assertEquals(0, MidletHarness.intField(engine, "selectedGear"));
        toMode(-6, 40);
        toMode(-7, 31);
        toMode(-7, 6);
    }

    @Test
    public void nameEntryRules() throws Exception {
        toMainMenu();
        press(56);
        toMode(53, 27);
        press(-6, -6);
        assertEquals(27, MidletHarness.intField(engine, "mode")); // an empty name is not taken
        type(50);
        type(35);
        // Key 42 is pressed until the upperCase flag turns on; a failed field read counts as
        // false, so the helper keeps pressing instead of throwing.
        until(42, () -> {
            try {
                return (Boolean) MidletHarness.field(engine, "upperCase");
            } catch (Exception e) {
                return false;
            }
        });
        type(51);
        type(52);
        type(53);
        assertEquals("A_dgj", text());
        type(54);
        // A sixth character is refused, so the text stays at five.
        assertEquals("at most 5 characters", "A_dgj", text());
        // One press of -3 removes the last character, taking the text from 5 to 4.
        until(-3, () -> text().length() == 4);
        assertEquals("A_dg", text());
        // Each round presses -7 until one more character is gone, from 3 left down to 0. The copy
        // left is needed because the lambda may only capture an effectively final variable.
        for (int n = 3; n >= 0; n--) {
            final int left = n;
            until(-7, () -> text().length() == left);
        }
        toMode(-7, 6); // right soft cancels once the name is empty
        assertEquals("", name());
    }

    @Test
    public void continueReopensTheStoryWhereItStands() throws Exception {
        toMainMenu();
        newGame(0);
        toMode(53, 32);
        toMode(53, 31);
        restart();
        toMode(53, 31);
        assertEquals(0, ints("gearIndex")[0]);
        assertEquals(3, ((int[][]) MidletHarness.field(engine, "trackTable"))[0][1]);
        assertEquals(3, ints("trackState")[0]);
    }

    @Test
    public void wonStageOpensTheNextBriefing() throws Exception {
        toMainMenu();
        newGame(0);
        toMode(53, 32);
        toMode(53, 31);
        winStage();
        at(31);
        assertEquals(4, ints("trackState")[0]);
        assertEquals(3, ints("trackState")[1]);
        assertEquals(1, MidletHarness.intField(engine, "selectedGear"));
        restart();
        toMode(53, 31);
        assertEquals(1, MidletHarness.intField(engine, "selectedGear"));
    }

    /** New game with crew 0, the story as it stands before the first crew boss (stage 21), Continue. */
    void toFirstCrewBoss() throws Exception {
        toMainMenu();
        newGame(0);
        toMode(53, 32);
        toMode(53, 31);
        // Field.get hands back the engine's own array objects, so the writes below change the
        // game's state directly.
        int[] state = ints("trackState");
        int[][] table = (int[][]) MidletHarness.field(engine, "trackTable");
        // Stages 0 to 20 get state 4, the value a won stage shows in wonStageOpensTheNextBriefing,
        // and stage 21 gets 3, the open value.
        for (int i = 0; i < 21; i++) {
            state[i] = 4;
        }
        state[21] = 3;
        table[0][1] = 4;
        table[4][4] = 3;
        // Leaving to mode 6 and coming back through Continue makes the engine reopen the story
        // from the edited arrays. The assertion below checks that it lands on stage 21.
        toMode(-7, 6);
        toMode(53, 31); // Continue
        assertEquals(21, MidletHarness.intField(engine, "selectedGear"));
    }

    @Test
    public void beatenCrewLeaderLeadsToTheNextCrewAndItsStage() throws Exception {
        toFirstCrewBoss();
        winStage();
        at(33);
        assertTrue((Boolean) MidletHarness.field(engine, "boosting"));
        restart();
        toMode(53, 30); // Continue while the next crew is to be picked
        toMode(-6, 29);
        toMode(53, 31);
        assertEquals(1, ints("gearIndex")[1]);
        assertEquals(22, MidletHarness.intField(engine, "selectedGear"));
        toMode(-6, 40);
        // Key 53 is pressed until screen 6 shows; carType is read only after that.
        until(53, () -> isScreen(6));
        // stage 22 is a street race (type 0)
        assertEquals(0, MidletHarness.intField(engine, "carType"));
    }

    @Test
    public void beatenCrewLeaderAtTheTopLevelStillLeadsToTheRivalCrewChoice() throws Exception {
        toFirstCrewBoss();
        set(engine, "playerLevel", 34);
        // dialogOpen is a static field of RaceScreen, taken from the game's own class loader, so
        // it is set with a null target.
        java.lang.reflect.Field shown = game.gameClass("unnamed.RaceScreen").getDeclaredField("dialogOpen");
        shown.setAccessible(true);
        shown.set(null, true); // the top level's notice was shown after an earlier race
        winStage();
        at(33);
        toMode(-6, 30);
    }

    /** Stage 22 raced, won and banked: its results, the top level reached, the boss beaten, the next crew. */
    @Test
    public void crewBossRaceAboveStage20EndsInItsResultsThenTheRivalCrewChoice() throws Exception {
        toFirstCrewBoss();
        set(engine, "playerPoints", 24000);
        toMode(-6, 40);
        startStoryRace();
        // waitUntil takes a timeout in milliseconds and returns whether the condition came true in
        // that time.
        assertTrue("race", MidletHarness.waitUntil(8000, () -> state() == 6));
        press(35, 55, 57, 52, 54); // #7946 wins it
        assertTrue("results", MidletHarness.waitUntil(30000, () -> in4(82)));
        assertEquals("stage 22 banked", 21, MidletHarness.intField(engine, "trackIndex"));
        // notices() clears the notices raised after the results; only then is mode 34 expected.
        notices();
        at(34);
        toMode(-6, 33);
        toMode(-6, 30);
    }
}
