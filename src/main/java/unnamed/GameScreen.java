/*
 * Builds and drives the menu, result and progress screens of a race game on top of RaceScreen
 * state, and records unlocks. buildScreen assembles a screen by id through configureLayout,
 * addSegment and finishLayout, while onMenuCommand and onEvent react to a choice and move on to
 * another screen id. updateProgress adds race points, queues each unlock once through unlockFlags
 * and achievementQueue, raises playerLevel and advances the 48-entry stage table, after which
 * processPending moves the chosen stage on through shadeFor. Three pairs of arrays
 * (rivalActive/laneBlocked, rivalDone/roadSegmentsOpen, rivalFlags/segmentFlags) hold an
 * acknowledged copy beside a current value. hasChanges, syncFlags and screen 83 compare each pair
 * and copy the current value across once the difference is marked in laneFlags.
 */
package unnamed;

public abstract class GameScreen extends RaceScreen
{
	/**
	 * Set by onMenuCommand when hasAnyMarked(16416) is true; nothing in this class clears it.
	 */
	public boolean needsRedraw;

	/**
	 * Marks every pending difference in all three pairs at once and acknowledges it, without
	 * building text or queueing popups. Screen 83 does the same work one difference at a time and
	 * reports it.
	 */
	protected final void syncFlags()
	{
		// Nothing is compared or copied unless retired is set.
		if (!super.retired) return;

		for (int i = 0; i < 5; i++)
		{
			if (super.rivalActive[i] != super.laneBlocked[i])
			{
				super.laneFlags[0][i] = true;
				super.rivalActive[i] = super.laneBlocked[i];

				// A change in lane entry 4 also sets unlock 9, but nothing is pushed to
				// achievementQueue here.
				if (i == 4 && !RaceScreen.unlockFlags[9])
				{
					RaceScreen.unlockFlags[9] = true;
				}
			}
		}

		int i;
		for (i = 0; i < 35; i++)
		{
			if (i < 30)
			{
				// Entries 0 to 29 form groups of five, and each group is checked against the
				// carImages row at i / 5; entry 17, for example, depends on carImages[3].
				if (super.rivalDone[i] != super.roadSegmentsOpen[i] && RaceScreen.carImages[i / 5][0] != "")
				{
					super.laneFlags[1][i] = true;
					super.rivalDone[i] = super.roadSegmentsOpen[i];
				}
			}
			else
			{
				// Entry 34 has no carImages guard, while entries 30 to 33 use rows 0 to 3 through
				// i - 30.
				if (i == 34)
				{
					if (super.rivalDone[i] != super.roadSegmentsOpen[i])
					{
						super.laneFlags[1][i] = true;
						super.rivalDone[i] = super.roadSegmentsOpen[i];
					}
				}
				else
				{
					if (super.rivalDone[i] != super.roadSegmentsOpen[i] && RaceScreen.carImages[i - 30] [0] != "")
					{
						super.laneFlags[1][i] = true;
						super.rivalDone[i] = super.roadSegmentsOpen[i];
					}
				}
			}
		}

		// Unlock 7 needs all 35 road segments open, whether or not their differences were
		// acknowledged above.
		boolean allOpen = true;

		for (i = 0; i < 35; i++)
		{
			if (!super.roadSegmentsOpen[i])
			{
				allOpen = false;
			}
		}

		if (allOpen && !RaceScreen.unlockFlags[7])
		{
			RaceScreen.unlockFlags[7] = true;
		}

		// The three tiers compare only entries 1 to 5 and only where trackFlags allows it; entry 0
		// is never compared. Every acknowledged change also sets paused.
		for (i = 1; i < 6; i++)
		{
			if (super.rivalFlags[0][i] != super.segmentFlags[0][i] && super.trackFlags[0][i])
			{
				super.laneFlags[2][i] = true;
				super.paused = true;
				super.rivalFlags[0][i] = super.segmentFlags[0][i];
			}
		}

		for (i = 1; i < 6; i++)
		{
			if (super.rivalFlags[1][i] != super.segmentFlags[1][i] && super.trackFlags[1][i])
			{
				super.laneFlags[3][i] = true;
				super.paused = true;
				super.rivalFlags[1][i] = super.segmentFlags[1][i];
			}
		}

		for (i = 1; i < 6; i++)
		{
			if (super.rivalFlags[2][i] != super.segmentFlags[2][i] && super.trackFlags[2][i])
			{
				super.laneFlags[4][i] = true;
				super.paused = true;
				super.rivalFlags[2][i] = super.segmentFlags[2][i];
			}
		}

		// Unlock 8 needs every tracked entry of every tier to have its acknowledged flag set, not
		// only to match segmentFlags.
		boolean firstDone = true;
		boolean secondDone = true;
		boolean thirdDone = true;

		for (i = 1; i < 6; i++)
		{
			if (!super.rivalFlags[0][i] && super.trackFlags[0][i])
			{
				firstDone = false;
			}

			if (!super.rivalFlags[1][i] && super.trackFlags[1][i])
			{
				secondDone = false;
			}

			if (!super.rivalFlags[2][i] && super.trackFlags[2][i])
			{
				thirdDone = false;
			}
		}

		if (firstDone && secondDone && thirdDone && !RaceScreen.unlockFlags[8])
		{
			RaceScreen.unlockFlags[8] = true;
		}
	}

