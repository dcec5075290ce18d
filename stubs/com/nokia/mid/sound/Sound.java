/*
 * Stand-in for the phone's Nokia sound API (com.nokia.mid.sound.Sound), which no registry serves.
 * It holds only what AudioController calls: it keeps the tone data, the gain and whether it is
 * playing, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException("no sound data");
        }
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain < 0 ? 0 : (gain > 255 ? 255 : gain);
    }

    public void play(int loops) {
        if (this.data == null) {
            throw new IllegalStateException("released");
        }
        this.playing = true;
    }

    public void stop() {
        this.playing = false;
    }

    public void release() {
        this.playing = false;
        this.data = null;
    }
}
