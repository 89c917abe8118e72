/*
 * Runs one menu screen per frame and builds the text layouts that its screens display. update
 * reads key flags through hasAnyFlag and moves the highlight on the current board, a ScriptState
 * that Display.engine.screenFor supplies. It then edits shared engine settings or switches modes
 * through setMode. Layouts are built in a fixed order: configureLayout creates a fresh
 * ScriptState, addSegment queues wrapped text against that layout's row, and finishLayout moves
 * the queued segments into slots 1 to 3 and hands the state back. Almost all lasting effects land
 * on the shared Display.engine object.
 */
package unnamed;

import java.util.Vector;

public abstract class MenuScreen extends AnimationTrack {
    /**
     * Replaced on every setMode. update reads these entries of board.getInts(): [0] is a screen id
     * compared with fixed values, [1] set to 2 moves ints[7] directly, [2] is the highlighted
     * entry, [5] and [6] are timeouts, and [7] is recomputed by countTo.
     */
    public ScriptState board;
    /**
     * Non-null only between configureLayout and finishLayout. addSegment reads
     * layout.getInts()[1], so it must not be called outside that window.
     */
    private ScriptState layout;
    public int mode, pendingRacePoints, spriteFrame, lastKey2, healthPoints, flagGoalMet, pointsGoalMet;
    /**
     * pausedTime keeps elapsed from modes 3, 4 and 5 so that setMode can resume it. elapsed is
     * compared with the one-shot timeout ints[5], and frameTime with the repeating period ints[6].
     */
    private long pausedTime, elapsed, frameTime;
    // wrapped text lines and their {row, extra} pairs, stored alternately
    private Vector segments;
    public int[] slotX, slotY, slotSpeed;
    public String[] labels;
    public int resultFlag, racePoints, hitCount, scoreBonus, levelIndex, turnCount, spawnDelay;
    public boolean isBusy, isLocked;
    public int selectedIndex, baseWidth, scrollIndex;
    public String titleText, subtitleText;
    private boolean inputConsumed;

    /**
     * Restores the per-screen state; called on a fresh board and after a race is torn down.
     */
    public abstract void reset();

    /**
     * Starts from a fresh board and engine state. frames holds 35 shorts, which is 5 records of 7
     * shorts, read by the frame-stepping block in update. Each of the 3 slots starts at 0,0 with
     * the same speed.
     */
    public final void initialize() {
        board = new ScriptState();
        Display.engine.reset();
        // -1 means no frame record is active, so update skips frame stepping until frameIndex is
        // set.
        super.frameIndex = -1;
        frames = new short[35];
        slotX = new int[3];
        slotY = new int[3];
        slotSpeed = new int[3];
        for (int i = 0; i < 3; i++) {
            slotX[i] = 0;
            slotY[i] = 0;
            slotSpeed[i] = 1228800;
        }
        labels = new String[5];
        for (int i = 0; i < 5; i++) labels[i] = Display.toText(0);
        selectedIndex = 0;
        scrollIndex = 0;
        baseWidth = Display.scaleX(120);
        BitmapFont.s_spaceing = 0;
    }

    /**
     * Drops any queued segments and returns to mode 0. ints[5] = -1 disables the elapsed timeout
     * check in update.
     */
    public final void clearBoard() {
        segments = null;
        mode = 0;
        board.getInts()[1] = 0;
        board.slots[6] = null;
        board.setFirst(null, -3);
        board.setSecond(null, -3);
        board.getInts()[5] = -1;
        board.setCount(-1);
        board.resetIndex();
    }

    public final void configureLayout(int col, int row, String title, char[] titleChars, int titleOffset, char[] subtitleChars, int subtitleOffset) {
        layout = new ScriptState();
        int[] ints = layout.getInts();
        ints[0] = col;
        ints[1] = row;
        // -1 in ints[5] and ints[6] disables both timers for the new layout. Neither is set
        // anywhere else in this class.
        ints[5] = -1;
        ints[6] = -1;
        layout.resetIndex();
        // A null title leaves slot 6 null. Otherwise the title is wrapped using the row and column
        // given here.
        char[][] wrapped = title == null ? null : Display.engine.wrapText(title, null, row, col, -1, true);
        layout.slots[6] = wrapped;
        layout.setFirst(titleChars, titleOffset);
        layout.setSecond(subtitleChars, subtitleOffset);
        layout.slots[7] = null;
    }

