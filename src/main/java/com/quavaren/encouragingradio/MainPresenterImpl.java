/*
 * Drives the main screen: it turns navigation-drawer choices into router calls, each followed by
 * an analytics event, and decides which station player to open once a streaming player manager is
 * handed over. On that handover it reopens the station already streaming, otherwise it opens the
 * saved favorite when autoplay is on, and otherwise it connects location services so that a later
 * location callback can open the closest station. Location services are disconnected when a
 * location arrives, when permission is refused and when the view detaches, so a connection opened
 * here does not stay open once the lookup or the screen is done.
 */
package com.quavaren.encouragingradio;

import android.location.Location;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.firebase.analytics.FirebaseAnalyticsManager;
import com.quavaren.encouragingradio.streaming.StreamingPlayerManager;

class MainPresenterImpl extends MvpBasePresenter<MainView> implements MainPresenter {

    private static final String TAG = "MainPresenterImpl";

    /**
     * Collaborators are set once by the constructor; only the player manager arrives later.
     */
    private final MainRouter _router;
    private final LocationDataManager _locationDataManager;
    private final PreferencesManager _preferencesManager;
    private final FirebaseAnalyticsManager _firebaseAnalyticsManager;
    /**
     * Set through setPlayerManager and may be null; setPlayerManager is the only place that reads
     * it.
     */
    private StreamingPlayerManager _streamingPlayerManager;

    MainPresenterImpl(MainRouter router,
                      PreferencesManager preferencesManager,
                      LocationDataManager locationDataManager,
                      FirebaseAnalyticsManager firebaseAnalyticsManager) {

        _router = router;
        _preferencesManager = preferencesManager;
        _locationDataManager = locationDataManager;
        _firebaseAnalyticsManager = firebaseAnalyticsManager;
    }

    @Override
    public void onViewReady() {
        // On startup the stations list is the first screen, the same one the drawer's stations
        // option opens.
        _router.showStations();
        _firebaseAnalyticsManager.logAppOpenEvent();
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        // Drops any location connection that setPlayerManager opened, so a lookup does not outlive
        // the view.
        _locationDataManager.disconnect();
    }

    @Override
    public void onStationsSelected() {
        _router.showStations();
        // Each drawer handler navigates first and then logs the option under the string resource
        // id of its drawer entry.
        _firebaseAnalyticsManager.logMenuOptionEvent(R.string.navigation_drawer_stations);
    }

    @Override
    public void onDonateSelected() {
        _router.showDonate();
        _firebaseAnalyticsManager.logMenuOptionEvent(R.string.navigation_drawer_donate);
    }

    @Override
    public void onContactUsSelected() {
        _router.showContactUs();
        _firebaseAnalyticsManager.logMenuOptionEvent(R.string.navigation_drawer_contact_us);
    }

    @Override
    public void onAboutSelected() {
        _router.showAbout();
        _firebaseAnalyticsManager.logMenuOptionEvent(R.string.navigation_drawer_about);
    }

    @Override
    public void onSettingsSelected() {
        _router.showSettings();
        _firebaseAnalyticsManager.logMenuOptionEvent(R.string.navigation_drawer_settings);
    }

    @Override
    public void onLocationPermissionsGranted(boolean hasPermission) {
        // When permission is refused, the connection opened for the lookup is closed instead of
        // waiting for a fix.
        if (hasPermission) {
            _locationDataManager.getLocation();
        } else {
            _locationDataManager.disconnect();
        }
    }

    @Override
    public void onLocationRecieved(Location location) {
        // A single fix is enough to pick a station, so the connection is closed before the lookup.
        _locationDataManager.disconnect();
        int closestStationIndex = _locationDataManager.getClosestStationIndex(location);
        // -1 means no station matched, and in that case the current screen stays as it is.
        if (closestStationIndex != -1) {
            _router.showPlayer(closestStationIndex);
        }
    }

    @Override
    public void setPlayerManager(StreamingPlayerManager streamingPlayerManager) {

        _streamingPlayerManager = streamingPlayerManager;

        // A null manager only clears the reference, and no navigation happens.
        if (_streamingPlayerManager != null) {
            // A non-null stream URL means something is already playing, so that station's player
            // is shown and the autoplay and location logic is skipped.
            if (_streamingPlayerManager.getCurrentStreamUrl() != null) {
                int currentlyPlayingStationIndex = getCurrentlyPlayingStationIndex(_streamingPlayerManager.getCurrentStreamUrl());
                if (currentlyPlayingStationIndex != -1) {
                    _router.showPlayer(currentlyPlayingStationIndex);
                }
            } else {
                // Autoplay defaults to true. With favorite 3 saved, player 3 opens; with no
                // favorite (-1), or with autoplay off, connect starts the location path instead,
                // and a fix reaching onLocationRecieved opens the closest station.
                if (_preferencesManager.getAutoplayPreference()) {
                    if (_preferencesManager.getFavoriteStation() != -1) {
                        _router.showPlayer(_preferencesManager.getFavoriteStation());
                    } else {
                        _locationDataManager.connect();
                    }
                } else {
                    _locationDataManager.connect();
                }

            }
        }
    }

    /**
     * The playback callbacks need no reaction in this presenter.
     */
    @SuppressWarnings("unused")
    @Override
    public void onPlaying(String message) {
        // no op
    }

    @SuppressWarnings("unused")
    @Override
    public void onBuffering(String message) {
        // no op
    }

    @Override
    public void onStopped() {
        // no op
    }

    /**
     * Runs a linear scan of STATION_ARRAY on exact stream URLs and returns the first match's
     * position, or -1 when no station uses the URL. That position is the station index passed to
     * showPlayer.
     */
    private int getCurrentlyPlayingStationIndex(String streamUrl) {
        for (int i = 0; i < Constants.STATION_ARRAY.length; ++i) {
            if (streamUrl.equals(Constants.STATION_ARRAY[i].getStreamUrl())) {
                return i;
            }
        }
        return -1;
    }

}