	/**
	 * Returns the screen for screenId. Ids 6, 20, 21 and 64 are built by Display.engine, the rest
	 * here. Any other id gives back the current board unchanged.
	 */
	protected final ScriptState buildScreen(int screenId, int fromId)
	{
		ScriptState result = this.board;

		switch (screenId)
		{
			case 6:
			{
				// Screen 6 sets a transition and switches the engine to screen 2 before the engine
				// builds the menu.
				Display.engine.setTransition(true);
				Display.engine.setScreen(2);
				result = Display.engine.buildMenu(screenId, fromId);
				break;
			}
			
			case 20:
			case 21:
			{
				result = Display.engine.buildSubMenu(screenId, fromId);
				break;
			}
			
			case 36:
			{
				this.configureLayout(36, 512, null, null, -3, null, -3);
				String text = null;

				// blockedLanes serves as a shown-once mark per carType: the text at 120 + carType
				// appears on the first build only, and later builds add the segment with null
				// text.
				if (!super.blockedLanes[super.carType])
				{
					text = DataLoader.getText(120 + super.carType);
					super.blockedLanes[super.carType] = true;
				}

				this.addSegment(36, 0, text, null, -2);
				result = this.finishLayout();
				break;
			}
			
			case 60:
			{
				this.configureLayout(60, 1, DataLoader.getText(54), Display.engine.getBodyText(), -2, Display.engine.getNoteText(), -1);
				this.addSegment(60, 0, DataLoader.getText(4), null, -1);
				this.addSegment(60, 1, DataLoader.getText(14), null, 61);
				// The labels of items 2 and 7 reflect the current state of flag 1 and of
				// getVisible, so the screen is rebuilt after each toggle to show the new value.
				this.addSegment(60, 2, this.hasFlag(1) ? DataLoader.getText(60) : DataLoader.getText(61), null, -1);
				this.addSegment(60, 7, this.getVisible() ? DataLoader.getText(64) : DataLoader.getText(65), null, -1);
				this.addSegment(60, 9, DataLoader.getText(39), null, 64);
				this.addSegment(60, 10, DataLoader.getText(3), null, 63);

				ScriptState menu = this.finishLayout();

				// At this point result still holds this.board, the screen being left, not the menu
				// just built.
				if (fromId == 60)
				{
					// keep the selection of the board shown before
					menu.setIndex(result.getInts()[2]);
				}

				result = menu;
				break;
			}
			
			case 61:
			{
				// Only the last layout argument differs: 6 after a finished race, otherwise 60.
				if (super.finishedRace)
				{
					this.configureLayout(61, 2, DataLoader.getText(14), Display.engine.getCreditsText(), -2, Display.engine.getFooterText(), 6);
				}
				else
				{
					this.configureLayout(61, 2, DataLoader.getText(14), Display.engine.getCreditsText(), -2, Display.engine.getFooterText(), 60);
				}

				this.addSegment(61, 0, DataLoader.getText(15), null, -1);
				result = this.finishLayout();
				break;
			}
			
			case 62:
			{
				this.configureLayout(62, 2, DataLoader.getText(14), Display.engine.getCreditsText(), -2, Display.engine.getFooterText(), 6);
				this.addSegment(62, 0, DataLoader.getText(16), null, -1);
				result = this.finishLayout();
				break;
			}
			
			case 63:
			{
				this.configureLayout(63, 2, DataLoader.getText(3), Display.engine.getCreditsText(), -2, Display.engine.getFooterText(), 60);
				this.addSegment(63, 0, DataLoader.getText(53), null, -1);
				result = this.finishLayout();
				break;
			}
			
			case 64:
			{
				// fromId is always passed as 60 here, whatever screen led to 64.
				result = Display.engine.buildSubMenu(screenId, 60);
				break;
			}
			
			case 82:
			{
				// When hasChanges finds an unacknowledged difference, screen 83 follows; otherwise
				// -1 is passed.
				boolean changed = this.hasChanges();
				this.configureLayout(82, 2, super.finished
						? DataLoader.getText(375)
						: DataLoader.getText(374), Display.engine.getTitleText(), changed ? 83 : -1,
						Display.engine.getNoteText(), 6);

				String levelText = super.finished ? DataLoader.getText(376) : DataLoader.getText(377);
				// playerLevel is zero-based, so a playerLevel of 4 shows as 5.
				levelText = levelText + " " + (super.playerLevel + 1);
				String pointsText = DataLoader.getText(378) + " " + super.playerPoints;
				// Shows how far playerPoints is from the threshold of the current level, for example
				// a threshold of 1200 minus 950 gives 250. Nothing is shown once the threshold has
				// been met.
				int remaining = super.levelPoints[super.playerLevel] - super.playerPoints;
				String remainingText = "";

				if (remaining > 0)
				{
					remainingText = remainingText + DataLoader.getText(380) + " " + remaining;
				}

				// The summary starts with a space, then the level line and the points line, each
				// ending in a newline.
				String summary = "" + " " + levelText + "\n";
				summary = summary + pointsText + "\n";

				this.addSegment(82, 0, summary + remainingText + "\n", null, changed ? 83 : -1);
				result = this.finishLayout();

				// finished is cleared once the text is built, so the level-up wording from 375 and
				// 376 shows only on the first build after updateProgress set it.
				super.finished = false;
				break;
			}
			
			case 83:
			{
				// Screen 83 reports and acknowledges at most one difference per build, in a fixed
				// order: lanes, then segments, then flag tiers 0, 1 and 2. It points back to
				// itself while found is true, so repeated visits work through the pending changes.
				String message = "";
				boolean found = false;
				String rivalHeader = DataLoader.getText(476) + "\n";
				String segmentHeader = DataLoader.getText(477) + "\n";
				String flagHeader = DataLoader.getText(478) + "\n";

				int index;
				// The loop breaks on the first differing lane, so a second differing lane waits
				// for the next build.
				for (index = 0; index < 5; index++)
				{
					if (super.rivalActive[index] != super.laneBlocked[index])
					{
						super.laneFlags[0][index] = true;
						// The text id follows from the index: lane 2 gives 133, and segment 34
						// gives 143 + 34 = 177.
						rivalHeader = rivalHeader + DataLoader.getText(131 + index);
						found = true;
						message = message + rivalHeader + "\n";
						super.rivalActive[index] = super.laneBlocked[index];

						if (index == 4 && !RaceScreen.unlockFlags[9])
						{
							RaceScreen.unlockFlags[9] = true;
							Display.engine.popupActive = true;
							RaceScreen.achievementQueue.push(9);
						}
						break;
					}
				}

				if (!found)
				{
					for (index = 0; index < 35; index++)
					{
						if (index < 30)
						{
							if (super.rivalDone[index] != super.roadSegmentsOpen[index] && RaceScreen.carImages[index / 5] [0] != "")
							{
								super.laneFlags[1][index] = true;
								segmentHeader = segmentHeader + DataLoader.getText(143 + index);
								found = true;
								message = message + segmentHeader + "\n";
								super.rivalDone[index] = super.roadSegmentsOpen[index];
								break;
							}
						}
						else
						{
							if (index == 34)
							{
								if (super.rivalDone[index] != super.roadSegmentsOpen[index])
								{
									super.laneFlags[1][index] = true;
									segmentHeader = segmentHeader + DataLoader.getText(143 + index);
									found = true;
									message = message + segmentHeader + "\n";
									super.rivalDone[index] = super.roadSegmentsOpen[index];
									break;
								}
							}
							else
							{
								if (super.rivalDone[index] != super.roadSegmentsOpen[index] && RaceScreen.carImages[index - 30][0] != "")
								{
									super.laneFlags[1][index] = true;
									segmentHeader = segmentHeader + DataLoader.getText(143 + index);
									found = true;
									message = message + segmentHeader + "\n";
									super.rivalDone[index] = super.roadSegmentsOpen[index];
									break;
								}
							}
						}
					}
				}

				// Unlock 7 is checked on every build, even when a difference was already found,
				// and is queued as a popup here, unlike in syncFlags.
				boolean allOpen = true;

				for (index = 0; index < 35; index++)
				{
					if (!super.roadSegmentsOpen[index])
					{
						allOpen = false;
						break;
					}
				}

				if (allOpen && !RaceScreen.unlockFlags[7])
				{
					RaceScreen.unlockFlags[7] = true;
					Display.engine.popupActive = true;
					RaceScreen.achievementQueue.push(7);
				}

				if (!found)
				{
					for (index = 1; index < 6; index++)
					{
						if (super.rivalFlags[0][index] != super.segmentFlags[0][index] && super.trackFlags[0][index])
						{
							super.laneFlags[2][index] = true;
							super.paused = true;
							// Tier texts start at 178, 184 and 190 plus the entry index, so tier 1
							// entry 3 gives 187.
							flagHeader = flagHeader + DataLoader.getText(178 + index);
							found = true;
							message = message + flagHeader + "\n";
							super.rivalFlags[0][index] = super.segmentFlags[0][index];
							break;
						}
					}
				}

				if (!found)
				{
					for (index = 1; index < 6; index++)
					{
						if (super.rivalFlags[1][index] != super.segmentFlags[1][index] && super.trackFlags[1][index])
						{
							super.laneFlags[3][index] = true;
							super.paused = true;
							flagHeader = flagHeader + DataLoader.getText(184 + index);
							found = true;
							message = message + flagHeader + "\n";
							super.rivalFlags[1][index] = super.segmentFlags[1][index];
							break;
						}
					}
				}

				if (!found)
				{
					for (index = 1; index < 6; index++)
					{
						if (super.rivalFlags[2][index] != super.segmentFlags[2][index] && super.trackFlags[2][index])
						{
							super.laneFlags[4][index] = true;
							super.paused = true;
							flagHeader = flagHeader + DataLoader.getText(190 + index);
							found = true;
							message = message + flagHeader + "\n";
							super.rivalFlags[2][index] = super.segmentFlags[2][index];
							break;
						}
					}
				}

				boolean firstDone = true;
				boolean secondDone = true;
				boolean thirdDone = true;

				for (index = 1; index < 6; index++)
				{
					if (!super.rivalFlags[0][index] && super.trackFlags[0][index])
					{
						firstDone = false;
					}

					if (!super.rivalFlags[1][index] && super.trackFlags[1][index])
					{
						secondDone = false;
					}

					if (!super.rivalFlags[2][index] && super.trackFlags[2][index])
					{
						thirdDone = false;
					}
				}

				if (firstDone && secondDone && thirdDone && !RaceScreen.unlockFlags[8])
				{
					RaceScreen.unlockFlags[8] = true;
					Display.engine.popupActive = true;
					RaceScreen.achievementQueue.push(8);
				}

				// With found false the title has no onward screen (-1), and the segment below gets
				// -3 instead of 83.
				this.configureLayout(83, 2, DataLoader.getText(479), Display.engine.getTitleText(), found
						? 83
						: -1, Display.engine.getNoteText(), 6);

				// Reached only when no difference was found, since every found branch appends to
				// message.
				if (message.compareTo("") == 0)
				{
					message = "This shouldn't be here.";
				}

				this.addSegment(83, 0, message, null, found ? 83 : -3);
				result = this.finishLayout();
				break;
			}
			
			case 87:
			{
				this.configureLayout(87, 1, DataLoader.getText(282), Display.engine.getTitleText(), -1, null, -3);

				// These values are read again when event 87 decides whether the stage goals were
				// met.
				this.racePoints = 1000;
				this.resultFlag = 1;

				this.addSegment(87, 0, DataLoader.getText(284), null, -1);
				this.addSegment(87, 1, DataLoader.getText(283), null, -1);
				result = this.finishLayout();
				break;
			}
		}

		return result;
	}

