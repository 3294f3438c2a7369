/*
 * Declares the Mosby MVP view contract for the stations screen: showing the mini player, and
 * setting the title and artist shown for each of seven stations.
 */
package com.quavaren.encouragingradio.stations;

import com.hannesdorfmann.mosby.mvp.MvpView;

interface StationsView extends MvpView {

    void showMiniPlayer();

    void setSpiritNowPlayingInfo(String title, String artist);

    void setWalkNowPlayingInfo(String title, String artist);

    void setWcqrNowPlayingInfo(String title, String artist);

    void setJoyNowPlayingInfo(String title, String artist);

    void setPerNowPlayingInfo(String title, String artist);

    void setPositiveNowPlayingInfo(String title, String artist);

    void setTheGiftNowPlayingInfo(String title, String artist);
}