    public final void addSegment(int col, int row, String text, char[][] lines, int extra) {
        // Wraps the text using the row stored by configureLayout, so configureLayout must run
        // first. The row passed in is kept beside the wrapped lines for finishLayout.
        char[][] wrapped = Display.engine.wrapText(text, lines == null ? null : lines, layout.getInts()[1], col, row, false);
        // Created lazily. Each call appends exactly two elements, so the size is always even.
        if (segments == null) segments = new Vector(2);
        segments.addElement(wrapped);
        segments.addElement(new int[]{row, extra});
    }

    /**
     * Moves the queued segments into the state. For example, three addSegment calls give a size of
     * 6 and a count of 3, so slots[1], [2] and [3] each get 3 entries: wrapped lines, rows, and
     * extras. With no segments queued, slots 1 to 3 are left untouched. layout is cleared either
     * way, so the next layout needs configureLayout again.
     */
    public final ScriptState finishLayout() {
        ScriptState result = layout;
        layout = null;
        if (segments != null) {
            int count = segments.size() / 2;
            result.slots[1] = new char[count][0][0];
            result.slots[2] = new int[count];
            int[] spacing = new int[count];
            for (int i = 0; i < count; i++) spacing[i] = -1;
            result.slots[3] = spacing;
            // Element i is the wrapped text and element i+1 is its {row, extra} pair, so i/2 is
            // the segment's position in the slot arrays.
            for (int i = 0; i < segments.size(); i += 2) {
                int[] info = (int[]) segments.elementAt(i + 1);
                ((char[][][]) result.slots[1])[i / 2] = (char[][]) segments.elementAt(i);
                ((int[]) result.slots[2])[i / 2] = info[0];
                ((int[]) result.slots[3])[i / 2] = info[1];
            }
            segments = null;
        }
        return result;
    }

    public void setMode(int newMode) {
        // Entering mode 3, 4 or 5 after a pause resumes the timer. If pausedTime is 1500, elapsed
        // starts at 1500 and pausedTime is cleared. Any other mode starts at 0.
        if ((newMode == 3 || newMode == 5 || newMode == 4) && pausedTime > 0) {
            elapsed = pausedTime;
            pausedTime = 0;
        } else elapsed = 0;
        frameTime = 0;
        int oldMode = mode;
        // The stage must be read from the old board before screenFor replaces it.
        int stage = board.getFlags();
        mode = newMode;
        board = Display.engine.screenFor(newMode, oldMode, stage);
        // Cached so that the name and value key branches of update can look them up on the board
        // later.
        this.nameChars = board.getFirst();
        this.valueChars = board.getSecond();
        // The highlight callback fires only on a real mode change.
        if (newMode != oldMode) Display.engine.onMenuHighlight(board, newMode);
    }