	/**
	 * Runs after a race. The order is unlocks from the race, then level-up, then stage progress,
	 * then both saves.
	 */
	public final void updateProgress()
	{
		Display.engine.setBoostReady(false);
		Display.engine.setNitroReady(false);
		Display.engine.brakeReady = false;

		if (Display.engine.isRaceMode())
		{
			if (Display.engine.retired)
			{
				// gearReady is what later lets processPending run shadeFor.
				super.gearReady = true;
			}

			// racePoints is added as points for the run.
			super.playerPoints += this.racePoints;

			// Each check is guarded by its own unlockFlags entry, so an unlock is set and queued
			// only once, however often updateProgress runs.
			if (Display.engine.isCarTypeZero() && Display.engine.retired && !RaceScreen.unlockFlags[13] && super.lapTimes[0][super.lapIndex] == 0 && super.lapTimes[1][super.lapIndex] == 0 && super.lapTimes[2][super.lapIndex] == 0)
			{
				RaceScreen.unlockFlags[13] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(13);
			}

			if (Display.engine.retired && Display.engine.isCarTypeOne() && Display.engine.score == 0 && !RaceScreen.unlockFlags[14])
			{
				RaceScreen.unlockFlags[14] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(14);
			}

			if (Display.engine.isCarTypeFour() && Display.engine.retired && Display.engine.engineOn && !RaceScreen.unlockFlags[17])
			{
				RaceScreen.unlockFlags[17] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(17);
			}

			if (Display.engine.isCarTypeThree() && Display.engine.retired && super.lapTimes[2][super.lapIndex] == 3 && !RaceScreen.unlockFlags[29])
			{
				RaceScreen.unlockFlags[29] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(29);
			}

			if (Display.engine.isCarTypeFour() && Display.engine.retired && super.lapTimes[2][super.lapIndex] == 4 && !RaceScreen.unlockFlags[28])
			{
				RaceScreen.unlockFlags[28] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(28);
			}

			if (Display.engine.isCarTypeTwo() && Display.engine.retired && Display.engine.timerRunning && !RaceScreen.unlockFlags[15])
			{
				RaceScreen.unlockFlags[15] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(15);
			}

			if (Display.engine.isCarTypeThree() && Display.engine.soundOn && Display.engine.retired && !RaceScreen.unlockFlags[16])
			{
				RaceScreen.unlockFlags[16] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(16);
			}

			if (Display.engine.isCarTypeTwo() && Display.engine.retired && super.lapCountTotal == 34 && !RaceScreen.unlockFlags[25])
			{
				RaceScreen.unlockFlags[25] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(25);
			}

			if (!this.isBusy && super.lapTimes[2][super.lapIndex] == 1 && !RaceScreen.unlockFlags[1])
			{
				RaceScreen.unlockFlags[1] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(1);
			}

			// Both point thresholds are strict: exactly 3000 points does not set unlock 11.
			if (3000 < super.playerPoints && !RaceScreen.unlockFlags[11])
			{
				RaceScreen.unlockFlags[11] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(11);
			}

			if (50000 < super.playerPoints && !RaceScreen.unlockFlags[12])
			{
				RaceScreen.unlockFlags[12] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(12);
			}

			boolean allUnlocked = true;

			// Unlock 30 needs entries 0 to 29 all set; the scan stops at the first missing one.
			for (int flag = 0; flag < 30; flag++)
			{
				if (!RaceScreen.unlockFlags[flag])
				{
					allUnlocked = false;
					break;
				}
			}

			if (allUnlocked && !RaceScreen.unlockFlags[30])
			{
				RaceScreen.unlockFlags[30] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(30);
			}
		}

		// Several levels can be passed in one run, so the loop keeps raising playerLevel while
		// playerPoints still meets the next threshold. playerLevel stays at 34 or below. When the cap
		// stops the loop, finished is not set by that step.
		if (super.playerPoints >= super.levelPoints[super.playerLevel])
		{
			// For example, with playerLevel 2, thresholds 1000, 1500 and 1800 at entries 2 to 4,
			// and 1600 points, the level goes to 3 and then 4 and stops there because 1600 < 1800.
			do
			{
				super.playerLevel++;

				if (super.playerLevel > 34)
				{
					super.playerLevel = 34;
					break;
				}

				super.finished = true;
			}
			while (super.playerPoints >= super.levelPoints[super.playerLevel]);

			if (super.playerLevel == 34 && !RaceScreen.unlockFlags[10])
			{
				RaceScreen.unlockFlags[10] = true;
				Display.engine.popupActive = true;
				RaceScreen.achievementQueue.push(10);
			}

			// After any level-up, lanes and all six entries of each flag tier are copied straight
			// into the acknowledged arrays, so differences pending here are cleared without being
			// marked in laneFlags. rivalDone is left as it is.
			int index;

			for (index = 0; index < 5; index++)
			{
				super.rivalActive[index] = super.laneBlocked[index];
			}

			for (index = 0; index < 6; index++)
			{
				super.rivalFlags[0][index] = super.segmentFlags[0][index];
			}

			for (index = 0; index < 6; index++)
			{
				super.rivalFlags[1][index] = super.segmentFlags[1][index];
			}

			for (index = 0; index < 6; index++)
			{
				super.rivalFlags[2][index] = super.segmentFlags[2][index];
			}

			DataLoader.loadFlags("?01?", super.playerLevel);
		}

		// Stage progress applies only when isBusy is set and the engine reports retired.
		if (this.isBusy)
		{
			if (Display.engine.retired)
			{
				if (Display.engine.isCarTypeFour())
				{
					// For car type four, only the first unachieved entry is marked per call; its
					// unlock id is 2 plus gearIndex of that entry.
					for (int index = 0; index < RaceScreen.gearSteps.length; index++)
					{
						if (!RaceScreen.achievedFlags[index])
						{
							RaceScreen.achievedFlags[index] = true;
							int flag = 2 + super.gearIndex[index];
							RaceScreen.unlockFlags[flag] = true;
							Display.engine.popupActive = true;
							RaceScreen.achievementQueue.push(flag);
							break;
						}
					}
				}

				if (this.findIndex(super.gearValue) == 0 && !RaceScreen.unlockFlags[0])
				{
					RaceScreen.unlockFlags[0] = true;
					Display.engine.popupActive = true;
					RaceScreen.achievementQueue.push(0);
				}

				// A result of -1 means no stage matching getStageState is open (state 3) or
				// already marked (state 6).
				int stageIndex = this.findIndex(this.getStageState());

				if (stageIndex >= 0)
				{
					int current = this.findIndex(this.getStageState());
					// The table cell and trackState are kept equal, since findIndex and the scans
					// below require both to hold the same state.
					super.trackTable[this.gearForIndex(current)][super.trackLanes[current]] = 6;
					super.trackState[current] = 6;
					super.rivalCount = this.gearForIndex(current);
					super.rivalTarget = 1200;

					// These are the five consecutive ids of the group named by gearIndex[0],
					// wrapped modulo 20: gearIndex[0] = 3 gives 15 to 19, and 4 gives 0 to 4.
					int fifth = (Display.engine.gearIndex[0] * 5 + 4) % 20;
					int fourth = (Display.engine.gearIndex[0] * 5 + 3) % 20;
					int third = (Display.engine.gearIndex[0] * 5 + 2) % 20;
					int second = (Display.engine.gearIndex[0] * 5 + 1) % 20;
					int first = Display.engine.gearIndex[0] * 5 % 20;

					// For these five ids the lookup uses stageScores[current]; any other stage
					// falls back to stageScores[rivalCount].
					if (current == first)
					{
						super.rivalIndex = RaceScreen.gearSteps[super.stageScores[first]];
					}
					else if (current == second)
					{
						super.rivalIndex = RaceScreen.gearSteps[super.stageScores[second]];
					}
					else if (current == third)
					{
						super.rivalIndex = RaceScreen.gearSteps[super.stageScores[third]];
					}
					else if (current == fourth)
					{
						super.rivalIndex = RaceScreen.gearSteps[super.stageScores[fourth]];
					}
					else if (current == fifth)
					{
						super.rivalIndex = RaceScreen.gearSteps[super.stageScores[fifth]];
					}
					else
					{
						super.rivalIndex = RaceScreen.gearSteps[super.stageScores[super.rivalCount]];
					}

					// store the stage in the first free slot
					for (int slot = 0; slot < 48; slot++)
					{
						// -1 marks a free slot. When all 48 are taken, the record is dropped
						// without notice.
						if (super.rivalDistances[slot] == -1)
						{
							super.rivalDistances[slot] = current;
							// Stores lapCountTotal plus one, so a total of 0 is recorded as 1.
							super.rivalLanes[slot] = super.lapCountTotal + 1;
							super.rivalTimes[slot] = super.modeSettings[0];
							super.rivalScores[slot] = super.modeSettings[1];
							super.rivalPositions[slot] = super.modeSettings[2];
							break;
						}
					}

					if (current > 3)
					{
						super.activeLanes[super.trackLanes[current]] = true;
					}

					super.trackIndex = current;
					boolean noneOpen = true;
					int other = 0;

					// Looks for any other open stage (state 3) whose group in gearIndex is not -1.
					// New routes are opened only when none remains.
					while (true)
					{
						if (other >= 48)
						{
							break;
						}

						if (other != stageIndex && Display.engine.gearIndex[super.trackOrder[other] / 5] != -1)
						{
							int gear = this.gearForIndex(other);

							if (super.trackTable[gear][super.trackLanes[other]] == 3 && super.trackState[other] == 3)
							{
								noneOpen = false;
								break;
							}
						}

						other++;
					}

					if (noneOpen)
					{
						boolean skipped = false;

						for (int route = 0; route < super.shiftPoints[stageIndex]; route++)
						{
							// routeTable holds one-based stage ids, hence the minus one;
							// shiftPoints gives how many routes the finished stage has.
							int next = super.routeTable[route][stageIndex] - 1;

							// A route into group 1, 2 or 3 is withheld when that group's gearIndex
							// entry is -1; boosting serves here as a per-route marker.
							if (Display.engine.gearIndex[1] == -1 && Display.engine.trackOrder[next] >= 5)
							{
								super.boosting = true;
							}
							else if (Display.engine.gearIndex[2] == -1 && Display.engine.trackOrder[next] >= 10)
							{
								super.boosting = true;
							}
							else if (Display.engine.gearIndex[3] == -1 && Display.engine.trackOrder[next] >= 15)
							{
								super.boosting = true;
							}

							// Routes not withheld are opened by setting both the table cell and
							// trackState to 3.
							if (!super.boosting)
							{
								int gear = this.gearForIndex(next);
								super.trackTable[gear][super.trackLanes[next]] = 3;
								super.trackState[next] = 3;
							}
							else
							{
								// The marker is reset for the next route, and currentGear keeps
								// the last withheld route.
								super.boosting = false;
								super.currentGear = next;
								skipped = true;
							}
						}

						// boosting ends true only if at least one route was withheld in this call.
						if (super.currentGear != -1 && skipped)
						{
							super.boosting = true;
						}
					}
				}
			}
		}
	
		// Both saves run on every call, whether or not anything above changed.
		this.saveExtra(-1);
		this.saveCore(-1);
	}

