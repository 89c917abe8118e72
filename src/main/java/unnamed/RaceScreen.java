/*
 * Runs one race on the shared track scene and draws its HUD. handleState performs numbered load
 * steps, setState enters a race state, updateRace advances that state each frame and paintRace
 * draws it. The race states are 1 for the intro zoom, 2 to 5 for the countdown, 6 for racing and 7
 * for results. carType picks the rules: types 0 and 4 race rivals for position, 1 races checkpoint
 * time, 2 is a pursuit and 3 is a geared drag. Points collect in pendingRacePoints as 12-bit fixed
 * point until finishStage banks them into racePoints. Unlocks wait in achievementQueue until
 * drawAchievements and drawCountdown show each as a panel that opens, holds and closes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract, and built on TrackScene, whose car tables (carPositions, carSpeeds, carRanks,
 * lapStarts, lastPositions) these methods read and write; Display.engine is cast to RaceScreen
 * where its own members are needed.
 */
public abstract class RaceScreen extends TrackScene {
    public boolean[] blockedLanes;
    public boolean[] activeLanes;
    public boolean[][] laneGrid;
    public boolean lanesReady;
    public static boolean[] achievedFlags;
    public static final short[] carOrder = {0, 2, 1, 4};
    public static final short[] carOrderShort = {0, 2, 1, 3};
    /**
     * Group kind per block of five indexes, read by selectCar when isLocked is set: index 7 lies
     * in block 1 and gets kind 3.
     */
    private static short[] groupKinds = {1, 3, 0, 2};
    public static final short[][] carAttributes = {{3, 1, 2, 4}, {4, 1, 3, 5}, {5, 3, 1, 4}, {5, 2, 1, 4}, {5, 1, 2, 4}, {1, 3, 4, 2}};
    /**
     * One row per car model: the first entry is the sprite's first file and the second its image.
     * loadRaceData picks a row by mapped car index and uses a fixed pair for any index past the
     * table.
     */
    public static final String[][] carImages = {{"?10?", "/car2.png"}, {"?11?", "/car1.png"}, {"?12?", "/car3.png"},
            {"?13?", "/car4.png"}, {"?14?", "/car5.png"}, {"?15?", "/car6.png"}};
    public static boolean[] unlockFlags;
    public static boolean[] shownFlags;
    public boolean raceStarted;
    public int lapCount;
    public boolean nitroActive;
    public int position;
    public boolean timerRunning;
    public boolean engineOn;
    public int phase;
    public int score;
    public boolean soundOn, hasTarget;
    public int[] checkpoints;
    public boolean boostTriggered;
    public int speedBonus, trafficCount;
    public static boolean tutorialShown = false;
    public boolean wasPaused = false;
    public boolean wasCrashed = false;
    public boolean flashing = false;
    private static int flashIndex;
    public int playerPoints, playerLevel;
    public boolean finished, boosting, braking;
    public static String statusText;
    public int[] levelPoints;
    public boolean[] laneBlocked;
    public boolean[][] rivalFlags;
    public boolean[][] rivalUnlocks;
    public boolean[] savedLaneBlocked;
    public boolean[][] segmentFlags;
    public boolean[][] savedRivalUnlocks;
    public int[][] routeTable;
    public int[] routeLengths;
    public int rivalCount, stageCount, maxPosition;
    public int[] rivalDistances, gearHistory, gearLimits, lapRecords, bestTimes, medals, bonusCounts, coinCounts;
    public int[] stageScores;
    public int[] coinTotals, scoreBases;
    public boolean messageVisible;
    public int medalCount;
    /**
     * Only its length, 4, is read here: selectNextEvent takes it as the number of opening events.
     */
    public static short[] trackSlots = {0, -1, -1, -1};
    /**
     * Maps a group kind to a block of five track indexes; selectCar adds five times it to the
     * column, so kind 2 puts column 3 at track (3 + 3 * 5) % 20 = 18.
     */
    public static short[] gearNext = {2, 0, 3, 1};
    public int[] carPrices;
    public String[] carNames, trackNames, modeNames;
    public int[] gearIndex;
    public boolean musicOn, vibrationOn;
    public int difficulty;
    public boolean[] trackVisited;
    public int selectedTrack, lastTrack, trackIndex;
    public int bonusCount;
    public int gearPrev, gearKind;
    public int coinCount;
    public int startGroup;
    public int[] carLevels;
    public int[][] lapTimes;
    public int lapIndex;
    public int totalTime, firstLapTime;
    public int[] modeSettings;
    public int lapBest, distanceCovered, raceDistance, totalScore, penaltyScore, unlockIndex, coinTotal;
    public boolean[][] trackCompleted;
    public int[][] trackStatus;
    public int[] eventStatus;
    public int lastCompleted;
    public int[] trackLanes, trackOrder;
    public boolean finishedRace, retired;
    public int carType;
    public int wonIdle, wonTwo, wonThree, wonFour, wonFive, streak;
    protected int markerWidth, rowGap, marginX, marginY;
    public int panelOpening;
    public static int frameCounter, tickCounter;
    public boolean boostReady = false;
    public boolean brakeReady = false;
    public boolean nitroReady = false;
    /**
     * Milliseconds each HUD notice stays up after it is triggered: nitro full, boost, braking, and
     * the drag race's good-shift line. paintRace removes 125 from each on every paint that shows
     * it.
     */
    public int boostTimer, nitroTimer, brakeTimer, repairTimer;
    /**
     * Milliseconds the finish-bonus line of a type 4 win stays up. While it is above zero, the
     * result lines and the result sound both wait.
     */
    private int crashTimer;
    /**
     * Set to 3000 by finishStage(boolean) and counted down in states 6 and 7.
     */
    private int inputLockTimer;
    /**
     * Blink clock of the low checkpoint time: it is reset to 200 whenever it goes below zero, and
     * that paint skips the digits.
     */
    private int blinkTimer;
    /**
     * Milliseconds the lap bonus stays on screen. startScrolling sets 2000 and each paint takes
     * 125, so it lasts 16 paints; after that, updateCars ends the scrolling view.
     */
    private int pauseTimer;
    /**
     * Milliseconds since the results began. layoutMessages reveals one more line at 0, 500, 1000
     * and 1500.
     */
    private static int resultTimer;
    /**
     * Race time in ms since raceStartTime. It is refreshed during the HUD paint and formatted both
     * for the HUD and for the result line.
     */
    private int distanceMarker;
    int stateId;
    /**
     * Highest checkpoint number credited so far in the checkpoint race. It is -1 before the start,
     * so checkpoint 0 is credited once when racing begins.
     */
    private int tickSpeed;
    /**
     * Milliseconds the checkpoint bonus notice stays up. It runs five times slower while the
     * lap-bonus view is scrolling.
     */
    private int timeLeft;
    /**
     * Checkpoint race time left in ms. Each checkpoint adds its allowance, and the race is lost
     * once this drops below zero.
     */
    private int bonusTime;
    /**
     * Points the last checkpoint gave: 10 for each whole second left.
     */
    private int bonusPoints;
    /**
     * Fixed-point points of the last good shift in the drag race: 81920 is 20 points.
     */
    public int bestScore;
    /**
     * Fixed-point finish bonus of a type 4 win: 2048000 is 500 points.
     */
    private int extraTime;
    /**
     * Fixed-point lap bonus of the current lap: 204800 is 50 points.
     */
    private int totalBonus;
    /**
     * HUD tile map, loaded at most once and kept across races. Its frames are the gauges, the dial
     * digits, the rev dial, the gear frames and the panel pieces 20 to 24.
     */
    private TileMap sprites;
    public int selectedSprite = -1;
    public TileMap hudSprites;
    public TileMap[] trackSprites;
    public TileMap backgroundSprites;
    public TileMap effectSprites;
    public TileMap menuSprites;
    /**
     * Eight characters that formatTime overwrites in place. Every time display shares it, so each
     * caller builds its String before the next call.
     */
    private char[] timeBuffer = new char[8];
    private int raceTime;
    /**
     * Up to four result lines: headline, place, points and time. Null means no lines are shown.
     */
    private String[] messages;
    /**
     * Milliseconds the result lines stay. When it reaches zero in state 6 the lines are dropped,
     * and in state 7 the screen is left.
     */
    private int messageTime;
    private boolean resultSoundPlayed;
    /**
     * 1 while the skip keys of hasAnyFlag(16416) are held in the results and no popup is up;
     * otherwise 0.
     */
    private int flashState = 0;
    /**
     * Countdown step last played, 0 to 3, or -1 when none. When it is set in state 6 and
     * stateTimer runs out, the countdown display is cleared.
     */
    private int nextState;
    /**
     * Milliseconds left in the current countdown step. setState adds each step's length to any
     * remainder, so time a frame overshoots carries into the next step.
     */
    private int stateTimer;
    /**
     * Shake bits ORed in by addPenalty. They stay set while shakeTimer runs and are cleared by
     * decayShake once it has run out.
     */
    private static int shakeFlags;
    // Toggled by the # code 3727; the demo mode of the UNITYDEMOMODE property is GameCanvasScreen.isDemoMode.
    public static boolean demoMode = false;
    private static int shakeTimer;
    private static boolean shakeDirection;
    /**
     * Distance from the start line at which the race ends: totalLaps times trackLength, set by
     * resetTrackState.
     */
    public static int finishDistance;
    /**
     * Positions returned by load step 23 and consumed by step 24, which then drops them.
     */
    private int[] objectPositions;
    protected int loadProgress;
    int loadStage;
    protected boolean loadDone;
    protected boolean scrolling;
    /**
     * Divisor applied to the checkpoint notice clock while the lap-bonus view is scrolling.
     */
    private int slowMotionFactor = 5;
    /**
     * Pivot x, pivot y and length of the rev needle. They are worked out on the first drag-race
     * paint and kept from then on.
     */
    private int[] needleGeometry;
    public int messagePhase;
    /**
     * Flag indexes of unlocks waiting to be shown; its capacity of 31 matches the 31 unlock flags.
     */
    public static IntQueue achievementQueue = new IntQueue(31);
    /**
     * Marker y for each rank on the position strip; six entries cover the largest field of six
     * cars.
     */
    private int[] laneOffsets = new int[6];
    public boolean paused;
    public boolean[] rivalActive, roadSegmentsOpen, rivalDone;
    public boolean[][] laneFlags, trackFlags;
    public int[][] trackTable;
    public int[] trackState;
    public int selectedGear, currentGear, lapCountTotal, gearValue, gearBase, gearTarget;
    public boolean gearReady, gearLocked;
    public int rivalIndex, rivalTarget;
    public int[] distanceLeft, shiftPoints, routeOffsets, rivalSpeeds;
    public int[][] rivalRoutes;
    public int[] rivalLanes, rivalTimes, rivalScores, rivalPositions;
    public String[] stageNames, stageLabels, stageHints;
    public static int[] gearSteps = new int[4];
    public static int stageMultiplier;
    public static String lastMessage;
    public static boolean dialogOpen;
    /**
     * The player's pending high-score entry: level + 1 and points. Saved with the game.
     */
    public static int pendingLevel, pendingPoints;
    public TileMap overlay, headlight;
    public TileMap[] lightSources;
    public int focusIndex, scrollOffset, animFrame;
    public boolean pressedUp, hideRightSoftKey;
    public int trackGroup;
    public static int totalLaps;
    public int[] trackIds;
    public int[] savedSpeeds, carStates, carTimers;
    public int[][] lapPositions;
    public short[] gridOrder, initialGridOrder;
    public int raceResult, raceClock, raceStartTime, lapStartTime, timeRemaining, distanceTravelled, currentSegment;
    public int frameStep, defaultFrameStep, screenSize, introZoom, overtakeMargin;
    public int rpm, rpmLow, rpmMid, rpmHigh, overRevTime;
    public int nitroLevel, nitroMax, nitroUsed;
    public int collisionCount, airTime, nearMisses, wallHits, driftTime, wreckTimer, respawnTimer;
    public boolean wrecked;
    public Image hudImage;
    /**
     * Scratch rectangles (x, y, width, height) filled by getFrameRect. frameSizes also carries the
     * result of layoutMessages, so that result holds only until the next gauge paint.
     */
    private int[] frameSizes = new int[4];
    private int[] spriteRect = new int[4];
    /**
     * Milliseconds left in the current 500 ms nitro burst.
     */
    private int boostTime;

    /**
     * Starts the lap-bonus view: it saves the rivals' speeds so drawFrame can restore them and
     * shows the bonus for 2000 ms. The bonus is 204800 (50 points), plus 20480 (5 points) when
     * lapTimes[2][lapIndex] is 1.
     */
    public final void startScrolling() {
        scrolling = true;
        // Index 0 is the player, so only lanes 1 to laneCount - 1 are saved.
        System.arraycopy(carSpeeds, 1, savedSpeeds, 1, laneCount - 1);
        pauseTimer = 2000;
        totalBonus = 204800;
        if (lapTimes[2][lapIndex] == 1)
            totalBonus += 20480;
        // The bonus goes into pendingRacePoints, the fixed-point pending score, which finishStage later
        // shifts down and adds to racePoints.
        pendingRacePoints += totalBonus;
        // The frame step goes back to its default each time a lap begins.
        frameStep = defaultFrameStep;
    }