    /**
     * Returns at once while the engine is in race mode and busy, so no timers advance and no input
     * is read.
     */
    public final void update(int delta) {
        if (Display.engine.isRaceMode() && Display.engine.busy) {
            return;
        }
        inputConsumed = false;
        // t keeps elapsed from before this frame's delta. Right after a setMode with nothing
        // resumed it is 0, so input is ignored for that first update.
        long t = elapsed;
        if (mode == 3 || mode == 4 || mode == 5) {
            // Saved before delta is added, so that a later setMode into these modes can resume it.
            pausedTime = elapsed;
        }
        // startupStage climbs through 0, 1 and 2 on the first updates. At 3, sound 0 plays once
        // and the stage moves to 4, after which neither branch runs.
        if (Display.engine.startupStage < 3) {
            Display.engine.startupStage++;
        } else if (Display.engine.startupStage == 3) {
            playSound(0, 0);
            Display.engine.startupStage++;
        }
        if (mode == 60) Display.engine.stopSound();
        elapsed += delta;
        frameTime += delta;
        if (t > 0) {
            boolean isText;
            int stage = board.getFlags();
            if (stage != 1) {
                boolean changed = false;
                // Frame record fields: [0] current, [1] step, [2] last, [4] first, [5] horizontal,
                // [6] cyclic. Up adds 1 capped at last, down subtracts 1 floored at 0, and the
                // cyclic key adds step while f < first - step. For example, f=2, step=3, first=10
                // gives 2 < 7, so f = min(5, 9) = 5.
                if (frameIndex != -1) {
                    // each frame record holds 7 shorts
                    int i = frameIndex * 7;
                    boolean horiz = frames[i + 5] == 1;
                    short f = frames[i];
                    short last = frames[i + 2];
                    short first = frames[i + 4];
                    short step = frames[i + 1];
                    boolean cyclic = frames[i + 6] == 1;
                    short old = f;
                    if (hasAnyFlag(horiz ? 262208 : 65792)) {
                        if (f < last) f = (short) Math.min(f + 1, last);
                    } else if (hasAnyFlag(horiz ? 131088 : 32772)) {
                        f = (short) Math.max(f - 1, 0);
                    } else if (cyclic && hasAnyFlag(16416) && f < first - step) {
                        f = (short) Math.min(f + step, first - 1);
                    }
                    frames[i] = f;
                    changed = old != f;
                }
                // The highlight callback fires only when the frame value actually moved.
                if (changed) Display.engine.onMenuHighlight(board, mode);
            }
            // Stages 4 and 8 send keys to processKeys and processNumericKeys. isText also chooses
            // which flag set counts as confirm further down.
            isText = stage == 4 || stage == 8;
            if (stage == 4) processKeys(delta);
            else if (stage == 8) processNumericKeys(delta);
            else if ((isText && hasAnyFlag(16)) || (!isText && hasAnyFlag(65792))) {
                // Navigation is ignored while an animation frame or horizontal slide is running,
                // and on screens 39 and 40 while a message is shown.
                if (Display.engine.animFrame != 0 || Display.engine.slideOffsetX != 0) return;
                if ((board.getInts()[0] == 39 || board.getInts()[0] == 40) && Display.engine.messageVisible) return;
                ScriptState current = board;
                char[][][] layers = current.getLayers();
                int[] ints = current.getInts();
                int i = ints[2];
                // With ints[1] == 2, only ints[7] moves, capped at countAll()-1. Otherwise ints[2]
                // advances: screens 15 and 16 stop at the last layer and other screens wrap. With
                // 4 layers and i=3, screen 15 stays at 3 and others go to 0. ints[7] is then
                // recomputed from the new index.
                if (ints[1] == 2) ints[7] = Math.min(current.countAll() - 1, ints[7] + 1);
                else {
                    ints[2] = current.getInts()[0] == 15
                            ? (i + 1 >= layers.length ? layers.length - 1 : i + 1)
                            : current.getInts()[0] == 16
                            ? (i + 1 >= layers.length ? layers.length - 1 : i + 1)
                            : (i + 1 >= layers.length ? 0 : i + 1);
                    ints[7] = current.countTo(ints[2]);
                }
                // On screen 29 the current entry is copied into gearOffset, which confirmSelection
                // later stores into gearIndex.
                if (current.getInts()[0] == 29) Display.engine.gearOffset = board.getCurrent();
            } else if ((isText && hasAnyFlag(15)) || (!isText && hasAnyFlag(32772))) {
                if (Display.engine.animFrame != 0 || Display.engine.slideOffsetX != 0) return;
                if ((board.getInts()[0] == 39 || board.getInts()[0] == 40) && Display.engine.messageVisible) return;
                ScriptState current = board;
                char[][][] layers = current.getLayers();
                int[] ints = current.getInts();
                int i = ints[2];
                // Mirror of the step above: screens 15 and 16 stop at 0 and other screens wrap.
                // With 4 layers, i=0 becomes 3.
                if (ints[1] == 2) ints[7] = Math.max(0, ints[7] - 1);
                else {
                    ints[2] = current.getInts()[0] == 15
                            ? (i - 1 < 0 ? 0 : i - 1)
                            : current.getInts()[0] == 16
                            ? (i - 1 < 0 ? 0 : i - 1)
                            : (i - 1 < 0 ? layers.length - 1 : i - 1);
                    ints[7] = current.countTo(ints[2]);
                }
                if (current.getInts()[0] == 29) Display.engine.gearOffset = board.getCurrent();
            } else if (hasAnyFlag(131088)) {
                if (Display.engine.animFrame != 0) return;
                if (board.getInts()[0] == 40) {
                    if (board.getCurrent() == 0) {
                        if (!Display.engine.slidingX && Display.engine.laneBlocked[1]) {
                            Display.engine.slidingX = true;
                            Display.engine.slideOffsetX = 240;
                            adjustVolume(false);
                        } else if (!Display.engine.slidingX) {
                            Display.engine.messageVisible = true;
                            Display.engine.messagePhase = 0;
                        }
                    } else if (board.getCurrent() == 1) {
                        if (!Display.engine.slidingX && hasUnlockedItem()) adjustVolume(false);
                        else if (!Display.engine.slidingX) {
                            Display.engine.messageVisible = true;
                            Display.engine.messagePhase = 0;
                        }
                    }
                }
                if (board.getInts()[0] == 41) handleEndKey(false);
            } else if (hasAnyFlag(262208)) {
                if (Display.engine.animFrame != 0) return;
                if (board.getInts()[0] == 40) {
                    if (board.getCurrent() == 0) {
                        if (!Display.engine.slidingX && Display.engine.laneBlocked[1]) {
                            Display.engine.slidingX = true;
                            Display.engine.slideOffsetX = -240;
                            adjustVolume(true);
                        } else if (!Display.engine.slidingX) {
                            Display.engine.messageVisible = true;
                            Display.engine.messagePhase = 0;
                        }
                    } else if (board.getCurrent() == 1) {
                        if (!Display.engine.slidingX && hasUnlockedItem()) adjustVolume(true);
                        else if (!Display.engine.slidingX) {
                            Display.engine.messageVisible = true;
                            Display.engine.messagePhase = 0;
                        }
                    }
                }
                if (board.getInts()[0] == 41) handleEndKey(true);
            }
            // While a message is visible, confirm only sets phase 2 and returns; on screen 30 it
            // also goes back to mode 29. On screen 40, entries past 1 confirm only when the engine
            // is paused. Screen 41 never confirms here.
            if ((isText && hasAnyFlag(14)) || (!isText && hasAnyFlag(16416))) {
                if (Display.engine.messageVisible) {
                    Display.engine.messagePhase = 2;
                    if (board.getInts()[0] == 30) setMode(29);
                    return;
                }
                if (board.getInts()[0] == 40 && board.getCurrent() > 1) {
                    if (Display.engine.paused) this.confirmSelection();
                    else {
                        Display.engine.messageVisible = true;
                        Display.engine.messagePhase = 0;
                    }
                } else if (board.getInts()[0] != 41) this.confirmSelection();
            } else if (hasAnyFlag(2097152)) {
                if (Display.engine.messageVisible) {
                    Display.engine.messagePhase = 2;
                    if (board.getInts()[0] == 30) setMode(29);
                } else {
                    char[] nm = this.nameChars;
                    // indexOfName returns -2 to confirm as the confirm key does, -1 to hand the
                    // name to onMenuValue, -3 to do nothing, and any other value as the mode to
                    // switch to. Screen 83 with no changes goes to onMenuValue instead of
                    // switching.
                    int action = board.indexOfName(nm);
                    if (action == -2) {
                        if (board.getInts()[0] == 40 && board.getCurrent() > 1) {
                            if (Display.engine.paused) this.confirmSelection();
                            else {
                                Display.engine.messageVisible = true;
                                Display.engine.messagePhase = 0;
                            }
                        } else this.confirmSelection();
                    } else if (action == -1) Display.engine.onMenuValue(board, mode, nm);
                    else if (action != -3) {
                        if (board.getInts()[0] == 83 && !Display.engine.hasChanges())
                            Display.engine.onMenuValue(board, mode, nm);
                        else setMode(action);
                    }
                }
            } else if (hasAnyFlag(4194304)) {
                // The value key is ignored entirely while a message is shown.
                if (Display.engine.messageVisible) return;
                char[] nm = this.valueChars;
                int action = board.indexOfName(nm);
                if (action == -2) this.confirmSelection();
                else if (action == -1) Display.engine.onMenuValue(board, mode, nm);
                else if (action != -3) {
                    // Screens 82 and 83 flush pending work before the mode switch.
                    if (board.getInts()[0] == 82) Display.engine.processPending();
                    else if (board.getInts()[0] == 83) Display.engine.processPending();
                    setMode(action);
                }
            }
            // The same left and right flags also edit the result form. That call returns unless
            // the screen is 87, and it runs regardless of the branch taken above.
            if (hasAnyFlag(131088)) adjustResultForm(false);
            else if (hasAnyFlag(262208)) adjustResultForm(true);
        }

        // The 240x320 back buffer is cleared to black and the overlay repainted, except while a
        // horizontal slide is in progress.
        if (!Display.engine.slidingX) {
            if (Display.engine.backGraphics != null) {
                Display.engine.backGraphics.setColor(0);
                Display.engine.backGraphics.fillRect(0, 0, 240, 320);
            }
            if (Display.engine.overlay != null && Display.engine.backGraphics != null)
                Display.engine.overlay.paintFrame(Display.engine.backGraphics, 0, -1, 0, 0);
        }
        int timeout = board.getInts()[5];
        // elapsed is not reduced here, so once past ints[5] the check stays true on later updates
        // until setMode resets elapsed. The action runs only when currentScreen() is 3.
        if (timeout != -1 && elapsed > timeout) {
            int target = this.mode;
            int c = Display.engine.currentScreen();
            if (c == 3) Display.engine.runAction(target);
        }
        timeout = board.getInts()[6];
        if (timeout != -1 && frameTime > timeout) {
            // Keeps the remainder so the period does not drift: timeout 500 and frameTime 620
            // leave 120. In mode 1 each period takes one from countdown. Below zero it is held at
            // 0 and the mode becomes 6 if both saves succeed, otherwise 42. Modes 3 and 5 toggle
            // textVisible.
            frameTime -= timeout;
            int target = this.mode;
            int c = Display.engine.currentScreen();
            if (c == 3) switch (target) {
                case 1:
                    Display.engine.countdown--;
                    if (Display.engine.countdown < 0) {
                        Display.engine.countdown = 0;
                        if (Display.engine.saveCore(-1) && Display.engine.saveExtra(-1)) {
                            Display.engine.setMode(6);
                        } else Display.engine.setMode(42);
                        Display.engine.countdown = 0;
                    }
                    break;
                case 3:
                case 5:
                    Display.engine.textVisible = !Display.engine.textVisible;
                    break;
            }
        }
        if (board.getInts()[0] == 31) {
            // Drops by 125 per update on screen 31 and is held at -1 once negative. For example
            // 200 becomes 75, then -50, which is stored as -1.
            if ((Display.engine.rivalTarget -= 125) < 0) Display.engine.rivalTarget = -1;
        }
    }

