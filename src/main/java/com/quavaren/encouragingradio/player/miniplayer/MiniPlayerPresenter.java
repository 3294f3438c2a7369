/*
 * Presenter contract for the mini player, adding the play toggle and the card tap to the streaming
 * presenter.
 */
package com.quavaren.encouragingradio.player.miniplayer;

import com.quavaren.encouragingradio.streaming.StreamingPlayerPresenter;

interface MiniPlayerPresenter extends StreamingPlayerPresenter<MiniPlayerView> {

    void onPlayClicked();

    void onMiniPlayerClicked();

}
