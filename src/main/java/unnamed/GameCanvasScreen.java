/*
 * Drives the game's top level from a per-frame tick. A stack of integer screen ids decides what
 * onTick updates and what drawOverlay paints, and every change of the top entry goes through
 * onScreenChange, which either queues numbered load steps or picks a menu mode. onTick drains that
 * ring-buffer queue through runLoadStep for up to 100 ms per frame. Loading screens wait until
 * getProgressScaled reports the queue idle before they move on. The constructor publishes this
 * instance as Display.engine, so fields reached through that reference and through this are one
 * state. Saved data is split across two streams, readState/writeState and readExtra/writeExtra,
 * whose field orders must mirror each other exactly.
 */
package unnamed;

import com.ixtatec.game.Gamelet;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller for the game. Screens are ids kept on a small stack, and work that is slow to
 * load runs as numbered steps spread across frames.
 */
public final class GameCanvasScreen extends GameScreen2 {
   private boolean initialized = false;
   /**
    * Ring buffer of pending load-step ids, consumed by onTick from queueHead. queueSound creates
    * it when the queue is empty, and it is set to null once the last step has run.
    */
   private int[] eventQueue;
   private int queueHead;
   /**
    * Number of steps still waiting. A step is removed only after runLoadStep returns, so a step
    * that throws stays at the head and runs again on the next tick.
    */
   private int queueCount;
   /**
    * Steps queued since the queue was last empty. This is the denominator of getProgressScaled,
    * and onTick resets it to zero on the first tick that finds the queue empty.
    */
   private int queueSamples;
   private boolean pendingFlag;
   public Image backBuffer;
   public Graphics backGraphics;
   public boolean pausedFlag;
   public boolean crashedFlag;
   public char[] labelChars;
   public char[] labelChars2;
   public Image pendingImage;
   /**
    * Screen stack with room for ten entries. stackIndex points at the top entry, which
    * currentScreen returns; the stack starts at index 0 holding screen 0.
    */
   private int[] stackValues = new int[10];
   private int stackIndex = 0;
   public BitmapFont smallFont;
   public BitmapFont largeFont;
   public BitmapFont menuFont;
   Image splashImage;
   private char[] introText;
   private char[] helpText;
   private char[] pageText;
   private char[] bodyText;
   private char[] titleText;
   private char[] footerText;
   private char[] creditsText;
   private char[] hintText;
   private char[] noteText;
   private char[] extraText;
   private char[] finalText;
   char[] saveText;
   public boolean loaded;
   public long idleTicks = 0L;
   /**
    * Menu mode that was active when setup pushed pause screen 9. onScreenChange restores it when
    * that screen is popped back to screen 3.
    */
   private int savedMode;
   /**
    * Running sum of the clamped per-tick steps in milliseconds; onTick only ever adds to it.
    */
   public int frameAccum;
   /**
    * lastFrameTime and currentTime hold the start times of the two previous ticks; their
    * difference becomes the step that onTick passes on.
    */
   private long lastFrameTime;
   long currentTime;
   String cmdName = null;
   String cmdA = null;
   String cmdB = null;
   /**
    * Sound slot that onSound replays and stopSound stops, or -1 when there is none.
    */
   public int activeSound = -1;
   public int timerTicks;
   /**
    * Scroll markers returned by getTopMarker and getBottomMarker. The arrays are shared, so
    * callers must not change their contents.
    */
   private static final char[] TOP_MARKER = "^".toCharArray();
   private static final char[] BOTTOM_MARKER = "v".toCharArray();
   public String appName;
   public String appVersion;
   public String appVendor;
   public int menuStyle;
   public int startupStage;
   public int teamIndex;
   public int pendingState;
   public boolean busy;
   public boolean hasUnlocked;
   public boolean helpVisible;
   public boolean slidingX;
   public boolean slidingY;
   public boolean popupActive;
   public long popupTime;
   public char[] leftText;
   public char[] rightText;

   static {
      // keypad labels and key codes, built but never stored
      String[] keyLabels = new String[]{"1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "0", "#", "x"};
      short[] keyCodes = new short[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 35, 100};
   }

   /**
    * Registers this instance as Display.engine before anything else, so every Display.engine
    * access in this class, including those in the load steps, reaches this object.
    */
   public GameCanvasScreen() {
      Display.engine = this;
      this.loaded = false;
      this.pausedFlag = false;
      this.crashedFlag = false;
   }

   /**
    * Returns true only when the application property is exactly "Y". An absent property gives null
    * and therefore false.
    */
   public static boolean isDemoMode() {
      String property;
      return (property = Gamelet.instance.getAppProperty("UNITYDEMOMODE")) != null && property.equals("Y");
   }

   /**
    * Reads the main save record in exactly the order writeState writes it. A field added to one
    * method must be added at the same place in the other, or every later value is read from the
    * wrong offset. routeTable, trackTable and trackState are replaced with fresh arrays sized
    * 3x48, 20x5 and 48. Every other array must already exist with at least the lengths these loops
    * use.
    */
   public final void readState(DataInputStream stream) throws IOException {
      this.playerLevel = stream.readInt();
      this.playerPoints = stream.readInt();

      for(int i = 0; i < 5; ++i) {
         this.distanceLeft[i] = stream.readInt();
         this.lapTimes[0][i] = stream.readInt();
         this.lapTimes[1][i] = stream.readInt();
         this.lapTimes[2][i] = stream.readInt();
      }

      this.lapIndex = stream.readInt();
      this.lapCountTotal = stream.readInt();

      for(int i = 0; i < 3; ++i) {
         this.modeSettings[i] = stream.readInt();
      }

      this.selectedGear = stream.readInt();
      this.gearValue = stream.readInt();
      this.routeTable = null;
      this.routeTable = new int[3][];

      for(int i = 0; i < 3; ++i) {
         this.routeTable[i] = new int[48];

         for(int j = 0; j < 48; ++j) {
            this.routeTable[i][j] = stream.readInt();
         }
      }

      this.trackTable = null;
      this.trackTable = new int[20][];

      for(int i = 0; i < 20; ++i) {
         this.trackTable[i] = new int[5];

         for(int j = 0; j < 5; ++j) {
            this.trackTable[i][j] = stream.readInt();
         }
      }

      this.trackState = null;
      this.trackState = new int[48];

      for(int i = 0; i < 48; ++i) {
         this.trackState[i] = stream.readInt();
      }

      // gearIndex has one entry per RaceScreen.gearSteps element, so the record's length depends
      // on that array; writeState loops over it the same way.
      for(int i = 0; i < RaceScreen.gearSteps.length; ++i) {
         this.gearIndex[i] = stream.readInt();
      }

      this.gearBase = stream.readInt();
      // Read as a UTF string (a two-byte length followed by modified UTF-8) and stored through
      // setSaveText, so saveText and text share the resulting array.
      this.setSaveText(stream.readUTF().toCharArray());
      // These three values are static on RaceScreen, so loading a save replaces them for every
      // screen at once.
      RaceScreen.pendingLevel = stream.readInt();
      RaceScreen.pendingPoints = stream.readInt();
      RaceScreen.dialogOpen = stream.readBoolean();
      this.boosting = stream.readBoolean();
      this.currentGear = stream.readInt();
      // This stores playerLevel as soon as it has been read, in the middle of the read sequence.
      DataLoader.loadFlags("?01?", this.playerLevel);
      this.wonFive = stream.readInt();
      this.wonThree = stream.readInt();
      this.wonFour = stream.readInt();
      this.wonIdle = stream.readInt();
      this.wonTwo = stream.readInt();

      for(int i = 0; i < RaceScreen.gearSteps.length; ++i) {
         RaceScreen.achievedFlags[i] = stream.readBoolean();
      }

      for(int i = 0; i < 5; ++i) {
         this.activeLanes[i] = stream.readBoolean();
      }

      for(int i = 0; i < 5; ++i) {
         this.laneBlocked[i] = stream.readBoolean();
         this.rivalActive[i] = stream.readBoolean();
      }

      // roadSegmentsOpen and rivalDone are read interleaved, as 35 pairs.
      for(int i = 0; i < 35; ++i) {
         this.roadSegmentsOpen[i] = stream.readBoolean();
         this.rivalDone[i] = stream.readBoolean();
      }

      for(int i = 0; i < 6; ++i) {
         this.segmentFlags[0][i] = stream.readBoolean();
         this.rivalFlags[0][i] = stream.readBoolean();
      }

      for(int i = 0; i < 6; ++i) {
         this.segmentFlags[1][i] = stream.readBoolean();
         this.rivalFlags[1][i] = stream.readBoolean();
      }

      for(int i = 0; i < 6; ++i) {
         this.segmentFlags[2][i] = stream.readBoolean();
         this.rivalFlags[2][i] = stream.readBoolean();
      }

      // The rows of laneFlags are read with different lengths: 5, 35, 5, 5 and 5 entries.
      for(int i = 0; i < 5; ++i) {
         this.laneFlags[0][i] = stream.readBoolean();
      }

      for(int i = 0; i < 35; ++i) {
         this.laneFlags[1][i] = stream.readBoolean();
      }

      for(int i = 0; i < 5; ++i) {
         this.laneFlags[2][i] = stream.readBoolean();
      }

      for(int i = 0; i < 5; ++i) {
         this.laneFlags[3][i] = stream.readBoolean();
      }

      for(int i = 0; i < 5; ++i) {
         this.laneFlags[4][i] = stream.readBoolean();
      }

      // Display.engine is this instance, so the paused value read between laneFlags and
      // blockedLanes lands on this object.
      Display.engine.paused = stream.readBoolean();

      for(int i = 0; i < 5; ++i) {
         this.blockedLanes[i] = stream.readBoolean();
      }

      this.trackIndex = stream.readInt();
      this.braking = stream.readBoolean();

      for(int i = 0; i < 10; ++i) {
         this.levels[i] = stream.readInt();
      }

      for(int i = 0; i < 10; ++i) {
         // Each name becomes a new char array; a name saved as an empty string reads back with
         // length 0.
         this.names[i] = stream.readUTF().toCharArray();
      }

      for(int i = 0; i < 10; ++i) {
         this.scores[i] = stream.readInt();
      }

      this.gearLocked = stream.readBoolean();
      this.gearReady = stream.readBoolean();
      this.gearTarget = stream.readInt();

      // Both flag arrays are equal right after a load. writeState saves only unlockFlags.
      for(int i = 0; i < 31; ++i) {
         RaceScreen.unlockFlags[i] = stream.readBoolean();
         RaceScreen.shownFlags[i] = RaceScreen.unlockFlags[i];
      }

   }

   /**
    * Reads the second record in the order writeExtra writes it: three flags, the language index,
    * then 48 groups of five rival values. The three flags go through setFlag, setPaused and
    * setVisible rather than direct field writes. Load step 31 calls this and ignores any failure,
    * so a short record leaves the values already read in place.
    */
   public final void readExtra(DataInputStream stream) throws IOException {
      boolean flag = stream.readBoolean();
      this.setFlag(1, flag);
      this.setPaused(stream.readBoolean());
      this.setVisible(stream.readBoolean());
      // This step runs before step 0 on screen 1, so the index set here decides which text file
      // step 0 loads.
      TextLoader.langIndex = stream.readInt();

      // The five arrays are read interleaved per index, so each needs at least 48 entries.
      for(int i = 0; i < 48; ++i) {
         Display.engine.rivalDistances[i] = stream.readInt();
         Display.engine.rivalLanes[i] = stream.readInt();
         Display.engine.rivalTimes[i] = stream.readInt();
         Display.engine.rivalScores[i] = stream.readInt();
         Display.engine.rivalPositions[i] = stream.readInt();
      }

   }

   /**
    * Writes the main record field by field; readState must read it in the same order. saveText and
    * each names entry must be non-null, because each is turned into a String. Load step 1 sets
    * saveText to an empty array. The method returns true whenever it finishes; stream failures
    * surface as IOException.
    */
   public final boolean writeState(DataOutputStream stream) throws IOException {
      stream.writeInt(this.playerLevel);
      stream.writeInt(this.playerPoints);

      for(int i = 0; i < 5; ++i) {
         stream.writeInt(this.distanceLeft[i]);
         stream.writeInt(this.lapTimes[0][i]);
         stream.writeInt(this.lapTimes[1][i]);
         stream.writeInt(this.lapTimes[2][i]);
      }

      stream.writeInt(this.lapIndex);
      stream.writeInt(this.lapCountTotal);

      for(int i = 0; i < 3; ++i) {
         stream.writeInt(this.modeSettings[i]);
      }

      stream.writeInt(this.selectedGear);
      stream.writeInt(this.gearValue);

      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 48; ++j) {
            stream.writeInt(this.routeTable[i][j]);
         }
      }