    /**
     * True when any of entries 1 to 34 of roadSegmentsOpen is set. Entry 0 is not checked.
     */
    private static boolean hasUnlockedItem() {
        boolean r = false;
        for (int i = 1; i < 35; i++) {
            if (Display.engine.roadSegmentsOpen[i]) {
                r = true;
                break;
            }
        }
        return r;
    }

    private void confirmSelection() {
        // The action comes from slots[3] at the highlighted index, the per-entry values that
        // finishLayout filled. -3 does nothing and -1 only repaints.
        int action = ((int[]) board.slots[3])[board.getInts()[2]];
        if (action == -3) return;
        if (action == -1) {
            Display.engine.paintMenu(board, mode);
            return;
        }
        // Modes 36, 28, 32 and 29 have side effects before the switch. In mode 29, while
        // gearIndex[0] is still -1, the mode switches directly with no gear recorded.
        if (mode == 36) {
            Display.engine.pendingImage = null;
            Display.engine.setTransition(true);
        } else if (mode == 28) {
            Display.engine.selectedGear = board.getCurrent();
        } else if (mode == 32 || mode == 29) {
            if (mode == 29 && Display.engine.gearIndex[0] == -1) {
                if (action < 0) return;
                setMode(action);
                return;
            }
            // Only the first gearIndex slot still at -1 is filled with gearOffset; if every slot
            // is filled, nothing changes. Filling slot 0 reallocates trackTable rows and sets
            // column 1 of row gearIndex[0]*5 to 3, so gearOffset 2 marks row 10.
            for (int i = 0; i < RaceScreen.gearSteps.length; i++) {
                if (Display.engine.gearIndex[i] != -1) continue;
                Display.engine.gearIndex[i] = Display.engine.gearOffset;
                if (i == 0) {
                    for (int r = 0; r < 20; r++) {
                        Display.engine.trackTable[r] = new int[5];
                        for (int c = 0; c < 5; c++) Display.engine.trackTable[i][c] = 0;
                    }
                    Display.engine.trackTable[Display.engine.gearIndex[0] * 5][1] = 3;
                }
                Display.engine.braking = true;
                Display.engine.boosting = false;
                break;
            }
            // Marks the current gear's lane with 3 in trackTable and trackState before saveCore
            // stores the state.
            if (Display.engine.currentGear != -1) {
                Display.engine.trackTable[Display.engine.gearForIndex(Display.engine.currentGear)][Display.engine.trackLanes[Display.engine.currentGear]] = 3;
                Display.engine.trackState[Display.engine.currentGear] = 3;
            }
            saveCore(-1);
        }
        if (action < 0) return;
        // Screen 83 with no changes never uses the action. It goes to screen 12 through a
        // transition when retired, otherwise to mode 62.
        if (board.getInts()[0] == 83 && !Display.engine.hasChanges()) {
            if (Display.engine.retired) {
                Display.engine.setTransition(true);
                Display.engine.setScreen(12);
            } else setMode(62);
        } else setMode(action);
    }