    /**
     * Ends the lap-bonus view and puts back the rival speeds saved at the lap line.
     * finishStage(boolean) calls it first, so a finish during the view still restores them.
     */
    public final void drawFrame() {
        scrolling = false;
        System.arraycopy(savedSpeeds, 1, carSpeeds, 1, laneCount - 1);
    }

    /**
     * Runs one numbered load step and always returns true; step numbers without a case just
     * collect garbage. Every step first calls System.gc.
     */
    protected final boolean handleState(int state) {
        System.gc();
        switch (state) {
            case 6: {
                // Step 6 frees the current car, both sprite caches and the CRC table before the
                // text pages are loaded.
                Display.engine.unloadCar(-1);
                TileMap.clearCache();
                AnimatedSprite.clearCache();
                ChunkCodec.crcTable = null;
                System.gc();
                String path = "/text_.utf8";
                // With a language table, two characters of the chosen pair are inserted before the
                // dot: characters a and b give "/text_ab.utf8". Language -1 falls back to pair 0.
                if (TextLoader.charPairs != null) {
                    int pairIndex = TextLoader.langIndex == -1 ? 0 : TextLoader.langIndex;
                    StringBuffer stringBuffer = new StringBuffer(path);
                    int dotIndex = path.lastIndexOf('.');
                    path = stringBuffer.insert(dotIndex,
                            TextLoader.charPairs != null ? new char[] {TextLoader.charPairs[pairIndex << 1], TextLoader.charPairs[(pairIndex << 1) + 1]} : null).toString();
                }
                char[][] pages = TextLoader.loadStrings(path, 2);
                // The page array is made on first use, with one slot per line offset less one.
                // Slot 2 receives the race texts.
                if (TextLoader.pages == null)
                    TextLoader.pages = new char[TextLoader.lineOffsets == null ? 0 : TextLoader.lineOffsets.length - 1][][];
                TextLoader.pages[2] = pages;
                break;
            }
            case 7: {
                // Each event type races its own number of cars: type 0 six, types 1 and 3 three,
                // type 2 four, type 4 two, and any other type one.
                int carSet = 1;
                if (isCarTypeZero())
                    carSet = 6;
                else if (isCarTypeOne())
                    carSet += 2;
                else if (isCarTypeThree())
                    carSet += 2;
                else if (isCarTypeTwo())
                    carSet += 3;
                else if (isCarTypeFour())
                    carSet++;
                // loadCarSet fixes laneCount before loadRaceData(7) sizes the grid and loads car
                // 0.
                loadCarSet(carSet);
                loadRaceData(state);
                break;
            }
            // Steps 8 to 19 load car step - 7 when that car exists: with six cars, steps 8 to 12
            // load cars 1 to 5 and the later steps load nothing.
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                loadRaceData(state);
                System.gc();
                break;
            case 20:
                initRace();
                break;
            case 21:
                // This step and steps 26 and 27 index trackIds, which step 28 fills.
                loadTrackData(trackIds[trackIndex]);
                break;
            case 22:
                buildTrack();
                break;
            case 23:
                // Step 23 returns the positions that step 24 turns into meshes, so the two steps
                // must run in that order.
                objectPositions = Model3D.loadModels(this);
                System.gc();
                break;
            case 24:
                loadObjectMeshes(objectPositions);
                objectPositions = null;
                System.gc();
                break;
            case 26:
                loadCarSprite(trackIds[trackIndex]);
                // Scaling buffers: the target holds 241 by 321 pixels, one more than the 240 by
                // 320 screen in each direction.
                AnimatedSprite.targetBuffer = new int[AnimatedSprite.maxBufferArea = 241 * 321];
                AnimatedSprite.sourceBuffer = new int[2000];
                break;
            case 27:
                loadGroundTiles(trackIds[trackIndex]);
                System.gc();
                break;
            case 28:
                screenSize = Math.min(240, 320);
                // The track view is screenSize square and sits on the bottom of the screen.
                Camera.viewHeight = screenSize;
                this.viewWidth = 320;
                this.screenBottom = 319;
                // Tracks are numbered as the track index picks them.
                trackIds = new int[20];
                for (int i = 0; i < 20; i++)
                    trackIds[i] = TrackScene.tileIndexTable[i];
                // The HUD tile map is loaded only when it is not already held.
                if (sprites == null)
                    sprites = TileMap.load("?90?", "?91?,?92?,?93?", -1);
                StatsCanvas.screenHeight = 320;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Advances the current race state by deltaTime ms. In states 1 to 7, action 22 leaves through
     * finishStage(). Every state moves the cars and the position view, and the later states also
     * drive the rivals for the race type.
     */
    protected final void updateRace(int deltaTime) {
        int state = stateId;
        switch (state) {
            case 1:
                if (isActionPressed(22))
                    finishStage();
                if (isActionPressed(10)) {
                    finishedRace = true;
                    Display.engine.pushScreen(4);
                    setMode(87);
                }
                // The zoom falls by 4608 a frame from 40960. After five frames it is still 17920,
                // so on the sixth it is clamped to 16384 and the countdown begins.
                introZoom -= 4608;
                if (introZoom <= 16384) {
                    introZoom = 16384;
                    setState(2);
                }
                updateCars(raceTime, deltaTime);
                updatePosition(deltaTime);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                if (isActionPressed(22))
                    finishStage();
                // The pursuit forces the timer negative, so its countdown moves on one state per
                // frame without sounds.
                stateTimer -= deltaTime;
                if (isCarTypeTwo())
                    stateTimer = -1;
                if (stateTimer <= 0) {
                    setState(state + 1);
                    // When modeSettings[2] is 2, types 0, 1 and 4 put the player into the driving
                    // state as state 4 ends, one step before the others leave.
                    if (Display.engine.modeSettings[2] == 2 && (isCarTypeZero() || isCarTypeFour() || isCarTypeOne()) && state == 4)
                        setPlayerState(2);
                }
                updateCars(raceTime, deltaTime);
                if (isCarTypeZero() || isCarTypeFour())
                    updateRacers(deltaTime);
                updatePosition(deltaTime);
                return;
            case 6:
                if (isActionPressed(22))
                    finishStage();
                if (hasAnyFlag(16416))
                    Display.engine.helpVisible = false;
                raceClock -= deltaTime;
                raceTime += deltaTime;
                // The notice clock runs at a fifth of real time during the lap-bonus view; the
                // other clocks keep real time.
                if (!scrolling)
                    timeLeft -= deltaTime;
                else
                    timeLeft -= deltaTime / slowMotionFactor;
                bonusTime -= deltaTime;
                if (isCarTypeThree()) {
                    for (int i = 0; i < laneCount; i++)
                        carTimers[i] -= deltaTime;
                }
                stateTimer -= deltaTime;
                // The first frame of racing after the countdown clears the countdown display.
                // nextState then stays -1.
                if (nextState != -1 && stateTimer <= 0) {
                    nextState = -1;
                    Display.engine.clearCountdown();
                }
                updateCars(raceTime, deltaTime);
                // Types 0 and 4 drive rivals by position; the other types use their own mode
                // update.
                if (!isCarTypeZero() && !isCarTypeFour()) {
                    if (isCarTypeOne())
                        updateCheckpointMode(deltaTime);
                    else if (isCarTypeTwo())
                        updatePursuitMode(deltaTime);
                    else if (isCarTypeThree())
                        updateDragMode(deltaTime);
                } else {
                    updateRacers(deltaTime);
                }
                // The checkpoint race has no ranking. The others rank each frame, except a
                // collision-free, non-pursuit race with modeSettings[2] at 5, which keeps the
                // ranks it already has.
                if (isCarTypeOne())
                    checkCheckpoints();
                else if (!isCleanRace() || isCarTypeTwo() || Display.engine.modeSettings[2] != 5)
                    updateRanking(false);
                updateCamera(deltaTime);
                // engineOn is cleared as soon as the player is not first, and nothing in this
                // state sets it back.
                if (carRanks[0] != 0)
                    Display.engine.engineOn = false;
                // In race mode, unlock flags 20, 24, 18 and 23 are each granted only once. A flag
                // is set true, its index is queued for display and the popup is raised, so several
                // can queue in one frame.
                if (Display.engine.isRaceMode()) {
                    if (Display.engine.phase == 3 && !unlockFlags[20]) {
                        unlockFlags[20] = true;
                        Display.engine.popupActive = true;
                        achievementQueue.push(20);
                    }
                    if (lapTimes[2][lapIndex] == 2 && Display.engine.position == 1 && Display.engine.lapCount == 1 && !unlockFlags[24]) {
                        unlockFlags[24] = true;
                        Display.engine.popupActive = true;
                        achievementQueue.push(24);
                    }
                    // pendingRacePoints >> 12 turns the pending fixed-point points into whole points, so
                    // this unlock counts banked and pending score together.
                    if (racePoints + (pendingRacePoints >> 12) >= 2500 && !unlockFlags[18]) {
                        unlockFlags[18] = true;
                        Display.engine.popupActive = true;
                        achievementQueue.push(18);
                    }
                    if (Display.engine.lapCount > 0 && !unlockFlags[23]) {
                        unlockFlags[23] = true;
                        Display.engine.popupActive = true;
                        achievementQueue.push(23);
                    }
                }
                updatePosition(deltaTime);
                // Types 0, 3 and 4 end when the player's distance from the start line reaches
                // finishDistance. First place (carRanks[0] == 0) gives raceResult 2 and a win; any
                // other place gives 3. draw() forces a frame before the results.
                if (!isCarTypeTwo() && !isCarTypeOne() && distanceTravelled >= finishDistance) {
                    if (carRanks[0] == 0) {
                        raceResult = 2;
                        finishStage(true);
                        Display.engine.draw();
                    } else {
                        raceResult = 3;
                        finishStage(false);
                        Display.engine.draw();
                    }
                    setState(7);
                    setPlayerState(7);
                }
                // Checkpoint race: running out of time loses, and reaching the finish with time
                // left wins.
                if (isCarTypeOne()) {
                    if (bonusTime < 0) {
                        raceResult = 3;
                        finishStage(false);
                        Display.engine.draw();
                        setState(7);
                        setPlayerState(7);
                    } else if (distanceTravelled >= finishDistance) {
                        raceResult = 2;
                        finishStage(true);
                        Display.engine.draw();
                        setState(7);
                        setPlayerState(7);
                    }
                }
                // Pursuit: reaching the finish wins. After any collision the player is caught
                // (state 9) once stopped or in state 1, unless already in state 5 or 10. Player
                // states 9 and 10 lose, and the player state is left unchanged.
                if (isCarTypeTwo()) {
                    if (distanceTravelled >= finishDistance) {
                        raceResult = 2;
                        finishStage(true);
                        Display.engine.draw();
                        setState(7);
                        setPlayerState(7);
                    } else if (collisionCount > 0) {
                        if (carStates[0] != 10 && carStates[0] != 5 && (carStates[0] == 1 || carSpeeds[0] <= 0))
                            setPlayerState(9);
                    }
                    if (carStates[0] == 9 || carStates[0] == 10) {
                        raceResult = 3;
                        finishStage(false);
                        Display.engine.draw();
                        setState(7);
                    }
                }
                // Drag race: over-revving for more than 3000 ms loses. Text 88 becomes the only
                // result line for 7000 ms; setState(7) keeps it because messages is no longer
                // null.
                if (isCarTypeThree() && overRevTime > 3000) {
                    raceResult = 3;
                    messages = new String[4];
                    messages[0] = DataLoader.getText(88);
                    messages[1] = null;
                    messages[3] = null;
                    messages[2] = null;
                    messageTime = 7000;
                    finishStage(false);
                    Display.engine.draw();
                    setState(7);
                    setPlayerState(7);
                }
                messageTime -= deltaTime;
                if (messageTime <= 0)
                    messages = null;
                if (inputLockTimer > 0)
                    inputLockTimer -= deltaTime;
                // Passing the old lap number lets updateSegment see when a new lap begins.
                updateSegment(currentSegment);
                decayShake(deltaTime);
                return;
            case 7:
                if (isActionPressed(22)) {
                    finishStage();
                } else if (isActionPressed(21) && Display.engine.isRaceMode() && Display.engine.popupActive) {
                    // Action 21 drains the queue, marks each waiting unlock as shown, and closes
                    // the panel at once.
                    while (achievementQueue.count > 0) {
                        shownFlags[achievementQueue.peek()] = unlockFlags[achievementQueue.peek()];
                        achievementQueue.pop();
                    }
                    panelOpening = 0;
                }
                updateCars(raceTime, deltaTime);
                if (!isCarTypeZero() && !isCarTypeFour()) {
                    if (isCarTypeTwo())
                        updatePursuitMode(deltaTime);
                } else {
                    updateRacers(deltaTime);
                }
                if (isCarTypeThree())
                    updateDragMode(deltaTime);
                updatePosition(deltaTime);
                updateSegment(currentSegment);
                updateRanking(true);
                decayShake(deltaTime);
                // flashState is on only while the skip keys are held and no popup is up; an input
                // lock still running turns it off.
                if (!hasAnyFlag(16416))
                    flashState = 0;
                else if (!Display.engine.popupActive && hasAnyFlag(16416))
                    flashState = 1;
                if (inputLockTimer > 0 && !Display.engine.popupActive) {
                    flashState = 0;
                    inputLockTimer -= deltaTime;
                }
                // The result clock runs only when no unlock popup holds the screen and any
                // finish-bonus line has gone. The result sound plays once: sound 2 for raceResult
                // 2 and sound 1 otherwise.
                if ((!Display.engine.isRaceMode() || !Display.engine.popupActive) && crashTimer <= 0) {
                    messageTime -= deltaTime;
                    if (!resultSoundPlayed) {
                        Display.engine.stopSound();
                        if (Display.engine.raceResult == 2)
                            playSound(2, 1);
                        else
                            playSound(1, 1);
                        resultSoundPlayed = true;
                    }
                }
                if (flashState != 0 && messageTime > 0)
                    resultTimer = 2000;
                resultTimer += deltaTime;
                // results stay until they time out or are skipped
                if (messageTime > 0 && (flashState == 0 || (Display.engine.popupActive && Display.engine.popupTime > 3000L)))
                    break;
                // Leaving the results: race mode goes to mode 82 and a race not ended by
                // finishStage(true) goes to mode 62. A race ended by finishStage(true) outside
                // race mode marks completion and opens screen 12.
                stopAllSounds();
                fadeOut(1);
                Display.engine.pushScreen(4);
                if (Display.engine.isRaceMode()) {
                    setMode(82);
                } else if (!retired) {
                    setMode(62);
                } else {
                    Display.engine.setCompleted(true);
                    Display.engine.setScreen(12);
                }
                resetShake();
                flashState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Handles event 6 (a checkpoint) in the racing state. A press (button 0) on a checkpoint
     * numbered above tickSpeed is credited once. In the checkpoint race it shows the notice for
     * 5000 ms and pays 10 points per whole second left: 12700 ms gives 12 * 10 = 120 points, added
     * as 120 << 12.
     */
    protected final void onNavigate(int bestTime, int checkpoint, int button) {
        boolean pressed = button == 0;
        switch (bestTime) {
            case 6:
                if (stateId != 6)
                    return;
                if (pressed && tickSpeed < checkpoint) {
                    tickSpeed = checkpoint;
                    if (isCarTypeOne()) {
                        timeLeft = 5000;
                        bonusPoints = bonusTime / 1000 * 10;
                        pendingRacePoints += bonusPoints << 12;
                        // The next segment's time allowance comes from rivalRoutes in seconds, row 0
                        // at the start and rows 1-3 at the checkpoints, one column per track.
                        bonusTime += rivalRoutes[tickSpeed][trackIndex] * 1000;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws states 1 to 8. The track comes first, then either the full HUD or, in player state 5
     * or during the lap-bonus view, a letterboxed view with the bonus. The countdown and subtitles
     * go on top. Anchors are MIDP Graphics values: 24 is right-top, 20 left-top and 17
     * centred-top. Each paint counts as 125 ms for the notice timers.
     */
    protected final void paintRace(Graphics g) {
        int state = stateId;
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                paintTrack(g);
                if (carStates[0] != 5 && !scrolling) {
                    if (!finishedRace) {
                        drawRoad(g, Display.scaleY(30000));
                        // The points sit at the top right: the label is right-aligned at scoreX,
                        // and the number is moved left by the label's width plus a space.
                        int scoreX = Display.scaleX(238000);
                        int topY = Display.scaleY(0);
                        String scoreLabel = new StringBuffer().append(racePoints).toString();
                        BitmapFont.drawOutlinedString(g, DataLoader.getText(284), scoreX, topY, 24);
                        BitmapFont.drawOutlinedString(g, scoreLabel,
                                scoreX - Display.engine.largeFont.measureString(new StringBuffer(String.valueOf(DataLoader.getText(284))).append(" ").toString()),
                                topY, 24);
                        int leftX = Display.scaleX(2000);
                        int rowY = Display.scaleY(0);
                        // Races with places show the player's place, the field size and the
                        // elapsed time; the checkpoint race and the pursuit have no places.
                        if (!isCarTypeOne() && !isCarTypeTwo()) {
                            String rankLabel = new StringBuffer().append(carRanks[0] + 1).toString();
                            BitmapFont.drawOutlinedString(g, rankLabel, leftX + 3, rowY + (Display.engine.largeFont.getCharHeight() - Display.engine.smallFont.getCharHeight()) / 2, 20);
                            String racersLabel = new StringBuffer(String.valueOf(DataLoader.getText(493))).append(getRacerCount()).append(" ")
                                    .append(DataLoader.getText(503)).toString();
                            if (Display.engine.smallFont.getCharHeight() == Display.engine.largeFont.getCharHeight())
                                BitmapFont.drawOutlinedString(g, racersLabel, leftX + Display.engine.largeFont.measureString(rankLabel), rowY, 20);
                            else
                                BitmapFont.drawOutlinedString(g, racersLabel, leftX + Display.engine.largeFont.getCharHeight(), rowY, 20);
                            int timeX = Display.scaleX(2000);
                            int timeY = rowY + Display.engine.largeFont.getCharHeight();
                            // The time drawn is distanceMarker from the previous paint, because it
                            // is refreshed just below.
                            BitmapFont.drawOutlinedString(g, new String(formatTime(distanceMarker, timeBuffer, false)), timeX, timeY, 20);
                        }
                        distanceMarker = raceTime - raceStartTime;
                        int infoY = Display.scaleY(15);
                        // Notice rows are one HUD image height plus 2 apart, or 3 less when both
                        // fonts have the same height.
                        int lineHeight = hudImage.getHeight() + 2;
                        if (Display.engine.largeFont.getCharHeight() == Display.engine.smallFont.getCharHeight())
                            lineHeight -= 3;
                        String pointsLabel = new StringBuffer().append(pendingRacePoints >> 12).toString();
                        int pointsY = Display.scaleY(15) - lineHeight;
                        int firstY = infoY + lineHeight + (Display.engine.largeFont.getCharHeight() > Display.engine.smallFont.getCharHeight() ? lineHeight / 2 : 0);
                        int secondY = firstY + lineHeight;
                        int thirdY = secondY + lineHeight;
                        int bottomY = firstY + 3 * lineHeight;
                        // In the checkpoint race, a freshly passed checkpoint replaces the other
                        // notices with its heading and the points it paid.
                        if (isCarTypeOne() && stateId >= 6 && timeLeft > 0 && tickSpeed > 0) {
                            int startY = firstY;
                            BitmapFont.drawOutlinedString(g, DataLoader.getText(501), 120, startY, 17);
                            startY += Display.engine.smallFont.getCharHeight();
                            BitmapFont.drawOutlinedString(g, new StringBuffer(String.valueOf(DataLoader.getText(491))).append(" ").append(bonusPoints)
                                    .append(" ").append(DataLoader.getText(284)).toString(), 120, startY, 17);
                            infoY = startY + Display.engine.smallFont.getCharHeight();
                        } else if (pendingRacePoints >> 12 != 0) {
                            BitmapFont.drawOutlinedString(g, pointsLabel, 120, pointsY + 8, 17);
                            if (pauseTimer > 0) {
                                infoY += Display.engine.smallFont.getCharHeight();
                                BitmapFont.drawOutlinedString(g, new StringBuffer(String.valueOf(DataLoader.getText(495))).append(" ")
                                        .append(DataLoader.getText(491)).append(totalBonus >> 12).toString(), 120, infoY, 17);
                                pauseTimer -= 125;
                            } else {
                                if (Display.engine.nitroReady || nitroTimer > 0) {
                                    BitmapFont.drawOutlinedString(g, DataLoader.getText(498), 120, firstY, 17);
                                    nitroTimer -= 125;
                                }
                                if (Display.engine.boostReady || boostTimer > 0) {
                                    BitmapFont.drawOutlinedString(g, DataLoader.getText(499), 120, secondY, 17);
                                    if (boostTimer > 0)
                                        boostTimer -= 125;
                                }
                                if (Display.engine.brakeReady || brakeTimer > 0) {
                                    BitmapFont.drawOutlinedString(g, DataLoader.getText(500), 120, thirdY, 17);
                                    if (brakeTimer > 0)
                                        brakeTimer -= 125;
                                }
                            }
                        }
                        // Drag race good-shift line: bestScore >> 12, so 81920 shows as 20 points.
                        if (isCarTypeThree() && repairTimer > 0) {
                            int startY = infoY + 2 * Display.engine.smallFont.getCharHeight();
                            BitmapFont.drawOutlinedString(g, DataLoader.getText(502), 120, startY, 17);
                            startY += Display.engine.smallFont.getCharHeight();
                            BitmapFont.drawOutlinedString(g, new StringBuffer(String.valueOf(DataLoader.getText(491))).append(" ")
                                    .append(bestScore >> 12).append(" ").append(DataLoader.getText(284)).toString(), 120, startY, 17);
                            repairTimer -= 125;
                        }
                        // In the checkpoint race, the allowance of the checkpoint just passed
                        // shows in seconds, with the time left at the bottom. Under 5000 ms the
                        // time blinks.
                        if (isCarTypeOne() && stateId >= 6) {
                            int startY = firstY + 2 * Display.engine.smallFont.getCharHeight();
                            if (timeLeft > 0 && tickSpeed > 0 && startY <= bottomY - Display.engine.smallFont.getCharHeight()) {
                                StringBuffer sb = new StringBuffer(" ").append(DataLoader.getText(491));
                                BitmapFont.drawOutlinedString(g, sb.append(rivalRoutes[tickSpeed][trackIndex]).append(DataLoader.getText(496)).toString(), 120, startY, 17);
                            }
                            if (bonusTime < 5000) {
                                // the remaining time blinks when it runs low
                                boolean drawBonus = true;
                                if (blinkTimer < 0) {
                                    blinkTimer = 200;
                                    drawBonus = false;
                                }
                                if (drawBonus) {
                                    BitmapFont.drawOutlinedString(g, String.valueOf(bonusTime / 1000), 120, bottomY, 17);
                                    blinkTimer -= 125;
                                }
                            } else {
                                BitmapFont.drawOutlinedString(g, String.valueOf(bonusTime / 1000), 120, bottomY, 17);
                            }
                        }
                        // Pursuit: whole seconds left, shown only from 1000 ms up.
                        if (isCarTypeTwo() && timeRemaining > 0 && timeRemaining / 1000 > 0)
                            BitmapFont.drawOutlinedString(g, String.valueOf(timeRemaining / 1000), 120, bottomY, 17);
                        // Type 4 finish bonus: extraTime >> 12, so 2048000 shows as 500 points.
                        if (isCarTypeFour() && retired && crashTimer > 0) {
                            BitmapFont.drawOutlinedString(g, new StringBuffer(String.valueOf(DataLoader.getText(497))).append(" ").append(DataLoader.getText(491))
                                    .append(" ").append(extraTime >> 12).append(" ").append(DataLoader.getText(284)).toString(), 120, 160, 17);
                            crashTimer -= 125;
                        }

                        // nitro gauge
                        sprites.getFrameRect(0, frameSizes);
                        // The fill is the tank's share of the frame height: 1500 of 3000 in a
                        // 40-pixel frame fills 20 pixels.
                        int fillHeight = nitroLevel * frameSizes[3] / nitroMax;
                        if (nitroLevel == 0)
                            fillHeight = 0;
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        int gaugeX = Display.scaleX(10000);
                        int gaugeY = 320 - Display.scaleY(10000);
                        sprites.paintFrame(g, 1, -1, gaugeX, gaugeY);
                        // The clip keeps only the bottom fillHeight rows of the full-tank frame
                        // over the empty frame, so the gauge fills from the bottom up. The old
                        // clip is restored afterwards.
                        g.setClip(frameSizes[0] + gaugeX, frameSizes[1] + gaugeY + frameSizes[3] - fillHeight, frameSizes[2], fillHeight);
                        sprites.paintFrame(g, 0, -1, gaugeX, gaugeY);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        int gaugeRight = frameSizes[0] + gaugeX + frameSizes[2];

                        // speedometer
                        sprites.getFrameRect(3, spriteRect);
                        int dialWidth = spriteRect[2];
                        int dialHeight = spriteRect[3];
                        sprites.paintFrame(g, 3, -1, 240 - dialWidth, 320 - dialHeight);
                        sprites.getFrameRect(4, spriteRect);
                        // Each digit's anchor comes from frames 4, 5 and 6, placed inside the dial
                        // at the bottom right.
                        int hundredsX = 240 - (dialWidth - spriteRect[0] + spriteRect[2]);
                        int hundredsY = 320 - (dialHeight - spriteRect[1]);
                        sprites.getFrameRect(5, spriteRect);
                        int tensX = 240 - (dialWidth - spriteRect[0] + spriteRect[2]);
                        int tensY = 320 - (dialHeight - spriteRect[1]);
                        sprites.getFrameRect(6, spriteRect);
                        int onesX = 240 - (dialWidth - spriteRect[0] + spriteRect[2]);
                        int onesY = 320 - (dialHeight - spriteRect[1]);
                        int digitHeight = spriteRect[3];
                        // Speed is shown as carSpeeds[0] / 1365, so 204750 shows 150; in miles
                        // that becomes 150 * 1000 / 1609 = 93.
                        int speed = Math.max(carSpeeds[0] / 1365, 0);
                        if (!isMetric())
                            speed = speed * 1000 / 1609;
                        // From 243712 up (178 by the same division) the reading jitters down by a
                        // random amount.
                        if (carSpeeds[0] >= 243712)
                            speed -= RandomUtil.nextRandom(0, 3);
                        // Leading digits are drawn only when present, so 93 draws tens and ones
                        // but no hundreds.
                        BitmapFont.drawOutlinedString(g, new StringBuffer().append(speed % 10).toString(), onesX - 18, onesY - 12, 20);
                        if (speed >= 10)
                            BitmapFont.drawOutlinedString(g, new StringBuffer().append(speed / 10 % 10).toString(), tensX - 18, tensY - 12, 20);
                        if (speed >= 100)
                            BitmapFont.drawOutlinedString(g, new StringBuffer().append(speed / 100 % 10).toString(), hundredsX - 18, hundredsY - 12, 20);
                        if (isMetric())
                            BitmapFont.drawOutlinedString(g, DataLoader.getText(96), hundredsX - 45, hundredsY + digitHeight - 7, 20);
                        else
                            BitmapFont.drawOutlinedString(g, DataLoader.getText(97), hundredsX - 45, hundredsY + digitHeight - 7, 20);

                        // rev counter with gear display
                        if (isCarTypeThree()) {
                            // The pivot is the cell of type 9 in frame 13, offset by the dial's
                            // origin at (120, 320). The length is 90 % of the distance from the
                            // pivot up to the frame's top edge.
                            if (needleGeometry == null) {
                                needleGeometry = new int[3];
                                sprites.getFrameRect(13, spriteRect);
                                int[][] markers = sprites.findCellsByType(13, new int[] {9});
                                needleGeometry[0] = 120 + markers[0][0];
                                needleGeometry[1] = 320 + markers[0][1];
                                needleGeometry[2] = 90 * (needleGeometry[1] - (320 + spriteRect[1])) / 100;
                            }
                            sprites.getFrameRect(13, spriteRect);
                            int dialX = 120 + spriteRect[0];
                            sprites.paintFrame(g, 13, -1, 120, 320);
                            int gearX = (gaugeRight + dialX) / 2;
                            sprites.paintFrame(g, 14 + gear, -1, gearX, 320);
                            // rpm 0 puts the needle at angle 8578 and rpm 4096 at 8578 - 5146 =
                            // 3432; rpm 2048 lands at 5965.
                            int angle = 8578 + FixedMath.mul12(rpm, -5146);
                            int centerX = needleGeometry[0];
                            int centerY = needleGeometry[1];
                            int length = needleGeometry[2];
                            int tipX = centerX + (length * FixedMath.cos12(angle) >> 12);
                            int tipY = centerY - (length * FixedMath.sin12(angle) >> 12);
                            int color;
                            // The needle takes one of four colours by band: up to rpmLow, up to
                            // rpmMid, up to rpmHigh, and above.
                            if (rpm <= rpmThreshold(rpmLow, gear))
                                color = 6447714;
                            else if (rpm <= rpmThreshold(rpmMid, gear))
                                color = 16449295;
                            else if (rpm <= rpmThreshold(rpmHigh, gear))
                                color = 2609152;
                            else
                                color = 13631493;
                            g.setColor(color);
                            // Five lines shifted by up to two pixels make the needle thick.
                            g.drawLine(centerX, centerY, tipX, tipY);
                            g.drawLine(centerX - 2, centerY, tipX - 2, tipY);
                            g.drawLine(centerX - 1, centerY, tipX - 1, tipY);
                            g.drawLine(centerX + 1, centerY, tipX, tipY + 1);
                            g.drawLine(centerX + 2, centerY, tipX, tipY + 1);
                        }
                    }
                    // Frame 2 is drawn at the bottom right in both branches.
                    sprites.getFrameRect(2, spriteRect);
                    sprites.paintFrame(g, 2, -1, 240 - spriteRect[2], 320 - spriteRect[3]);
                    if (finishedRace && Display.engine.isRaceMode() && Display.engine.popupActive)
                        Display.engine.drawSubtitles(g, Display.engine.getFinalText(), null);
                    if (isCarTypeFour() && retired && crashTimer > 0) {
                        BitmapFont.drawOutlinedString(g, new StringBuffer(String.valueOf(DataLoader.getText(497))).append(" ").append(DataLoader.getText(491))
                                .append(" ").append(extraTime >> 12).append(" ").append(DataLoader.getText(284)).toString(), 120, 160, 17);
                        crashTimer -= 125;
                    }
                    // A panel still up, whether an unlock or a finish bonus, keeps the result
                    // lines hidden.
                    boolean skipMessage = false;
                    if (Display.engine.isRaceMode())
                        skipMessage = drawAchievements(g);
                    if (!skipMessage && crashTimer <= 0 && messages != null)
                        ((RaceScreen) Display.engine).layoutMessages(g);
                } else {
                    // The letterboxed view has 40-pixel bars at the top and bottom, with the lap
                    // bonus between them while pauseTimer runs.
                    g.setColor(0);
                    g.setColor(-1342177280);
                    g.fillRect(0, 0, 240, 40);
                    g.fillRect(0, 280, 240, 40);
                    g.setColor(-16777216);
                    if (pauseTimer > 0) {
                        int topAligned = Display.scaleY(15);
                        String pointsText = new StringBuffer(String.valueOf(pendingRacePoints >> 12)).toString();
                        BitmapFont.drawOutlinedString(g, new StringBuffer(String.valueOf(DataLoader.getText(491))).append(pointsText).append(DataLoader.getText(284)).toString(),
                                120, topAligned, 17);
                        topAligned += Display.engine.smallFont.getCharHeight();
                        BitmapFont.drawOutlinedString(g, new StringBuffer(String.valueOf(DataLoader.getText(495))).append(" ").append(DataLoader.getText(491))
                                .append(totalBonus >> 12).toString(), 120, topAligned, 17);
                        pauseTimer -= 125;
                    }
                    sprites.getFrameRect(2, spriteRect);
                    sprites.paintFrame(g, 2, -1, 240 - spriteRect[2], 320 - spriteRect[3]);
                }
                // Countdown: states 2, 3 and 4 give 6 - state = 4, 3 and 2, drawn as 3, 2 and 1.
                // State 5 draws text 131586. The pursuit draws none.
                if (!isCarTypeTwo() && state >= 2) {
                    int countdown = 6 - state;
                    if (countdown >= 2)
                        BitmapFont.drawOutlinedString(g, new StringBuffer().append(countdown - 1).toString(), 120, 80, 17);
                    if (countdown == 1)
                        BitmapFont.drawOutlinedString(g, DataLoader.getText(131586), 120, 80, 17);
                }
                Display.engine.drawSubtitles(g, nameChars, valueChars);
                break;
            default:
                break;
        }
    }

    /**
     * Frees the race's resources and drops the HUD tile map, so the next use loads it again.
     */
    protected final void resetRace() {
        releaseResources();
        sprites = null;
        TileMap.clearCache();
        AnimatedSprite.clearCache();
    }

    /**
     * Action 5 with input 6 restarts the race from state 1, and with input 4 stops sound channel
     * 0. Action 6 with any input but 4 releases sounds and menus and queues the listed sound ids
     * again; input 3 also frees text page 1, all seven car slots and the engine's images and tile
     * maps. Action 6 always ends by stopping channel 0 and clearing the subtitle characters.
     */
    protected final void onKeyAction(int action, int input) {
        if (action == 5) {
            if (input == 6) {
                setState(1);
                return;
            }
            if (input == 4) {
                stopSound(0);
                return;
            }
        } else if (action == 6) {
            if (input != 4) {
                releaseSounds();
                resetMenus();
                if (input == 3) {
                    if (TextLoader.pages != null && TextLoader.pages[1] != null)
                        TextLoader.pages[1] = null;
                    Display.engine.releaseSounds();
                    TileMap.clearCache();
                    Display.engine.backgroundImage = null;
                    Display.engine.backgroundSprites = null;
                    TileMap.clearCache();
                    AnimatedSprite.clearCache();
                    for (int i = 0; i < 7; i++)
                        Display.engine.unloadCar(i);
                    Display.engine.trackSprites = null;
                    Display.engine.backgroundSprites = null;
                    TileMap.clearCache();
                    AnimatedSprite.clearCache();
                    System.gc();
                    Display.engine.hudSprites = null;
                    Display.engine.menuSprites = null;
                    Display.engine.pendingImage = null;
                    System.gc();
                }
                TileMap.clearCache();
                AnimatedSprite.clearCache();
                Display.engine.queueSound(28);
                Display.engine.queueSound(20);
                Display.engine.queueSound(21);
                Display.engine.queueSound(23);
                Display.engine.queueSound(22);
                Display.engine.queueSound(7);
                Display.engine.queueSound(8);
                Display.engine.queueSound(9);
                Display.engine.queueSound(10);
                Display.engine.queueSound(11);
                Display.engine.queueSound(12);
                Display.engine.queueSound(13);
                Display.engine.queueSound(14);
                Display.engine.queueSound(15);
                Display.engine.queueSound(16);
                Display.engine.queueSound(17);
                Display.engine.queueSound(18);
                Display.engine.queueSound(19);
                Display.engine.queueSound(26);
                Display.engine.queueSound(24);
                Display.engine.queueSound(27);
                Display.engine.queueSound(25);
                Display.engine.queueSound(6);
                Display.engine.queueSound(39);
            }
            stopSound(0);
            nameChars = null;
            valueChars = null;
        }
    }

    /**
     * Enters a race state and does its one-time setup; updateRace decides when each state is
     * entered.
     */
    protected final void setState(int newStateId) {
        int previousState = stateId;
        stateId = newStateId;
        switch (stateId) {
            case 1:
                // A type 0 race starts the player in last place (rank laneCount - 1), matching its
                // grid slot; the other types start in first place.
                if (isCarTypeZero())
                    carRanks[0] = (short) (laneCount - 1);
                else
                    carRanks[0] = 0;
                // The grid order is copied once per race load, since loadRaceData(7) nulls the
                // copy. Restarts therefore reuse the same slots, and placeCars and ranking ties
                // read this copy.
                if (initialGridOrder == null) {
                    initialGridOrder = new short[gridOrder.length];
                    for (int i = 0; i < gridOrder.length; i++)
                        initialGridOrder[i] = gridOrder[i];
                }
                resetTrackState();
                resetTrack();
                resetCamera();
                resetCars();
                placeCars();
                setNitroReady(false);
                nitroTimer = 0;
                setBoostReady(false);
                boostTimer = 0;
                brakeReady = false;
                brakeTimer = 0;
                crashTimer = 0;
                pauseTimer = 0;
                // The checkpoint race clears its bonus, and the pursuit moves the chasers back
                // from the player. Both must follow placeCars.
                if (isCarTypeOne())
                    setCheckpoint(0);
                else if (isCarTypeTwo())
                    initPursuit();
                tickSpeed = -1;
                timeLeft = -1;
                bonusTime = 0;
                resetTimers();
                resetObjects();
                distanceTravelled = -1;
                resetShake();
                // Engine sound by type: 6 for drag, 7 for type 0, 8 for checkpoint and 5 for
                // pursuit; type 4 keeps 0.
                Display.engine.activeSound = 0;
                if (Display.engine.isCarTypeThree())
                    Display.engine.activeSound = 6;
                else if (Display.engine.isCarTypeZero())
                    Display.engine.activeSound = 7;
                else if (Display.engine.isCarTypeOne())
                    Display.engine.activeSound = 8;
                else if (Display.engine.isCarTypeTwo())
                    Display.engine.activeSound = 5;
                introZoom = 40960;
                // A 125 ms position update places the view before the first frame.
                updatePosition(125);
                messageTime = 0;
                messages = null;
                raceTime = 0;
                raceStartTime = 0;
                lapStartTime = 0;
                scrolling = false;
                // With modeSettings[0] at 4, every race but the drag starts with a double tank:
                // 6000 against the 3000 maximum.
                nitroLevel = Display.engine.modeSettings[0] == 4 && !isCarTypeThree() ? 2 * nitroMax : nitroMax;
                airTime = 0;
                nitroUsed = 0;
                nearMisses = 0;
                wallHits = 0;
                driftTime = 0;
                wrecked = false;
                wreckTimer = 0;
                respawnTimer = 0;
                nameChars = null;
                valueChars = null;
                nextState = -1;
                stateTimer = 0;
                finishedRace = false;
                retired = false;
                racePoints = 0;
                pendingRacePoints = 0;
                spawnDelay = 0;
                hitCount = 0;
                animFrame = 0;
                lastKey2 = 0;
                healthPoints = 0;
                // Every unlock already earned counts as shown, so only new ones queue in this
                // race.
                for (int i = 0; i < 31; i++)
                    shownFlags[i] = unlockFlags[i];
                Display.engine.engineOn = true;
                Display.engine.phase = 0;
                Display.engine.soundOn = true;
                Display.engine.timerRunning = true;
                Display.engine.lapCount = 0;
                Display.engine.position = 0;
                Display.engine.raceStarted = false;
                Display.engine.speedBonus = 0;
                Display.engine.trafficCount = 0;
                Display.engine.score = 0;
                checkpoints = null;
                checkpoints = new int[5];
                Display.engine.helpVisible = false;
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                // States 2, 3 and 4 set nextState to 0, 1 and 2, play sound 4 and wait 900 ms.
                // State 5 gives nextState 3, plays sound 3 and waits 1100 ms. The wait adds to any
                // remainder: -30 + 900 = 870.
                nextState = newStateId - 2;
                if (nextState >= 0 && nextState < 3) {
                    if (!isCarTypeTwo())
                        playSound(4, newStateId);
                    stateTimer += 900;
                    return;
                }
                if (!isCarTypeTwo())
                    playSound(3, newStateId);
                stateTimer += 1100;
                break;
            case 6:
                // Entering racing from the last countdown step sets the player driving and gives
                // each rival a behaviour by distance. A rival ahead within 368640 gets 2; one
                // behind within 81920 and more than overtakeMargin back gets 3; any other gets 1.
                if (previousState == 5) {
                    nextState = 0;
                    if (carStates[0] != 2)
                        setPlayerState(2);
                    if (isCarTypeZero() || isCarTypeFour()) {
                        for (int i = 1; i < getRacerCount(); i++) {
                            if (carPositions[i][1] - carPositions[0][1] < 368640 && carPositions[i][1] > carPositions[0][1])
                                setCarBehaviour(2, i);
                            else if (carPositions[0][1] - carPositions[i][1] < 81920 && carPositions[i][1] < carPositions[0][1] - overtakeMargin)
                                setCarBehaviour(3, i);
                            else
                                setCarBehaviour(1, i);
                        }
                    }
                    // Crediting checkpoint 0 at the start pays nothing, since bonusTime is 0, but
                    // it loads the first time allowance.
                    if (isCarTypeOne())
                        onNavigate(6, 0, 0);
                    if (isCarTypeThree()) {
                        setDragHud(true);
                        return;
                    }
                }
                break;
            case 7:
                // The result clock and the sound flag restart, and the race is banked through
                // onRaceEnd before any line is built.
                resultTimer = 0;
                resultSoundPlayed = false;
                onRaceEnd();
                // Lines are built only when none were set earlier, as the drag over-rev loss sets
                // its own.
                if (messages == null) {
                    messages = new String[4];
                    if (!isBusy) {
                        if (isCarTypeTwo() && !retired)
                            messages[0] = DataLoader.getText(87);
                        else
                            messages[0] = DataLoader.getText(472);
                        if (!isCarTypeTwo() && !isCarTypeOne()) {
                            messages[1] = new StringBuffer(String.valueOf(DataLoader.getText(473))).append(" ").append(carRanks[0] + 1).toString();
                            messages[3] = new StringBuffer(String.valueOf(DataLoader.getText(475))).append(" ")
                                    .append(new String(formatTime(distanceMarker, timeBuffer, false))).toString();
                        } else {
                            messages[1] = null;
                        }
                        messages[2] = new StringBuffer(String.valueOf(DataLoader.getText(474))).append(" ").append(racePoints).toString();
                    } else {
                        if (isCarTypeTwo() && !retired)
                            messages[0] = DataLoader.getText(87);
                        else
                            messages[0] = DataLoader.getText(102);
                        messages[1] = null;
                        messages[2] = new StringBuffer(String.valueOf(DataLoader.getText(474))).append(" ").append(racePoints).toString();
                        if (isCarTypeTwo()) {
                            if (carStates[0] != 1 && carSpeeds[0] > 0)
                                messages[0] = DataLoader.getText(101);
                        } else if (isCarTypeOne()) {
                            if (bonusTime > 0)
                                messages[0] = DataLoader.getText(101);
                        } else {
                            if (carRanks[0] == 0)
                                messages[0] = DataLoader.getText(101);
                            messages[1] = new StringBuffer(String.valueOf(DataLoader.getText(473))).append(" ").append(carRanks[0] + 1).toString();
                            messages[3] = new StringBuffer(String.valueOf(DataLoader.getText(475))).append(" ")
                                    .append(new String(formatTime(distanceMarker, timeBuffer, false))).toString();
                        }
                    }
                    messageTime = 7000;
                }
                // Without a popup, holding the skip keys on entry sets flashState at once.
                if (!Display.engine.popupActive)
                    flashState = hasAnyFlag(16416) ? 1 : 0;
                if (isCarTypeThree()) {
                    setDragHud(false);
                    return;
                }
                break;
            case 8:
                return;
            default:
                break;
        }
    }

    /**
     * From each of states 0 to 8, closes any popup and returns to screen 4.
     */
    protected final void finishStage() {
        int state = stateId;
        if (state == 6 || state == 0 || state == 8 || state == 7 || state == 1 || state == 5 || state == 2 || state == 4 || state == 3) {
            Display.engine.popupActive = false;
            Display.engine.pushScreen(4);
        }
    }

    /**
     * Formats offset ms into buf as " M:SS.th", with minutes as one character (mins % 10). For
     * example, 83450 gives " 1:23.45". With showPlusSign and under a minute, the sign moves next
     * to the seconds and the first two places go blank: 5230 gives "   +5.23".
     */
    private static char[] formatTime(int offset, char[] buf, boolean showPlusSign) {
        int sign = '+';
        char signChar = ' ';
        if (offset < 0) {
            offset = -offset;
            sign = '-';
            signChar = '-';
        } else
            signChar = showPlusSign ? '+' : ' ';
        buf[0] = signChar;
        int centiseconds = offset / 10;
        buf[7] = (char) (48 + centiseconds % 10);
        int seconds = centiseconds / 10;
        buf[6] = (char) (48 + seconds % 10);
        int rem = seconds / 10;
        int secs = rem % 60;
        buf[5] = '.';
        buf[3] = (char) (48 + secs / 10);
        buf[4] = (char) (48 + secs % 10);
        int mins = rem / 60;
        if (showPlusSign && mins == 0) {
            buf[2] = (char) sign;
            if (buf[3] == '0') {
                buf[3] = (char) sign;
                buf[2] = ' ';
            }
            buf[1] = ' ';
            buf[0] = ' ';
        } else {
            buf[2] = ':';
            buf[1] = (char) (48 + mins % 10);
        }
        return buf;
    }

    /**
     * Top edge of a panel centred on the 240-pixel width. halfWidth is used as the panel's full
     * width: corner frame 21 starts at (240 - halfWidth) / 2, 48 for a width of 144, with fill
     * cells 24 next and corner 20 at the right.
     */
    private void drawBarStart(Graphics g, int centerY, int halfWidth, int cellSize) {
        sprites.paintFrame(g, 21, -1, (240 - halfWidth) / 2, centerY);
        for (int i = 1; i < halfWidth / cellSize; i++)
            sprites.paintFrame(g, 24, -1, (240 - halfWidth) / 2 + i * cellSize, centerY);
        sprites.paintFrame(g, 20, -1, 240 - (240 - halfWidth) / 2 - cellSize, centerY);
    }

    /**
     * Bottom edge of the same panel, using corners 22 and 23.
     */
    private void drawBarEnd(Graphics g, int centerY, int halfWidth, int cellSize) {
        sprites.paintFrame(g, 22, -1, (240 - halfWidth) / 2, centerY);
        for (int i = 1; i < halfWidth / cellSize; i++)
            sprites.paintFrame(g, 24, -1, (240 - halfWidth) / 2 + i * cellSize, centerY);
        sprites.paintFrame(g, 23, -1, 240 - (240 - halfWidth) / 2 - cellSize, centerY);
    }

    /**
     * Fills rows of the panel body with cell 24, each row rowHeight lower than the last.
     */
    private void drawBarTicks(Graphics g, int centerY, int halfWidth, int cellSize, int rowHeight, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < halfWidth / cellSize; col++)
                sprites.paintFrame(g, 24, -1, (240 - halfWidth) / 2 + col * cellSize, centerY + row * rowHeight);

            sprites.paintFrame(g, 24, -1, 240 - (240 - halfWidth) / 2 - cellSize, centerY + row * rowHeight);
        }
    }

    /**
     * Draws a text panel sized to the text, by state. State 0 opens it by one cell height per call
     * until half the padded height, then sets messagePhase 1. State 1 draws the open panel and the
     * lines. State 2 closes it by a cell per call; at zero it clears popupTime and messageVisible
     * and sets messagePhase -1.
     */
    protected final void drawMessage(Graphics g, char lines[][], int state, BitmapFont font, int focusLine) {
        if (sprites == null)
            sprites = TileMap.load("?90?", "?91?,?92?,?93?", -1);
        int[] startRect = IntArrays.createZeroArray(0, 0, 0, 0);
        int[] cellRect = IntArrays.createZeroArray(0, 0, 0, 0);
        spriteRect = IntArrays.createZeroArray(0, 0, 0, 0);
        int paddingX = Display.scaleX(30000);
        int paddingY = Display.scaleY(30000);
        if (sprites != null) {
            sprites.getFrameRect(21, startRect);
            sprites.getFrameRect(24, cellRect);
        }
        int maxWidth = 0;
        int yOffset = 0;
        for (int i = 0; i < lines.length; i++) {
            int lineWidth = font.measureChars(lines[i]) + paddingX;
            // Widths round up to whole cells: 130 in 16-wide cells leaves 2 over, so 14 is added,
            // giving 144.
            if (lineWidth % cellRect[2] != 0)
                lineWidth += cellRect[2] - lineWidth % cellRect[2];
            if (maxWidth < lineWidth)
                maxWidth = lineWidth;
            yOffset += font.getCharHeight();
        }
        if (yOffset < spriteRect[3])
            yOffset = spriteRect[3] + paddingY;
        int rounded = yOffset;
        // The height rounds up to whole cells in the same way.
        if (yOffset % cellRect[3] != 0)
            rounded += cellRect[3] - rounded % cellRect[3];
        if (yOffset < rounded)
            yOffset = rounded;
        switch (state) {
            case 0: {
                panelOpening += cellRect[3];
                if (panelOpening >= yOffset / 2) {
                    panelOpening = yOffset / 2;
                    messagePhase = 1;
                }
                if (panelOpening >= cellRect[3]) {
                    drawBarStart(g, 160 - panelOpening, maxWidth, cellRect[2]);
                    drawBarEnd(g, 160 + panelOpening - cellRect[3], maxWidth, cellRect[2]);
                    // The body needs one row per cell height across the opened span, top half and
                    // bottom half together.
                    int rows = 2 * panelOpening / cellRect[3];
                    drawBarTicks(g, 160 - panelOpening, maxWidth, cellRect[2], cellRect[3], rows);
                    return;
                }
                break;
            }
            case 1: {
                int left = 120 - maxWidth / 2;
                // The open panel is drawn 100 wider than the opening one and two cells further out
                // above and below.
                drawBarStart(g, 160 - (panelOpening + cellRect[3]) - (cellRect[3] << 1), maxWidth + 100, cellRect[2]);
                if (panelOpening > cellRect[3]) {
                    int rows = 2 * panelOpening / cellRect[3];
                    drawBarTicks(g, 160 - panelOpening - (cellRect[3] << 1), maxWidth + 100, cellRect[2], cellRect[3], rows + 4);
                }
                drawBarEnd(g, 160 + panelOpening + (cellRect[3] << 1), maxWidth + 100, cellRect[2]);
                for (int i = 0; i < lines.length; i++)
                    BitmapFont.drawOutlinedString(g, new String(lines[i]), left + (maxWidth - spriteRect[2]) / 2,
                            160 - panelOpening + i * font.getCharHeight() + rowGap / 2 - 1, 17);
                return;
            }
            case 2: {
                panelOpening -= cellRect[3];
                if (panelOpening <= 0) {
                    panelOpening = 0;
                    Display.engine.popupTime = 0L;
                    Display.engine.messageVisible = false;
                    messagePhase = -1;
                    return;
                }
                if (panelOpening >= cellRect[3]) {
                    drawBarStart(g, 160 - panelOpening, maxWidth, cellRect[2]);
                    drawBarEnd(g, 160 + panelOpening - cellRect[3], maxWidth, cellRect[2]);
                    int rows = 2 * panelOpening / cellRect[3];
                    drawBarTicks(g, 160 - panelOpening, maxWidth, cellRect[2], cellRect[3], rows);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows unlock text 381 + flag beside icon frame 10, in a panel just under the points row.
     * popupTime, which drawAchievements advances by 125 per paint, drives it: under 500 ms the
     * panel opens a cell per paint, and up to 2000 ms it holds open with the text. After that it
     * closes a cell per paint; once closed, the flag is marked shown, the queue head is popped and
     * popupTime is reset for the next unlock.
     */
    private void drawCountdown(Graphics g, int flag) {
        if (sprites == null)
            sprites = TileMap.load("?90?", "?91?,?92?,?93?", -1);
        int[] startRect = IntArrays.createZeroArray(0, 0, 0, 0);
        int[] cellRect = IntArrays.createZeroArray(0, 0, 0, 0);
        int top = Display.scaleY(15) + Display.engine.smallFont.getCharHeight();
        int paddingX = Display.scaleX(30000);
        int paddingY = Display.scaleY(12000);
        if (sprites != null) {
            sprites.getFrameRect(21, startRect);
            sprites.getFrameRect(24, cellRect);
            sprites.getFrameRect(10, spriteRect);
        } else {
            spriteRect[0] = 0;
            spriteRect[1] = 0;
            spriteRect[2] = Display.scaleX(30000);
            spriteRect[3] = Display.scaleY(12000);
        }
        // Text wraps to the screen width less the icon's width.
        char lines[][] = DataLoader.wrapFormatted(Display.engine.smallFont, DataLoader.getText(381 + flag), 240 - spriteRect[2], null);
        int maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            int contentWidth = Display.engine.smallFont.measureChars(lines[i]) + spriteRect[2] + paddingX;
            if (contentWidth % cellRect[2] != 0)
                contentWidth += cellRect[2] - contentWidth % cellRect[2];
            if (maxWidth < contentWidth)
                maxWidth = contentWidth;
        }

        // The panel is as tall as the icon plus padding, rounded up to whole cells.
        int rawHeight = spriteRect[3] + paddingY;
        int height = rawHeight;
        int desiredHeight = rawHeight;
        if (rawHeight % cellRect[3] != 0)
            desiredHeight += cellRect[3] - desiredHeight % cellRect[3];
        if (height < desiredHeight)
            height = desiredHeight;

        int centerY = top + height / 2;
        // the panel opens, shows the text, then closes again
        if (Display.engine.popupTime < 500L) {
            panelOpening += cellRect[3];
            if (panelOpening > height / 2)
                panelOpening = height / 2;
            if (panelOpening >= cellRect[3]) {
                drawBarStart(g, centerY - panelOpening, maxWidth, cellRect[2]);
                drawBarEnd(g, centerY + panelOpening - cellRect[3], maxWidth, cellRect[2]);
                int rows = 2 * panelOpening / cellRect[3];
                drawBarTicks(g, centerY - panelOpening, maxWidth, cellRect[2], cellRect[3], rows);
                return;
            }
        } else {
            if (Display.engine.popupTime < 2000L) {
                int xOffset = 120 - maxWidth / 2;
                drawBarStart(g, centerY - (panelOpening + cellRect[3]) - (cellRect[3] << 1), maxWidth + 100, cellRect[2]);
                if (panelOpening > cellRect[3]) {
                    int rows = 2 * panelOpening / cellRect[3];
                    drawBarTicks(g, centerY - panelOpening - (cellRect[3] << 1), maxWidth + 100, cellRect[2], cellRect[3], rows + 4);
                }
                drawBarEnd(g, centerY + panelOpening + (cellRect[3] << 1), maxWidth + 100, cellRect[2]);
                if (sprites != null)
                    sprites.paintFrame(g, 10, -1, xOffset + paddingX / 4, centerY - height / 2 + paddingY / 2);
                int textX = xOffset + (spriteRect[2] + paddingX / 4);
                for (int i = 0; i < lines.length; i++) {
                    // The lines are centred vertically on the panel's middle.
                    BitmapFont.drawOutlinedString(g, new String(lines[i]), textX,
                            centerY - (lines.length - 1) * Display.engine.smallFont.getCharHeight() / 2 + i * Display.engine.smallFont.getCharHeight(), 20);
                }
                return;
            }
            panelOpening -= cellRect[3];
            if (panelOpening <= 0) {
                panelOpening = 0;
                Display.engine.popupTime = 0L;
                shownFlags[flag] = unlockFlags[flag];
                achievementQueue.pop();
                return;
            }
            if (panelOpening >= cellRect[3]) {
                drawBarStart(g, centerY - panelOpening, maxWidth, cellRect[2]);
                drawBarEnd(g, centerY + panelOpening - cellRect[3], maxWidth, cellRect[2]);
                int rows = 2 * panelOpening / cellRect[3];
                drawBarTicks(g, centerY - panelOpening, maxWidth, cellRect[2], cellRect[3], rows);
            }
        }
    }

    /**
     * Returns true while an unlock panel is up. A popup older than 3000 ms marks every flag shown
     * and closes. Below that, the queue head is shown, or the popup closes when the queue is
     * empty. The flashing path instead plays a panel for each of the 31 flags in turn.
     */
    protected final boolean drawAchievements(Graphics g) {
        if (Display.engine.popupActive) {
            if (Display.engine.popupTime < 3000L) {
                Display.engine.popupTime += 125L;
                if (achievementQueue.count > 0) {
                    drawCountdown(g, achievementQueue.peek());
                } else {
                    Display.engine.popupActive = false;
                    Display.engine.popupTime = 0L;
                }
                return Display.engine.popupActive;
            }
            for (int i = 0; i < 31; i++)
                shownFlags[i] = unlockFlags[i];

            Display.engine.popupActive = false;
            return Display.engine.popupActive;
        }
        if (flashing) {
            ((RaceScreen) Display.engine).drawCountdown(g, flashIndex);
            // Each panel leaves popupTime at 0 when it closes, so the index moves on exactly
            // between panels.
            if (Display.engine.popupTime == 0L)
                flashIndex++;
            if (flashIndex == 31) {
                flashIndex = 0;
                flashing = false;
            }
            Display.engine.popupTime += 125L;
        }
        return false;
    }

    /**
     * Draws the race-progress strip: a bar from y up to y2 with one marker per car, raised by how
     * far that car is through its current lap.
     */
    private void drawRoad(Graphics g, int y) {
        int y2 = Display.scaleY(98);
        int xInset = Display.scaleX(5000);
        int trackX = 240 - (xInset << 1);
        int trackWidth = Display.scaleX(3000);
        int trackHeight = y2 - y;
        g.setColor(2773150);
        g.fillRect(trackX - 1, y, trackWidth, trackHeight);
        g.setColor(3172792);
        g.fillRect(trackX, y, trackWidth - 2, trackHeight);
        g.fillRect(trackX - xInset, y2, xInset << 1, 1);
        g.fillRect(trackX - xInset, y, xInset << 1, 1);
        if (isCarTypeOne()) {
            for (int i = laneCount - 1; i >= 0; i--) {
                int dist;
                // A car that started past half a lap (near the start line at trackLength) counts
                // from that line, not below zero. Half a lap puts its marker halfway up the strip.
                if (lapPositions[i][1] > trackLength / 2) {
                    dist = carPositions[i][1] - trackLength;
                    if (dist < 0)
                        dist = 0;
                } else
                    dist = carPositions[i][1];
                // In the checkpoint race, cars are drawn from last to first so the player's marker
                // lands on top, and only in their first lap.
                if (dist < trackLength) {
                    int offset = dist % trackLength;
                    drawMarker(g, trackX, y2 - FixedMath.mulDiv(y2 - y, offset, trackLength), i == 0, false);
                }
            }
            return;
        }
        for (int i = 0; i < laneCount; i++) {
            int dist;
            if (lapPositions[i][1] > trackLength / 2) {
                dist = carPositions[i][1] - trackLength;
                if (dist < 0)
                    dist = 0;
            } else
                dist = carPositions[i][1];
            int offset = dist % trackLength;
            // Markers are stored by rank and drawn in rank order, with the slot of the player's
            // rank highlighted.
            laneOffsets[carRanks[i]] = y2 - FixedMath.mulDiv(y2 - y, offset, trackLength);
        }

        for (int i = 0; i < laneCount; i++)
            drawMarker(g, trackX, laneOffsets[i], i == carRanks[0], false);
    }

    private int[] layoutMessages(Graphics g) {
        BitmapFont f = Display.engine.smallFont;
        int roadY = 0;
        frameSizes[2] = 0;
        int lineStep = 2 * f.getCharHeight();
        if (resultTimer > 0) {
            char[][] lines = DataLoader.wrapFormatted(Display.engine.largeFont, messages[0], 240, null);
            for (int i = 0; i < lines.length; i++) {
                BitmapFont.drawOutlinedString(g, new String(lines[i]), 120, 64 + roadY, 17);
                roadY += lineStep;
            }
            frameSizes[2] = f.measureString(messages[0]);
        }
        if ((g == null || resultTimer > 500) && messages.length >= 1 && messages[1] != null) {
            BitmapFont.drawOutlinedString(g, messages[1], 120, 64 + roadY, 17);
            int widthValue = f.measureString(messages[1]);
            frameSizes[2] = Math.max(frameSizes[2], widthValue);
            roadY += lineStep;
        }
        if ((g == null || resultTimer > 1000) && messages.length >= 2 && messages[2] != null) {
            BitmapFont.drawOutlinedString(g, messages[2], 120, 64 + roadY, 17);
            int widthValue = f.measureString(messages[2]);
            frameSizes[2] = Math.max(frameSizes[2], widthValue);
            roadY += lineStep;
        }
        if ((g == null || resultTimer > 1500) && messages.length >= 3 && messages[3] != null) {
            BitmapFont.drawOutlinedString(g, messages[3], 120, 64 + roadY, 17);
            int widthValue = f.measureString(messages[3]);
            frameSizes[2] = Math.max(frameSizes[2], widthValue);
            roadY += lineStep;
        }
        frameSizes[0] = 120 - frameSizes[2] / 2;
        frameSizes[1] = 64;
        frameSizes[3] = roadY - lineStep + f.getCharHeight();
        return frameSizes;
    }

    /**
     * In story races (isBusy) the stage is the selected track; otherwise it is the current track
     * index.
     */
    protected final int getStageState() {
        if (isBusy)
            return selectedTrack;
        return trackIndex;
    }

    public final void clearCounters() {
        selectedIndex = 0;
        focusIndex = 0;
        BitmapFont.s_spaceing = 0;
    }

    /**
     * Picks the track for a selected entry. Unlocked, the entry's band of five picks a group kind
     * from gearIndex, and gearNext turns the kind into a block of five tracks. Locked, groupKinds
     * gives the kind and the index is used as the track. gearPrev remembers the result for
     * updateRacers.
     */
    protected final void selectCar(int index) {
        // A negative current track resets both the track and the entry to 0.
        if (trackIndex < 0) {
            trackIndex = 0;
            index = 0;
        }
        int tmp = index;
        if (!isLocked) {
            int group = -1;
            int order = Display.engine.trackOrder[tmp];
            if (!isBusy)
                order = tmp;
            // Orders 0 to 4 use gearIndex[0], set to 1 when still unset below 0; orders 5 to 9 use
            // gearIndex[1], 10 to 14 gearIndex[2] and 15 to 19 gearIndex[3]. Any higher order
            // leaves the kind at -1.
            if (order < 5) {
                if (gearIndex[0] > -1) {
                    group = gearIndex[0];
                } else {
                    gearIndex[0] = 1;
                    group = gearIndex[0];
                }
            } else if (order < 10) {
                group = gearIndex[1];
            } else if (order < 15) {
                group = gearIndex[2];
            } else if (order < 20) {
                group = gearIndex[3];
            }
            gearKind = group;
        } else {
            gearKind = groupKinds[tmp / 5];
        }
        if (!isLocked) {
            selectedTrack = index;
            if (isBusy) {
                selectedTrack = Display.engine.trackOrder[index];
                lastTrack = selectedTrack;
                if (isBusy)
                    Display.engine.carType = Display.engine.trackLanes[index];
            }
            // With entry 7 and kind 2 the column is 2, so the track is (2 + gearNext[2] * 5) % 20
            // = 17.
            int column = selectedTrack % 5;
            trackIndex = (column + gearNext[gearKind] * 5) % 20;
        } else {
            trackIndex = index;
        }
        gearPrev = trackIndex;
    }

    /**
     * Track number of event i: its column in a block of five plus five times its group, where a
     * negative group counts as 0. trackOrder 12 with gearIndex[2] = 3 gives 2 + 15 = 17.
     */
    public final int gearForIndex(int i) {
        int shift = Display.engine.gearIndex[trackOrder[i] / 5];
        if (shift < 0) {
            shift = 0;
        }
        return (trackOrder[i] % 5 + shift * 5) % 20;
    }

    public final boolean isCarTypeZero() {
        if (carType == 0) {
            return true;
        }
        return false;
    }

    public final boolean isCarTypeOne() {
        if (carType == 1) {
            return true;
        }
        return false;
    }

    public final boolean isCarTypeTwo() {
        if (carType == 2) {
            return true;
        }
        return false;
    }

    public final boolean isCarTypeThree() {
        if (carType == 3) {
            return true;
        }
        return false;
    }

    public final boolean isCarTypeFour() {
        if (carType == 4) {
            return true;
        }
        return false;
    }

    /**
     * Returns index unchanged above the player's rank, and one less otherwise. With the player
     * ranked 2, indexes 3, 2 and 1 give 3, 1 and 0.
     */
    public final int adjustIndex(int index) {
        return index > carRanks[0] ? index : index - 1;
    }

    /**
     * ORs bits into the shake and starts it again for 1000 ms.
     */
    public static void addPenalty(int severity) {
        shakeFlags |= severity;
        shakeTimer = 1000;
    }

    /**
     * While time remains, the shake direction flips every frame. After that the bits clear and the
     * direction rests at true.
     */
    private static void decayShake(int dt) {
        if (shakeTimer > 0) {
            shakeTimer -= dt;
            shakeDirection = !shakeDirection;
            return;
        }
        shakeFlags = 0;
        shakeDirection = true;
    }

    private static void resetShake() {
        shakeFlags = 0;
        shakeDirection = true;
        shakeTimer = 0;
    }

    public static void updateAchievements() {
        Display.engine.refreshAchievements();
    }

    /**
     * Ends the race. The argument is stored in retired. The pending fixed-point points are banked
     * into racePoints, and input is locked for 3000 ms.
     */
    public final void finishStage(boolean finished) {
        if (scrolling)
            drawFrame();
        finishedRace = true;
        retired = finished;
        if (finished) {
            // A collision-free win in race mode unlocks flag 26 once.
            if (Display.engine.isRaceMode() && isCleanRace() && !unlockFlags[26]) {
                unlockFlags[26] = true;
                Display.engine.popupActive = true;
                achievementQueue.push(26);
            }
            // In story races, wins are counted per type; any win resets the losing streak and any
            // loss extends it.
            if (Display.engine.isBusy) {
                if (isCarTypeFour())
                    wonFive++;
                else if (isCarTypeTwo())
                    wonThree++;
                else if (isCarTypeThree())
                    wonFour++;
                else if (isCarTypeZero())
                    wonIdle++;
                else if (isCarTypeOne())
                    wonTwo++;
            }
            streak = 0;
        } else {
            streak++;
        }
        // A type 4 win copies the 35 open flags into rivalDone and opens slot unlockIndex + 30.
        // Slot 34 opens once every slot from 30 onward, one per gearIndex entry, is open.
        if (isCarTypeFour() && finished) {
            for (int i = 0; i < 35; i++)
                rivalDone[i] = roadSegmentsOpen[i];

            Display.engine.roadSegmentsOpen[Display.engine.unlockIndex + 30] = true;
            boolean allComplete = true;
            for (int i = 0; i < Display.engine.gearIndex.length; i++) {
                if (!Display.engine.roadSegmentsOpen[30 + i]) {
                    allComplete = false;
                    break;
                }
            }
            if (allComplete)
                Display.engine.roadSegmentsOpen[34] = true;
            // The type 4 bonus is 500 points, plus 50 when lapTimes[2][lapIndex] is 1. It is shown
            // for 2000 ms and banked with the rest just below.
            extraTime = 2048000;
            if (lapTimes[2][lapIndex] == 1)
                extraTime += 204800;
            pendingRacePoints += extraTime;
            crashTimer = 2000;
        }
        // The shift drops the 12 fractional bits: 2252800 pending adds 550.
        racePoints += pendingRacePoints >> 12;
        pendingRacePoints = 0;
        inputLockTimer = 3000;
    }

    public static void clearVisitedTracks() {
        for (int i = 0; i < 20; i++)
            Display.engine.trackVisited[i] = false;
    }

    /**
     * The drag race never offers the boost. Turning it on starts a 2000 ms notice; turning it off
     * leaves any notice to run out.
     */
    public final void setBoostReady(boolean boostReady) {
        if (isCarTypeThree()) {
            this.boostReady = false;
            boostTimer = 0;
            return;
        }
        if (boostReady)
            boostTimer = 2000;
        this.boostReady = boostReady;
    }

    /**
     * Turning nitro-ready on starts a 2000 ms notice; turning it off leaves the notice to run out.
     */
    public final void setNitroReady(boolean nitroReady) {
        if (nitroReady)
            nitroTimer = 2000;
        this.nitroReady = nitroReady;
    }

    /**
     * Race mode holds in story races (isBusy) and whenever trackState[47] is 4 or 6.
     */
    public final boolean isRaceMode() {
        if (trackState[47] != 4 && trackState[47] != 6 && !isBusy) {
            return false;
        }
        return true;
    }

    /**
     * Chooses and marks the next event. completed starts at -1, so it ends one below the number of
     * the 48 events with any nonzero status. Status 4 and eventStatus 4 or 5 mark events open
     * outside story races; status 3 marks the current story event and 0 a locked one.
     */
    public final void selectNextEvent() {
        int completed = -1;
        for (int i = 0; i < 48; i++) {
            if (trackStatus[trackOrder[i]][trackLanes[i]] != 0)
                completed++;
        }
        if (!isBusy) {
            // Outside story races with at most four events done, the current track follows the
            // type. Unset groups get the defaults 1, 0, 2, 3, and the four opening events are
            // marked 4, with eventStatus 5.
            if (completed <= trackSlots.length) {
                Display.engine.trackIndex = trackLanes[carType];
                if (Display.engine.gearIndex[0] != -1) {
                    startGroup = Display.engine.gearIndex[0];
                } else {
                    Display.engine.gearIndex[0] = 1;
                    Display.engine.gearIndex[1] = 0;
                    Display.engine.gearIndex[2] = 2;
                    Display.engine.gearIndex[3] = 3;
                }
                for (int i = 0; i < trackSlots.length; i++) {
                    Display.engine.trackStatus[(trackOrder[i] % 5 + Display.engine.gearIndex[trackOrder[i] / 5] * 5) % 20][trackLanes[i]] = 4;
                    eventStatus[i] = 5;
                }
                return;
            }
            // Otherwise the four opening events are marked open, and the current track becomes the
            // first of the 48 events open for this type.
            for (int i = 0; i < trackSlots.length; i++) {
                Display.engine.trackStatus[(trackOrder[i] % 5 + Display.engine.gearIndex[trackOrder[i] / 5] * 5) % 20][trackLanes[i]] = 4;
                eventStatus[i] = 4;
            }
            for (int i = 0; i < 48; i++) {
                int[] status = trackStatus[gearForIndex(i)];
                if (status[carType] == 4 && eventStatus[i] == 4) {
                    Display.engine.trackIndex = i;
                    return;
                }
            }
            return;
        }
        // In story races with one event done (completed 0), event 0 becomes current.
        if (completed == 0) {
            Display.engine.trackIndex = 0;
            Display.engine.trackStatus[(trackOrder[Display.engine.trackIndex] % 5 + Display.engine.gearIndex[trackOrder[Display.engine.trackIndex] / 5] * 5) % 20][trackLanes[Display.engine.trackIndex]] = 3;
            eventStatus[Display.engine.trackIndex] = 3;
            return;
        }
        // In the first four events, those after lastCompleted are locked again, and the next one
        // (or event 0 when none is done) becomes current, with the track set from its trackOrder.
        if (completed <= trackSlots.length) {
            for (int i = lastCompleted + 1; i < 4; i++) {
                Display.engine.trackStatus[(trackOrder[i] % 5 + Display.engine.gearIndex[trackOrder[i] / 5] * 5) % 20][trackLanes[i]] = 0;
                eventStatus[i] = 0;
            }
            if (lastCompleted > -1) {
                int next = lastCompleted + 1;
                eventStatus[next] = 3;
                trackStatus[gearForIndex(next)][trackLanes[next]] = 3;
                Display.engine.trackIndex = trackOrder[next];
                return;
            }
            eventStatus[0] = 3;
            trackStatus[gearForIndex(0)][trackLanes[0]] = 3;
            Display.engine.trackIndex = trackOrder[0];
            return;
        }
        // Past the opening events, the current track is the first event marked current in both
        // tables.
        for (int i = 0; i < 48; i++) {
            if (trackStatus[gearForIndex(i)][trackLanes[i]] == 3 && eventStatus[i] == 3) {
                Display.engine.trackIndex = i;
                return;
            }
        }
    }

    /**
     * Number of cars on the track, the player included.
     */
    public final int getRacerCount() {
        return laneCount;
    }

    /**
     * Speed unit of the HUD: the on/off option of texts 64/65 (options menu and pause menu) shows
     * mph while on and km/h while off; it switches nothing else.
     */
    public final boolean isMetric() {
        return !getVisible();
    }

    /**
     * Stops the looping players and the short sound still playing.
     */
    public final void stopAllSounds() {
        onShow();
    }

    /**
     * Stops the menu music and any short sound before the race is loaded.
     */
    protected final void releaseSounds() {
        onShow();
    }

    /**
     * Drops the front-end menu board; the race builds its own menus on screen 4.
     */
    protected final void resetMenus() {
        clearBoard();
    }

    /**
     * Takes the number of cars in the race (the set load step 7 picks per event type: six in a
     * street race, three in a checkpoint or drag race, four in a pursuit, two in a crew-boss race)
     * and makes room for their sprites, which loadRaceData loads one car per step.
     */
    protected final void loadCarSet(int carSet) {
        laneCount = carSet;
        carSprites = new SpriteAnimation[carSet];
    }

    /**
     * One load step of the race's own data. Step 7 sets up the per-car tables, the starting grid,
     * the nitro tank and the rival pace; steps 7 to 12 each load one car (the player's first, then
     * the rivals', each another model and paint); the later steps have nothing left to load.
     */
    protected final void loadRaceData(int step) {
        if (step == 7) {
            carStates = new int[6];
            carTimers = new int[6];
            savedSpeeds = new int[6];
            lapPositions = new int[6][2];
            // Grid slot per car: the player starts last in a street race and first in the others.
            gridOrder = new short[laneCount];
            for (int i = 0; i < laneCount; i++)
                gridOrder[i] = (short) (isCarTypeZero() ? (i + laneCount - 1) % laneCount : i);
            initialGridOrder = null;
            // A full tank burns for 3000 ms; the race runs two laps.
            nitroMax = 3000;
            totalLaps = 2;
            // Drag race needle bands: 70 %, 90 % and the limit of the gear.
            rpmLow = 2867;
            rpmMid = 3686;
            rpmHigh = 4095;
            hudImage = ResourceLoader.loadImage("?93?");
            // The rivals' pace per track comes from ?00?, the level thresholds the results
            // bank against from ?01?.
            if (rivalSpeeds == null) {
                rivalRoutes = new int[4][20];
                rivalSpeeds = new int[20];
                DataLoader.loadConfig();
            }
            if (levelPoints == null) {
                levelPoints = new int[35];
                DataLoader.loadFlags("?01?", playerLevel);
            }
        }
        int car = step - 7;
        if (car < laneCount) {
            // Car 0 is the player's own model; rival car c gets model (m + c) % 6 * 5 + c % 5,
            // where m is the player's mapped index. For m = 2 and c = 3 that is 5 * 5 + 3 = 28.
            int id = car == 0 ? lapCountTotal : (GameCanvasScreen.mapCarIndex(lapCountTotal) + car) % 6 * 5 + car % 5;
            int index = GameCanvasScreen.mapCarIndex(id);
            String[] files = index < carImages.length ? carImages[index] : new String[] {"?16?", "?87?"};
            // Cars are drawn scaled by depth: full size at the camera's base zoom.
            AnimatedSprite sprite = new AnimatedSprite(files[0], files[1], 4096, 4096, 4096, 1, 1 << GameCanvasScreen.carSubIndex(id));
            sprite.setFrame(GameCanvasScreen.carSubIndex(id));
            carSprites[car] = new SpriteAnimation(null, sprite, 0, true);
            if (car == 0) {
                updateCarSize();
                // The player's car depth becomes the gap a rival must be behind to count as just
                // passed.
                overtakeMargin = carDepth;
            }
        }
    }

    /**
     * Lap count starts again; the race runs totalLaps laps from the start line, which is the front
     * of the grid at trackLength.
     */
    protected final void resetTrackState() {
        currentSegment = 0;
        finishDistance = totalLaps * trackLength;
    }

    protected final void resetTrack() {
        resetPosition();
    }

    /**
     * Every car stands on the grid with its engine idle; the player's shows its plain rear view.
     */
    protected final void resetCars() {
        for (int i = 0; i < laneCount; i++) {
            carSpeeds[i] = 0;
            carStates[i] = 0;
        }
        carSprites[0].play(0, 1, 0, true);
        resetMotion(0, 0, 0);
        collisionCount = 0;
        boostTime = 0;
        gear = isCarTypeThree() ? 1 : 0;
        rpm = 0;
        overRevTime = 0;
    }

    /**
     * Puts each car on its grid slot and takes that place as where it started (lapPositions) and
     * where it was last frame (lapStarts, lastPositions).
     */
    protected final void placeCars() {
        for (int i = 0; i < laneCount; i++) {
            int slot = initialGridOrder[i];
            carPositions[i][0] = gridPositions[slot << 1];
            carPositions[i][1] = gridPositions[(slot << 1) + 1];
            for (int k = 0; k < 2; k++) {
                lapPositions[i][k] = carPositions[i][k];
                lapStarts[i][k] = carPositions[i][k];
                lastPositions[i][k] = carPositions[i][k];
            }
        }
        updateRanking(false);
    }

    protected final void resetTimers() {
        raceClock = 0;
        timeRemaining = 0;
        for (int i = 0; i < laneCount; i++)
            carTimers[i] = 0;
    }

    protected final void resetObjects() {
        bonusTarget = -1;
    }

    /**
     * Checkpoint race: the checkpoints from this one on give their time again, and no bonus has
     * been won yet.
     */
    protected final void setCheckpoint(int checkpoint) {
        tickSpeed = checkpoint - 1;
        bonusPoints = 0;
    }

    /**
     * Pursuit: the chasers line up 163840 behind the player, a head start of 0.7 s at the road
     * limit.
     */
    protected final void initPursuit() {
        for (int i = 1; i < laneCount; i++) {
            carPositions[i][1] -= 163840;
            for (int k = 0; k < 2; k++) {
                lapPositions[i][k] = carPositions[i][k];
                lapStarts[i][k] = carPositions[i][k];
                lastPositions[i][k] = carPositions[i][k];
            }
        }
    }

    /**
     * Sets the player's speed and puts the nitro out. Steering and acceleration keep no state of
     * their own (updateCars reads the keys every frame), so those two arguments change nothing.
     */
    public final void resetMotion(int speed, int steering, int acceleration) {
        carSpeeds[0] = speed;
        nitroActive = false;
    }

    /**
     * The player's state: 0 on the grid, 2 driving, 7 past the finish, 9 and 10 caught.
     */
    protected final void setPlayerState(int state) {
        carStates[0] = state;
    }

    /**
     * A rival's state: 0 on the grid, 1 racing, 2 ahead of the player (it eases off), 3 just
     * passed by the player (it pushes harder).
     */
    protected final void setCarBehaviour(int behaviour, int car) {
        carStates[car] = behaviour;
    }

    /**
     * Drives the player's car from the keys and moves every car by its speed over deltaTime ms.
     * The car speeds up by itself to the road's limit; 8/down brakes, 4/left and 6/right steer
     * (harder the faster it goes), curves push it to their outside, 5/fire burns nitro while held
     * and 2/up fires a 500 ms burst of it. An unused tank refills in 24 s. Each car's position
     * from before the move is kept in lapStarts: the track reads the stretch between as this
     * frame's travel. A car that runs into another from behind is held back behind it.
     */
    protected final void updateCars(int time, int deltaTime) {
        // The intro pulls the camera in from its widest zoom to its base zoom, reached as the
        // countdown (state 2) starts.
        if (stateId <= 2)
            Camera.zoom = introZoom + 4096;
        if (scrolling && pauseTimer <= 0)
            drawFrame();
        for (int i = 0; i < laneCount; i++) {
            lapStarts[i][0] = carPositions[i][0];
            lapStarts[i][1] = carPositions[i][1];
            // Cars move by speed times elapsed ms over 1000: speed 200000 over 125 ms moves 25000.
            carPositions[i][1] += carSpeeds[i] * deltaTime / 1000;
        }
        int speed = carSpeeds[0];
        int limit;
        int anim = 0;
        if (carStates[0] == 2) {
            // The burst key starts a 500 ms nitro burst, except in the drag race, where the same
            // key shifts gears.
            if (hasAnyFlag(32772) && !isCarTypeThree())
                boostTime = 500;
            nitroActive = nitroLevel > 0 && (boostTime > 0 || hasAnyMarked(16416));
            boostTime -= deltaTime;
            if (nitroActive) {
                // Nitro burns one tank unit per ms and turns off both notices: nitro-full at once,
                // and the boost once under 500 remains.
                nitroLevel = Math.max(0, nitroLevel - deltaTime);
                nitroUsed += deltaTime;
                if (nitroReady)
                    setNitroReady(false);
                if (boostReady && nitroLevel < 500)
                    setBoostReady(false);
            } else if (nitroLevel < nitroMax) {
                // The boost is ready again once the tank holds one of its 500 ms bursts.
                if (nitroLevel < 500 && nitroLevel + deltaTime / 8 >= 500)
                    setBoostReady(true);
                nitroLevel += deltaTime / 8;
                if (nitroLevel >= nitroMax) {
                    nitroLevel = nitroMax;
                    setNitroReady(true);
                }
            }
            limit = currentSpeedLimit();
            if (speed < limit)
                speed = Math.min(limit, speed + (nitroActive ? 96000 : 48000) * deltaTime / 1000);
            int travel = speed * deltaTime / 1000;
            // Steering moves the car sideways by a third of this frame's travel, so it steers
            // harder at speed.
            if (hasAnyMarked(131088)) {
                carPositions[0][0] -= travel / 3;
                anim = 1;
            } else if (hasAnyMarked(262208)) {
                carPositions[0][0] += travel / 3;
                anim = 2;
            }
            carPositions[0][0] -= curveForce(travel);
            // The car is kept within ±49152 of the road's centre.
            carPositions[0][0] = Math.max(-49152, Math.min(49152, carPositions[0][0]));
            if (hasAnyMarked(65792)) {
                // Braking takes 200000 a second, 25000 in a 125 ms frame, and can stop the car.
                speed = Math.max(0, speed - 200000 * deltaTime / 1000);
                anim = 3;
            }
            // Braking behind a car close ahead in the player's line (isCarAhead) shows the
            // braking notice (text 500) while it lasts, and for at least 2000 ms.
            boolean braking = anim == 3 && isCarAhead();
            if (braking && !brakeReady)
                brakeTimer = 2000;
            brakeReady = braking;
        } else {
            // Past the finish the car rolls on at half the limit; otherwise it comes to a stop.
            nitroActive = false;
            limit = carStates[0] == 7 ? currentSpeedLimit() / 2 : 0;
        }
        // Above the limit, for example after nitro ends or past the finish, the car sheds 96000 a
        // second down to it.
        if (speed > limit)
            speed = Math.max(limit, speed - 96000 * deltaTime / 1000);
        carSpeeds[0] = speed;
        carSprites[0].play(anim, 1, 0, true);
        applySteering();
        for (int i = 1; i < laneCount; i++) {
            int dz = carPositions[i][1] - carPositions[0][1];
            int dx = carPositions[i][0] - carPositions[0][0];
            // Overlapping boxes count as a collision: the back car drops to 90 % of the front
            // car's speed and is set one car depth behind it, so 200000 in front leaves 180000
            // behind.
            if (dz > -carDepth && dz < carDepth && dx > -carWidth && dx < carWidth) {
                collisionCount++;
                int front = dz > 0 ? i : 0;
                int back = dz > 0 ? 0 : i;
                carSpeeds[back] = carSpeeds[front] * 9 / 10;
                carPositions[back][1] = carPositions[front][1] - carDepth;
            }
        }
        distanceTravelled = carPositions[0][1] - trackLength;
    }

    /**
     * Drives the rivals that have left the grid. Each runs at the track's pace (?00?, in percent of
     * 174 km/h), give or take 3 %; a rival ahead of the player eases off by 4 % and one the player
     * has just passed pushes 4 % harder. A rival closing on a slower car in its way swerves to the
     * other side of the road, or keeps behind it where the road ends. The track is the one that
     * selectCar chose (gearPrev): a won story race moves trackIndex to its stage once banked.
     */
    protected final void updateRacers(int deltaTime) {
        for (int i = 1; i < laneCount; i++) {
            if (carStates[i] == 0)
                continue;
            // Rivals get behaviours by the same distances as at the start, again every frame.
            if (carPositions[i][1] - carPositions[0][1] < 368640 && carPositions[i][1] > carPositions[0][1])
                setCarBehaviour(2, i);
            else if (carPositions[0][1] - carPositions[i][1] < 81920 && carPositions[i][1] < carPositions[0][1] - overtakeMargin)
                setCarBehaviour(3, i);
            else
                setCarBehaviour(1, i);
            // The pace offset cycles by car: car 1 gets 0, car 2 +3, car 3 -3, car 4 0, car 5 +3.
            // With pace 80, car 2 aims at 2380 * 83 = 197540, or 189638 when easing off at 96 %.
            int target = 2380 * (rivalSpeeds[trackIds[gearPrev]] + i % 3 * 3 - 3);
            if (carStates[i] == 2)
                target = target * 96 / 100;
            else if (carStates[i] == 3)
                target = target * 104 / 100;
            if (carSpeeds[i] < target)
                carSpeeds[i] = Math.min(target, carSpeeds[i] + 48000 * deltaTime / 1000);
            else
                carSpeeds[i] = Math.max(target, carSpeeds[i] - 48000 * deltaTime / 1000);
            for (int j = 0; j < laneCount; j++) {
                int dz = carPositions[j][1] - carPositions[i][1];
                int dx = carPositions[j][0] - carPositions[i][0];
                // Swerving moves 40 a ms sideways, 5000 in a 125 ms frame, away from the side the
                // blocking car is on. A move that would leave ±26000 is replaced by matching that
                // car's speed.
                if (j != i && dz > 0 && dz < 3 * carDepth && dx > -carWidth && dx < carWidth && carSpeeds[j] < carSpeeds[i]) {
                    int x = carPositions[i][0] + (carPositions[j][0] > 0 ? -40 : 40) * deltaTime;
                    if (x > -26000 && x < 26000)
                        carPositions[i][0] = x;
                    else
                        carSpeeds[i] = carSpeeds[j];
                }
            }
        }
    }

    /**
     * Ranks the cars by how far along the track each is, ties going to the better grid slot. Once
     * the race is over the ranks stand.
     */
    protected final void updateRanking(boolean finished) {
        if (finished)
            return;
        for (int i = 0; i < laneCount; i++) {
            int rank = 0;
            for (int j = 0; j < laneCount; j++) {
                // A car's rank is the number of cars further along, with ties going to the lower
                // grid slot. At 500, 800 and 800 with slots 0, 1 and 2, the ranks are 2, 0 and 1.
                if (carPositions[j][1] > carPositions[i][1] || carPositions[j][1] == carPositions[i][1] && initialGridOrder[j] < initialGridOrder[i])
                    rank++;
            }
            carRanks[i] = (short) rank;
        }
    }

    /**
     * Checkpoint race: the rivals leave the line at the start and drive their own race; the
     * player races the clock.
     */
    protected final void updateCheckpointMode(int deltaTime) {
        for (int i = 1; i < laneCount; i++) {
            if (carStates[i] == 0)
                setCarBehaviour(1, i);
        }
        updateRacers(deltaTime);
    }

    /**
     * Pursuit: a chaser behind the player (behaviour 1) runs a tenth over the road limit and pulls
     * out to pass; once it is ahead (behaviour 2) it moves over into the player's line and brakes
     * to a stop, a roadblock the player must steer round.
     */
    protected final void updatePursuitMode(int deltaTime) {
        for (int i = 1; i < laneCount; i++) {
            int target;
            if (carPositions[i][1] > carPositions[0][1]) {
                setCarBehaviour(2, i);
                target = 0;
                // A chaser ahead closes on the player's line by at most 20 a ms, 2500 in a 125 ms
                // frame.
                int step = 20 * deltaTime;
                carPositions[i][0] += Math.max(-step, Math.min(step, carPositions[0][0] - carPositions[i][0]));
            } else {
                setCarBehaviour(1, i);
                target = getSteeringSpeed(5) * 11 / 10;
                // Close behind the player and in his line, it pulls out to the side with more room.
                int dx = carPositions[i][0] - carPositions[0][0];
                if (carPositions[0][1] - carPositions[i][1] < 3 * carDepth && dx > -carWidth && dx < carWidth)
                    carPositions[i][0] += (carPositions[0][0] > 0 ? -40 : 40) * deltaTime;
            }
            // Chasers gain speed at 64000 a second and lose it at 96000 a second; one ahead aims
            // at 0.
            if (carSpeeds[i] < target)
                carSpeeds[i] = Math.min(target, carSpeeds[i] + 64000 * deltaTime / 1000);
            else
                carSpeeds[i] = Math.max(target, carSpeeds[i] - 96000 * deltaTime / 1000);
        }
    }

    /**
     * Drag race: 2/up shifts up a gear, rpm is the speed against the gear's limit, and time spent
     * at the limit below top gear counts as over-revving. The rivals leave the line at the start.
     */
    protected final void updateDragMode(int deltaTime) {
        if (carStates[0] == 2 && hasAnyFlag(32772) && gear < 5) {
            // A shift with the needle in the green band (past the mid mark) is a good shift: 20
            // points, shown for 2000 ms.
            if (rpm > rpmThreshold(rpmMid, gear)) {
                bestScore = 81920;
                pendingRacePoints += bestScore;
                repairTimer = 2000;
            }
            gear++;
        }
        // rpm is speed over the gear's limit in 12-bit fixed point: 150000 against 200000 gives
        // 3072, 75 %, which is below the 3686 of a good shift.
        rpm = FixedMath.div12(carSpeeds[0], currentSpeedLimit());
        // Time counts as over-revving only from rpmHigh up and below top gear, and any frame under
        // it resets the count to zero.
        if (rpm >= rpmHigh && gear < 5)
            overRevTime += deltaTime;
        else
            overRevTime = 0;
        for (int i = 1; i < laneCount; i++) {
            if (carStates[i] == 0)
                setCarBehaviour(1, i);
        }
        updateRacers(deltaTime);
    }

    /**
     * Checkpoint race: a new lap starts the count of the track's checkpoints again, so each lap's
     * checkpoints give their time.
     */
    protected final void checkCheckpoints() {
        // Once a new lap begins, tickSpeed drops to 0, so checkpoints numbered 1 and up are
        // credited again.
        if (distanceTravelled >= 0 && distanceTravelled / trackLength > currentSegment)
            tickSpeed = 0;
    }

    /**
     * Counts the laps the player has completed and records the player's place at each. A lap
     * done in the race shows its bonus in the scrolling view, which ends once the bonus has
     * been shown.
     */
    protected final void updateSegment(int segment) {
        // The lap number is the player's distance from the start line in whole track lengths;
        // before the line, the old number stays.
        if (distanceTravelled >= 0)
            currentSegment = distanceTravelled / trackLength;
        if (currentSegment > segment) {
            lapCount = currentSegment;
            position = carRanks[0] + 1;
            if (stateId == 6)
                startScrolling();
        }
    }

    /**
     * Drag race: the tachometer's needle is put at rest and no over-rev time or shift message is
     * left over, alike at the start (shown) and at the end; the HUD itself is hidden once the race
     * is over (finishedRace), so the argument changes nothing.
     */
    protected final void setDragHud(boolean shown) {
        rpm = 0;
        overRevTime = 0;
        repairTimer = 0;
    }

    /**
     * Banks the race into the player's progress: points, level, unlocks and the story stage.
     */
    protected final void onRaceEnd() {
        ((GameScreen) this).updateProgress();
    }

    /** The music has stopped already; this canvas has nothing else to fade. */
    protected final void fadeOut(int mode) {
    }

    /** A clean race is one without a collision. */
    protected final boolean isCleanRace() {
        return collisionCount == 0;
    }

    /**
     * The needle band's threshold in the given gear. rpm is measured against the gear's own speed
     * limit (updateDragMode), so each band is the same share of every gear's limit: the gear
     * changes nothing.
     */
    protected final int rpmThreshold(int level, int gear) {
        return level;
    }
}
