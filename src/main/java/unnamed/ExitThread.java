package unnamed;

import com.ixtatec.game.Gamelet;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Opens the URL held by Gamelet through the platform,
 * then shuts the MIDlet down.
 */
public final class ExitThread extends Thread {
    
    /**
     * The argument is ignored; run reaches the MIDlet only through Gamelet.instance.
     */
    public ExitThread(Gamelet gamelet) {
    }

    public final void run() {
        try {
            Gamelet.instance.platformRequest(Gamelet.cmsUrl);
            // Shutdown happens whether or not the platform request succeeds; the catch repeats the
            // same two calls.
            Gamelet.instance.destroyApp(true);
            Gamelet.instance.notifyDestroyed();
        } catch (ConnectionNotFoundException exception) {
            Gamelet.instance.destroyApp(true);
            Gamelet.instance.notifyDestroyed();
            exception.printStackTrace();
        }
    }
}
