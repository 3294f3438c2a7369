/*
 * Presenter side of playback: it receives the player manager, possibly null, and is told when a
 * stream plays, buffers or stops.
 */
package com.quavaren.encouragingradio.streaming;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;

public interface StreamingPlayerPresenter<V extends MvpView> extends MvpPresenter<V> {
    void setPlayerManager(StreamingPlayerManager playerManager);
    void onPlaying(String streamUrl);
    void onBuffering(String streamUrl);
    void onStopped();
}
