/*
 * Lists the actions the main screen reports to its presenter, on top of the streaming player
 * contract: view setup, location permission and result, and each drawer section.
 */
package com.quavaren.encouragingradio;

import android.location.Location;

import com.quavaren.encouragingradio.streaming.StreamingPlayerPresenter;

interface MainPresenter extends StreamingPlayerPresenter<MainView> {
    void onViewReady();

    void onLocationPermissionsGranted(boolean granted);

    void onLocationRecieved(Location location);

    void onStationsSelected();

    void onDonateSelected();

    void onAboutSelected();

    void onContactUsSelected();

    void onSettingsSelected();
}
