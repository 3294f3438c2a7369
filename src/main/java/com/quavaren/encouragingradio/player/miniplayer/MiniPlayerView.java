/*
 * Calls the mini-player presenter makes to show playing state, song details and station logo.
 */
package com.quavaren.encouragingradio.player.miniplayer;

import com.hannesdorfmann.mosby.mvp.MvpView;

interface MiniPlayerView extends MvpView {
    void setIsPlaying(boolean isPlaying);

    void setSong(String songName, String songArtist, String songImageUrl);

    void setStationLogo(int resource);
}
