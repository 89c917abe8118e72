/*
 * Runs the frame loop: each pass applies any debug code matched by dispatchKey, ages key states,
 * calls onTick with 125, repaints synchronously, handles the lock/state handshake, then sleeps
 * until 125 ms have passed since the last frame. paint draws the subclass screen through
 * drawOverlay, then the overlay lines held in messages. dispatchKey only records a matched command
 * index in pendingIndex; run acts on it and resets it to -1.
 */
package unnamed;

import com.ixtatec.game.Gamelet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas running the main loop, with a key-code debug overlay:
 * typed codes (#7377, #3767, #2006) toggle an FPS counter and a
 * memory readout, or are passed to onCommand.
 */
public abstract class StatsCanvas extends BaseCanvas {
    
    /**
     * Overlay rows: 0 frames per second, 1 free memory, 2 total memory; a null entry hides that
     * row.
     */
    private char[][] messages;
    /**
     * Index into commands of the last matched code, or -1 when none is waiting.
     */
    private int pendingIndex = -1;
    /**
     * Length of the longest command; digits typed past this length clear the buffer.
     */
    private int maxWidth = 0;
    private StringBuffer inputBuffer;
    private Vector commands = new Vector();
    public BitmapFont font;
    public static Font defaultFont;

    static {
        // System face, plain style, small size.
        defaultFont = Font.getFont(0, 0, 8);
    }

    // static state fields
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static boolean shown = false;
    public static int fps = 0;
    public static int memoryUsed = 0;
    public static int memoryFree = 0;
    public static Image background = null;
    public static int selected = -1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public int frameCount;

    // timing
    private long lastFrameTime;

    public StatsCanvas() {
        this.messages = new char[3][];
        this.initKeyArrays();
        // Order matters: index 0 toggles the FPS row, index 2 toggles the memory rows, and any
        // other index goes to onCommand.
        this.addCommand("#7377");
        this.addCommand("#3767");
        this.addCommand("#2006");
        this.running = true;
    }

    public final void addCommand(String cmd) {
        this.commands.addElement(cmd);
        this.maxWidth = Math.max(cmd.length(), this.maxWidth);
    }

    public abstract void onCommand(String cmd);

    final void dispatchKey(int key) {
        int idx;
        // Key 35 ('#') always starts a fresh buffer, so every code begins with '#'.
        if (key == 35) {
            this.inputBuffer = new StringBuffer();
        }
        if (this.inputBuffer != null) {
            // By operator precedence the length limit applies only to digits; '*' (42) and '#' are
            // appended at any length. Any other key clears the buffer. Example: #, 7, 3, 7, 7
            // builds "#7377", which matches index 0.
            if (this.inputBuffer.length() < this.maxWidth && key >= 48 && key <= 57 || key == 42 || key == 35) {
                this.inputBuffer.append((char) key);
                if ((idx = this.commands.indexOf(this.inputBuffer.toString())) != -1) {
                    // The buffer is dropped on a match, so the next code needs a new '#'.
                    this.inputBuffer = null;
                    this.pendingIndex = idx;
                }
            } else {
                this.inputBuffer = null;
            }
        }
    }

    public final synchronized void paint(Graphics g) {
        // delegate game drawing to subclass
        this.drawOverlay(g);

        // draw stats overlay
        if ((this.messages[0] != null || this.messages[2] != null) && this.font != null) {
            char[] c;
            int w;
            int lineH;
            int y;
            int i;
            // Clip is reset to a fixed 240x320 area, whatever drawOverlay left set.
            g.setClip(0, 0, 240, 320);
            lineH = this.font.getLineHeight() + 1;
            y = 0;
            for (i = 0; i < 3; i++) {
                if ((c = this.messages[i]) != null) {
                    w = this.font.measureRange(c, 0, c.length);
                    // Each row gets a 0xFF00FF background as wide as its text, then black text
                    // anchored at 20 (TOP | LEFT).
                    g.setColor(16711935);
                    g.fillRect(0, y, w, lineH);
                    g.setColor(0);
                    this.font.drawRange(g, c, 0, c.length, 0, y, 20);
                }
                // y advances for null rows as well, so each message keeps its own row.
                y += lineH;
            }
        }
    }

    /**
     * Draws the game screen; called from paint before the overlay.
     */
    public abstract void drawOverlay(Graphics g);

    /**
     * Master loop — runs until running == false.
     */
    @Override
    public final void run() {
        this.initKeyArrays();
        this.lastFrameTime = System.currentTimeMillis();
        long lastFpsTime = System.currentTimeMillis();
        int frames = 0;
        while (this.running) {
            if (this.pendingIndex != -1) {
                if (this.pendingIndex == 0) {
                    // "N/A" is shown until the first one-second sample replaces it.
                    this.messages[0] = this.messages[0] == null ? "N/A".toCharArray() : null;
                } else if (this.pendingIndex == 2) {
                    // Rows 1 and 2 share one array until the memory readout below overwrites both.
                    this.messages[2] = this.messages[1] = this.messages[2] == null ? "N/A".toCharArray() : null;
                } else {
                    this.onCommand((String) this.commands.elementAt(this.pendingIndex));
                }
                this.pendingIndex = -1;
            }

            // key edge detection
            synchronized (this.keyLock) {
                // Snapshots the states into prevKeyState before ageing them: 3 and 7 become 0, any
                // other nonzero value gains bit 4 (1 becomes 5), and zero stays zero.
                System.arraycopy(this.keyState, 0, this.prevKeyState, 0, 23);
                for (int i = 0; i < 23; i++) {
                    if (this.keyState[i] == 7 || this.keyState[i] == 3) {
                        this.keyState[i] = 0;
                        continue;
                    }
                    if (this.keyState[i] == 0) continue;
                    this.keyState[i] = (byte) (this.keyState[i] | 4);
                }
            }
            // The fixed step of 125 ms matches the period the sleep loop below aims for.
            this.tick(250 / 2);
            this.repaint();
            // Blocks until the queued paint has run, so the frame is drawn before the handshake
            // and the sleep.
            this.serviceRepaints();
            frames++;
            ++this.frameCount;
            boolean skipEmptySleep;
            synchronized (this.lock) {
                // In state 1 the loop draws, sets state 2 and waits on lock until notified. In
                // state 3 it does the same work without waiting and returns to state 0. Other
                // states skip this block.
                if (this.state == 1) {
                    this.draw();
                    this.state = 2;
                    this.setup();
                    try {
                        this.lock.wait();
                    } catch (Exception exception) {
                        // empty catch block
                    }
                    System.currentTimeMillis();
                    this.teardown();
                    this.startTime = -1L;
                } else if (this.state == 3) {
                    this.draw();
                    this.setup();
                    System.currentTimeMillis();
                    this.teardown();
                    this.startTime = -1L;
                    this.state = 0;
                }
                // Forces a sleep of at least 1 ms each frame, even when the frame ran late.
                skipEmptySleep = true;
            }
            long t = 0L;
            do {
                t = System.currentTimeMillis();
                // Example: 40 ms after lastFrameTime, n is 85, so the thread sleeps about 85 ms
                // and rechecks; it exits once n <= 0, with t at least 125 ms past lastFrameTime.
                long tmp = 250 / 2 - (t - this.lastFrameTime);
                int n = (int)tmp;
                if (skipEmptySleep) {
                    n = Math.max(1, n);
                    skipEmptySleep = false;
                }
                if (n <= 0) break;
                try {
                    Thread.sleep(n);
                } catch (Exception exception) {}
                continue;
            } while (true);
            // Measured from the end of this wait, so time lost on a late frame is not made up on
            // the next one.
            this.lastFrameTime = t;
            char[][] overlay = this.messages;
            // Frames are counted over each window longer than 1000 ms. The count is reset even
            // when the FPS row is hidden.
            if (t - lastFpsTime > 1000L) {
                lastFpsTime = t;
                if (overlay[0] != null) {
                    overlay[0] = Integer.toString(frames).toCharArray();
                }
                frames = 0;
            }
            if (overlay[2] != null) {
                // Refreshed every frame while shown; the long values are cast to int.
                overlay[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                overlay[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
            }
        }
        // When running is cleared, the loop ends and the MIDlet is told it is destroyed, if
        // Gamelet.instance is set.
        if (Gamelet.instance != null) {
            Gamelet.instance.notifyDestroyed();
        }
    }

    /**
     * Synchronized on this like paint, so onTick never runs during a paint.
     */
    private synchronized void tick(int ms) {
        this.onTick(ms);
    }

    /**
     * Process one frame.
     */
    public abstract void onTick(int ms);
}