      for(int i = 0; i < 20; ++i) {
         for(int j = 0; j < 5; ++j) {
            stream.writeInt(this.trackTable[i][j]);
         }
      }

      for(int i = 0; i < 48; ++i) {
         stream.writeInt(this.trackState[i]);
      }

      for(int i = 0; i < RaceScreen.gearSteps.length; ++i) {
         stream.writeInt(this.gearIndex[i]);
      }

      stream.writeInt(this.gearBase);
      // If saveText has never been set, new String fails here; step 1 sets it to an empty array
      // first.
      stream.writeUTF(new String(this.saveText));
      stream.writeInt(RaceScreen.pendingLevel);
      stream.writeInt(RaceScreen.pendingPoints);
      stream.writeBoolean(RaceScreen.dialogOpen);
      stream.writeBoolean(this.boosting);
      stream.writeInt(this.currentGear);
      stream.writeInt(this.wonFive);
      stream.writeInt(this.wonThree);
      stream.writeInt(this.wonFour);
      stream.writeInt(this.wonIdle);
      stream.writeInt(this.wonTwo);

      for(int i = 0; i < RaceScreen.gearSteps.length; ++i) {
         stream.writeBoolean(RaceScreen.achievedFlags[i]);
      }

      for(int i = 0; i < 5; ++i) {
         stream.writeBoolean(this.activeLanes[i]);
      }

      for(int i = 0; i < 5; ++i) {
         stream.writeBoolean(this.laneBlocked[i]);
         stream.writeBoolean(this.rivalActive[i]);
      }

      for(int i = 0; i < 35; ++i) {
         stream.writeBoolean(this.roadSegmentsOpen[i]);
         stream.writeBoolean(this.rivalDone[i]);
      }

      for(int i = 0; i < 6; ++i) {
         stream.writeBoolean(this.segmentFlags[0][i]);
         stream.writeBoolean(this.rivalFlags[0][i]);
      }

      for(int i = 0; i < 6; ++i) {
         stream.writeBoolean(this.segmentFlags[1][i]);
         stream.writeBoolean(this.rivalFlags[1][i]);
      }

      for(int i = 0; i < 6; ++i) {
         stream.writeBoolean(this.segmentFlags[2][i]);
         stream.writeBoolean(this.rivalFlags[2][i]);
      }

      for(int i = 0; i < 5; ++i) {
         stream.writeBoolean(this.laneFlags[0][i]);
      }

      for(int i = 0; i < 35; ++i) {
         stream.writeBoolean(this.laneFlags[1][i]);
      }

      for(int i = 0; i < 5; ++i) {
         stream.writeBoolean(this.laneFlags[2][i]);
      }

      for(int i = 0; i < 5; ++i) {
         stream.writeBoolean(this.laneFlags[3][i]);
      }

      for(int i = 0; i < 5; ++i) {
         stream.writeBoolean(this.laneFlags[4][i]);
      }

      // This value sits between the laneFlags rows and blockedLanes, and readState reads it back
      // at the same point.
      stream.writeBoolean(Display.engine.paused);

      for(int i = 0; i < 5; ++i) {
         stream.writeBoolean(this.blockedLanes[i]);
      }

      stream.writeInt(this.trackIndex);
      stream.writeBoolean(this.braking);

      for(int i = 0; i < 10; ++i) {
         stream.writeInt(this.levels[i]);
      }

      // The names, then the points, row by row like the levels above.
      for(int i = 0; i < 10; ++i) {
         stream.writeUTF(new String(this.names[i]));
      }

      for(int i = 0; i < 10; ++i) {
         stream.writeInt(this.scores[i]);
      }

      stream.writeBoolean(this.gearLocked);
      stream.writeBoolean(this.gearReady);
      stream.writeInt(this.gearTarget);

      // shownFlags are not saved; readState rebuilds them from unlockFlags.
      for(int i = 0; i < 31; ++i) {
         stream.writeBoolean(RaceScreen.unlockFlags[i]);
      }

