// Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves. These
// machines have no audio device, so it keeps its tone data and answers as a player that has nothing
// to play: play and stop leave it stopped.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int format;

    public Sound(byte[] data, int format) {
        init(data, format);
    }

    public void init(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}
