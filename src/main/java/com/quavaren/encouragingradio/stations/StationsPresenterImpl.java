/*
 * Handles the station list's logic: taps open a station's player or a web page through the router,
 * and station taps also log an analytics event. Now-playing data flows the other way, from a
 * StationsRecentlyPlayedManager built in the constructor with this presenter as its listener, into
 * the matching view setter. The manager is started in attachView and stopped in detachView, so
 * updates are tied to the view being attached.
 */
package com.quavaren.encouragingradio.stations;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.quavaren.encouragingradio.MainRouter;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.data.RecentlyPlayedFeed;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.firebase.analytics.FirebaseAnalyticsManager;

class StationsPresenterImpl extends MvpBasePresenter<StationsView> implements StationsPresenter, StationsRecentlyPlayedManager.OnStationsCurrentlyPlayingListener {
    /**
     * Owned by this presenter and created with it; its start and stop are driven only by
     * attachView and detachView.
     */
    private final StationsRecentlyPlayedManager _recentlyPlayedManager;

    private final MainRouter _router;
    private final FirebaseAnalyticsManager _firebaseAnalyticsManager;

    /**
     * Passed as the source argument of every open-station event logged here.
     */
    private static final String FIREBASE_ANALYTICS_SOURCE = "station list";

    StationsPresenterImpl(MainRouter router, RecentlyPlayedService recentlyPlayedService, FirebaseAnalyticsManager firebaseAnalyticsManager) {
        super();
        _router = router;
        _recentlyPlayedManager = new StationsRecentlyPlayedManager(recentlyPlayedService, this);
        _firebaseAnalyticsManager = firebaseAnalyticsManager;
    }

    @Override
    public void attachView(StationsView view) {
        // super.attachView must run first so getView returns the newly attached view.
        super.attachView(view);

        // Shows the mini player on every attach, before the now-playing updates start.
        if (getView() != null) {
            getView().showMiniPlayer();
        }

        _recentlyPlayedManager.start();
    }

    @Override
    public void detachView(boolean retainInstance) {
        // The view is released before the manager stops, so any callback arriving in between finds
        // getView null and is skipped.
        super.detachView(retainInstance);
        _recentlyPlayedManager.stop();
    }

    @Override
    public void onBannerClicked() {
        // Opens a fixed page through the router; no analytics event is logged for the banner.
        _router.showWebsite("https://www.station.example/you-are-loved");
    }

    @Override
    public void onSpiritClicked() {
        // Each station handler passes the station's Constants index to the router, then logs the
        // open with a display name and the shared source label.
        _router.showPlayer(Constants.INDEX_SPIRIT_FM);
        _firebaseAnalyticsManager.logOpenStationEvent("Spirit FM", FIREBASE_ANALYTICS_SOURCE);
    }

    @Override
    public void onWalkClicked() {
        _router.showPlayer(Constants.INDEX_WALK_FM);
        _firebaseAnalyticsManager.logOpenStationEvent("Walk FM", FIREBASE_ANALYTICS_SOURCE);
    }

    @Override
    public void onWcqrClicked() {
        _router.showPlayer(Constants.INDEX_WCQR);
        _firebaseAnalyticsManager.logOpenStationEvent("88.3 WCQR", FIREBASE_ANALYTICS_SOURCE);
    }

    @Override
    public void onJoyClicked() {
        _router.showPlayer(Constants.INDEX_JOY_FM);
        _firebaseAnalyticsManager.logOpenStationEvent("Joy FM", FIREBASE_ANALYTICS_SOURCE);
    }

    @Override
    public void onPerClicked() {
        _router.showPlayer(Constants.INDEX_PER_FM);
        _firebaseAnalyticsManager.logOpenStationEvent("WPER", FIREBASE_ANALYTICS_SOURCE);
    }

    @Override
    public void onPositiveClicked() {
        _router.showPlayer(Constants.INDEX_POSITIVE_GOLD);
        _firebaseAnalyticsManager.logOpenStationEvent("Positive Gold", FIREBASE_ANALYTICS_SOURCE);
    }

    @Override
    public void onTheGiftClicked() {
        _router.showPlayer(Constants.INDEX_THEGIFT);
        _firebaseAnalyticsManager.logOpenStationEvent("The Gift", FIREBASE_ANALYTICS_SOURCE);
    }

    @Override
    public void onDonateClicked() {
        // Unlike the station taps, donation logs no analytics event.
        _router.showDonate();
    }

    @Override
    public void onSpiritDataChange(RecentlyPlayedFeed.Entry entry) {
        // Each data-change callback copies the entry's title and artist into the matching setter
        // when a view is attached and drops the update otherwise; entry itself must be non-null.
        if (getView() != null) {
            getView().setSpiritNowPlayingInfo(entry.getTitle(), entry.getArtist());
        }
    }

    @Override
    public void onWalkDataChange(RecentlyPlayedFeed.Entry entry) {
        if (getView() != null) {
            getView().setWalkNowPlayingInfo(entry.getTitle(), entry.getArtist());
        }
    }

    @Override
    public void onWcqrDataChange(RecentlyPlayedFeed.Entry entry) {
        if (getView() != null) {
            getView().setWcqrNowPlayingInfo(entry.getTitle(), entry.getArtist());
        }
    }

    @Override
    public void onJoyDataChange(RecentlyPlayedFeed.Entry entry) {
        if (getView() != null) {
            getView().setJoyNowPlayingInfo(entry.getTitle(), entry.getArtist());
        }
    }

    @Override
    public void onPerDataChange(RecentlyPlayedFeed.Entry entry) {
        if (getView() != null) {
            getView().setPerNowPlayingInfo(entry.getTitle(), entry.getArtist());
        }
    }

    @Override
    public void onPositiveDataChange(RecentlyPlayedFeed.Entry entry) {
        if (getView() != null) {
            getView().setPositiveNowPlayingInfo(entry.getTitle(), entry.getArtist());
        }
    }

    @Override
    public void onTheGiftDataChange(RecentlyPlayedFeed.Entry entry) {
        if (getView() != null) {
            getView().setTheGiftNowPlayingInfo(entry.getTitle(), entry.getArtist());
        }
    }
}
