/*
 * Declares the presenter contract for the station list: one handler per tap target, each called by
 * the fragment's onClick.
 */
package com.quavaren.encouragingradio.stations;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;

interface StationsPresenter extends MvpPresenter<StationsView> {
    void onBannerClicked();

    void onSpiritClicked();

    void onWalkClicked();

    void onWcqrClicked();

    void onJoyClicked();

    void onPerClicked();

    void onPositiveClicked();

    void onTheGiftClicked();

    void onDonateClicked();
}
