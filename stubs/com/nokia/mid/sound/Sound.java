package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, the phone's speaker: it plays nothing and keeps the
 * playing or stopped state that the game reads.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * The gain is ignored here; the Nokia Sound sets its volume with it.
     */
    public void setGain(int gain) {
    }

    // A loop count of 0 plays the tune over and over until stop().
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
