package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class FullScreenCanvas extends GameCanvas {

    protected FullScreenCanvas() {
        // False means key events are still sent to keyPressed as well as polling.
        super(false); // key events are not suppressed
        this.setFullScreenMode(true);
    }

}