      return true;
   }

   /**
    * Mirrors readExtra: flag 1, paused and visible (read back through their getters), the language
    * index, then 48 interleaved rival groups. Returns true whenever it finishes.
    */
   public final boolean writeExtra(DataOutputStream stream) throws IOException {
      stream.writeBoolean(Display.engine.hasFlag(1));
      stream.writeBoolean(Display.engine.getPaused());
      stream.writeBoolean(Display.engine.getVisible());
      stream.writeInt(TextLoader.langIndex);

      for(int i = 0; i < 48; ++i) {
         stream.writeInt(Display.engine.rivalDistances[i]);
         stream.writeInt(Display.engine.rivalLanes[i]);
         stream.writeInt(Display.engine.rivalTimes[i]);
         stream.writeInt(Display.engine.rivalScores[i]);
         stream.writeInt(Display.engine.rivalPositions[i]);
      }

      return true;
   }

   /**
    * Per-frame update. It derives a time step, runs queued load steps within a 100 ms budget, then
    * advances whatever the top screen needs. Loading screens 1, 2, 6, 7, 8, 11 and 12 return early
    * until getProgressScaled gives -4096. That happens only on the tick after the queue drains,
    * because queueSamples is cleared at the start of the first tick that finds the queue empty.
    * Every Throwable is caught and dropped, so a screen that fails simply runs again next frame.
    */
   public final void onTick(int frame) {
      // elapsed time since the previous frame, clamped to 0..250 ms
      long elapsed = this.currentTime - this.lastFrameTime;
      // With no history yet, the step is a nominal 125 ms. After teardown sets lastFrameTime to
      // the current time, currentTime is older, so the difference is negative and becomes 0: the
      // first tick after a resume moves nothing.
      if (this.lastFrameTime == 0L || this.currentTime == 0L) {
         elapsed = 125L;
      }

      if (elapsed < 0L) {
         elapsed = 0L;
      }

      if (elapsed > 250L) {
         elapsed = 250L;
      }

      // Example: a gap of 80 ms gives a step of 80, and a 400 ms stall is cut to 250.
      int step = (int)elapsed;
      this.frameAccum += step;
      // The timestamps shift only after the step is computed, so the step measures the gap between
      // the two previous ticks, one frame behind the current one.
      this.lastFrameTime = this.currentTime;
      this.currentTime = System.currentTimeMillis();

      try {
         if (this.queueCount > 0) {
            long start = System.currentTimeMillis();

            // run queued load steps for at most 100 ms per frame
            do {
               // At least one step runs per tick, even one that takes longer than 100 ms. The head
               // advances only after the step returns.
               this.runLoadStep(this.eventQueue[this.queueHead]);
               this.queueHead = (this.queueHead + 1) % this.eventQueue.length;
               // When the last step finishes, the array is dropped so queueSound allocates a fresh
               // one. queueSamples stays set until the next tick, so progress reads 4096 for one
               // more frame.
               if (--this.queueCount <= 0) {
                  this.queueCount = 0;
                  this.eventQueue = null;
                  break;
               }
            } while(System.currentTimeMillis() - start < 100L);
         } else {
            // Clearing the sample count here makes getProgressScaled return -4096, which lets the
            // waiting screens advance.
            this.queueSamples = 0;
         }

         switch(this.currentScreen()) {
         // Screen 0 is the stack's starting entry. It loads the first image, empties the map and
         // sprite caches, and moves to screen 1, whose screen change queues the start-up load
         // steps.
         case 0:
            ResourceLoader.loadImage("/iplay.png");
            TileMap.clearCache();
            AnimatedSprite.clearCache();
            this.setScreen(1);
            break;
         case 1:
         case 2:
         case 7:
            // Screens 1, 2 and 7 end the same way: syncFlags runs, then screen 3 opens, and
            // onScreenChange picks the menu mode from the screen just left (1 gives mode 0 or 1, 2
            // gives 6, 7 gives 8).
            if (this.getProgressScaled() != -4096) {
               return;
            }

            this.syncFlags();
            this.setScreen(3);

            // Stage texts come from three runs of text ids, one entry per gear step: names start
            // at 451, labels at 443 and hints at 447.
            for(int i = 0; i < RaceScreen.gearSteps.length; ++i) {
               this.stageNames[i] = DataLoader.getText(451 + i);
               this.stageLabels[i] = DataLoader.getText(443 + i);
               this.stageHints[i] = DataLoader.getText(447 + i);
            }
            break;
         // Screens 3, 4, 9 and 10 run update with the step; the race screen 5 runs updateRace
         // instead.
         case 3:
         case 9:
            this.update(step);
            break;
         case 4:
            this.update(step);
            break;
         case 5:
            this.updateRace(step);
            break;
         case 6:
            if (this.getProgressScaled() != -4096) {
               return;
            }

            // selectedIndex serves as a blink timer here. It rises by 125 per tick, so on the
            // fifth tick it reaches 625, wraps to 0 and flips pressedUp, which drawOverlay uses to
            // show or hide the prompt.
            this.selectedIndex += 125;
            if (this.selectedIndex >= 600) {
               this.selectedIndex = 0;
               this.pressedUp = !this.pressedUp;
            }

            // On the marked keys the race screen 5 opens. While isBusy is set and the car's
            // blockedLanes entry is clear, the menu screen 4 is pushed over the race with mode 36.
            // On the other paths pendingImage is dropped first.
            if (this.hasAnyMarked(16416)) {
               this.selectedIndex = 0;
               if (this.isBusy) {
                  if (this.blockedLanes[this.carType]) {
                     Display.engine.pendingImage = null;
                     this.setScreen(5);
                     return;
                  }

                  this.setScreen(5);
                  this.pushScreen(4);
                  this.setMode(36);
                  return;
               }

               Display.engine.pendingImage = null;
               this.setScreen(5);
               return;
            }
            break;
         case 8:
            // Screen 8 goes straight to screen 3 without syncFlags; onScreenChange then picks mode
            // 1.
            if (this.getProgressScaled() == -4096) {
               this.setScreen(3);
            }
            break;
         case 10:
            this.update(step);
            break;
         case 11:
            // Screen 11 returns to screen 10 once its load steps are done.
            if (this.getProgressScaled() != -4096) {
               return;
            }

            this.setScreen(10);
            break;
         case 12:
            if (this.getProgressScaled() != -4096) {
               return;
            }

            // After a race's load steps, screen 3 opens and the next menu mode is chosen. Four
            // trackState slot pairs and level 34 are checked in order, and the first match wins.
            // Slot 47 at value 6 also clears gearLocked.
            this.syncFlags();
            this.setScreen(3);
            if (this.isBusy) {
               boolean finishedTrack = false;
               if (this.trackState[21] == 6 && this.trackState[22] != 4) {
                  finishedTrack = true;
               } else if (this.trackState[33] == 6 && this.trackState[34] != 4) {
                  finishedTrack = true;
               } else if (this.trackState[42] == 6 && this.trackState[43] != 4) {
                  finishedTrack = true;
               } else if (this.trackState[47] == 6) {
                  finishedTrack = true;
                  Display.engine.gearLocked = false;
               } else if (Display.engine.playerLevel == 34) {
                  finishedTrack = true;
               }

               if (finishedTrack) {
                  // playerLevel 34 has its own branch. Screen 34 is shown until dialogOpen is set;
                  // after that the choice is between 31 and 33, based on slot 47. A beaten crew
                  // boss whose next crew is still to be picked (boosting) gets 33, which leads to 30.
                  if (Display.engine.playerLevel == 34) {
                     if (!RaceScreen.dialogOpen) {
                        this.setMode(34);
                        return;
                     }

                     if (this.trackState[47] != 6 && this.trackState[47] != 4) {
                        this.setMode(this.boosting ? 33 : 31);
                        return;
                     }

                     this.setMode(33);
                     return;
                  }

                  this.setMode(33);
                  return;
               }

               // With no finished track, the mode is 30 while boosting and 31 otherwise.
               if (this.boosting) {
                  this.setMode(30);
                  return;
               }

               this.setMode(31);
               return;
            }

            // When isBusy is clear, demo builds go to mode 6 and all others to mode 39.
            if (GameCanvasScreen.isDemoMode()) {
               this.setMode(6);
               return;
            }

            this.setMode(39);
            break;
         default:
            return;
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Paints the current screen. StatsCanvas.fps receives the current screen and
    * StatsCanvas.scrollX keeps the screen drawn last, so together they show when the display has
    * just changed. Loading and prompt screens draw a full 240x320 background, centred text, and
    * either the progress bar or the blinking prompt. Menu screens go to paintScreen and the race
    * goes to paintRace.
    */
   public final void drawOverlay(Graphics graphics) {
      int screen;
      StatsCanvas.fps = screen = this.currentScreen();
      // Both halves of this test need scrollX 12 and fps 3, whatever isBusy is. So the timer
      // resets on the first frame drawn on screen 3 after screen 12.
      if (!this.isBusy && StatsCanvas.scrollX == 12 && StatsCanvas.fps == 3 || this.isBusy && StatsCanvas.scrollX == 12 && StatsCanvas.fps == 3) {
         Display.engine.resetTimer();
      }

      StatsCanvas.scrollX = StatsCanvas.fps;
      switch(screen) {
      case 0:
         return;
      case 1:
      case 2:
      case 6:
      case 7:
      case 8:
      case 11:
      case 12:
         // Screen 1 gets a 0xFFFFFF background; all other loading screens get 0.
         if (screen != 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
         } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
         }

         // focusIndex is the prompt's top y: 275, unless the prompt would run off the bottom of
         // the screen.
         this.focusIndex = 275;
         int progress = this.getProgressScaled();
         int textBottom;
         if (screen == 6) {
            // The prompt's line count limits how far down the message may reach. Example: 2 prompt
            // lines at a 20-pixel line height give 274 - 2*20/2 = 254, and min(254, 274 - 20) =
            // 254.
            int promptLines = this.wrapText(DataLoader.getText(19), CharTable.createCharTable(), 0, 0, -1, false).length;
            int promptTop = 274 - promptLines * this.largeFont.getLineHeight() / 2;
            textBottom = Math.min(promptTop, 274 - this.largeFont.getLineHeight());
         } else {
            textBottom = 275;
         }

         if (screen == 6) {
            // The message is centred on y 160. Example: 5 lines at 20 pixels start at 160 - 2*20 =
            // 120 and end at 220, above the 254 limit, so they stay where they are.
            char[][] lines = this.wrapText(RaceScreen.lastMessage, null, 0, 0, -1, false);
            int half = lines.length / 2;
            int lineY = 160 - half * this.largeFont.getLineHeight();
            // move the text up when it would overlap the prompt
            if (lineY + lines.length * this.largeFont.getLineHeight() > textBottom) {
               // Otherwise the message is centred on half of textBottom instead.
               int middle = textBottom / 2;
               int halfLines = lines.length / 2;
               lineY = middle - halfLines * this.largeFont.getLineHeight();
            }

            BitmapFont font = this.largeFont;
            int drawn = 0;
            int index = 0;

            // The loop runs at least once, so wrapText must return one line or more. The x value
            // is (240 - width) >> 1, because subtraction binds tighter than the shift, which
            // centres each line drawn with anchor 20 (TOP|LEFT).
            while(true) {
               font.measureChars(lines[index]);
               if (graphics != null) {
                  graphics.setColor(0);
                  BitmapFont.drawOutlinedString(graphics, new String(lines[index]), 240 - StatsCanvas.defaultFont.stringWidth(new String(lines[index])) >> 1, lineY, 20);
               }

               lineY += font.getLineHeight();
               ++drawn;
               if (++index >= lines.length || drawn >= lines.length) {
                  break;
               }
            }
         }

         if (progress != -4096) {
            // loading progress bar
            if (screen == 1) {
               graphics.setColor(16735488);
            } else {
               graphics.setColor(16777215);
            }

            // The fill width is 164 * progress / 4096. With 14 steps queued and 7 done, progress
            // is 2048 and the bar is 82 pixels wide; at 4096 it fills all 164 pixels inside the
            // 167-wide frame.
            graphics.drawRect(36, 273, 167, 11);
            if (screen == 1) {
               graphics.setColor(16735488);
            } else {
               graphics.setColor(7763574);
            }

            graphics.fillRect(38, 275, 164 * progress >> 12, 8);
            if (screen != 1) {
               // Anchor 33 is BOTTOM|HCENTER at x 120. Screens 6 and 8 use text 51; the others use
               // 52.
               BitmapFont.drawOutlinedString(graphics, DataLoader.getText(screen != 6 && screen != 8 ? 52 : 51), 120, 272, 33);
            }
         } else if (this.pressedUp) {
            char[][] prompt = this.wrapText(DataLoader.getText(19), CharTable.createCharTable(), 0, 0, -1, false);
            int promptHeight = prompt.length * this.largeFont.getLineHeight();
            // Example: a 60-pixel prompt moves up to y 260, while a 40-pixel prompt stays at 275.
            this.focusIndex = Math.min(this.focusIndex, 320 - promptHeight);
            GameScreen2.paintWrapped(graphics, Display.engine.largeFont, prompt, 0, this.focusIndex, 240, 0, this.getStep(), true, true);
         }

         return;
      case 3:
      case 4:
      case 9:
      case 10:
         // Menu screens, including pause screen 9, are all drawn by paintScreen from board.
         Display.engine.paintScreen(graphics, this.board);
         return;
      case 5:
         this.paintRace(graphics);
         break;
      default:
         break;
      }
   }

   /**
    * Runs when the game pauses (hidden, or the MIDlet paused), before the loop waits. In a race it
    * opens the pause menu. In the listed menu modes it pushes pause screen 9 and remembers the
    * mode, and onScreenChange restores that mode when screen 9 is popped. Other menu modes hold
    * the timer instead.
    */
   public final void setup() {
      int screen;
      if ((screen = this.currentScreen()) != 6) {
         if (screen == 5) {
            this.finishStage();
         } else {
            int mode = this.mode;
            if (screen == 3 && (mode == 3 || mode == 5 || mode == 4 || mode == 1 || mode == 0)) {
               this.savedMode = mode;
               this.pushScreen(9);
               this.onShow();
               return;
            }

            // Screen 3 in any other mode sets StatsCanvas.shown, which makes resetTimer leave the
            // timer alone.
            if (screen == 3 && mode != 3 && mode != 5 && mode != 4 && mode != 1 && mode != 0) {
               StatsCanvas.shown = true;
            }
         }
      }

      this.onShow();
   }

   /**
    * Handles the cheat codes registered in runLoadStep. The race-ending codes act only while
    * stateId is 6. The others set or toggle flags directly.
    * As at a race's own finish, setState(7) banks the result (onRaceEnd).
    */
   public final void onCommand(String command) {
      if (command.equals("#7946")) {
         if (this.stateId == 6) {
            // Ends the race with raceResult 2, the player's rank at 0 and finishStage(true).
            this.raceResult = 2;
            this.setPlayerState(7);
            this.resetMotion(0, 0, 0);
            this.carRanks[0] = 0;
            this.finishStage(true);
            this.setState(7);
            return;
         }
      } else {
         if (command.equals("#6622")) {
            // Opens every lane, every road segment and all three segment-flag rows at once; the
            // matching rival arrays are left unchanged.
            for(int i = 0; i < 5; ++i) {
               this.laneBlocked[i] = true;
            }

            for(int i = 0; i < 35; ++i) {
               this.roadSegmentsOpen[i] = true;
            }

            for(int i = 0; i < 6; ++i) {
               this.segmentFlags[0][i] = true;
            }

            for(int i = 0; i < 6; ++i) {
               this.segmentFlags[1][i] = true;
            }

            for(int i = 0; i < 6; ++i) {
               this.segmentFlags[2][i] = true;
            }

            return;
         }

         if (command.equals("#1887")) {
            // Adds 1000 to racePoints each time the code is entered.
            this.racePoints += 1000;
            return;
         }

         if (command.equals("#5673")) {
            if (this.stateId == 6) {
               // The same ending as #7946, but with raceResult 3, rank 3 and finishStage(false).
               this.raceResult = 3;
               this.setPlayerState(7);
               this.resetMotion(0, 0, 0);
               this.carRanks[0] = 3;
               this.finishStage(false);
               this.setState(7);
               return;
            }
         } else {
            if (command.equals("#3727")) {
               // Each remaining code toggles one flag, except #2244, which only sets flashing.
               RaceScreen.demoMode = !RaceScreen.demoMode;
               return;
            }

            if (command.equals("#7898")) {
               this.wasPaused = !this.wasPaused;
               return;
            }

            if (command.equals("#2244")) {
               this.flashing = true;
               return;
            }

            if (command.equals("#7879")) {
               this.wasCrashed = !this.wasCrashed;
            }
         }
      }

   }

   /**
    * Fills sound slots from path/type pairs: entry i is a resource path, and slot i/2 receives its
    * Sound, so the ten named pairs fill slots 0 to 9. The `!= ""` test compares references; it
    * works because identical string literals are interned, so every blank entry is the same object
    * and is skipped. Filled slots are kept, and a resource that loads as null leaves its slot
    * empty. Step 3 must create the sounds array first.
    */
   private void loadSounds() {
      String[] entries = new String[]{"?07?", "audio/midi", "?06?", "audio/midi", "?012?", "audio/midi", "?04?", "audio/midi", "?05?", "audio/midi", "?08?", "audio/midi", "?09?", "audio/midi", "?010?", "audio/midi", "?011?", "audio/midi", "?04?", "audio/midi", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

      for(int i = 0; i < entries.length; i += 2) {
         if (entries[i] != "") {
            if (this.sounds[i / 2] == null) {
               byte[] data = ResourceLoader.loadBytes(entries[i]);
               int slot = i / 2;
               if (data != null) {
                  this.sounds[slot] = new Sound(data, 1);
                  this.volumes[slot] = 1;
               }
            }
         }
      }

   }

   /**
    * Replaces the top entry, then reports the change. onScreenChange runs after the stack is
    * updated, so currentScreen already returns the new screen inside it.
    */
   public final void setScreen(int screen) {
      int previous = this.stackValues[this.stackIndex];
      this.stackValues[this.stackIndex] = screen;
      this.onScreenChange(previous, screen);
   }

   /**
    * Pushes onto the ten-slot stack; the depth must stay below ten, or the write past index 9
    * throws.
    */
   public final void pushScreen(int screen) {
      int previous = this.stackValues[this.stackIndex];
      ++this.stackIndex;
      this.stackValues[this.stackIndex] = screen;
      this.onScreenChange(previous, screen);
   }

   /**
    * Drops the top entry and reports the change from it to the entry below, so it must follow a
    * push. The flag is not read. The popped value stays in the array until it is overwritten.
    */
   public final int popScreen(boolean unused) {
      --this.stackIndex;
      this.onScreenChange(this.stackValues[this.stackIndex + 1], this.stackValues[this.stackIndex]);
      return this.stackValues[this.stackIndex];
   }

   public final int currentScreen() {
      return this.stackValues[this.stackIndex];
   }

   /**
    * Reacts to entering a screen, using the previous screen id as context. Loading screens queue
    * load steps, the menu screen 3 picks its mode from the screen it came from, and the race
    * screens hand off to onKeyAction.
    */
   private void onScreenChange(int previous, int screen) {
      switch(screen) {
      case 1:
         // Start-up order matters: step 33 registers fonts before step 1 builds BitmapFonts with
         // those ids, and step 31 reads the extra record before step 0 loads text, so a saved
         // language index picks the text file. Step 31 is queued a second time after step 0.
         this.queueSound(33);
         this.queueSound(1);
         this.queueSound(2);
         this.queueSound(34);
         this.queueSound(31);
         this.queueSound(0);
         this.queueSound(31);
         this.queueSound(30);
         this.queueSound(32);
         this.queueSound(3);
         this.queueSound(5);
         this.queueSound(36);
         this.queueSound(38);
         this.queueSound(35);
         return;
      case 2:
      case 11:
      case 12:
         // Leaving a race screen (4, 5 or 6) resets the race first. Exceptions from those resets
         // are dropped, so the steps are still queued.
         if (previous == 4 || previous == 5 || previous == 6) {
            try {
               this.resetRace();
               this.reset();
            } catch (Exception ignored) {
            }
         }

         // Both arrays are cleared. Steps 5 and 36 then reload the level tables and scene
         // resources, and step 36 keeps any maps already loaded.
         this.nameChars = null;
         this.valueChars = null;
         this.queueSound(5);
         this.queueSound(36);
         return;
      case 3:
         if (previous == 2 || previous == 10) {
            this.setMode(6);
            return;
         }

         if (previous == 1) {
            if (TextLoader.langIndex == -1) {
               this.setMode(0);
               return;
            }

            this.setMode(1);
            return;
         }

         if (previous == 7) {
            this.setMode(8);
            return;
         }

         if (previous == 8) {
            this.setMode(1);
            return;
         }

         // Coming back from pause screen 9 restores the mode saved by setup; from unlisted screens
         // the mode is left as it is.
         if (previous == 9) {
            this.setMode(this.savedMode);
            return;
         }
         break;
      case 4:
         // Menu screen 4 gets mode 60 only when entered from screen 5 or 6, and onShow runs only
         // when the race screen 5 is the one left.
         if (previous != 5 && previous != 6) {
            break;
         }

         if (previous == 5) {
            this.onShow();
         }

         this.setMode(60);
         return;
      case 6:
         // Copies the slot tables, then falls through on purpose into case 5/10 to run onKeyAction.
         System.arraycopy(this.table[0], 0, this.slotX, 0, this.table[0].length);
         System.arraycopy(this.table[35], 0, this.slotY, 0, this.table[35].length);
         System.arraycopy(this.table[36], 0, this.slotSpeed, 0, this.table[36].length);
      case 5:
      case 10:
         this.onKeyAction(screen, previous);
         break;
      case 7:
      case 8:
         // A language change reloads the text (step 0) and then the level tables (step 5).
         this.queueSound(0);
         this.queueSound(5);
         return;
      case 9:
         // Pause screen 9 always shows mode 2.
         this.setMode(2);
         return;
      default:
         break;
      }

   }

   /**
    * Queues a load step id. On an empty queue a fresh 10-slot buffer is made and the progress
    * count restarts. On a running queue the new step also raises queueSamples, so the progress bar
    * can move back. Duplicates are allowed, and each one runs.
    */
   public final void queueSound(int step) {
      this.pendingFlag = false;
      if (this.queueCount == 0) {
         this.eventQueue = new int[10];
         this.queueHead = 0;
         this.queueSamples = 0;
      }

      int length = this.eventQueue.length;
      // grow the ring buffer, unrolling it from the head
      if (this.queueCount == length) {
         int tail = length - this.queueHead;
         int[] grown = new int[length + 10];
         System.arraycopy(this.eventQueue, this.queueHead, grown, 0, tail);
         System.arraycopy(this.eventQueue, 0, grown, tail, this.queueHead);
         this.eventQueue = grown;
         this.queueHead = 0;
         length += 10;
      }

      int slot = (this.queueHead + this.queueCount) % length;
      this.eventQueue[slot] = step;
      ++this.queueCount;
      ++this.queueSamples;
   }

   /**
    * Returns progress as a fraction of 4096 (done << 12 over queued), or -4096 when nothing has
    * been queued since the last clear. Example: 10 queued with 3 left gives (7 << 12) / 10 = 2867.
    */
   private int getProgressScaled() {
      if (this.queueSamples == 0) {
         return -4096;
      } else {
         int done = this.queueSamples - this.queueCount;
         return (done << 12) / this.queueSamples;
      }
   }

   /**
    * Maps a car number to its map slot. Below 30, five cars share one slot (car 12 gives 2). Cars
    * 30, 31 and 32 give 0, 1 and 2, car 33 gives 4 and car 34 gives 6; higher numbers give car -
    * 30.
    */
   public static int mapCarIndex(int car) {
      int index = car / 5;
      if (car >= 30) {
         index = car - 30;
         if (car == 33) {
            index = 4;
         } else if (car == 34) {
            index = 6;
         }
      }

      return index;
   }

   /**
    * Picks the bit used as the load mask. Example: car 12 gives 12 % 5 + 1 = 3, so loadCar uses
    * mask 8; every car from 30 up gives 6, which is mask 64.
    */
   public static int carSubIndex(int car) {
      int index = car % 5 + 1;
      if (car >= 30) {
         index = 6;
      }

      return index;
   }

   /**
    * Loads the map for a car into lightSources[mapCarIndex(car)]. When there is a previous car,
    * its slot is cleared and the caches are emptied before the new load. lightSources must already
    * exist; load step 36 creates it with seven slots.
    */
   public final void loadCar(int car, int previousCar) {
      int index = mapCarIndex(car);
      int mask = 1 << carSubIndex(car);
      if (previousCar != -1) {
         this.overlay = null;
         int previousIndex = mapCarIndex(previousCar);
         this.overlay = this.lightSources[previousIndex];
         // overlay still refers to the old map after its slot is cleared, so that map stays
         // reachable through overlay.
         Display.engine.unloadCar(previousIndex);
         TileMap.clearCache();
         AnimatedSprite.clearCache();
         System.gc();
      }

      switch(index) {
      case 0:
         this.lightSources[0] = TileMap.load("?10?", "/car2.png", mask);
         return;
      case 1:
         this.lightSources[1] = TileMap.load("?11?", "/car1.png", mask);
         return;
      case 2:
         this.lightSources[2] = TileMap.load("?12?", "/car3.png", mask);
         return;
      case 3:
         this.lightSources[3] = TileMap.load("?13?", "/car4.png", mask);
         return;
      case 4:
         this.lightSources[4] = TileMap.load("?14?", "/car5.png", mask);
         return;
      case 5:
         this.lightSources[5] = TileMap.load("?15?", "/car6.png", mask);
         return;
      case 6:
         // Slot 6 ignores the computed mask and loads with 0.
         this.lightSources[6] = TileMap.load("?16?", "?87?", 0);
         break;
      default:
         break;
      }
   }

   /**
    * Index -1 clears every slot; when the array is null, nothing happens.
    */
   public final void unloadCar(int index) {
      if (this.lightSources != null) {
         if (index == -1) {
            for(int i = 0; i < this.lightSources.length; ++i) {
               this.lightSources[i] = null;
            }

         } else {
            this.lightSources[index] = null;
         }
      }
   }

   /**
    * Runs one numbered load step for onTick's queue. Step 0 loads the text for the chosen
    * language, 1 sets up fonts, commands and the default tables, and 3 sets up sound. Steps 30 to
    * 33 load data, text and fonts; 36 and 38 load maps and the back buffer; 6 to 28 and 34 go to
    * handleState. Ids with no case do nothing. Returns true on every path; a throw reaches onTick,
    * and the same step stays queued.
    */
   private boolean runLoadStep(int step) {
      switch(step) {
      case 0: {
         TextLoader.loadLangFile();
         // With one language there is nothing to choose: it is taken, and menu 0 is not shown.
         if (TextLoader.langIndex == -1 && !DataLoader.hasMultipleLangs()) {
            TextLoader.langIndex = 0;
         }

         // Example: with language 2, the chars at charPairs[4] and [5] are inserted at index 6,
         // before the dot, giving "/text_" plus that pair plus ".utf8". Without charPairs the bare
         // name is kept.
         String path = "/text_.utf8";
         int page = 0;
         if (TextLoader.charPairs != null) {
            // An unset index (-1) uses language 0's pair.
            int lang = TextLoader.langIndex == -1 ? 0 : TextLoader.langIndex;
            StringBuffer buffer = new StringBuffer(path);
            int dot = path.lastIndexOf(46);
            // insert the two-letter language suffix before the extension
            path = buffer.insert(dot, TextLoader.charPairs != null ? new char[]{TextLoader.charPairs[lang << 1], TextLoader.charPairs[(lang << 1) + 1]} : null).toString();
         }

         char[][] strings = TextLoader.loadStrings(path, page);
         // pages is created on first use with one entry per gap between lineOffsets entries; this
         // step fills only page 0.
         if (TextLoader.pages == null) {
            TextLoader.pages = new char[TextLoader.lineOffsets == null ? 0 : TextLoader.lineOffsets.length - 1][][];
         }

         TextLoader.pages[page] = strings;
         this.load("?03?");
         break;
      }
      case 1: {
         // fixed-point square root table, built but never stored
         long[] sqrtTable = new long[257];
         sqrtTable[1] = 65536L;
         sqrtTable[2] = 92682L;
         sqrtTable[3] = 113512L;
         sqrtTable[4] = 131072L;
         sqrtTable[5] = 146543L;
         sqrtTable[6] = 160530L;
         sqrtTable[7] = 173392L;
         sqrtTable[8] = 185364L;
         sqrtTable[9] = 196608L;
         sqrtTable[10] = 207243L;
         sqrtTable[11] = 217358L;
         sqrtTable[12] = 227023L;
         sqrtTable[13] = 236293L;
         sqrtTable[14] = 245213L;
         sqrtTable[15] = 253820L;
         sqrtTable[16] = 262144L;
         sqrtTable[17] = 270212L;
         sqrtTable[18] = 278046L;
         sqrtTable[19] = 285665L;
         sqrtTable[20] = 293086L;
         sqrtTable[21] = 300324L;
         sqrtTable[22] = 307391L;
         sqrtTable[23] = 314300L;
         sqrtTable[24] = 321060L;
         sqrtTable[25] = 327680L;
         sqrtTable[26] = 334169L;
         sqrtTable[27] = 340535L;
         sqrtTable[28] = 346784L;
         sqrtTable[29] = 352922L;
         sqrtTable[30] = 358955L;
         sqrtTable[31] = 364889L;
         sqrtTable[32] = 370728L;
         sqrtTable[33] = 376476L;
         sqrtTable[34] = 382137L;
         sqrtTable[35] = 387716L;
         sqrtTable[36] = 393216L;
         sqrtTable[37] = 398640L;
         sqrtTable[38] = 403991L;
         sqrtTable[39] = 409272L;
         sqrtTable[40] = 414486L;
         sqrtTable[41] = 419635L;
         sqrtTable[42] = 424722L;
         sqrtTable[43] = 429748L;
         sqrtTable[44] = 434717L;
         sqrtTable[45] = 439629L;
         sqrtTable[46] = 444487L;
         sqrtTable[47] = 449292L;
         sqrtTable[48] = 454047L;
         sqrtTable[49] = 458752L;
         sqrtTable[50] = 463410L;
         sqrtTable[51] = 468021L;
         sqrtTable[52] = 472587L;
         sqrtTable[53] = 477109L;
         sqrtTable[54] = 481589L;
         sqrtTable[55] = 486028L;
         sqrtTable[56] = 490427L;
         sqrtTable[57] = 494786L;
         sqrtTable[58] = 499107L;
         sqrtTable[59] = 503392L;
         sqrtTable[60] = 507640L;
         sqrtTable[61] = 511853L;
         sqrtTable[62] = 516031L;
         sqrtTable[63] = 520176L;
         sqrtTable[64] = 524288L;
         sqrtTable[65] = 528368L;
         sqrtTable[66] = 532417L;
         sqrtTable[67] = 536435L;
         sqrtTable[68] = 540424L;
         sqrtTable[69] = 544383L;
         sqrtTable[70] = 548314L;
         sqrtTable[71] = 552216L;
         sqrtTable[72] = 556091L;
         sqrtTable[73] = 559940L;
         sqrtTable[74] = 563762L;
         sqrtTable[75] = 567558L;
         sqrtTable[76] = 571330L;
         sqrtTable[77] = 575076L;
         sqrtTable[78] = 578798L;
         sqrtTable[79] = 582497L;
         sqrtTable[80] = 586172L;
         sqrtTable[81] = 589824L;
         sqrtTable[82] = 593454L;
         sqrtTable[83] = 597061L;
         sqrtTable[84] = 600647L;
         sqrtTable[85] = 604212L;
         sqrtTable[86] = 607756L;
         sqrtTable[87] = 611279L;
         sqrtTable[88] = 614782L;
         sqrtTable[89] = 618265L;
         sqrtTable[90] = 621729L;
         sqrtTable[91] = 625174L;
         sqrtTable[92] = 628599L;
         sqrtTable[93] = 632006L;
         sqrtTable[94] = 635395L;
         sqrtTable[95] = 638766L;
         sqrtTable[96] = 642119L;
         sqrtTable[97] = 645455L;
         sqrtTable[98] = 648773L;
         sqrtTable[99] = 652075L;
         sqrtTable[100] = 655360L;
         sqrtTable[101] = 658629L;
         sqrtTable[102] = 661881L;
         sqrtTable[103] = 665118L;
         sqrtTable[104] = 668339L;
         sqrtTable[105] = 671544L;
         sqrtTable[106] = 674734L;
         sqrtTable[107] = 677910L;
         sqrtTable[108] = 681070L;
         sqrtTable[109] = 684216L;
         sqrtTable[110] = 687347L;
         sqrtTable[111] = 690465L;
         sqrtTable[112] = 693568L;
         sqrtTable[113] = 696657L;
         sqrtTable[114] = 699733L;
         sqrtTable[115] = 702795L;
         sqrtTable[116] = 705844L;
         sqrtTable[117] = 708880L;
         sqrtTable[118] = 711903L;
         sqrtTable[119] = 714913L;
         sqrtTable[120] = 717911L;
         sqrtTable[121] = 720896L;
         sqrtTable[122] = 723869L;
         sqrtTable[123] = 726829L;
         sqrtTable[124] = 729778L;
         sqrtTable[125] = 732715L;
         sqrtTable[126] = 735640L;
         sqrtTable[127] = 738553L;
         sqrtTable[128] = 741455L;
         sqrtTable[129] = 744346L;
         sqrtTable[130] = 747225L;
         sqrtTable[131] = 750094L;
         sqrtTable[132] = 752951L;
         sqrtTable[133] = 755798L;
         sqrtTable[134] = 758634L;
         sqrtTable[135] = 761460L;
         sqrtTable[136] = 764275L;
         sqrtTable[137] = 767079L;
         sqrtTable[138] = 769874L;
         sqrtTable[139] = 772658L;
         sqrtTable[140] = 775432L;
         sqrtTable[141] = 778197L;
         sqrtTable[142] = 780952L;
         sqrtTable[143] = 783697L;
         sqrtTable[144] = 786432L;
         sqrtTable[145] = 789158L;
         sqrtTable[146] = 791875L;
         sqrtTable[147] = 794582L;
         sqrtTable[148] = 797280L;
         sqrtTable[149] = 799969L;
         sqrtTable[150] = 802649L;
         sqrtTable[151] = 805320L;
         sqrtTable[152] = 807982L;
         sqrtTable[153] = 810636L;
         sqrtTable[154] = 813280L;
         sqrtTable[155] = 815917L;
         sqrtTable[156] = 818544L;
         sqrtTable[157] = 821164L;
         sqrtTable[158] = 823775L;
         sqrtTable[159] = 826378L;
         sqrtTable[160] = 828972L;
         sqrtTable[161] = 831559L;
         sqrtTable[162] = 834137L;
         sqrtTable[163] = 836708L;
         sqrtTable[164] = 839270L;
         sqrtTable[165] = 841825L;
         sqrtTable[166] = 844372L;
         sqrtTable[167] = 846912L;
         sqrtTable[168] = 849444L;
         sqrtTable[169] = 851968L;
         sqrtTable[170] = 854485L;
         sqrtTable[171] = 856994L;
         sqrtTable[172] = 859497L;
         sqrtTable[173] = 861991L;
         sqrtTable[174] = 864479L;
         sqrtTable[175] = 866960L;
         sqrtTable[176] = 869433L;
         sqrtTable[177] = 871900L;
         sqrtTable[178] = 874359L;
         sqrtTable[179] = 876812L;
         sqrtTable[180] = 879258L;
         sqrtTable[181] = 881697L;
         sqrtTable[182] = 884129L;
         sqrtTable[183] = 886555L;
         sqrtTable[184] = 888974L;
         sqrtTable[185] = 891386L;
         sqrtTable[186] = 893792L;
         sqrtTable[187] = 896191L;
         sqrtTable[188] = 898584L;
         sqrtTable[189] = 900971L;
         sqrtTable[190] = 903351L;
         sqrtTable[191] = 905726L;
         sqrtTable[192] = 908093L;
         sqrtTable[193] = 910455L;
         sqrtTable[194] = 912811L;
         sqrtTable[195] = 915160L;
         sqrtTable[196] = 917504L;
         sqrtTable[197] = 919842L;
         sqrtTable[198] = 922173L;
         sqrtTable[199] = 924499L;
         sqrtTable[200] = 926819L;
         sqrtTable[201] = 929133L;
         sqrtTable[202] = 931442L;
         sqrtTable[203] = 933744L;
         sqrtTable[204] = 936041L;
         sqrtTable[205] = 938333L;
         sqrtTable[206] = 940619L;
         sqrtTable[207] = 942899L;
         sqrtTable[208] = 945174L;
         sqrtTable[209] = 947443L;
         sqrtTable[210] = 949707L;
         sqrtTable[211] = 951965L;
         sqrtTable[212] = 954219L;
         sqrtTable[213] = 956466L;
         sqrtTable[214] = 958709L;
         sqrtTable[215] = 960946L;
         sqrtTable[216] = 963179L;
         sqrtTable[217] = 965406L;
         sqrtTable[218] = 967627L;
         sqrtTable[219] = 969844L;
         sqrtTable[220] = 972056L;
         sqrtTable[221] = 974263L;
         sqrtTable[222] = 976464L;
         sqrtTable[223] = 978661L;
         sqrtTable[224] = 980853L;
         sqrtTable[225] = 983040L;
         sqrtTable[226] = 985222L;
         sqrtTable[227] = 987399L;
         sqrtTable[228] = 989572L;
         sqrtTable[229] = 991740L;
         sqrtTable[230] = 993903L;
         sqrtTable[231] = 996061L;
         sqrtTable[232] = 998215L;
         sqrtTable[233] = 1000364L;
         sqrtTable[234] = 1002508L;
         sqrtTable[235] = 1004648L;
         sqrtTable[236] = 1006783L;
         sqrtTable[237] = 1008914L;
         sqrtTable[238] = 1011040L;
         sqrtTable[239] = 1013162L;
         sqrtTable[240] = 1015279L;
         sqrtTable[241] = 1017392L;
         sqrtTable[242] = 1019501L;
         sqrtTable[243] = 1021605L;
         sqrtTable[244] = 1023705L;
         sqrtTable[245] = 1025801L;
         sqrtTable[246] = 1027892L;
         sqrtTable[247] = 1029979L;
         sqrtTable[248] = 1032062L;
         sqrtTable[249] = 1034141L;
         sqrtTable[250] = 1036215L;
         sqrtTable[251] = 1038286L;
         sqrtTable[252] = 1040352L;
         sqrtTable[253] = 1042414L;
         sqrtTable[254] = 1044472L;
         sqrtTable[255] = 1046526L;
         sqrtTable[256] = 1048576L;
         // The shared Random is created once and reseeded from the clock each time this step runs.
         long seed = System.currentTimeMillis();
         if (RandomUtil.random == null) {
            RandomUtil.random = new Random(0L);
         }

         RandomUtil.random.setSeed(seed);
         this.initialize();

         try {
            Image splash = Image.createImage("/splash.png");
            this.splashImage = splash;
         } catch (Exception ignored) {
         }

         try {
            Image licensor = Image.createImage("/licensor.png");
            this.cachedBackground = licensor;
         } catch (Exception ignored) {
         }

         // An empty saveText lets writeState write an empty string before any save has been read.
         this.setSaveText(new char[0]);
         boolean flag = false;
         this.setFlag(1, flag);
         this.addCommand("#7946");
         this.addCommand("#5673");
         this.addCommand("#6622");
         this.addCommand("#1887");
         this.addCommand("#3727");
         this.addCommand("#7898");
         this.addCommand("#2244");
         this.addCommand("#7879");
         this.init();
         this.maxTextLength = 5;
         new BitmapFont(72);
         new BitmapFont(72);
         // Font ids 72, 41, 40 and 9 are the ids that step 33 registers glyph sets for.
         BitmapFont large = new BitmapFont(72);
         this.largeFont = large;
         new BitmapFont(41);
         BitmapFont menu = new BitmapFont(40);
         this.menuFont = menu;
         BitmapFont small = new BitmapFont(9);
         this.smallFont = small;
         // names is created before insertScore runs. The default table holds ten levels from 26
         // down to 3 and ten scores from 50000 down to 3000, inserted best first.
         char[][] names = new char[10][];
         this.names = names;
         this.setLevels(new int[10]);
         this.levels[0] = 26;
         this.levels[1] = 22;
         this.levels[2] = 21;
         this.levels[3] = 19;
         this.levels[4] = 17;
         this.levels[5] = 14;
         this.levels[6] = 12;
         this.levels[7] = 9;
         this.levels[8] = 6;
         this.levels[9] = 3;
         this.setScores(new int[10]);
         this.insertScore("ACE ".toCharArray(), 50000);
         this.insertScore("MAX ".toCharArray(), 40000);
         this.insertScore("ZIP ".toCharArray(), 35000);
         this.insertScore("JET ".toCharArray(), 30000);
         this.insertScore("FOX ".toCharArray(), 25000);
         this.insertScore("SKY ".toCharArray(), 20000);
         this.insertScore("VAN ".toCharArray(), 15000);
         this.insertScore("BUG ".toCharArray(), 10000);
         this.insertScore("OWL ".toCharArray(), 5000);
         this.insertScore("ELK ".toCharArray(), 3000);
         break;
      }
      case 2:
         this.initScreen();
         break;
      case 5:
         // Runs after loading a save, a language change or a race: it reloads the level's unlock
         // table and the stage tables, and keeps the progress that initScreen would reset.
         this.checkLicense();
         break;
      case 3: {
         // The descriptor array has 36 entries, giving 18 slots. sounds and volumes are created
         // before loadSounds, which fills only the slots it finds empty.
         int count = new String[]{"?07?", "audio/midi", "?06?", "audio/midi", "?012?", "audio/midi", "?04?", "audio/midi", "?05?", "audio/midi", "?08?", "audio/midi", "?09?", "audio/midi", "?010?", "audio/midi", "?011?", "audio/midi", "?04?", "audio/midi", "", "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav"}.length / 2;
         this.sounds = new Sound[count];
         this.volumes = new byte[count];
         // -1 means no sound is current.
         this.currentSound = -1;
         this.currentPriority = 0;
         this.soundBank = new SoundPlayer();
         SoundPlayer.loadMusic();
         this.loadSounds();
         break;
      }
      case 6:
      case 7:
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
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 34:
         // Each of these ids is passed unchanged to handleState.
         this.handleState(step);
         break;
      case 30:
         this.loadAll();
         break;
      case 31: {
         byte[] data;
         // If the record is absent, nothing is read. A read error is dropped and any values read
         // before it stay. dirty is set either way.
         if ((data = PersistentData.readRecord("b")) != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(input);

            try {
               try {
                  this.readExtra(stream);
               } finally {
                  stream.close();
               }
            } catch (Exception ignored) {
            }
         }

         this.dirty = true;
         break;
      }
      case 32:
         // The getters return these arrays. introText, pageText and bodyText use lookup id 78;
         // helpText, hintText and noteText use 71.
         this.introText = TextLoader.lookupChars(78);
         this.helpText = TextLoader.lookupChars(71);
         this.pageText = TextLoader.lookupChars(78);
         this.bodyText = TextLoader.lookupChars(78);
         this.titleText = TextLoader.lookupChars(77);
         this.footerText = TextLoader.lookupChars(72);
         this.creditsText = TextLoader.lookupChars(69);
         this.hintText = TextLoader.lookupChars(71);
         this.noteText = TextLoader.lookupChars(71);
         this.extraText = TextLoader.lookupChars(74);
         this.finalText = TextLoader.lookupChars(75);
         break;
      case 33: {
         // Registers each glyph set under the id that step 1 passes to new BitmapFont, so this
         // step must run before step 1.
         BitmapFont.registerGlyphSet(new int[]{72}, "/fontbigwhite_enfritdees.font", "/fontbigwhite_enfritdees.png");
         BitmapFont.registerGlyphSet(new int[]{40}, "/fontkudos_enfritdees.font", "/fontkudos_enfritdees.png");
         BitmapFont.registerGlyphSet(new int[]{41}, "/fontspeed_enfritdees.font", "/fontspeed_enfritdees.png");
         BitmapFont.registerGlyphSet(new int[]{9}, "/fontbigmenu_enfritdees.font", "/fontbigmenu_enfritdees.png");
         BitmapFont header = new BitmapFont(72);
         this.font = header;
         break;
      }
      case 36:
         // Maps load only once. Later runs of this step, queued by screens 2, 11 and 12, only
         // clear the 240x319 back buffer to 0.
         if (this.sceneLayer == null) {
            this.sceneLayer = TileMap.load("?20?", "?22?", -1);
         }

         if (this.hud == null) {
            this.hud = TileMap.load("/menu.uspac", "/meniubg.png", -1);
         }

         if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(240, 319);
            this.backGraphics = this.backBuffer.getGraphics();
         }

         this.backGraphics.setColor(0);
         this.backGraphics.fillRect(0, 0, 240, 319);
         // Seven slots, one for each value mapCarIndex returns for cars 0 to 34.
         if (this.lightSources == null) {
            this.lightSources = new TileMap[7];
         }
         break;
      case 38:
         this.headlight = TileMap.load("?21?", "?23?", -1);
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Builds the layout state for a menu id on the current screen. Screens 1, 2, 3, 11 and 12 use
    * buildMenu, screens 4 and 6 use buildScreen, and pause screen 9 builds a title with one entry.
    * The result, null for unlisted screens, goes through updateLayout before it is returned.
    */
   public final ScriptState screenFor(int id, int command, int extra) {
      int screen = this.currentScreen();
      ScriptState state = null;
      if (screen != 1 && screen != 2 && screen != 12 && screen != 3 && screen != 11) {
         if (screen != 4 && screen != 6) {
            if (screen == 9) {
               this.configureLayout(2, 2, DataLoader.getText(54), null, -3, null, -3);
               this.addSegment(2, 0, DataLoader.getText(19), CharTable.createCharTable(), -1);
               state = this.finishLayout();
            } else if (screen == 5 || screen == 10) {
               if (id != 6) {
                  // state is still null here
                  this.nameChars = state.getFirst();
                  this.valueChars = state.getSecond();
               }

               state = null;
            }
         } else {
            state = this.buildScreen(id, command);
         }
      } else {
         state = this.buildMenu(id, command);
      }

      this.updateLayout(state, command, extra);
      return state;
   }

   /**
    * Acts on a chosen menu entry according to the screen. Screens 3 and 4 go to their handlers.
    * Any choice on pause screen 9 pops it, which restores the saved mode. Screen 10 handles four
    * command ids itself.
    */
   public final void paintMenu(ScriptState state, int command) {
      int screen;
      if ((screen = this.currentScreen()) == 3) {
         this.onMenuSelected(state, command);
      } else if (screen == 4) {
         this.onMenuCommand(state, command);
      } else if (screen == 9) {
         this.popScreen(true);
      } else if (screen == 10) {
         switch(command) {
         case 68:
            this.setMode(69);
            return;
         case 69:
            return;
         case 72:
            // Setting screen 3 from screen 10 already sets mode 6 in onScreenChange; the next call
            // sets it again.
            Display.engine.setScreen(3);
            this.setMode(6);
            break;
         case 73:
            return;
         default:
            break;
         }
      }

   }

   /**
    * Forwards value changes only on screens 3 and 4; all other screens ignore them.
    */
   public final void onMenuValue(ScriptState state, int command, Object value) {
      int screen;
      if ((screen = this.currentScreen()) == 3) {
         this.onMenuEvent(state, command, value);
      } else if (screen == 4) {
         this.onEvent(command, value);
      }

   }

   public final int getSoftKeyHeight() {
      return this.smallFont.getCharHeight();
   }

   /**
    * Draws the soft-key labels on the bottom edge: the left label at x 0 with anchor 68
    * (BASELINE|LEFT) and the right label at x 240 with anchor 72 (BASELINE|RIGHT).
    * hideRightSoftKey drops the right label.
    */
   public final void drawSubtitles(Graphics graphics, char[] left, char[] right) {
      BitmapFont font = this.smallFont;
      StatsCanvas.defaultFont.getHeight();
      if (Display.engine.hideRightSoftKey) {
         right = null;
      }

      graphics.setColor(0);
      if (left != null) {
         if (left == this.footerText) {
            graphics.fillRect(0, 320, 0, 0);
         }

         font.drawString(graphics, new String(left), 0, 320, 68);
      }

      if (right != null) {
         if (right == this.footerText) {
            graphics.fillRect(240, 320, 0, 0);
         }

         font.drawString(graphics, new String(right), 240, 320, 72);
      }

   }

   protected final char[] getHelpText() {
      return this.helpText;
   }

   protected final char[] getNoteText() {
      return this.noteText;
   }

   protected final char[] getTitleText() {
      return this.titleText;
   }

   protected final char[] getIntroText() {
      return this.introText;
   }

   protected final char[] getHintText() {
      return this.hintText;
   }

   protected final char[] getPageText() {
      return this.pageText;
   }

   protected final char[] getBodyText() {
      return this.bodyText;
   }

   protected final char[] getFooterText() {
      return this.footerText;
   }

   /**
    * Keeps saveText and the inherited text pointing at the same array, so a change made through
    * one is seen through the other.
    */
   protected final void setSaveText(char[] text) {
      this.saveText = text;
      this.text = text;
   }

   protected final char[] getCreditsText() {
      return this.creditsText;
   }

   protected final char[] getFinalText() {
      return this.finalText;
   }

   protected final char[] getExtraText() {
      return this.extraText;
   }

   public final char[] getTopMarker() {
      return TOP_MARKER;
   }

   public final char[] getBottomMarker() {
      return BOTTOM_MARKER;
   }

   public final char[] getDefaultName() {
      return "0".toCharArray();
   }

   /**
    * The countdown is over and the race runs: its music starts.
    */
   public final void clearCountdown() {
      this.onSound();
   }

   /**
    * Leaving the in-race menus: the menu screen 4, pushed over the race, is popped, so the race
    * screen 5 is on top again for the screen change that follows (or for the race to go on).
    */
   public final void setTransition(boolean on) {
      if (on) {
         this.popScreen(true);
      }
   }

   /**
    * A finished race leaves its menus the same way before the next screen replaces the race.
    */
   public final void setCompleted(boolean done) {
      this.setTransition(done);
   }

   /**
    * Back in the race from the pause menu: its music plays again.
    */
   public final void resumeGame() {
      this.onSound();
   }

   /**
    * A new game starts without the last game's popups: the queue is emptied and none is shown.
    */
   public final void refreshAchievements() {
      while(RaceScreen.achievementQueue.count > 0) {
         RaceScreen.achievementQueue.pop();
      }

      this.popupActive = false;
   }

   /**
    * Runs when play resumes. Restarting lastFrameTime makes the next onTick step 0 rather than the
    * length of the pause. On screen 3 in mode 6 with flag 1 set, the timer is reset too.
    */
   public final void teardown() {
      this.lastFrameTime = System.currentTimeMillis();
      if (this.currentScreen() == 3 && Display.engine.mode == 6) {
         if (this.hasFlag(1)) {
            this.resetTimer();
         }
      }

   }

   /**
    * Syncs race flags first when in race mode, then runs saveCore and saveExtra, both with -1.
    */
   public final void onStop() {
      if (this.isRaceMode()) {
         this.syncFlags();
      }

      this.saveCore(-1);
      this.saveExtra(-1);
   }

   /**
    * Replays activeSound only while stateId is 6 and a sound is set; the volume is reset before
    * the sound plays.
    */
   public final void onSound() {
      if (this.stateId == 6 && this.activeSound != -1) {
         this.onShow();
         this.resetVolume(8, this.activeSound, -1L);
         this.playSound(this.activeSound, 1);
      }

   }

   public final void stopSound() {
      if (this.activeSound != -1) {
         this.stopSound(this.activeSound);
      }
   }

   /**
    * The timer is not reset while StatsCanvas.shown is set.
    */
   public final void resetTimer() {
      if (!StatsCanvas.shown) {
         this.timerTicks = 0;
      }

   }

   /**
    * Moving onto certain entries switches the mode at once: ids 21, 20, 22, 15, 18, 6 and 16 on
    * screens 1, 2, 3 and 12, and ids 21, 20 and 85 on screens 4 and 6. Other screens ignore
    * highlights.
    */
   public final void onMenuHighlight(ScriptState state, int command) {
      int screen;
      if ((screen = this.currentScreen()) != 1 && screen != 2 && screen != 12 && screen != 3) {
         if (screen == 4 || screen == 6) {
            if (command == 21 || command == 20 || command == 85) {
               this.setMode(command);
            }
         }
      } else {
         if (command == 21 || command == 20 || command == 22 || command == 15 || command == 18 || command == 6 || command == 16) {
            this.setMode(command);
         }
      }

   }

   /**
    * Starts a new game. Resources are released; counters, flags and progress are zeroed; and
    * routeTable is rebuilt as three zeroed rows of 48. saveCore(1) then runs with the cleared
    * state before loadAll and initScreen.
    */
   protected final void resetGame() {
      RaceScreen.dialogOpen = false;
      this.releaseResources();
      System.gc();
      this.loaded = false;
      this.pausedFlag = false;
      this.crashedFlag = false;
      this.wonFive = 0;
      this.wonThree = 0;
      this.wonFour = 0;
      this.wonIdle = 0;
      this.wonTwo = 0;

      for(int i = 0; i < RaceScreen.gearSteps.length; ++i) {
         this.stageNames[i] = DataLoader.getText(451 + i);
         this.stageLabels[i] = DataLoader.getText(443 + i);
         this.stageHints[i] = DataLoader.getText(447 + i);
      }

      this.paused = false;
      this.gearLocked = false;
      // Display.engine is this instance, set in the constructor, so these writes clear this
      // object's own values.
      Display.engine.playerLevel = 0;
      Display.engine.playerPoints = 0;
      Display.engine.racePoints = 0;
      Display.engine.finished = false;

      for(int i = 0; i < 5; ++i) {
         Display.engine.distanceLeft[i] = 0;
         Display.engine.lapTimes[0][i] = 0;
         Display.engine.lapTimes[1][i] = 0;
         Display.engine.lapTimes[2][i] = 0;
      }

      Display.engine.selectedGear = 0;
      Display.engine.routeTable = null;
      Display.engine.routeTable = new int[3][];

      for(int i = 0; i < 3; ++i) {
         Display.engine.routeTable[i] = new int[48];

         for(int j = 0; j < 48; ++j) {
            Display.engine.routeTable[i][j] = 0;
         }
      }

      this.saveCore(1);
      this.loadAll();
      this.initScreen();

      // initScreen blanked the crew names filled in above
      for(int i = 0; i < RaceScreen.gearSteps.length; ++i) {
         this.stageNames[i] = DataLoader.getText(451 + i);
         this.stageLabels[i] = DataLoader.getText(443 + i);
         this.stageHints[i] = DataLoader.getText(447 + i);
      }
   }

}