	/**
	 * Moves the stage matching stage from open or marked to state 4 and leaves selectedGear on the
	 * next stage to play. If another stage is already open, that one is selected. Otherwise every
	 * route of the closed stage is opened and the first open one is selected. If stage matches
	 * nothing, selectedGear stays -1 and no state changes.
	 */
	private void shadeFor(int stage)
	{
		super.selectedGear = this.findIndex(stage);

		if (super.selectedGear != -1)
		{
			int gear = this.gearForIndex(super.selectedGear);
			super.trackTable[gear][super.trackLanes[super.selectedGear]] = 4;
			super.trackState[super.selectedGear] = 4;
			int next = 0;
			boolean noneOpen = true;
			int index;

			// The stage just set to 4 can no longer match here, so any hit is a different open
			// stage.
			for (index = 0; index < 48; index++)
			{
				if (super.trackTable[this.gearForIndex(index)] [super.trackLanes[index]] == 3 && super.trackState[index] == 3)
				{
					super.selectedGear = index;
					noneOpen = false;
					break;
				}
			}

			if (noneOpen)
			{
				// selectedGear still holds the closed stage here, because the scan above did not
				// reassign it.
				for (index = 0; index < super.shiftPoints[super.selectedGear]; index++)
				{
					next = super.routeTable[index][super.selectedGear] - 1;
					int nextGear = this.gearForIndex(next);
					super.trackTable[nextGear][super.trackLanes[next]] = 3;
					super.trackState[next] = 3;
				}

				// This loop indexes trackTable by trackOrder[next] rather than by
				// gearForIndex(next), and returns on the first route whose cell and state are both
				// 3.
				for (index = 0; index < super.shiftPoints[super.selectedGear]; index++)
				{
					next = super.routeTable[index][super.selectedGear] - 1;

					if (super.trackTable[super.trackOrder[next]][super.trackLanes[next]] == 3 && super.trackState[next] == 3)
					{
						super.selectedGear = next;
						return;
					}
				}
			}
		}
	}

