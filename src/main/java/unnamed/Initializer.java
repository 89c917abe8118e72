package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The first screen: asks whether to play with sound. The yes key (left soft key) turns sound on,
 * the no key (right soft key) leaves it off; either one then shows the engine, whose showNotify
 * starts the game.
 */
public final class Initializer extends Canvas {
    /**
     * Static flags that other classes read; all three are set together on the first answer.
     */
    public static boolean initialized = false;
    public static boolean launched = false;
    public static boolean enabled = false;
    private MIDlet midlet;
    private Displayable engine;
    private int yesKey;
    private int noKey;

    public Initializer(MIDlet midlet, Displayable engine, int yesKey, int noKey) {
        this.midlet = midlet;
        this.engine = engine;
        this.yesKey = yesKey;
        this.noKey = noKey;
        // The whole screen is the canvas's, so the two labels drawn at the bottom corners sit over
        // the soft keys.
        setFullScreenMode(true);
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.drawString("\u5f00\u542f\u58f0\u97f3?", w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("\u662f", 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("\u5426", w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected void keyPressed(int keyCode) {
        // Any other key is ignored, so the question stays until one of the two keys is pressed.
        if (keyCode != yesKey && keyCode != noKey) {
            return;
        }
        // Sound is on only for the yes key.
        enabled = keyCode == yesKey;
        initialized = true;
        launched = true;
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(engine);
    }
}
