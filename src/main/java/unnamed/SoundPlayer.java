/*
 * Creates MIDI players for five bundled tunes in one shared static array. The constructor must run
 * first to allocate the array, and loadMusic then fills slots 0 to 4.
 */
package unnamed;

import com.ixtatec.game.Gamelet;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
   public static Player[] players;

   public SoundPlayer() {
      players = new Player[5];
   }

   public static void loadMusic() {
      try {
         // Gamelet.instance must already be set, because its class locates the resources.
         players[0] = Manager.createPlayer(Gamelet.instance.getClass().getResourceAsStream("/sound/menu.mid"), "audio/midi");
         players[1] = Manager.createPlayer(Gamelet.instance.getClass().getResourceAsStream("/sound/tunecc.mid"), "audio/midi");
         players[2] = Manager.createPlayer(Gamelet.instance.getClass().getResourceAsStream("/sound/tunedr.mid"), "audio/midi");
         players[3] = Manager.createPlayer(Gamelet.instance.getClass().getResourceAsStream("/sound/tunerr.mid"), "audio/midi");
         players[4] = Manager.createPlayer(Gamelet.instance.getClass().getResourceAsStream("/sound/tunett.mid"), "audio/midi");
         // Only the menu player is realized here; the other four stay unrealized until something
         // else prepares them.
         players[0].realize();
      } catch (IOException e) {
         IOException error = e;
         e.printStackTrace();
      } catch (MediaException e) {
         MediaException error = e;
         e.printStackTrace();
      }

   }
}
