/*
 * Builds and handles the game's menus, and holds the save-game and high-score state they read and
 * write. initScreen must run first: it resets every stage, track, lane and gear table to its
 * starting values, then loads the configuration and the level-0 tables. buildMenu turns a menu id
 * into a ScriptState by calling configureLayout, then addSegment once per row, then finishLayout.
 * onMenuSelected and onMenuEvent receive the chosen row id or soft-key text and move on through
 * setMode, which maps menu 1 to menu 3. The score table lives in the parallel arrays names, levels
 * and scores, which menus 15 and 18 show and insertScore and menu 13 rebuild.
 */
package unnamed;

import com.ixtatec.game.Gamelet;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends ExtendedCharTable
{
	/**
	 * Parallel high-score arrays: index i is rank i + 1, with names[i] the row's name, levels[i]
	 * its level and scores[i] its points. countEntries counts rows up to the first null name.
	 */
	int[] scores;
	public int[] levels;
	char[][] names;
	/**
	 * Reset to 0 whenever setScores or setLevels swaps in a new array.
	 */
	int startCount;
	Image cachedBackground;
	public boolean menuEnabled = true;
	public int defaultCount;
	/**
	 * Set to true by initScreen; while it is true the main menu adds row 8.
	 */
	private boolean moreGamesEnabled;
	int scaledLimitX, scaledLimitY, scaledStepX, scaledStepY;
	int[] displayCounters;
	int[] stageStates, stageLevels, stageTries, stageTimes;
	/**
	 * chargeBuffer is 4 rows of 20 and stuckTimer has 20 entries; initScreen fills both with 255
	 * rather than leaving them at 0.
	 */
	int[][] chargeBuffer;
	int[] stuckTimer;
	int selectionCount;
	/**
	 * Both are -1 after initScreen. pendingGear is set back to -1 whenever menu 6 starts a story
	 * or a quick race. curValue is the story position that Continue rebuilds trackTable from.
	 */
	int pendingGear, curValue;
	int lastStage, nextStage;
	/** The crew highlighted in menu 29; menu 32 stores it in the first free gearIndex slot. */
	public int gearOffset;
	/**
	 * Cleared when a new story name is confirmed in menu 27.
	 */
	boolean diagTimer;
	// random quick race: whether one is set up, its car range, and the part levels it replaced
	boolean rotationState;
	int randomLimit, savedSetting0, savedSetting1, savedSetting2;
	/**
	 * A frame rectangle {x, y, width, height} shared by the menu painters. Allocated here because
	 * GameScreen2.updateLayout fills it before menu 41 first replaces it.
	 */
	public int[] cornerBuffer = new int[4];

	/**
	 * Resets all progress tables to a fresh game and then loads data into them, so it must run
	 * before any menu is built. RaceScreen.gearSteps must already exist, because several arrays
	 * are sized from its length.
	 */
	protected final void initScreen()
	{
		moreGamesEnabled = true;
		defaultCount = 10;
		// The limits and steps pass through Display.scaleX and scaleY once, here, and are kept
		// only in scaled form.
		scaledLimitX = Display.scaleX(10000);
		scaledLimitY = Display.scaleY(5000);
		scaledStepX = Display.scaleX(3000);
		scaledStepY = Display.scaleY(3000);
		displayCounters = new int[4];
		// Every stage state starts at -1 except stage 0, which is set to 3.
		stageStates = new int[48];
		for (int i = 0; i < 48; i++)
		{
			stageStates[i] = -1;
		}
		stageStates[0] = 3;
		// Three route rows of 48 entries, all 0.
		routeTable = new int[3][];
		for (int i = 0; i < 3; i++)
		{
			routeTable[i] = new int[48];
			for (int j = 0; j < 48; j++)
			{
				routeTable[i][j] = 0;
			}
		}
		// Per-stage arrays of 48 entries: levels and tries start at 1, scores and times at 0.
		stageLevels = new int[48];
		stageScores = new int[48];
		stageTries = new int[48];
		stageTimes = new int[48];
		for (int i = 0; i < 48; i++)
		{
			stageLevels[i] = 1;
			stageScores[i] = 0;
			stageTries[i] = 1;
			stageTimes[i] = 0;
		}
		trackVisited = new boolean[20];
		selectedGear = 0;
		lapRecords = new int[35];
		for (int i = 0; i < 35; i++)
		{
			lapRecords[i] = 0;
		}
		playerLevel = 0;
		playerPoints = 0;
		selectionCount = 0;
		raceStarted = false;
		// Five lane distances, followed by lane, road-segment and rival flags in which only index
		// 0 starts true.
		distanceLeft = new int[5];
		for (int i = 0; i < 5; i++)
		{
			distanceLeft[i] = 0;
		}
		laneBlocked = new boolean[5];
		laneBlocked[0] = true;
		roadSegmentsOpen = new boolean[35];
		roadSegmentsOpen[0] = true;
		rivalActive = new boolean[5];
		rivalActive[0] = true;
		rivalDone = new boolean[35];
		rivalDone[0] = true;
		// segmentFlags and rivalFlags each get three rows of six with only column 0 true. As a
		// result, a pick of 0 is accepted by each modeSettings loop in startRandomRace.
		rivalFlags = new boolean[3][];
		segmentFlags = new boolean[3][];
		segmentFlags[0] = new boolean[6];
		segmentFlags[0][0] = true;
		segmentFlags[1] = new boolean[6];
		segmentFlags[1][0] = true;
		segmentFlags[2] = new boolean[6];
		segmentFlags[2][0] = true;
		rivalFlags[0] = new boolean[6];
		rivalFlags[0][0] = true;
		rivalFlags[1] = new boolean[6];
		rivalFlags[1][0] = true;
		rivalFlags[2] = new boolean[6];
		rivalFlags[2][0] = true;
		trackFlags = new boolean[3][];
		trackFlags[0] = new boolean[6];
		trackFlags[0][0] = true;
		trackFlags[1] = new boolean[6];
		trackFlags[1][0] = true;
		trackFlags[2] = new boolean[6];
		trackFlags[2][0] = true;
		trackFlags[0][1] = true;
		trackFlags[0][2] = true;
		trackFlags[0][3] = true;
		trackFlags[0][4] = true;
		trackFlags[0][5] = true;
		trackFlags[1][1] = true;
		trackFlags[1][2] = true;
		trackFlags[1][3] = true;
		// Only trackFlags[1][4] is left false. The other trackFlags entries are all set to true.
		trackFlags[1][5] = true;
		trackFlags[2][1] = true;
		trackFlags[2][2] = true;
		trackFlags[2][3] = true;
		trackFlags[2][4] = true;
		trackFlags[2][5] = true;
		lapTimes = new int[3][];
		lapTimes[0] = new int[6];
		lapTimes[0][0] = 0;
		lapTimes[1] = new int[6];
		lapTimes[1][0] = 0;
		lapTimes[2] = new int[6];
		lapTimes[2][0] = 0;
		lapIndex = 0;
		// lapIndex is 0 here, so these values come from slot 0, and both distanceLeft[0]
		// and lapTimes[n][0] are 0 at this point.
		lapCountTotal = distanceLeft[lapIndex];
		lapBest = lapCountTotal;
		modeSettings = new int[3];
		modeSettings[0] = lapTimes[0][lapIndex];
		modeSettings[1] = lapTimes[1][lapIndex];
		modeSettings[2] = lapTimes[2][lapIndex];
		// trackTable has 20 rows by 5 columns, all 0. Menus 28 and 39 treat 4 as a finished cell,
		// and Continue writes 3 for the next stage.
		trackTable = new int[20][];
		for (int i = 0; i < 20; i++)
		{
			trackTable[i] = new int[5];
			for (int j = 0; j < 5; j++)
			{
				trackTable[i][j] = 0;
			}
		}
		trackState = new int[48];
		for (int i = 0; i < 48; i++)
		{
			trackState[i] = 0;
		}
		// trackState[0] = 3 marks the first window. The menus later look for the first index
		// other than 0 whose flag is 3.
		trackState[0] = 3;
		// trackLanes and trackOrder are filled with -1 by the loop below; the other new arrays
		// stay at 0.
		trackLanes = new int[48];
		trackOrder = new int[48];
		// the other per-stage rows and the level thresholds of the ?02? and ?01? tables
		gearHistory = new int[48];
		gearLimits = new int[48];
		shiftPoints = new int[48];
		routeLengths = new int[48];
		routeOffsets = new int[48];
		levelPoints = new int[35];
		rivalRoutes = new int[4][20];
		rivalSpeeds = new int[20];
		for (int i = 0; i < 48; i++)
		{
			trackLanes[i] = -1;
			trackOrder[i] = -1;
		}
		// 31 unlock flags and 31 shown flags, the same count as the rows menu 17 lists.
		RaceScreen.unlockFlags = new boolean[31];
		RaceScreen.shownFlags = new boolean[31];
		// selectedGear was set to 0 above and is -1 from here on; menus 28 and 31 and
		// startRandomRace choose it later.
		selectedGear = -1;
		pendingGear = -1;
		RaceScreen.stageMultiplier = 1;
		// stageScores is allocated again with 20 slots, each -1. Menu 31 later writes a gear
		// number into every slot, and indexes only 0 to 19.
		stageScores = new int[20];
		for (int i = 0; i < 20; i++)
		{
			stageScores[i] = -1;
		}
		// These per-stage arrays are sized from gearSteps, so gearSteps must already be set
		// up before initScreen runs.
		Display.engine.stageNames = new String[RaceScreen.gearSteps.length];
		Display.engine.stageLabels = new String[RaceScreen.gearSteps.length];
		Display.engine.stageHints = new String[RaceScreen.gearSteps.length];
		// gearIndex holds one crew choice per slot, and -1 marks a free slot. Menus 29, 30 and 32
		// and onMenuSelected all test for -1.
		gearIndex = new int[RaceScreen.gearSteps.length];
		for (int i = 0; i < gearIndex.length; i++)
		{
			gearIndex[i] = -1;
			// Empty strings rather than nulls, so a slot read by substituteArgs before the data
			// load fills it still gives a string.
			Display.engine.stageNames[i] = "";
			Display.engine.stageLabels[i] = "";
			Display.engine.stageHints[i] = "";
		}
		lastStage = -1;
		gearOffset = -1;
		nextStage = -1;
		chargeBuffer = new int[4][];
		for (int i = 0; i < 4; i++)
		{
			chargeBuffer[i] = new int[20];
			for (int j = 0; j < 20; j++)
			{
				chargeBuffer[i][j] = 255;
			}
		}
		stuckTimer = new int[20];
		for (int i = 0; i < 20; i++)
		{
			stuckTimer[i] = 255;
		}
		RaceScreen.achievedFlags = new boolean[RaceScreen.gearSteps.length];
		for (int i = 0; i < RaceScreen.gearSteps.length; i++)
		{
			RaceScreen.achievedFlags[i] = false;
		}
		activeLanes = new boolean[5];
		for (int i = 0; i < 5; i++)
		{
			activeLanes[i] = false;
		}
		// laneFlags is jagged: rows of 5, 35, 6, 6 and 6 entries.
		laneFlags = new boolean[5][];
		laneFlags[0] = new boolean[5];
		laneFlags[1] = new boolean[35];
		laneFlags[2] = new boolean[6];
		laneFlags[3] = new boolean[6];
		laneFlags[4] = new boolean[6];
		blockedLanes = new boolean[5];
		for (int i = 0; i < 5; i++)
		{
			blockedLanes[i] = false;
		}
		Display.engine.messageVisible = false;
		currentGear = -1;
		// The engine's rival arrays start at -1. Menu 16 reads rivalDistances[0] to decide whether
		// there is any story history to list.
		Display.engine.rivalDistances = new int[48];
		Display.engine.rivalTimes = new int[48];
		Display.engine.rivalPositions = new int[48];
		Display.engine.rivalLanes = new int[48];
		Display.engine.rivalScores = new int[48];
		for (int i = 0; i < 48; i++)
		{
			Display.engine.rivalDistances[i] = -1;
			Display.engine.rivalTimes[i] = -1;
			Display.engine.rivalPositions[i] = -1;
			Display.engine.rivalLanes[i] = -1;
			Display.engine.rivalScores[i] = -1;
		}
		curValue = -1;
		DataLoader.loadConfig();
		// the level table for the current level and the story tables, into the arrays above
		checkLicense();
	}


	/**
	 * Loads the flag table for playerLevel, then the stats table, and returns true only if both
	 * loads report success; the && skips loadStats when loadFlags fails. initScreen calls it while
	 * playerLevel is still 0, so the level-0 table is loaded.
	 */
	protected final boolean checkLicense()
	{
		return (DataLoader.loadFlags("?01?", playerLevel) && DataLoader.loadStats("?02?"));
	}


	/**
	 * Builds the menu for screenId and returns it. If no case replaces it, the current
	 * board is returned unchanged, for example screen 0 when there is only one language.
	 */
	protected final ScriptState buildMenu(int screenId, int previousMenu)
	{
		// The menu id is recorded globally before anything is built. Every menu except 6 forces
		// menuStyle 4, so the main menu keeps whatever style was set before.
		StatsCanvas.selected = screenId;
		ScriptState builder = board;
		if (screenId != 6)
		{
			Display.engine.menuStyle = 4;
		}
		switch (screenId)
		{
			case 0:
				if (DataLoader.hasMultipleLangs())
				{
					configureLayout(0, 1, DataLoader.getText(27), Display.engine.getIntroText(), -2, null, -3);
					for (int i = 0; i < TextLoader.count(); i++)
					{
						addSegment(0, i, DataLoader.getString(i), null, -1);
					}
					builder = finishLayout();
				}
				break;
			case 1:
				configureLayout(1, 16, DataLoader.getText(66), Display.engine.getIntroText(), -2, null, -3);
				addSegment(1, 0, DataLoader.getText(28), null, -1);
				addSegment(1, 1, DataLoader.getText(29), null, -1);
				builder = finishLayout();
				// Highlights the row that matches the current flag 1: row 0 if it is set,
				// otherwise row 1. onMenuSelected case 1 then stores the choice as (row == 0).
				builder.setIndex(hasFlag(1) ? 0 : 1);
				break;
			case 3:
				// Menus 3 and 5 have the same single row and count of 600; they differ only in the
				// second layout argument and the value placed in getInts()[5]. onMenuSelected
				// passes both to runAction, which sends 3 on to 5.
				configureLayout(3, 4718656, null, null, -3, null, -3);
				addSegment(3, 0, DataLoader.getText(19), CharTable.createCharTable(), -1);
				builder = finishLayout();
				builder.setCount(600);
				builder.getInts()[5] = 2000;
				break;
			case 5:
				configureLayout(5, 524416, null, null, -3, null, -3);
				addSegment(5, 0, DataLoader.getText(19), CharTable.createCharTable(), -1);
				builder = finishLayout();
				builder.setCount(600);
				builder.getInts()[5] = 10000;
				break;
			case 6:
				Display.engine.splashImage = (Image)null;
				Display.engine.cachedBackground = (Image)null;
				// Any randomised quick-race choices are put back before the main menu shows, so a
				// later race starts from the player's own settings.
				restoreRandomSelection();
				// Once the final stage flag is 4 or 6, the engine's gearLocked is cleared before
				// the Continue row (id 0) is considered.
				if (trackState[47] == 4 || trackState[47] == 6)
				{
					Display.engine.gearLocked = false;
				}
				// Row ids differ from display order: for example, row 3 is drawn above row 1.
				// onMenuSelected therefore switches on the id and not on the position.
				configureLayout(6, 1024, null, Display.engine.getIntroText(), -2, null, -1);
				if (gearLocked)
				{
					addSegment(6, 0, DataLoader.getText(81), null, -1);
				}
				addSegment(6, 3, DataLoader.getText(83), null, -1);
				addSegment(6, 1, DataLoader.getText(82), null, -1);
				if (wasPaused)
				{
					addSegment(6, 2, DataLoader.getText(84), null, -1);
				}
				addSegment(6, 7, DataLoader.getText(94), null, 17);
				if (moreGamesEnabled)
				{
					addSegment(6, 8, DataLoader.getText(45), null, 14);
				}
				addSegment(6, 4, DataLoader.getText(44), null, 8);
				if (wasCrashed)
				{
					addSegment(6, 11, "Story History", null, 16);
				}
				addSegment(6, 6, DataLoader.getText(86), null, 15);
				addSegment(6, 5, DataLoader.getText(39), null, 19);
				addSegment(6, 10, DataLoader.getText(43), null, 22);
				addSegment(6, 9, DataLoader.getText(40), null, 23);
				builder = finishLayout();
				// Sound 0 plays each time the main menu is built.
				Display.engine.playSound(0, 0);
				break;
			case 8:
			{
				configureLayout(8, 1, DataLoader.getText(44), Display.engine.getIntroText(), -2, Display.engine.getHintText(), 6);
				// Rows 1 and 5 show text that depends on the current setting, so toggling one in
				// onMenuSelected reopens menu 8 in order to redraw its label.
				addSegment(8, 1, (hasFlag(1) ? DataLoader.getText(60) : DataLoader.getText(61)), null, -1);
				addSegment(8, 5, (getVisible() ? DataLoader.getText(64) : DataLoader.getText(65)), null, -1);
				if (DataLoader.hasMultipleLangs())
				{
					addSegment(8, 0, DataLoader.getText(27), null, -1);
				}
				addSegment(8, 9, DataLoader.getText(12), null, 13);
				ScriptState optionsMenu = finishLayout();
				// coming back to the options keeps the previous selection
				if (previousMenu == 8)
				{
					// The index is read from builder while it still refers to the previous
					// board, that is, before builder is reassigned below.
					optionsMenu.setIndex(builder.getInts()[2]);
				}
				builder = optionsMenu;
				break;
			}
			case 13:
				// A one-row confirmation; choosing row 0 leads to onMenuSelected case 13, which
				// restores the default score table.
				configureLayout(13, 2, DataLoader.getText(12), Display.engine.getCreditsText(), -2, Display.engine.getFooterText(), 8);
				addSegment(13, 0, DataLoader.getText(13), null, -1);
				builder = finishLayout();
				break;
			case 14:
				// Only launches; no layout is built, so builder stays the current board.
				Gamelet.instance.launch();
				break;
			case 15:
			{
				configureLayout(15, 1024, DataLoader.getText(86), null, -3, Display.engine.getHintText(), 6);
				int count = countEntries();
				boolean playerWritten = false;
				// Same pending-entry rule as the score table: if the pending points are below
				// playerPoints, the entry is taken from playerLevel + 1 and playerPoints.
				if (RaceScreen.pendingPoints < playerPoints)
				{
					RaceScreen.pendingLevel = playerLevel + 1;
					RaceScreen.pendingPoints = playerPoints;
				}
				for (int i = 0; i < count; i++)
				{
					// playerWritten makes sure the player is written into at most one row. That row
					// is overwritten in place rather than inserted.
					if (RaceScreen.pendingPoints >= scores[i] && !playerWritten)
					{
						addSegment(15, i + 1, (i + 1) + "." + new String(Display.engine.saveText), null, -1);
						playerWritten = true;
						names[i] = Display.engine.saveText;
						levels[i] = RaceScreen.pendingLevel;
						scores[i] = RaceScreen.pendingPoints;
						continue;
					}
					addSegment(15, i + 1, (i + 1) + "." + new String(names[i]), null, -1);
				}
				builder = finishLayout();
				break;
			}
			case 16:
			{
				configureLayout(16, 1024, "Story History", null, -3, Display.engine.getHintText(), 6);
				boolean hasRows = false;
				// With rivalDistances[0] still -1 (the value initScreen gives it), no rows are
				// added and only the placeholder row below appears. Otherwise 48 rows numbered 1
				// to 48 are listed.
				if (rivalDistances[0] != -1)
				{
					for (int i = 0; i < 48; i++)
					{
						addSegment(16, i, "" + (i + 1), null, -1);
						hasRows = true;
					}
				}
				if (!hasRows)
				{
					addSegment(16, 0, "NO PROGRESS IN STORY MADE", null, -1);
				}
				builder = finishLayout();
				break;
			}
			case 17:
				configureLayout(17, 1024, DataLoader.getText(94), null, -3, Display.engine.getHintText(), 6);
				// 31 rows, texts 381 to 411, one per entry of RaceScreen.unlockFlags.
				for (int i = 0; i < 31; i++)
				{
					addSegment(17, i, DataLoader.getText(381 + i), null, -3);
				}
				builder = finishLayout();
				break;
			case 18:
				// When the score menu reopens on itself, the existing board is reused and only its
				// first line changes. onMenuSelected case 18 calls advanceValue and reopens 18
				// until isAtEnd is true, and then moves to menu 28.
				if (previousMenu == screenId)
				{
					builder = board;
					if (isAtEnd())
					{
						builder.setFirst(Display.engine.getTitleText(), -2);
					}
					else
					{
						builder.setFirst(null, -2);
					}
				}
				else
				{
					builder = buildScoreMenu(18, null, -2, null, -3);
				}
				break;
			case 19:
				builder = buildSubMenu(screenId, 6);
				break;
			case 20:
			case 21:
				builder = buildSubMenu(screenId, previousMenu);
				break;
			case 22:
			{
				char[][] sysInfo = new char[3][];
				// Each property is read from the application descriptor once and cached on the
				// engine. A missing property (getAppProperty returns null) is replaced by the
				// placeholder text, so toCharArray below never gets null.
				if (Display.engine.appName == null)
				{
					Display.engine.appName = Gamelet.instance.getAppProperty("MIDlet-Name");
					if (Display.engine.appName == null)
					{
						Display.engine.appName = "??";
					}
				}
				sysInfo[0] = Display.engine.appName.toCharArray();
				if (Display.engine.appVersion == null)
				{
					Display.engine.appVersion = Gamelet.instance.getAppProperty("MIDlet-Version");
					if (Display.engine.appVersion == null)
					{
						Display.engine.appVersion = "?.?.?";
					}
				}
				sysInfo[1] = Display.engine.appVersion.toCharArray();
				if (Display.engine.appVendor == null)
				{
					Display.engine.appVendor = Gamelet.instance.getAppProperty("MIDlet-Vendor");
					if (Display.engine.appVendor == null)
					{
						Display.engine.appVendor = "??";
					}
				}
				sysInfo[2] = Display.engine.appVendor.toCharArray();
				// The three info lines are passed as the row's segments; when menu 22 is rebuilt
				// over itself, buildOptionMenu keeps the old board instead.
				builder = buildOptionMenu(22, 512, 43, DataLoader.getText(2), sysInfo, previousMenu);
				break;
			}
			case 23:
				configureLayout(23, 2, DataLoader.getText(40), Display.engine.getCreditsText(), -1, Display.engine.getFooterText(), 6);
				addSegment(23, 0, DataLoader.getText(26), null, -1);
				builder = finishLayout();
				break;
			case 25:
				// The same language list as menu 0, but with hint text and back target 8, because
				// it is opened from the options menu.
				configureLayout(25, 1, DataLoader.getText(27), Display.engine.getIntroText(), -2, Display.engine.getHintText(), 8);
				for (int i = 0; i < TextLoader.count(); i++)
				{
					addSegment(25, i, DataLoader.getString(i), null, -1);
				}
				builder = finishLayout();
				break;
			case 26:
				configureLayout(26, 2, DataLoader.getText(82), Display.engine.getCreditsText(), -1, Display.engine.getFooterText(), 6);
				addSegment(26, 0, DataLoader.getText(85), null, -1);
				builder = finishLayout();
				break;
			case 27:
			{
				Display.engine.braking = false;
				char[] nameField = text;
				// While more characters can be typed, the shown name is one character longer than
				// the stored text: '*' (42) when cursorVisible is set, otherwise a space (32). The
				// blink comes from rebuilding the board, so text itself never holds the cursor.
				if (canAppend())
				{
					char[] chTmp = new char[nameField.length + 1];
					System.arraycopy(nameField, 0, chTmp, 0, nameField.length);
					chTmp[nameField.length] = (char)(cursorVisible ? 42 : 32);
					nameField = chTmp;
				}
				// An empty name shows only the hint key, which onMenuEvent treats as cancel. A
				// non-empty name shows the title key (confirm) and the extra key (backspace).
				configureLayout(27, 4, null, (text.length != 0 ? Display.engine.getTitleText() : null), (text.length != 0 ? -1 : -3), (text.length != 0 ? Display.engine.getExtraText() : Display.engine.getHintText()), -1);
				addSegment(27, 0, DataLoader.getText(21), null, -3);
				addSegment(27, 1, new String(nameField), null, -3);
				builder = finishLayout();
				// Row 1, the name line, is highlighted, not the label in row 0.
				builder.setIndex(1);
				break;
			}
			case 28:
			{
				restoreRandomSelection();
				Display.engine.processPending();
				configureLayout(28, 1024, DataLoader.getText(106), Display.engine.getIntroText(), -2, Display.engine.getHintText(), 39);
				int[] carTextIds = { 262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278,
						279, 280, 281 };
				// isLocked is set by the main menu's quick-race row. In that mode all 20 car texts
				// are candidates and only carType filters them: type 3 keeps ids 265, 270, 275 and
				// 280, type 4 keeps 266, 271, 276 and 281, and any other type keeps the other 12.
				if (isLocked)
				{
					for (int i = 0; i < carTextIds.length; i++)
					{
						if (Display.engine.carType == 3)
						{
							if (carTextIds[i] == 265 || carTextIds[i] == 270 || carTextIds[i] == 275 || carTextIds[i] == 280)
							{
								addSegment(28, i, DataLoader.getText(carTextIds[i]), null, 40);
							}
						}
						else if (Display.engine.carType == 4)
						{
							if (carTextIds[i] == 266 || carTextIds[i] == 271 || carTextIds[i] == 276 || carTextIds[i] == 281)
							{
								addSegment(28, i, DataLoader.getText(carTextIds[i]), null, 40);
							}
						}
						else if (carTextIds[i] != 265 && carTextIds[i] != 270 && carTextIds[i] != 275 && carTextIds[i] != 280 && carTextIds[i] != 266 && carTextIds[i] != 271 && carTextIds[i] != 276 && carTextIds[i] != 281)
						{
							addSegment(28, i, DataLoader.getText(carTextIds[i]), null, 40);
						}
					}
				}
				else
				{
					// A story without a first crew falls back to gear 1 for slot 0, and that value
					// is written into gearIndex, not just used here.
					if (gearIndex[0] == -1)
					{
						gearIndex[0] = 1;
					}
					for (int j = 0; j < 5; j++)
					{
						// * and % bind before +, so each id is 262 + j + (gearNext * 5) % 20. For
						// example, gearNext = 2 gives 262 + j + 10, that is ids 272 to 276 for
						// this block. Blocks whose slot is -1 keep their original ids.
						carTextIds[j] = 262 + j + RaceScreen.gearNext[gearIndex[0]] * 5 % 20;
					}
					if (gearIndex[1] != -1)
					{
						for (int j = 0; j < 5; j++)
						{
							carTextIds[j + 5] = 262 + j + RaceScreen.gearNext[gearIndex[1]] * 5 % 20;
						}
					}
					if (gearIndex[2] != -1)
					{
						for (int j = 0; j < 5; j++)
						{
							carTextIds[j + 10] = 262 + j + RaceScreen.gearNext[gearIndex[2]] * 5 % 20;
						}
					}
					if (gearIndex[3] != -1)
					{
						for (int j = 0; j < 5; j++)
						{
							carTextIds[j + 15] = 262 + j + RaceScreen.gearNext[gearIndex[3]] * 5 % 20;
						}
					}
					// Outside quick-race mode a row also needs trackTable[i][carType] == 4. The
					// row id stays i, so the id onMenuSelected stores in selectedGear is the list
					// position, not the text id.
					for (int i = 0; i < carTextIds.length; i++)
					{
						if (Display.engine.carType == 3)
						{
							if (trackTable[i][Display.engine.carType] == 4 && (carTextIds[i] == 265 || carTextIds[i] == 270 || carTextIds[i] == 275 || carTextIds[i] == 280))
							{
								addSegment(28, i, DataLoader.getText(carTextIds[i]), null, 40);
							}
						}
						else if (Display.engine.carType == 4)
						{
							if (trackTable[i][4] == 4 && (carTextIds[i] == 266 || carTextIds[i] == 271 || carTextIds[i] == 276 || carTextIds[i] == 281))
							{
								addSegment(28, i, DataLoader.getText(carTextIds[i]), null, 40);
							}
						}
						else if (trackTable[i][Display.engine.carType] == 4 && carTextIds[i] != 265 && carTextIds[i] != 270 && carTextIds[i] != 275 && carTextIds[i] != 280 && carTextIds[i] != 266 && carTextIds[i] != 271 && carTextIds[i] != 276 && carTextIds[i] != 281)
						{
							addSegment(28, i, DataLoader.getText(carTextIds[i]), null, 40);
						}
					}
				}
				builder = finishLayout();
				break;
			}
			case 29:
			{
				// Lists the crews that are not yet in any of the engine's four gearIndex slots,
				// with row id i and text 451 + i. The last argument is 32 while slot 0 is free and
				// 31 after that.
				messageVisible = false;
				String upgradeMsg2 = DataLoader.getText(455);
				if (gearIndex[0] != -1)
				{
					upgradeMsg2 = DataLoader.getText(456);
				}
				configureLayout(29, 1, upgradeMsg2, Display.engine.getIntroText(), -2, Display.engine.getHintText(), 6);
				for (int i = 0; i < RaceScreen.gearSteps.length; i++)
				{
					if (i == Display.engine.gearIndex[0] || i == Display.engine.gearIndex[1] || i == Display.engine.gearIndex[2] || i == Display.engine.gearIndex[3])
					{
						continue;
					}
					addSegment(29, i, DataLoader.getText(451 + i), null, (gearIndex[0] == -1 ? 32 : 31));
				}
				builder = finishLayout();
				gearOffset = builder.getCurrent();
				break;
			}
			case 30:
			{
				String upgradeMsg1 = DataLoader.getText(455);
				if (gearIndex[0] != -1)
				{
					upgradeMsg1 = DataLoader.getText(456);
				}
				// The inner search does not depend on i, so every free slot sets the same value:
				// the first gear that is in none of the four slots. For example, gearIndex {1, -1,
				// -1, -1} sets the engine's gearOffset to 0.
				for (int i = 0; i < RaceScreen.gearSteps.length; i++)
				{
					if (gearIndex[i] != -1)
						continue;
					for (int j = 0; j < RaceScreen.gearSteps.length; j++)
					{
						if (j != Display.engine.gearIndex[0] && 
							j != Display.engine.gearIndex[1] && 
							j != Display.engine.gearIndex[2] && 
							j != Display.engine.gearIndex[3])
						{
							Display.engine.gearOffset = j;
							break;
						}
					}
				}
				messageVisible = true;
				messagePhase = 0;
				configureLayout(30, 1, upgradeMsg1, Display.engine.getIntroText(), 29, Display.engine.getHintText(), 6);
				String gearText = null;
				// The text comes from the first free slot: with gearIndex {1, -1, -1, -1}, j is 1
				// and text 458 is used. With no free slot, gearText stays null.
				int j = 0;
				while (j < RaceScreen.gearSteps.length)
				{
					if (gearIndex[j] == -1)
					{
						gearText = DataLoader.getText(457 + j);
						break;
					}
					j++;
				}
				addSegment(30, 0, gearText, null, 29);
				builder = finishLayout();
				break;
			}
			case 31:
			{
				restoreRandomSelection();
				Display.engine.slideOffsetX = 0;
				Display.engine.slideOffsetY = 0;
				Display.engine.processPending();
				// When a save name is set, the title starts with the name and text 492, followed
				// by text 504 and the one-based level.
				String namePrefix = "";
				if (Display.engine.saveText != null && Display.engine.saveText.length != 0)
				{
					namePrefix = namePrefix + new String(Display.engine.saveText) + DataLoader.getText(492);
				}
				// The back target is 6 during a story (isBusy) and 39 during a quick race.
				configureLayout(31, 2, namePrefix + DataLoader.getText(504) + (playerLevel + 1), Display.engine.getIntroText(), -2, Display.engine.getHintText(), (isBusy ? 6 : 39));
				selectedGear = 0;
				for (int i = 1; i < trackState.length; i++)
				{
					if (trackState[i] == 3)
					{
						selectedGear = i;
						break;
					}
				}
				for (int i = 0; i < 20; i++)
				{
					// Each slot first gets its block number. With gearSteps.length 4 the block
					// size is 20 / 4 = 5, so slots 0 to 4 get 0, slots 5 to 9 get 1, and so on.
					stageScores[i] = i / (20 / RaceScreen.gearSteps.length);
				}
				// The five slots of the first crew's block are then overwritten. With firstGear 1
				// and 4 gears: slot 9 gets 1, slot 8 gets 3, slot 7 gets (1 + 3) % 4 = 0, and
				// slots 5 and 6 get 2.
				int firstGear = Display.engine.gearIndex[0];
				int slot4 = (firstGear * 5 + 4) % 20;
				stageScores[slot4] = firstGear;
				int slot3 = (firstGear * 5 + 3) % 20;
				stageScores[slot3] = (firstGear + 2) % RaceScreen.gearSteps.length;
				int slot2 = (firstGear * 5 + 2) % 20;
				stageScores[slot2] = (firstGear + 3) % RaceScreen.gearSteps.length;
				int slot1 = (firstGear * 5 + 1) % 20;
				int slot0 = firstGear * 5 % 20;
				stageScores[slot0] = (firstGear + 1) % RaceScreen.gearSteps.length;
				stageScores[slot1] = (firstGear + 1) % RaceScreen.gearSteps.length;
				// Rows of type 0 and 2 keep the values above, and rows of type 4 are given the
				// first crew. Other types are left unchanged as well.
				for (int j = 0; j < 20; j++)
				{
					int blockType = Display.engine.rowType(j);
					if (blockType == 2 || blockType == 0)
					{
						continue;
					}
					if (blockType == 4)
					{
						stageScores[j] = Display.engine.gearIndex[0];
					}
				}
				// The stage text 322 + selectedGear is filled in with the names, labels and hints
				// of the gears chosen above, plus the player's name. It is also kept in
				// RaceScreen.lastMessage.
				String message = DataLoader.substituteArgs(DataLoader.getText(322 + selectedGear), stageNames[stageScores[gearForIndex(selectedGear)]], stageLabels[stageScores[gearForIndex(selectedGear)]], stageNames[gearIndex[0]], stageHints[gearForIndex(selectedGear) / 5], new String(Display.engine.saveText));
				RaceScreen.lastMessage = message;
				addSegment(31, 0, message, null, 40);
				builder = finishLayout();
				break;
			}
			case 32:
			{
				String upgradeMsg3;
				if (gearIndex[0] != -1)
				{
					upgradeMsg3 = DataLoader.getText(456);
				}
				else
				{
					upgradeMsg3 = DataLoader.getText(455);
				}
				// A single row with text 467 + gearOffset, where gearOffset is the crew
				// highlighted in menu 29.
				configureLayout(32, 512, upgradeMsg3, Display.engine.getIntroText(), -2, Display.engine.getHintText(), 29);
				addSegment(32, 0, DataLoader.getText(467 + gearOffset), null, 31);
				builder = finishLayout();
				break;
			}
			case 33:
			{
				// Outcome text after a crew-boss stage. Each pair is tested in turn: a boss stage
				// flagged 6 whose following stage is not yet 4 selects message 461, 462 or 463
				// with gear slot 0, 1 or 2. Failing those, a final stage flagged 4 or 6 selects
				// message 464 with slot 3 and marks the story finished.
				if (trackState[47] == 4 || trackState[47] == 6)
				{
					processPending();
				}
				String message = "";
				int gear = -1;
				boolean finished = false;
				if (isBusy)
				{
					if (trackState[21] == 6 && trackState[22] != 4)
					{
						message = DataLoader.getText(461);
						gear = gearIndex[0];
					}
					else if (trackState[33] == 6 && trackState[34] != 4)
					{
						message = DataLoader.getText(462);
						gear = gearIndex[1];
					}
					else if (trackState[42] == 6 && trackState[43] != 4)
					{
						message = DataLoader.getText(463);
						gear = gearIndex[2];
					}
					else if (trackState[47] == 6 || trackState[47] == 4)
					{
						message = DataLoader.getText(464);
						// Above level 28, text 465 is appended after a space.
						if (playerLevel > 28)
						{
							message = message + " " + DataLoader.getText(465);
						}
						gear = gearIndex[3];
						finished = true;
					}
				}
				// Unlock 6 is granted once: the flag stops a second push onto the achievement
				// queue when this menu is rebuilt.
				if (finished && !RaceScreen.unlockFlags[6])
				{
					RaceScreen.unlockFlags[6] = true;
					Display.engine.hasUnlocked = true;
					RaceScreen.achievementQueue.push(6);
				}
				// If no branch above matched, gear is still -1 and message stays empty.
				if (gear != -1)
				{
					message = DataLoader.substituteArgs(message, stageNames[gear], stageLabels[gear], stageNames[gearIndex[0]], stageHints[gear], null);
				}
				// While boosting, the menu returns to crew pick 30. Otherwise it goes to 6 after
				// the final stage, or to 31 after any other stage.
				if (Display.engine.boosting)
				{
					configureLayout(33, 512, null, Display.engine.getIntroText(), 30, Display.engine.getHintText(), 6);
				}
				else
				{
					configureLayout(33, 512, null, Display.engine.getIntroText(), (finished ? 6 : 31), null, -3);
				}
				addSegment(33, 0, message, null, -1);
				builder = finishLayout();
				break;
			}
			case 34:
				RaceScreen.dialogOpen = true;
				if (trackState[47] == 4 || trackState[47] == 6)
				{
					processPending();
				}
				// When the final stage flag is 4, the menu goes back to 6. Otherwise it goes to
				// 31, or to 33 after a crew boss whose next crew is still to be picked.
				configureLayout(34, 512, null, Display.engine.getIntroText(), (trackState[47] == 4 ? 6 : boosting ? 33 : 31), null, -3);
				addSegment(34, 0, DataLoader.getText(466), null, -1);
				builder = finishLayout();
				break;
			case 35:
				// The only row is text 471 with the player's name substituted, and its keys lead
				// to 30 and back to 27.
				configureLayout(35, 512, null, Display.engine.getTitleText(), 30, Display.engine.getHintText(), 27);
				addSegment(35, 0, DataLoader.substituteArgs(DataLoader.getText(471), null, null, null, null, new String(Display.engine.saveText)), null, -3);
				builder = finishLayout();
				break;
			case 37:
				configureLayout(37, 512, null, Display.engine.getIntroText(), 39, Display.engine.getHintText(), 6);
				addSegment(32, 0, DataLoader.getText(506), null, 39);
				builder = finishLayout();
				break;
			case 39:
				Display.engine.processPending();
				restoreRandomSelection();
				configureLayout(39, 1024, DataLoader.getText(370), Display.engine.getIntroText(), -2, Display.engine.getHintText(), 6);
				addSegment(39, 0, DataLoader.getText(125), null, -1);
				addSegment(39, 1, DataLoader.getText(126), null, -1);
				addSegment(39, 2, DataLoader.getText(127), null, -1);
				addSegment(39, 3, DataLoader.getText(128), null, -1);
				addSegment(39, 4, DataLoader.getText(129), null, -1);
				addSegment(39, 5, DataLoader.getText(130), null, -1);
				builder = finishLayout();
				break;
			case 40:
				// Confirms a quick race: back returns to car list 28, or to stage intro 31 during
				// a story. Rows show the lap text 131 + lapIndex and the track text 143 +
				// lapCountTotal; row 7 leads to 41, and row 1 is highlighted.
				if (!isBusy)
				{
					configureLayout(40, 1024, null, Display.engine.getIntroText(), -2, Display.engine.getNoteText(), 28);
				}
				else
				{
					configureLayout(40, 1024, null, Display.engine.getIntroText(), -2, Display.engine.getNoteText(), 31);
				}

				addSegment(40, 0, DataLoader.getText(131 + lapIndex), null, -1);
				addSegment(40, 1, DataLoader.getText(143 + lapCountTotal), null, -1);
	
				addSegment(40, 7, DataLoader.getText(482), null, 41);
				builder = finishLayout();
				builder.setIndex(1);
				break;
			case 41:
				// The frame and slide state are reset only on first entry, so rebuilding 41 over
				// itself keeps the current scroll position.
				if (previousMenu != 41)
				{
					Display.engine.slideFinished = true;
					cornerBuffer = IntArrays.createZeroArray(0, 0, 0, 0);
					Display.engine.cursorY = -cornerBuffer[3];
				}
				configureLayout(41, 1024, null, null, -3, Display.engine.getHelpText(), -2);
				// Each of rows 2, 3 and 4 appears once if its trackFlags row has any true entry
				// among columns 1 to 5. With initScreen's values all three appear, because row 1
				// is false only at column 4.
				for (int j = 1; j < 6; j++)
				{
					if (trackFlags[0][j])
					{
						addSegment(41, 2, DataLoader.getText(178 + modeSettings[0]), null, -1);
						break;
					}
				}
				for (int j = 1; j < 6; j++)
				{
					if (trackFlags[1][j])
					{
						addSegment(41, 3, DataLoader.getText(184 + modeSettings[1]), null, -1);
						break;
					}
				}
				for (int j = 1; j < 6; j++)
				{
					if (trackFlags[2][j])
					{
						addSegment(41, 4, DataLoader.getText(190 + modeSettings[2]), null, -1);
						break;
					}
				}
				builder = finishLayout();
				break;
			case 42:
				// Shown when saving fails in menu 1; choosing it continues to menu 3 anyway.
				configureLayout(42, 2, DataLoader.getText(25), Display.engine.getTitleText(), -2, null, -3);
				addSegment(42, 0, DataLoader.getText(24), null, -1);
				builder = finishLayout();
				break;
			default:
				break;
		}
		
		return builder;
	}

	/**
	 * Builds menus 19 to 21 and 64, and returns null for any other id. buildMenu always passes 6
	 * as the back target for 19, so that menu returns to the main menu.
	 */
	protected final ScriptState buildSubMenu(int screenId, int previousMenu)
	{
		ScriptState builder = null;
		switch (screenId)
		{
			case 19:
			case 64:
				configureLayout(screenId, 1, DataLoader.getText(39), Display.engine.getIntroText(), -2, Display.engine.getHintText(), previousMenu);
				addSegment(screenId, 0, DataLoader.getText(56), null, 20);
				addSegment(screenId, 1, DataLoader.getText(55), null, 21);
				builder = finishLayout();
				break;
			case 20:
			{
				String msg = "";
				msg += DataLoader.getText(57);
				// A single text message under title text 9, kept unchanged if the menu is rebuilt
				// over itself.
				builder = buildOptionMenu(screenId, 512, 9, msg, null, previousMenu);
				break;
			}
			case 21:
			{
				// Ten segment slots, of which 3, 7 and 9 stay null and slot 1 is empty. They are
				// passed as menu 21's one row under title text 8.
				char[][] soundNames = new char[10][];
				soundNames[0] = Display.engine.getDefaultName();
				soundNames[4] = "4".toCharArray();
				soundNames[6] = "6".toCharArray();
				soundNames[8] = "8".toCharArray();
				soundNames[5] = "5".toCharArray();
				soundNames[2] = "2".toCharArray();
				soundNames[1] = "".toCharArray();
				String soundMsg = DataLoader.getText(11) + "\n";
				builder = buildOptionMenu(screenId, 512, 8, soundMsg, soundNames, previousMenu);
				break;
			}
			default:
				break;
		}
		return builder;
	}

	/**
	 * Shared by menus 20, 21 and 22. Rebuilding over the same menu reuses the board and only
	 * resets its first line; otherwise a new board is built with one row holding message and
	 * segments, and previousMenu as the back target.
	 */
	private ScriptState buildOptionMenu(int screenId, int rightAlignLimit, int currentIndex, String message, char[][] segments, int previousMenu)
	{
		ScriptState builder;
		if (previousMenu == screenId)
		{
			builder = board;
			builder.setFirst(null, -3);
		}
		else
		{
			configureLayout(screenId, 512, DataLoader.getText(currentIndex), null, -2, Display.engine.getHintText(), previousMenu);
			addSegment(screenId, 0, message, segments, -1);
			builder = finishLayout();
		}
		return builder;
	}

	/**
	 * Builds score menu 18 with the pending entry written into the first row whose score it
	 * matches or beats. That row is overwritten in the table arrays, not inserted. For example,
	 * scores {50000, 40000, 35000} with 38000 pending replace rank 3 and drop its old name.
	 */
	private ScriptState buildScoreMenu(int screenId, char[] levelName, int prevScreen, char[] extraData, int extraDataIndex)
	{
		configureLayout(18, 256, DataLoader.getText(86), levelName, -2, null, -3);
		int count = countEntries();
		boolean entryUpdated = false;
		// If the pending points are below playerPoints, the pending entry is taken from this run:
		// its level becomes playerLevel + 1 and its score becomes playerPoints.
		if (RaceScreen.pendingPoints < playerPoints)
		{
			RaceScreen.pendingLevel = playerLevel + 1;
			RaceScreen.pendingPoints = playerPoints;
		}
		for (int i = 0; i < count; i++)
		{
			if (RaceScreen.pendingPoints >= scores[i] && !entryUpdated)
			{
				addSegment(18, i + 1, formatScore(i + 1, Display.engine.saveText, RaceScreen.pendingLevel, RaceScreen.pendingPoints), null, -1);
				entryUpdated = true;
				names[i] = Display.engine.saveText;
				levels[i] = RaceScreen.pendingLevel;
				scores[i] = RaceScreen.pendingPoints;
				continue;
			}
			addSegment(18, i + 1, formatScore(i + 1, names[i], levels[i], scores[i]), null, -1);
		}
		ScriptState builder = finishLayout();
		return builder;
	}

	/**
	 * Sets up a quick race with a random car, track and three mode settings. It saves the previous
	 * track and settings first, so restoreRandomSelection can put them back, and then starts the
	 * race.
	 */
	private void startRandomRace()
	{
		rotationState = true;
		randomLimit = 4;
		// randomLimit was just set to 4, so the random branch is the one taken; negative results
		// are mirrored to positive.
		if (randomLimit > 0)
		{
			selectedGear = RandomUtil.nextRandom(0, randomLimit);
		}
		else
		{
			selectedGear = 0;
		}
		if (selectedGear < 0)
		{
			selectedGear = -selectedGear;
		}
		// The car type comes from the random slot's lane entry, before selectCar is called with
		// the same slot.
		carType = trackLanes[selectedGear];
		boolean found = false;
		selectCar(selectedGear);
		// remember the current choice so it can be restored afterwards
		gearBase = Display.engine.lapCountTotal;
		savedSetting0 = Display.engine.modeSettings[0];
		savedSetting1 = Display.engine.modeSettings[1];
		savedSetting2 = Display.engine.modeSettings[2];
		// Track numbers are drawn again until roadSegmentsOpen allows one. initScreen opens only
		// segment 0, so with fresh data that is the only pick accepted.
		do
		{
			Display.engine.lapCountTotal = RandomUtil.nextRandom(0, 35);
			if (Display.engine.lapCountTotal < 0)
			{
				Display.engine.lapCountTotal = -Display.engine.lapCountTotal;
			}
			for (int i = 0; i < 35; i++)
			{
				if (roadSegmentsOpen[Display.engine.lapCountTotal])
				{
					found = true;
					break;
				}
			}
		} while (!found);
		// Each of the three mode settings is redrawn until its segmentFlags row allows the value.
		do
		{
			Display.engine.modeSettings[0] = RandomUtil.nextRandom(0, 6);
			if (Display.engine.modeSettings[0] < 0)
			{
				Display.engine.modeSettings[0] = -Display.engine.modeSettings[0];
			}
		} while (!segmentFlags[0][Display.engine.modeSettings[0]]);
		do
		{
			Display.engine.modeSettings[1] = RandomUtil.nextRandom(0, 6);
			if (Display.engine.modeSettings[1] < 0)
			{
				Display.engine.modeSettings[1] = -Display.engine.modeSettings[1];
			}
		} while (!segmentFlags[1][Display.engine.modeSettings[1]]);
		do
		{
			Display.engine.modeSettings[2] = RandomUtil.nextRandom(0, 6);
			if (Display.engine.modeSettings[2] < 0)
			{
				Display.engine.modeSettings[2] = -Display.engine.modeSettings[2];
			}
		} while (!segmentFlags[2][Display.engine.modeSettings[2]]);
		startRace();
	}

	/**
	 * Handles the selection of row cmdType in menu menuID. Most cases end by opening another menu
	 * through setMode; a few only change state and return.
	 */
	public final void onMenuSelected(ScriptState builder, int menuID)
	{
		int cmdType = builder.getCurrent();
		switch (menuID)
		{
			// Picking a language stores its index and saves; it then goes to screen 8, not a menu.
			case 0:
				if (DataLoader.hasMultipleLangs())
				{
					TextLoader.langIndex = cmdType;
					saveExtra(-1);
					Display.engine.setScreen(8);
					return;
				}
				break;
			case 1:
			{
				// Row 0 sets flag 1 and row 1 clears it. When both saves succeed the flow goes on
				// to menu 3, and if either fails, error menu 42 is shown.
				boolean licenseFlag = (cmdType == 0);
				setFlag(1, licenseFlag);
				if (saveCore(-1) && saveExtra(-1))
				{
					setMode(3);
					return;
				}
				setMode(42);
				return;
			}
			// Menus 3 to 5 have no rows of their own to handle and pass straight to runAction.
			case 3:
			case 4:
			case 5:
				runAction(menuID);
				return;
			case 6:
				switch (cmdType)
				{
					case 0:
						break;
					// New story: if no story is locked in and the final stage is not flagged 4 or
					// 6, this falls through to start a fresh story below. Otherwise confirmation
					// menu 26 is shown before any progress is overwritten.
					case 1:
						isBusy = true;
						pendingGear = -1;
						Display.engine.hasUnlocked = false;
						if (!gearLocked && trackState[47] != 4 && trackState[47] != 6)
						{
							break;
						}
						setMode(26);
						return;
					// Quick race from all cars (isLocked) goes to car-type menu 39.
					case 2:
						isBusy = false;
						isLocked = true;
						pendingGear = -1;
						setMode(39);
						return;
					// Free race: until the final stage is flagged 4 or 6 the player first sees
					// note menu 37; after that, menu 39 directly.
					case 3:
						isLocked = false;
						isBusy = false;
						pendingGear = -1;
						if (trackState[47] != 4 && trackState[47] != 6)
						{
							setMode(37);
							return;
						}
						setMode(39);
						return;
					case 4:
						setMode(8);
						return;
					case 5:
						setMode(19);
						return;
					default:
						return;
				}
				// continue the story, or start it from the beginning
				isBusy = true;
				pendingGear = -1;
				if (gearLocked)
				{
					// Story progress is rebuilt from curValue. Earlier stages are marked as 4, the
					// next one as 3, and later ones are cleared, using the fixed car order 1, 0,
					// 2, 3. Only until a crew is picked: braking is the saved flag that choosing a
					// crew sets (menu 27 clears it), so Continue keeps a story's tables and crews.
					if (curValue < 3 && !braking)
					{
						int[] carLocked = new int[4];
						carLocked[0] = 1;
						carLocked[1] = 0;
						carLocked[2] = 2;
						carLocked[3] = 3;
						// Worked example: with curValue -1, as initScreen leaves it, rows 0 to 2
						// are cleared and cell [0][1] becomes 3. With curValue 0, cells [1][0] and
						// [2][2] are cleared, [0][1] becomes 4 and [1][0] becomes 3.
						for (int i = curValue + 1; i < 3; i++)
						{
							trackTable[i][carLocked[i]] = 0;
						}
						for (int i = 0; i < curValue + 1; i++)
						{
							trackTable[i][carLocked[i]] = 4;
						}
						trackTable[curValue + 1][carLocked[curValue + 1]] = 3;
					}
					// Gear choices are kept while a stage waits for the next crew (currentGear) or
					// once a crew has been picked.
					if (currentGear == -1 && !braking)
					{
						for (int i = 0; i < gearIndex.length; i++)
						{
							gearIndex[i] = -1;
						}
					}
					// With a first crew chosen and no boost pending, the flow resumes at stage
					// intro 31; otherwise it goes to crew pick 30.
					if (!(Display.engine.boosting) && gearIndex[0] != -1)
					{
						setMode(31);
						return;
					}
					setMode(30);
					return;
				}
				// A fresh story: all crew slots are emptied, the stage is closed without a win,
				// and name entry 27 opens.
				for (int i = 0; i < gearIndex.length; i++)
				{
					gearIndex[i] = -1;
				}
				finishStage(false);
				setMode(27);
				return;
			case 8:
			{
				boolean tempSavedFlag;
				// Row 0 exists only with several languages; if there is only one language, row 0
				// matches nothing below and the method simply ends.
				if (DataLoader.hasMultipleLangs() && cmdType == 0)
				{
					setMode(25);
					return;
				}
				// Each toggle saves at once and reopens menu 8 so that its label changes. Turning
				// flag 1 on also plays sound 0.
				if (cmdType == 1)
				{
					tempSavedFlag = !hasFlag(1);
					setFlag(1, tempSavedFlag);
					saveExtra(-1);
					setMode(8);
					if (hasFlag(1))
					{
						Display.engine.playSound(0, 0);
						return;
					}
					break;
				}
				if (cmdType == 3)
				{
					setPaused(!getPaused());
					saveExtra(-1);
					setMode(8);
					return;
				}
				if (cmdType == 5)
				{
					setVisible(!getVisible());
					saveExtra(-1);
					setMode(8);
					return;
				}
				if (cmdType == 4)
				{
					tempSavedFlag = !hasFlag(2);
					setFlag(2, tempSavedFlag);
					saveExtra(-1);
					setMode(8);
					return;
				}
				// Row 9 asks for confirmation in menu 13 before the score table is reset.
				if (cmdType == 9)
				{
					setMode(13);
				}
				break;
			}
			case 13:
				// restore the default high score table
				Display.engine.resetGame();
				Display.engine.setSaveText(new char[0]);
				RaceScreen.pendingLevel = 0;
				RaceScreen.pendingPoints = 0;
				// Default levels run from 26 down to 3 for ranks 1 to 10.
				levels[0] = 26;
				levels[1] = 22;
				levels[2] = 21;
				levels[3] = 19;
				levels[4] = 17;
				levels[5] = 14;
				levels[6] = 12;
				levels[7] = 9;
				levels[8] = 6;
				levels[9] = 3;
				// The scores are zeroed first. Each insertScore below then beats only the zero
				// rows and not the larger entries before it, so the ten names fill ranks 1 to 10
				// in call order.
				setScores(new int[10]);
				insertScore("ZED ".toCharArray(), 50000);
				insertScore("KIT ".toCharArray(), 40000);
				insertScore("ROXY ".toCharArray(), 35000);
				insertScore("VALE ".toCharArray(), 30000);
				insertScore("JAX ".toCharArray(), 25000);
				insertScore("NIX ".toCharArray(), 20000);
				insertScore("ORBY ".toCharArray(), 15000);
				insertScore("PIX ".toCharArray(), 10000);
				insertScore("QUOX ".toCharArray(), 5000);
				insertScore("TEK ".toCharArray(), 3000);
				saveExtra(-1);
				saveCore(-1);
				setMode(6);
				return;
			case 15:
			case 20:
			case 21:
			case 22:
				return;
			case 18:
				// Each confirm shows the next score page; after the last page the flow moves to
				// car list 28.
				if (!isAtEnd())
				{
					advanceValue();
					setMode(menuID);
					return;
				}
				setMode(28);
				return;
			case 25:
				// Unlike case 0, this goes to screen 7 before saving the language choice.
				if (DataLoader.hasMultipleLangs())
				{
					TextLoader.langIndex = cmdType;
					Display.engine.setScreen(7);
					saveExtra(-1);
					return;
				}
				break;
			case 28:
				// The row id, which is the list position in menu 28, becomes selectedGear, and the
				// confirm menu 40 follows.
				Display.engine.selectedGear = cmdType;
				setMode(40);
				return;
			case 38:
				return;
			case 39:
				switch (cmdType)
				{
					case 0:
						startRandomRace();
						break;
					case 1:
						rotationState = false;
						Display.engine.carType = 0;
						break;
					case 2:
						rotationState = false;
						Display.engine.carType = 1;
						break;
					case 3:
						rotationState = false;
						Display.engine.carType = 2;
						break;
					case 4:
						rotationState = false;
						Display.engine.carType = 3;
						break;
					case 5:
						rotationState = false;
						Display.engine.carType = 4;
						break;
					default:
						break;
				}
				if (!rotationState)
				{
					if (isLocked)
					{
						setMode(28);
						return;
					}
					// A column with any finished cell (4) opens the car list directly and clears
					// that column's activeLanes entry.
					boolean found = false;
					for (int i = 0; i < 20; i++)
					{
						if (trackTable[i][cmdType - 1] == 4)
						{
							found = true;
							break;
						}
					}
					if (found)
					{
						activeLanes[cmdType - 1] = false;
						setMode(28);
						return;
					}
					// With no finished cell and a carType other than 0 to 3, the row only toggles
					// the message; opening it restarts its phase at 0.
					if (carType != 0 && carType != 1 && carType != 2 && carType != 3)
					{
						messageVisible = !messageVisible;
						if (messageVisible)
						{
							Display.engine.messagePhase = 0;
							return;
						}
						break;
					}
					// The first car pick seeds the four crew slots in the order 1, 0, 2, 3. Later
					// picks take the stage state as selectedGear instead.
					if (gearIndex[0] == -1)
					{
						Display.engine.gearIndex[0] = 1;
						Display.engine.gearIndex[1] = 0;
						Display.engine.gearIndex[2] = 2;
						Display.engine.gearIndex[3] = 3;
					}
					else
					{
						Display.engine.selectedGear = getStageState();
					}
					// Picking a car for the first time marks the first four track cells as done
					// (4), using the same 1, 0, 2, 3 order as the default gears. A cell the story
					// has opened (3) or just won (6) is left alone, or that stage could not be won.
					trackTable[0][1] = trackTable[0][1] == 0 ? 4 : trackTable[0][1];
					trackTable[1][0] = trackTable[1][0] == 0 ? 4 : trackTable[1][0];
					trackTable[2][2] = trackTable[2][2] == 0 ? 4 : trackTable[2][2];
					trackTable[3][3] = trackTable[3][3] == 0 ? 4 : trackTable[3][3];
					setMode(28);
					return;
				}
				break;
			case 40:
				// a quick race also takes the track chosen in menu 28
				selectCar(selectedGear);
				startRace();
				saveCore(1);
				return;
			case 41:
				Display.engine.slideFinished = false;
				return;
			case 42:
				setMode(3);
				return;
			default:
				break;
		}
	}


	/**
	 * Handles the actions of menus 3 to 5 and command 24. Menu 3 leads to 5, and menu 5 starts a
	 * demo race when demo mode is on, otherwise the main menu.
	 */
	public final void runAction(int command)
	{
		switch(command) {
			case 3:
				setMode(5);
				return;
			case 4:
				return;
			case 5:
				// The demo race is started directly: state is reset, a random race is set up, and
				// its car type selects the message text 120 + carType. The cached images are
				// dropped before the race screen takes over.
				if (GameCanvasScreen.isDemoMode())
				{
					Display.engine.resetGame();
					startRandomRace();
					RaceScreen.lastMessage = DataLoader.getText(120 + carType);
					Display.engine.splashImage = null;
					Display.engine.cachedBackground = null;
					return;
				}
				setMode(6);
				return;
			case 24:
				shutdown(false);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Handles the soft keys. mntBuilder is compared by identity with the engine's key-text objects
	 * (credits, footer, title, extra, hint, intro), so only those exact objects match.
	 */
	public final void onMenuEvent(ScriptState builder, int menuID, Object mntBuilder)
	{
		switch (menuID)
		{
			case 12:
				setMode(8);
				return;
			case 14:
				if (mntBuilder == Display.engine.getCreditsText())
				{
					saveExtra(-1);
					saveCore(-1);
					// Both saves happen before the URL from the application property is requested.
					// If the request throws, the method returns and the game keeps running;
					// otherwise it shuts down.
					String unityUrl = Gamelet.instance.getAppProperty("UNITYGAMECATALOGURL");
					try
					{
						Gamelet.instance.platformRequest(unityUrl);
						shutdown(false);
					}
					catch (Exception ex)
					{
						return;
					}
				}
				break;
			case 23:
				if (mntBuilder == Display.engine.getCreditsText())
				{
					try
					{
						// memoryFree is set to 1 even when the image fails to load; the
						// IOException is only printed.
						StatsCanvas.background = Image.createImage("/morebg.png");
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
					StatsCanvas.memoryFree = 1;
					return;
				}
				break;
			case 26:
				// Confirming a new story over an old one refreshes achievements, closes the
				// current stage without a win, and opens name entry with boosting cleared.
				if (mntBuilder == Display.engine.getCreditsText())
				{
					RaceScreen.updateAchievements();
					isBusy = true;
					finishStage(false);
					setMode(27);
					Display.engine.boosting = false;
					return;
				}
				if (mntBuilder == Display.engine.getFooterText())
				{
					setMode(6);
					return;
				}
				break;
			case 27:
				// Confirm does nothing until at least one character has been typed. After that,
				// the name is stored, the pending score is cleared, the game is reset and the core
				// data is saved.
				if (mntBuilder == Display.engine.getTitleText())
				{
					if (text.length > 0)
					{
						Display.engine.setSaveText(text);
						RaceScreen.pendingLevel = 0;
						RaceScreen.pendingPoints = 0;
						Display.engine.resetGame();
						saveCore(1);
						// A story start locks it in, empties the crew slots and shows intro 35; a
						// quick race goes on to car type 39.
						if (isBusy)
						{
							gearLocked = true;
							selectedGear = -1;
							diagTimer = false;
							for (int i = 0; i < gearIndex.length; i++)
							{
								gearIndex[i] = -1;
							}
							setMode(35);
							return;
						}
						setMode(39);
						return;
					}
					break;
				}
				if (mntBuilder == Display.engine.getExtraText())
				{
					backspace();
					return;
				}
				// Cancel clears the saved name, resets the game and saves before returning to the
				// main menu.
				if (mntBuilder == Display.engine.getHintText())
				{
					Display.engine.setSaveText(new char[0]);
					Display.engine.resetGame();
					saveCore(1);
					setMode(6);
					return;
				}
				break;
			case 28:
				// Moving the highlight in the car list already updates selectedGear, before any
				// row is confirmed.
				Display.engine.selectedGear = builder.getCurrent();
				break;
			case 40:
				if (mntBuilder == Display.engine.getIntroText())
				{
					selectCar(selectedGear);
					startRace();
					saveCore(1);
					return;
				}
				if (mntBuilder == Display.engine.getHintText())
				{
					setMode(28);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds the current menu through setMode, so everything setMode does on a mode change also
	 * happens here.
	 */
	public final void reopenMenu()
	{
		setMode(mode);
	}

	/**
	 * Builds the shown board again, as name entry 27 does for its cursor and text. Unlike
	 * reopenMenu it keeps the menu's clock, so the next frame still takes keys.
	 */
	public final void refresh()
	{
		board = Display.engine.screenFor(mode, mode, board.getFlags());
		// The cached name and value characters are taken from the new board, so they match what is
		// shown.
		nameChars = board.getFirst();
		valueChars = board.getSecond();
	}


	/**
	 * Menu 1 is never opened through this method: it is replaced by 3, and flag 1 is set from
	 * Initializer.enabled instead of being asked.
	 */
	public final void setMode(int next)
	{
		if (next == 1)
		{
			next = 3;
			
			if (Initializer.enabled)
			{
				setFlag(1, true);
			}
			else
			{
				setFlag(1, false);
			}
		}
		super.setMode(next);
	}


	/**
	 * Inserts at the first rank whose score is strictly lower and returns that rank (1-based), or
	 * -1 when no row is lower. Names and scores below it shift down by one and the last row is
	 * dropped. For example, inserting 45000 into {50000, 40000, ...} returns 2. An equal score
	 * goes below the existing one.
	 */
	public final int insertScore(char[] name, int score)
	{
		int rank = -1;
		for (int i = 0; i < scores.length; i++)
		{
			if (score > scores[i])
			{
				System.arraycopy(names, i, names, i + 1, names.length - i - 1);
				System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
				names[i] = name;
				scores[i] = score;
				rank = i + 1;
				break;
			}
		}
		return rank;
	}

	/**
	 * Counts filled rows: the index of the first null name, or 10 if none of the first ten is
	 * null.
	 */
	private int countEntries()
	{
		int i;
		for (i = 0; i < 10; i++)
		{
			if (names[i] == null)
			{
				break;
			}
		}
		return i;
	}

	protected final void setScores(int[] data)
	{
		scores = data;
		startCount = 0;
	}

	protected final void setLevels(int[] data)
	{
		levels = data;
		startCount = 0;
	}

	/**
	 * Builds one score row: place, text 18, name, text 504 and level, text 17, score, and text
	 * 284. For example, a 10-letter name such as ABCDEFGHIJ shows as ABCDEFGH followed by marker
	 * text 59; an empty name adds nothing between the spaces.
	 */
	private String formatScore(int place, char[] name, int level, int score)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(place);
		buffer.append(DataLoader.getText(18));
		buffer.append(" ");
		// names longer than 8 characters are cut and marked
		StringBuffer shortName = new StringBuffer();
		if (name.length > 8)
		{
			shortName.append(name, 0, 8);
			shortName.append(DataLoader.getText(59));
		}
		else if (name.length != 0)
		{
			shortName.append(name, 0, name.length);
		}
		buffer.append(shortName.toString().toCharArray());
		buffer.append(" ");
		buffer.append(DataLoader.getText(504) + " ");
		buffer.append(level);
		buffer.append(" ");
		buffer.append(DataLoader.getText(17));
		buffer.append(" ");
		buffer.append(score);
		buffer.append(DataLoader.getText(284));
		return buffer.toString();
	}

	public final void startRace()
	{
		// With demoMode (the # code 3727), a story race is not run: its result form 87 is shown
		// instead, and what it is set to is that race's result.
		if (RaceScreen.demoMode && isBusy)
		{
			finishedRace = true;
			// Menu 87 is handled on screen 4, as when it is opened from the race intro.
			Display.engine.pushScreen(4);
			setMode(87);
			return;
		}
		// Any other race hands control to race screen 6.
		Display.engine.setScreen(6);
	}

	/**
	 * Undoes startRandomRace once: the guard makes repeated calls do nothing until the next random
	 * race. Menus 6, 28, 31 and 39 call it before building.
	 */
	private void restoreRandomSelection()
	{
		if (rotationState)
		{
			Display.engine.lapCountTotal = gearBase;
			Display.engine.modeSettings[0] = savedSetting0;
			Display.engine.modeSettings[1] = savedSetting1;
			Display.engine.modeSettings[2] = savedSetting2;
			// startRandomRace sets randomLimit to 4, so after a random race selectedGear becomes
			// 4.
			selectedGear = randomLimit;
			rotationState = false;
		}
	}
}
