package com.nokia.mid.sound;

/**
 * Stand-in for the device sound API, which no package registry serves. It holds only the members
 * the game calls: it keeps the tone data it is given and tracks whether it is playing, but makes
 * no sound.
 */
public class Sound {
    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        this.playing = false;
    }

    /** loop 0 repeats until stop(); any other count plays that many times. */
    public void play(int loop) {
        // The loop count is ignored and playing stays true until stop(), unlike the device API,
        // where a finite play ends by itself.
        playing = data != null && data.length > 0;
    }

    public void stop() {
        playing = false;
    }
}
