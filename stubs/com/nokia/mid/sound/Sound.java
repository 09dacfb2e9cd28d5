/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device, so
 * this keeps the clip's state and plays nothing. It accepts any data.
 */
package com.nokia.mid.sound;

public class Sound {

    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