	/**
	 * Applies the pending stage step once per gearReady. When retired and isBusy it follows
	 * getStageState, which can find a stage that updateProgress marked 6; otherwise it follows
	 * gearValue.
	 */
	public final void processPending()
	{
		if (!super.gearReady) return;
		if (Display.engine.retired && this.isBusy)
		{
			this.shadeFor(this.getStageState());
		}
		else
		{
			if (super.gearReady)
			{
				this.shadeFor(super.gearValue);
			}
		}

		// gearReady is cleared only after shadeFor, so the step cannot run twice for one race.
		super.gearReady = false;
		this.saveCore(-1);
	}

	/**
	 * Returns the first of the 48 entries whose trackOrder equals stage and whose table cell and
	 * trackState are both 3 or both 6, or -1 if none does.
	 */
	private int findIndex(int stage)
	{
		int found = -1;

		for (int index = 0; index < 48; index++)
		{
			if (super.trackOrder[index] == stage && (super.trackTable[this.gearForIndex(index)] [super.trackLanes[index]] == 3 && super.trackState[index] == 3 || super.trackTable[this.gearForIndex(index)] [super.trackLanes[index]] == 6 && super.trackState[index] == 6))
			{
				found = index;
				break;
			}
		}

		return found;
	}

	/**
	 * Returns from the menu to the game: popupActive is set only while elapsedTime is below 3000.
	 * Both char buffers are dropped before resumeGame.
	 */
	private void steerDirection()
	{
		if (Display.engine.elapsedTime < 3000L)
		{
			Display.engine.popupActive = true;
		}

		Display.engine.setTransition(true);
		this.nameChars = null;
		this.valueChars = null;
		Display.engine.resumeGame();
	}

