package unnamed;

import com.ixtatec.game.Gamelet;

/**
 * Base class for a game that runs on its own thread and can be
 * paused and resumed.
 */
public abstract class GameThread extends PersistentData implements Runnable {

  /** A byte array used as the lock for pausing and resuming. */
  public byte[] lock = new byte[0];

  /** A reference to the playing thread that will execute <code>run()</code>. */
  public Thread thread;

  /** Cleared by <code>shutdown()</code> to stop the game. */ 
  public volatile boolean running;  
 
  /** The current state gameplay is in.  By default this is zero. */
  public volatile int state = 0;
  
  long startTime = -1;
  
  protected GameThread() {
  }
  
  /**
   * Called while pausing.
   */
  public abstract void update();
  
  public abstract void draw();
  
  /**
   * Starts the app on first launch, otherwise wakes up a paused game.
   */
  public final void resume() {
    // The first resume after launch starts the app and returns without touching the pause state.
    if (Initializer.launched && !Gamelet.started) { 
      Gamelet.instance.startApp();
      Gamelet.started = true;
      return;
    }
    synchronized (lock) {
      // A resume during the pausing state 1 is marked as 3 rather than waking the thread;
      // otherwise, unless it is already 3, the state is reset to 0 and waiters are released.
      if (state == 1)
        state = 3;
      else if (state != 3) {
        state = 0;
        lock.notifyAll(); 
      }
    }
  }

  /**
   * Should be called at some point during the call to 
   * <code>hideNotify()</code> to save resources.
   */
  public final void pause() {
    synchronized (lock) {
      // Records the first pause time only once; later pauses keep it.
      if (startTime == -1)
        startTime = System.currentTimeMillis();
      update();
      // State 2 is never overwritten by a pause, and a game that is not running is not marked
      // paused.
      if (running && state != 2)
        state = 1;
    }
  }
  
  /** 
   * Stops the game: clears <code>running</code>, wakes a paused
   * thread and calls <code>onStop()</code>.
   */
  public final void shutdown(boolean pause) {
    // allow run() to exit gracefully
    running = false;
    // Wakes a thread waiting on the lock so it can see running is false and exit.
    resume();
    
    onStop();
  }
  
  public abstract void setup();

  public abstract void teardown();
  public abstract void onStop();  
 
  /**
   * Resumes the game when it is shown.
   */
  public final void showNotify() {
    resume(); 
  }
  
  /**
   * Pauses the game when it is hidden.
   */
  public final void hideNotify() {
    pause();
  }
  
  public abstract void run();

}