    private void adjustVolume(boolean forward) {
        // Acts only on screens 40 and 41 with the current entry in 0 to 6, which scrollMenu maps
        // onto settings.
        if (!(board.getInts()[0] == 40 || board.getInts()[0] == 41)) return;
        if (board.getCurrent() < 0 || board.getCurrent() > 6) return;
        int cur = board.getCurrent();
        int idx = board.getInts()[2];
        scrollMenu(cur, forward);
        // Entries 5 and 6 switch the engine to mode 41 and the rest to mode 40. The highlight
        // index saved earlier is then applied to board again, so it stays on the same entry.
        if (board.getCurrent() == 6 || board.getCurrent() == 5) Display.engine.setMode(41);
        else Display.engine.setMode(40);
        board.setIndex(idx);
    }

    private void handleEndKey(boolean forward) {
        if (board.getInts()[0] == 41) {
            int cur = board.getCurrent();
            int idx = board.getInts()[2];
            scrollMenu(cur, forward);
            // Only entries 2 to 4 switch the engine to mode 41. The highlight index is restored in
            // every case.
            if (board.getCurrent() >= 2 && board.getCurrent() <= 4) Display.engine.setMode(41);
            board.setIndex(idx);
        }
    }

    private void adjustResultForm(boolean forward) {
        // Only screen 87, entries 0 to 4. Entry 0 edits racePoints, entry 1 sets resultFlag to 1
        // going forward and 0 going back, and entries 2 to 4 change nothing.
        if (board.getInts()[0] != 87) return;
        if (board.getCurrent() < 0 || board.getCurrent() > 4) return;
        switch (board.getCurrent()) {
            case 0:
                // racePoints steps by 100 and is clamped at 0 going down; going up it has no cap here.
                if (forward) racePoints = racePoints + 100;
                else {
                    racePoints = racePoints - 100;
                    if (racePoints < 0) racePoints = 0;
                }
                break;
            case 1:
                if (forward) resultFlag = 1;
                else resultFlag = 0;
                break;
        }
    }