	public final void onMenuCommand(ScriptState menu, int screenId)
	{
		// selected is read before the switch and is used only by screen 60.
		int selected = menu.getCurrent();

		switch (screenId)
		{
			case 20:
			case 21:
			{
				// The value is advanced and the same screen is rebuilt so that it shows the
				// change.
				this.advanceValue();
				this.setMode(screenId);
				break;
			}
			
			case 60:
			{
				boolean enabled;

				// Each toggle flips its setting, saves it with saveExtra and rebuilds screen 60;
				// item 0 resumes the game and item 9 resets before opening screen 64.
				if (selected == 0)
				{
					this.steerDirection();
					break;
				}
				else if (selected == 2)
				{
					enabled = !this.hasFlag(1);
					this.setFlag(1, enabled);

					// The sound plays only when flag 1 has just been turned on.
					if (this.hasFlag(1))
					{
						this.playSound(3, 0);
					}

					this.saveExtra(-1);
					this.setMode(60);
					break;
				}
				else if (selected == 4)
				{
					enabled = !this.getHasFocus();
					this.setHasFocus(enabled);
					this.saveExtra(-1);
					this.setMode(60);
					break;
				}
				else if (selected == 5)
				{
					enabled = !this.getPaused();
					this.setPaused(enabled);
					this.saveExtra(-1);
					this.setMode(60);
					break;
				}
				else if (selected == 7)
				{
					enabled = !this.getVisible();
					this.setVisible(enabled);
					this.saveExtra(-1);
					this.setMode(60);
					break;
				}
				else if (selected == 9)
				{
					this.reset();
					this.setMode(64);
					break;
				}
				
				break;
			}
			
			case 61:
			case 62:
			{
				// Timers and scroll position are reset before either starting a new race or
				// returning to state 1.
				Display.engine.elapsedTime = 0;
				super.scrollOffset = 0;
				Display.engine.setTransition(true);
				System.gc();
				// After a race shown only as its result form, no race lies under the menus: the
				// stage starts again as from the garage.
				if (Display.engine.currentScreen() == 3)
				{
					Display.engine.startRace();
					break;
				}

				this.setState(1);
				break;
			}
			
			case 63:
			{
				// Unlike 61 and 62, this resets first and always goes to engine screen 2.
				this.reset();
				Display.engine.elapsedTime = 0;
				super.scrollOffset = 0;
				this.decrementFrame();
				Display.engine.setTransition(true);
				Display.engine.setScreen(2);
				break;
			}
			
			case 82:
			{
				// A retired run leaves for engine screen 12; otherwise the flow continues to
				// screen 62.
				if (super.retired)
				{
					Display.engine.setTransition(true);
					Display.engine.setScreen(12);
				}
				else
				{
					this.setMode(62);
				}

				break;
			}
		}

		if (this.hasAnyMarked(16416))
		{
			this.needsRedraw = true;
		}
	}

