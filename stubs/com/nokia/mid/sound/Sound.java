/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, not the real one.
 * It holds only the members the game uses and hands the tone bytes on to the MMAPI
 * player of the emulator. Where no player can be made for them, the sound is silent.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    public static final int FORMAT_TONE = 1;

    /** Content type of Smart Messaging ringing tones, the data of FORMAT_TONE. */
    private static final String TONE_TYPE = "application/vnd.nokia.ringing-tone";

    private Player player;

    public Sound(byte[] data, int type) {
        try {
            // The type is ignored and data is always played as a ringing tone, where Nokia's class
            // also takes FORMAT_WAV.
            player = Manager.createPlayer(new ByteArrayInputStream(data), TONE_TYPE);
        } catch (Throwable e) {
            player = null;
        }
    }

    /** Plays the sound loop times; 0 loops for ever. */
    public void play(int loop) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    public int getState() {
        if (player != null && player.getState() == Player.STARTED) {
            return SOUND_PLAYING;
        }
        return SOUND_STOPPED;
    }
}