    /**
     * Each case cycles one engine value through its range, skipping values whose availability flag
     * is false and clearing the laneFlags entry of each value visited. Going back from 0 with 5
     * values gives (0-1+5)%5 = 4. At least one value must qualify or the do-while loop never
     * exits.
     */
    private static void scrollMenu(int i, boolean forward) {
        switch (i) {
            case 0:
                // lapBest keeps the value stored for the lap being left, and it picks the overlay
                // and car to unload below. The new lap then restores its count and its three mode
                // settings.
                Display.engine.lapBest = Display.engine.distanceLeft[Display.engine.lapIndex];
                do {
                    if (forward)
                        Display.engine.lapIndex = (Display.engine.lapIndex + 1) % 5;
                    else
                        Display.engine.lapIndex = (Display.engine.lapIndex - 1 + 5) % 5;
                    if (Display.engine.laneFlags[0][Display.engine.lapIndex])
                        Display.engine.laneFlags[0][Display.engine.lapIndex] = false;
                } while (!Display.engine.laneBlocked[Display.engine.lapIndex]);
                Display.engine.lapCountTotal = Display.engine.distanceLeft[Display.engine.lapIndex];
                Display.engine.modeSettings[0] = Display.engine.lapTimes[0][Display.engine.lapIndex];
                Display.engine.modeSettings[1] = Display.engine.lapTimes[1][Display.engine.lapIndex];
                Display.engine.modeSettings[2] = Display.engine.lapTimes[2][Display.engine.lapIndex];
                Display.engine.overlay = null;
                int index = GameCanvasScreen.mapCarIndex(Display.engine.lapBest);
                Display.engine.overlay = Display.engine.lightSources[index];
                Display.engine.unloadCar(index);
                TileMap.clearCache();
                AnimatedSprite.clearCache();
                break;
            case 1:
                // The previous value is kept in lapBest so that loadCar receives both the new
                // value and the old one.
                Display.engine.lapBest = Display.engine.lapCountTotal;
                do {
                    if (forward) Display.engine.lapCountTotal = (Display.engine.lapCountTotal + 1) % 35;
                    else
                        Display.engine.lapCountTotal = (Display.engine.lapCountTotal - 1 + 35) % 35;
                    if (Display.engine.laneFlags[1][Display.engine.lapCountTotal])
                        Display.engine.laneFlags[1][Display.engine.lapCountTotal] = false;
                } while (!Display.engine.roadSegmentsOpen[Display.engine.lapCountTotal]);
                Display.engine.loadCar(Display.engine.lapCountTotal, Display.engine.lapBest);
                // Saved per lap so that case 0 reads it back into lapCountTotal when this lap is
                // chosen again.
                Display.engine.distanceLeft[Display.engine.lapIndex] = Display.engine.lapCountTotal;
                break;
            case 2:
                Display.engine.unlockCount = 0;
                do {
                    if (forward) Display.engine.modeSettings[0] = (Display.engine.modeSettings[0] + 1) % 6;
                    else
                        Display.engine.modeSettings[0] = (Display.engine.modeSettings[0] - 1 + 6) % 6;
                    if (Display.engine.laneFlags[2][Display.engine.modeSettings[0]])
                        Display.engine.laneFlags[2][Display.engine.modeSettings[0]] = false;
                } while (!Display.engine.trackFlags[0][Display.engine.modeSettings[0]] || !Display.engine.segmentFlags[0][Display.engine.modeSettings[0]]);
                // Written back for the current lap so that case 0 restores it into modeSettings[0]
                // later. A value qualifies only if both trackFlags[0] and segmentFlags[0] allow
                // it.
                Display.engine.lapTimes[0][Display.engine.lapIndex] = Display.engine.modeSettings[0];
                break;
            case 3:
                Display.engine.unlockCount = 1;
                do {
                    if (forward) Display.engine.modeSettings[1] = (Display.engine.modeSettings[1] + 1) % 6;
                    else
                        Display.engine.modeSettings[1] = (Display.engine.modeSettings[1] - 1 + 6) % 6;
                    if (Display.engine.laneFlags[3][Display.engine.modeSettings[1]])
                        Display.engine.laneFlags[3][Display.engine.modeSettings[1]] = false;
                } while (!Display.engine.trackFlags[1][Display.engine.modeSettings[1]] || !Display.engine.segmentFlags[1][Display.engine.modeSettings[1]]);
                // Same as case 2 for the second setting, gated by trackFlags[1] and
                // segmentFlags[1].
                Display.engine.lapTimes[1][Display.engine.lapIndex] = Display.engine.modeSettings[1];
                break;
            case 4:
                Display.engine.unlockCount = 2;
                do {
                    if (forward) Display.engine.modeSettings[2] = (Display.engine.modeSettings[2] + 1) % 6;
                    else
                        Display.engine.modeSettings[2] = (Display.engine.modeSettings[2] - 1 + 6) % 6;
                    if (Display.engine.laneFlags[4][Display.engine.modeSettings[2]])
                        Display.engine.laneFlags[4][Display.engine.modeSettings[2]] = false;
                } while (!Display.engine.trackFlags[2][Display.engine.modeSettings[2]] || !Display.engine.segmentFlags[2][Display.engine.modeSettings[2]]);
                // Same as case 2 for the third setting, gated by trackFlags[2] and
                // segmentFlags[2].
                Display.engine.lapTimes[2][Display.engine.lapIndex] = Display.engine.modeSettings[2];
                break;
        }
    }
}