	/**
	 * Handles non-menu events per screen id. data is compared by reference with the engine's text
	 * arrays, so only the exact array the engine returns counts as a match.
	 */
	public final void onEvent(int screenId, Object data)
	{
		switch (screenId)
		{
			case 60:
			{
				this.steerDirection();
				return;
			}
			
			case 62:
			{
				// The credits text leads to engine screen 6; any other data leads to screen 12.
				if (data == Display.engine.getCreditsText())
				{
					System.gc();
					Display.engine.setTransition(true);
					Display.engine.setScreen(6);
					return;
				}

				Display.engine.setTransition(true);
				Display.engine.setScreen(12);
				break;
			}
			
			case 82:
			{
				if (!super.retired)
				{
					this.setMode(62);
					return;
				}

				Display.engine.setTransition(true);
				Display.engine.setScreen(12);
				return;
			}
			
			case 83:
			{
				// Only the title text acts here, with the same routing as screen 82; any other
				// data is ignored.
				if (data != null && data == Display.engine.getTitleText())
				{
					if (!super.retired)
					{
						this.setMode(62);
						return;
					}

					Display.engine.setTransition(true);
					Display.engine.setScreen(12);
					return;
				}
				
				break;
			}
			
			case 87:
			{
				// data must be a char[] or null here, or the cast throws ClassCastException.
				char[] label = (char[]) data;

				if (label == Display.engine.getTitleText())
				{
					// Both results start at 0, so a race that is not finished still reaches screen
					// 82 with no goals met.
					this.flagGoalMet = 0;
					this.pointsGoalMet = 0;

					if (this.finishedRace)
					{
						// A positive gearHistory entry means the stage has a flag goal, met when
						// resultFlag is positive.
						if (this.gearHistory[this.selectedGear] > 0)
						{
							this.flagGoalMet = this.resultFlag;
						}

						if (this.gearLimits[this.selectedGear] > 0)
						{
							// The points goal needs strictly more points than the limit: with
							// racePoints 1000, a limit of 900 is met and a limit of 1000 is not.
							if (this.racePoints > this.gearLimits[this.selectedGear])
							{
								this.pointsGoalMet = 1;
							}
							else
							{
								this.pointsGoalMet = 0;
							}
						}

						// When both goals exist, both must be met; when only one exists, it alone
						// decides; when neither exists, finishStage is not called.
						if (this.gearLimits[this.selectedGear] > 0 && this.gearHistory[this.selectedGear] > 0)
						{
							if (this.pointsGoalMet > 0 && this.flagGoalMet > 0)
							{
								Display.engine.finishStage(true);
							}
							else
							{
								Display.engine.finishStage(false);
							}
						}
						else if (this.gearLimits[this.selectedGear] > 0)
						{
							if (this.pointsGoalMet > 0)
							{
								Display.engine.finishStage(true);
							}
							else
							{
								Display.engine.finishStage(false);
							}
						}
						else if (this.gearHistory[this.selectedGear] > 0)
						{
							if (this.flagGoalMet > 0)
							{
								Display.engine.finishStage(true);
							}
							else
							{
								Display.engine.finishStage(false);
							}
						}

						// This calls the engine's updateProgress, not necessarily the one on this
						// object.
						Display.engine.updateProgress();
					}

					this.setMode(82);
				}

				return;
			}
		}
	}

