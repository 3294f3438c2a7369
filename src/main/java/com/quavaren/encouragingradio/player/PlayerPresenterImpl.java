/*
 * Drives the full player screen by pairing a PlayerDataManagerImpl, built with this presenter as
 * its listener, with a StreamingPlayerManager that arrives later through setPlayerManager. Song
 * metadata, daily verses, banners and station changes come back through the listener callbacks,
 * and each is forwarded to the PlayerView only while one is attached. Every call on the streaming
 * manager is null-guarded because it may still be unset. attachView reloads the presets, tries to
 * start the stream and starts the data manager, and detachView stops the data manager. The scan
 * button steps through the user's selected presets and hands each chosen station to the data
 * manager.
 */
package com.quavaren.encouragingradio.player;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.quavaren.compat.HtmlCompat;
import com.quavaren.encouragingradio.MainRouter;
import com.quavaren.encouragingradio.PreferencesManager;
import com.quavaren.encouragingradio.data.BannerFeed;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.data.DailyVerseFeed;
import com.quavaren.encouragingradio.data.Preset;
import com.quavaren.encouragingradio.data.Station;
import com.quavaren.encouragingradio.data.service.BannerService;
import com.quavaren.encouragingradio.data.service.DailyVerseService;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.firebase.analytics.FirebaseAnalyticsManager;
import com.quavaren.encouragingradio.streaming.StreamingPlayerManager;
import com.quavaren.media.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PlayerDataListener so the data manager built in the constructor can report back
 * through the on...Response and on...Change methods below.
 */
