/*
 * Plays and stops sounds one at a time. Ids 0, 5, 6, 7 and 8 start looping music through
 * SoundPlayer.players, and any other id plays its Sound entry at its stored volume. currentSound
 * and currentPriority remember the last sound started, so a later request can pre-empt it or be
 * dropped; a currentSound of -1 counts as nothing playing. update and onShow stop the music
 * players when soundBank is set, then the current sound, and onHide only stops vibration.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.media.MediaException;

public abstract class SoundPlayer2 extends FlagHolder {
    
    public Sound[] sounds;
    public byte[] volumes;
    public int currentSound, currentPriority;
    
    public SoundPlayer soundBank;
    
    public final void update() {
        onShow();
    }
    
    /**
     * Needs flag 1 and a non-null sounds[id], even for music ids. A playing sound is kept, and the
     * request dropped, only when the new priority is lower: priority 3 against a playing 5 is
     * dropped, while 5 stops the old sound and starts the new one.
     */
    public final void playSound(int id, int priority) {
        if(!hasFlag(1) || sounds[id] == null) {
            return;
        }
        boolean flag = true;
        if(currentSound != -1) {
            final Sound s = sounds[currentSound];
            final int state = s.getState();
            if(state != Sound.SOUND_PLAYING || priority >= currentPriority) {
                s.stop();
            } else {
                flag = false;
            }
        }
        if(flag) {
            // Ids 0, 5, 6, 7 and 8 map to music player slots 0 to 4.
            if((id == 0) || (id == 5) || (id == 6) || (id == 7) || (id == 8)) {
                final int backgroundSnd = (id == 0)
                        ? 0
                        : (id == 5)
                                ? 1
                                : (id == 6)
                                        ? 2
                                        : (id == 7)
                                                ? 3
                                                : (id == 8)
                                                        ? 4
                                                        : 0;
                // Background music, looped
                try {
                    if(SoundPlayer.players != null && SoundPlayer.players[backgroundSnd] != null) {
                        // A loop count of -1 repeats without end; any failure to start is ignored.
                        SoundPlayer.players[backgroundSnd].setLoopCount(-1);
                        SoundPlayer.players[backgroundSnd].start();
                    }
                } catch (final Exception e) {}
            } else {
                //--- Play default
                sounds[id].play(volumes[id]);
            }
            // The id is remembered, also for music ids, so a later stopSound maps it to its slot.
            currentSound = id;
            currentPriority = priority;
        }
    }
    
    public final void stopSound(int x) {
        if(sounds[x] != null) {
            sounds[x].stop();
        }
        // Music ids also stop their mapped player; a MediaException is printed.
        if((x == 0) || (x == 5) || (x == 6) || (x == 7) || (x == 8)) {
            int backgroundSnd = (x == 0)
                    ? 0
                    : (x == 5)
                            ? 1
                            : (x == 6)
                                    ? 2
                                    : (x == 7)
                                            ? 3
                                            : (x == 8)
                                                    ? 4
                                                    : 0;
            if(SoundPlayer.players != null && SoundPlayer.players[backgroundSnd] != null) {
                try {
                    SoundPlayer.players[backgroundSnd].stop();
                } catch (final MediaException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public final void onShow() {
        if(soundBank != null) {
            if(SoundPlayer.players != null) {
                if(SoundPlayer.players.length > 0) {
                    for(int x=0; x < SoundPlayer.players.length; x++) {
                        try {
                            if(SoundPlayer.players[x] != null) {
                                SoundPlayer.players[x].stop();
                            }
                        } catch (final MediaException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if(sounds != null && currentSound != -1) {
            stopSound(currentSound);
        }
    }
    
    /**
     * Ids outside 0 to sounds.length - 1 throw. Otherwise the id's play volume is set to 127 and
     * -1 is returned, and a failure while storing it, such as a null volumes array, is swallowed.
     */
    public final long resetVolume(int unused, int id, long time) {
        if (id < 0 || id >= sounds.length) {
            throw new IllegalArgumentException("Sound IDs must be positive");
        }
        try {
            volumes[id] = 127;
        } catch (Exception e) {}
        return -1L;
    }
    
    public final void onHide() {
        DeviceControl.stopVibra();
    }

}
