/*
 * Controls stream playback and reports whether it is playing, buffering, and which stream.
 */
package com.quavaren.encouragingradio.streaming;

public interface StreamingPlayerManager {
    void play(int id, String name, int iconId, String streamUrl);
    void stop();
    boolean isPlaying();
    boolean isBuffering();
    String getCurrentStreamUrl();
}