class PlayerPresenterImpl extends MvpBasePresenter<PlayerView>
        implements PlayerPresenter, PlayerDataManagerImpl.PlayerDataListener {
    private static final String TAG = PlayerPresenterImpl.class
            .getSimpleName();

    /**
     * Source label sent with the open-station analytics event when a station is reached through
     * the scan button.
     */
    private static final String FIREBASE_ANALYTICS_SOURCE = "scan button";

    private final MainRouter _router;
    private final FirebaseAnalyticsManager _firebaseAnalyticsManager;
    private PreferencesManager _prefs;

    private Station _station;
    private Gson _gson;

    private StreamingPlayerManager _streamingPlayerManager;
    private final PlayerDataManagerImpl _playerDataManager;

    /**
     * Cursor into _selectedPresets for scanning. After each scan it points one past the preset
     * just chosen, and attachView resets it to 0.
     */
    int _index;

    private List<Preset> presets;
    /**
     * Only the presets whose selected flag is set, in stored order. An empty list makes scanning a
     * no-op.
     */
    private List<Preset> _selectedPresets;

    PlayerPresenterImpl(PreferencesManager prefs, MainRouter router, Station station,
                        RecentlyPlayedService recentlyPlayedService,
                        RequestQueue requestQueue, DailyVerseService dailyVerseService,
                        BannerService bannerService, FirebaseAnalyticsManager firebaseAnalyticsManager,
                        Gson gson) {
        _prefs = prefs;
        _router = router;
        _station = station;

        // Passing this as the listener ties the data manager's callbacks to this presenter for its
        // whole life.
        _playerDataManager = new PlayerDataManagerImpl(station, recentlyPlayedService,
                requestQueue, dailyVerseService, bannerService, this);
        _firebaseAnalyticsManager = firebaseAnalyticsManager;
        _gson = gson;
    }

    /**
     * Order matters here: the scan cursor and presets are reset before anything plays. playStream
     * does nothing until setPlayerManager has supplied a manager, and that method then starts
     * playback itself if needed.
     */
    @Override
    public void attachView(PlayerView view) {
        super.attachView(view);
        _index = 0;
        setPresets();
        playStream();
        _playerDataManager.start();
    }

    /**
     * Parses the JSON preset list stored in preferences. If parsing yields null, presets stays
     * null and _selectedPresets is left empty rather than throwing.
     */
    private void setPresets() {
        presets = _gson.fromJson(_prefs.getPresetStations(), new TypeToken<List<Preset>>() {
        }.getType());
        _selectedPresets = new ArrayList<>();
        if (presets != null) {
            for (int i = 0; i < presets.size(); i++) {
                if (presets.get(i).is_isSelected())
                    _selectedPresets.add(presets.get(i));
            }
        }
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        _playerDataManager.stop();
    }

    /**
     * Shows the current station's logo, clears the song to the station's default album art and
     * shows the verse feed name with no verse yet, until data arrives.
     */
    @Override
    public void onViewReady() {
        if (getView() != null) {
            getView().setToolbarLogo(_station.getLogo());
            getView().setSong(null, null, null, _station.getDefaultAlbumArt());
            getView().setVerse(_station.getVerseFeedName(), null, null);
        }
    }

    /**
     * Works as a toggle. Buffering counts as playing, so a tap during buffering stops the stream,
     * and the data manager is stopped or started along with it.
     */
    @Override
    public void onPlayClicked() {
        if (_streamingPlayerManager != null) {
            if (_streamingPlayerManager.isPlaying() || _streamingPlayerManager.isBuffering()) {
                _streamingPlayerManager.stop();
                _playerDataManager.stop();
            } else {
                _streamingPlayerManager.play(_station.getStationIndex(), _station.getStreamName(),
                        _station.getLogo(), _station.getStreamUrl());
                _playerDataManager.start();
            }
        }
    }

    @Override
    public void onRecentlyPlayedClicked() {
        // The dialog looks the index up in SECONDARY_STATION_ARRAY
        for (Station station : Constants.SECONDARY_STATION_ARRAY) {
            if (station.getStreamUrl().equals(_station.getStreamUrl())) {
                _router.showRecentlyPlayed(station.getStationIndex());
            }
        }
    }

    @Override
    public void onScanStationsClicked() {
        // With nothing selected, there is no preset to scan to.
        if (_selectedPresets.isEmpty()) {
            return;
        }
        Preset nextPreset;
        int stationNum = _station.getStationIndex();
        // Example with selected station indexes [2, 5, 7] and the current station at 2. With
        // _index 0, the first preset matches the current station and is not last, so preset 5 is
        // taken and _index ends at 2. The next call picks 7 and leaves _index at 3. The call after
        // that wraps to preset 2 and leaves _index at 1.
        if (_index < _selectedPresets.size()) {
            if (_selectedPresets.get(_index).getStationIndex() == stationNum && _index < _selectedPresets.size() - 1) {
                nextPreset = _selectedPresets.get(++_index);
            } else {
                // When on the INDEX_THEGIFT station at the start of the list with more than one
                // preset, the first preset is skipped.
                if (stationNum == Constants.INDEX_THEGIFT && _index == 0 && _selectedPresets.size() > 1) {
                    nextPreset = _selectedPresets.get(++_index);
                } else {
                    nextPreset = _selectedPresets.get(_index);
                }
            }
            _index++;

        } else {
            _index = 0;
            Log.d(TAG, "station 3: " + _index);
            nextPreset = _selectedPresets.get(_index);
            _index++;
        }
        // Uses the preset's station index as a position in SECONDARY_STATION_ARRAY, so every
        // stored index must be a valid position there.
        Station station = Constants.SECONDARY_STATION_ARRAY[nextPreset.getStationIndex()];

        _firebaseAnalyticsManager.logOpenStationEvent(station.getStreamName(),
                FIREBASE_ANALYTICS_SOURCE);

        // Only the data manager is told here. The stream and toolbar switch happen in
        // onStationChange, while this method just resets the song and verse views to the new
        // station's defaults.
        _playerDataManager.setStation(station);

        if (getView() != null) {
            getView().setSong(null, null, null,
                    station.getDefaultAlbumArt());
            getView().setVerse(station.getVerseFeedName(), null, null);
        }
    }

    @Override
    public void onFacebookClicked() {
        _router.showWebsite(_station.getFacebookUrl());
    }

    /**
     * Called when the streaming service becomes available. A stream already playing this station's
     * URL is left alone, so reconnecting does not restart audio. Any other stream is replaced by
     * this station's.
     */
    @Override
    public void setPlayerManager(StreamingPlayerManager streamingPlayerManager) {
        _streamingPlayerManager = streamingPlayerManager;

        if (streamingPlayerManager != null) {
            if (!TextUtils.equals(streamingPlayerManager.getCurrentStreamUrl(),
                    _station.getStreamUrl())) {
                streamingPlayerManager.play(_station.getStationIndex(), _station.getStreamName(),
                        _station.getLogo(), _station.getStreamUrl());
            }

            if (getView() != null) {
                getView().setIsPlaying(_streamingPlayerManager.isPlaying());
            }

            _playerDataManager.start();

        }
    }

    @Override
    public void onBuffering(String url) {
        // do nothing
    }

    /**
     * Ignores events for other stream URLs, so the play button tracks only this station.
     */
    @Override
    public void onPlaying(String url) {
        if (_station.getStreamUrl().equals(url) && getView() != null
                && _streamingPlayerManager != null) {
            getView().setIsPlaying(_streamingPlayerManager.isPlaying());
        }
    }

    /**
     * Unlike onPlaying, this does not check the URL. Any stop refreshes the play state from the
     * manager.
     */
    @Override
    public void onStopped() {
        if (getView() != null && _streamingPlayerManager != null) {
            getView().setIsPlaying(_streamingPlayerManager.isPlaying());
        }
    }

    /**
     * Replaces the current station, updates the toolbar and restarts the stream on the new
     * station's URL.
     */
    @Override
    public void onStationChange(Station station) {
        // update state object
        _station = station;

        // update toolbar logo
        if (getView() != null) {
            getView().setToolbarLogo(_station.getLogo());
        }

        // change station on stream
        playStream();
    }

    /**
     * Strips HTML from the verse body by rendering it with HtmlCompat and taking the plain text.
     */
    @Override
    public void onDailyVerseResponse(int feed, DailyVerseFeed.Verse verse) {
        if (getView() != null) {
            getView().setVerse(feed, verse.getTitle(),
                    HtmlCompat.fromHtml(verse.getBody()).toString());
        }
    }

    /**
     * The station's default album art goes along as the fallback when the song carries no image
     * link.
     */
    @Override
    public void onMetadataChange(Song song) {
        if (getView() != null) {
            getView().setSong(song.getTitle(), song.getArtistName(), song.getImageLink(),
                    _station.getDefaultAlbumArt());
        }
    }

    @Override
    public void onBannerServiceResponse(List<BannerFeed.Banner> banners) {
        if (getView() != null) {
            getView().setBanners(banners);
        }
    }

    /**
     * Stops any playing or buffering stream before starting the current station, so switching
     * stations never leaves two requests active.
     */
    private void playStream() {
        if (_streamingPlayerManager != null) {
            if (_streamingPlayerManager.isPlaying() || _streamingPlayerManager.isBuffering()) {
                _streamingPlayerManager.stop();
            }
            _streamingPlayerManager.play(_station.getStationIndex(), _station.getStreamName(),
                    _station.getLogo(), _station.getStreamUrl());
        }
    }
}
