/*
 * Actions the player screen reports to its presenter, on top of the streaming player presenter's
 * own.
 */
package com.quavaren.encouragingradio.player;

import com.quavaren.encouragingradio.streaming.StreamingPlayerPresenter;

interface PlayerPresenter extends StreamingPlayerPresenter<PlayerView> {
    void onViewReady();

    void onPlayClicked();

    void onRecentlyPlayedClicked();

    void onScanStationsClicked();

    void onFacebookClicked();
}