	/**
	 * Read-only form of the syncFlags comparison, with the same guards. It returns true as soon as
	 * any unacknowledged difference exists, which screen 82 uses to offer screen 83.
	 */
	public final boolean hasChanges()
	{
		boolean changed = false;
		int index;

		for (index = 0; index < 5; index++)
		{
			if (super.rivalActive[index] != super.laneBlocked[index])
			{
				changed = true;
				break;
			}
		}

		if (!changed)
		{
			for (index = 0; index < 35; index++)
			{
				if (index < 30)
				{
					if (super.rivalDone[index] != super.roadSegmentsOpen[index] && RaceScreen.carImages[index / 5] [0] != "")
					{
						changed = true;
						break;
					}
				}
				else
				{
					// The loop does not break in entries 30 to 34, but the result is the same
					// because changed only ever turns true.
					if (index == 34)
					{
						if (super.rivalDone[index] != super.roadSegmentsOpen[index])
						{
							changed = true;
						}
					}
					else
					{
						if (super.rivalDone[index] != super.roadSegmentsOpen[index] && RaceScreen.carImages[index - 30] [0] != "")
						{
							changed = true;
						}
					}
				}
			}
		}

		if (!changed)
		{
			// Like syncFlags and screen 83, these scans start at entry 1.
			for (index = 1; index < 6; index++)
			{
				if (super.rivalFlags[0][index] != super.segmentFlags[0][index] && super.trackFlags[0][index])
				{
					changed = true;
					break;
				}
			}
		}

		if (!changed)
		{
			for (index = 1; index < 6; index++)
			{
				if (super.rivalFlags[1][index] != super.segmentFlags[1][index] && super.trackFlags[1][index])
				{
					changed = true;
					break;
				}
			}
		}

		if (!changed)
		{
			for (index = 1; index < 6; index++)
			{
				if (super.rivalFlags[2][index] != super.segmentFlags[2][index] && super.trackFlags[2][index])
				{
					changed = true;
					break;
				}
			}
		}

		return changed;
	}
}
