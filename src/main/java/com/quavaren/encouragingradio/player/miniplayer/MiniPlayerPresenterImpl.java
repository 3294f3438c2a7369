/*
 * Drives the compact player bar. It works out which station in Constants.STATION_ARRAY the
 * streaming player manager is playing, toggles playback, opens the full player, and pushes the
 * logo, playing state and song details to the view. Nothing plays until setPlayerManager supplies
 * a manager, because onPlayClicked returns early without one. The station is matched by the
 * manager's current stream URL and handed to the data manager. The data manager starts and stops
 * with playback, and stops again when the view detaches.
 */
package com.quavaren.encouragingradio.player.miniplayer;

import com.android.volley.RequestQueue;
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.quavaren.encouragingradio.MainRouter;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.data.Station;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.firebase.analytics.FirebaseAnalyticsManager;
import com.quavaren.encouragingradio.streaming.StreamingPlayerManager;
import com.quavaren.media.Song;

class MiniPlayerPresenterImpl extends MvpBasePresenter<MiniPlayerView> implements MiniPlayerPresenter,
        MiniPlayerDataManagerImpl.MiniPlayerDataListener {
    /**
     * Source label sent with the open-station analytics event logged from this bar.
     */
    private static final String FIREBASE_ANALYTICS_SOURCE = "small player";

    private final MainRouter _router;
    private final FirebaseAnalyticsManager _firebaseAnalyticsManager;
    private StreamingPlayerManager _streamingPlayerManager;
    /**
     * Created in the constructor with this presenter passed as its listener.
     */
    private MiniPlayerDataManagerImpl _playerDataManager;

    /**
     * Station shown in the bar. It is null when the manager's stream matches none of the listed
     * stations, and then play taps and bar taps do nothing.
     */
    private Station _station;

    MiniPlayerPresenterImpl(MainRouter router,
                            RecentlyPlayedService recentlyPlayedService,
                            RequestQueue requestQueue,
                            FirebaseAnalyticsManager firebaseAnalyticsManager) {
        _router = router;
        _playerDataManager = new MiniPlayerDataManagerImpl(recentlyPlayedService,
                requestQueue,
                this);
        _firebaseAnalyticsManager = firebaseAnalyticsManager;
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        _playerDataManager.stop();
    }

    @Override
    public void onPlayClicked() {
        if (_streamingPlayerManager == null) {
            return;
        }
        // A buffering stream counts as active, so a tap while it buffers stops it instead of
        // starting it again. Otherwise playback restarts only if a station was resolved earlier.
        if (_streamingPlayerManager.isPlaying() || _streamingPlayerManager.isBuffering()) {
            _streamingPlayerManager.stop();
            _playerDataManager.stop();
        } else if (_station != null) {
            _streamingPlayerManager.play(_station.getStationIndex(),
                    _station.getStreamName(),
                    _station.getLogo(),
                    _station.getStreamUrl());
            _playerDataManager.start();
        }
    }

    @Override
    public void onMiniPlayerClicked() {
        if (_station != null) {
            _router.showPlayer(_station.getStationIndex());
            _firebaseAnalyticsManager.logOpenStationEvent(_station.getStreamName(), FIREBASE_ANALYTICS_SOURCE);
        }
    }

    @Override
    public void setPlayerManager(StreamingPlayerManager streamingPlayerManager) {
        // Passing null clears the manager but keeps the last resolved station.
        _streamingPlayerManager = streamingPlayerManager;
        if (streamingPlayerManager != null) {
            // The station is resolved again on every call. A null or unknown URL sets it to null
            // and leaves the view and data manager untouched.
            _station = getCurrentStreamStation(_streamingPlayerManager.getCurrentStreamUrl());
            if (_station != null) {
                if (this.getView() != null) {
                    this.getView().setStationLogo(_station.getLogo());
                    this.getView().setIsPlaying(_streamingPlayerManager.isPlaying());
                }
                _playerDataManager.setStation(_station);
                _playerDataManager.start();
            }
        }
    }

    /**
     * Linear search that returns the first station whose stream URL equals the given one. It
     * returns null for a null URL or when nothing matches.
     */
    private Station getCurrentStreamStation(String streamUrl) {
        if (streamUrl != null) {
            for (int i = 0; i < Constants.STATION_ARRAY.length; i++) {
                if (streamUrl.equals(Constants.STATION_ARRAY[i].getStreamUrl())) {
                    return Constants.STATION_ARRAY[i];
                }
            }
        }
        return null;
    }

    @Override
    public void onBuffering(String streamUrl) {

    }

    @Override
    public void onPlaying(String streamUrl) {
        // Ignores notifications for other streams, and reads the actual state from the manager
        // instead of assuming it is playing.
        if (_station != null && _station.getStreamUrl().equals(streamUrl)) {
            if (getView() != null) {
                getView().setIsPlaying(_streamingPlayerManager.isPlaying());
            }
        }
    }

    @Override
    public void onStopped() {
        if (getView() != null) {
            getView().setIsPlaying(_streamingPlayerManager.isPlaying());
        }
    }

    @Override
    public void onMetadataChange(Song song) {
        if (getView() != null) {
            getView().setSong(song.getTitle(), song.getArtistName(), song.getImageLink());
        }
    }
}
