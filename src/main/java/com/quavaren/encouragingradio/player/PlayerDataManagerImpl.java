/*
 * Loads what the player screen shows for the current station and pushes it to a
 * PlayerDataListener. The daily verse and banner feeds are fetched once per station, from the
 * constructor and again in setStation. The recently played feed is polled in a loop that start
 * begins and stop ends. Each poll response schedules the next poll on a Handler and starts an
 * album art lookup, whose result reaches the listener as song metadata. Each kind of request has
 * one field holding its in-flight call, which is canceled before being replaced and cleared when a
 * response arrives.
 */
package com.quavaren.encouragingradio.player;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.quavaren.encouragingradio.data.BannerFeed;
import com.quavaren.encouragingradio.data.DailyVerseFeed;
import com.quavaren.encouragingradio.data.RecentlyPlayedFeed;
import com.quavaren.encouragingradio.data.Station;
import com.quavaren.encouragingradio.data.service.BannerService;
import com.quavaren.encouragingradio.data.service.DailyVerseService;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.util.Formatter;
import com.quavaren.media.Song;
import com.quavaren.media.volley.AlbumArtLinkRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PlayerDataManagerImpl implements PlayerDataManager {
    private final String TAG = PlayerDataManagerImpl.class.getSimpleName();

    /**
     * Built with no looper argument, so it binds to the looper of the thread that creates this
     * object, and each poll runs there.
     */
    private final Handler _handler = new Handler();
    private Station _station;
    private final RecentlyPlayedService _recentlyPlayedService;
    private final RequestQueue _requestQueue;
    private final DailyVerseService _dailyVerseService;
    private final BannerService _bannerService;
    private final PlayerDataListener _listener;
    private Call<RecentlyPlayedFeed> _recentlyPlayedCall;
    private Call<DailyVerseFeed> _dailyVerseCall;
    private Call<BannerFeed> _bannerCall;
    private AlbumArtLinkRequest _albumArtLinkRequest;

    /**
     * The single poll task; because the same instance is always posted, stop can drop any pending
     * poll with one removeCallbacks.
     */
    private final Runnable _recentlyPlayedRunnable = new Runnable() {
        @Override
        public void run() {
            getLatestEntry();
        }
    };

    /**
     * Picks when to poll next. With an entry and a parsable start time, the next poll lands at the
     * song's end; the duration is added straight to the millisecond timestamp. For a start T, a
     * duration of 180000 and a current time of T + 60000, the delay is 120000. If the end has
     * already passed, the poll retries after 10 seconds. A missing entry, an unparsable start or
     * an unsuccessful response waits 60 seconds.
     */
    private final Callback<RecentlyPlayedFeed> _recentlyPlayedCallback = new Callback<RecentlyPlayedFeed>() {
        @Override
        public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
            _recentlyPlayedCall = null;
            if (response.isSuccessful()) {
                RecentlyPlayedFeed.Entry currentEntry = response.body().getLatestEntry();
                if (currentEntry != null) {
                    // Album art is requested for each entry received, even when a repeated poll
                    // returns the same song.
                    getAlbumArt(currentEntry.getArtist(), currentEntry.getTitle(), _station.getStationIndex(), _station.getStreamName());

                    Long startTime = Formatter.fromStringToTimestamp(currentEntry.getStartTime());
                    Log.d(TAG, "Start: " + startTime);
                    if (startTime != null) {
                        Long songEndTime = startTime + Long.valueOf(currentEntry.getDuration());
                        if (songEndTime < System.currentTimeMillis()) {
                            _handler.postDelayed(_recentlyPlayedRunnable, POST_DELAY_SHORT);
                        } else {
                            long postDelay = songEndTime - System.currentTimeMillis();
                            _handler.postDelayed(_recentlyPlayedRunnable, postDelay);
                        }
                    } else {
                        _handler.postDelayed(_recentlyPlayedRunnable, POST_DELAY_LONG);
                    }
                } else {
                    _handler.postDelayed(_recentlyPlayedRunnable, POST_DELAY_LONG);
                }
            } else {
                _handler.postDelayed(_recentlyPlayedRunnable, POST_DELAY_LONG);
            }
        }

        @Override
        public void onFailure(Call<RecentlyPlayedFeed> call, Throwable t) {
            // Canceled calls arrive here too, from stop or from getLatestEntry replacing them.
            // Skipping them leaves the field alone, since it may already hold the newer call, and
            // keeps a canceled poll from scheduling another after stop.
            if (!call.isCanceled()) {
                _recentlyPlayedCall = null;
                _handler.postDelayed(_recentlyPlayedRunnable, POST_DELAY_LONG);
            }
        }
    };

    /**
     * Takes the song from the request still in the field; getAlbumArt cancels the earlier request
     * before storing a new one, so only one is tracked. An empty link keeps the song's image as it
     * was, and the listener gets the song either way.
     */
    private final com.android.volley.Response.Listener<String> _albumArtCallback = new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Song song = _albumArtLinkRequest.getSong();
            Log.d(TAG, song.getArtistName());
            _albumArtLinkRequest = null;
            if (!TextUtils.isEmpty(response)) {
                song.setImageLink(response);
            }
            _listener.onMetadataChange(song);
        }
    };

    /**
     * On failure the listener still gets the song, so the title and artist update without a new
     * image.
     */
    private final com.android.volley.Response.ErrorListener _albumArtErrorCallback = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Song song = _albumArtLinkRequest.getSong();
            _albumArtLinkRequest = null;
            _listener.onMetadataChange(song);
        }
    };

    /**
     * The verse and banner requests go out at once; recently played polling waits until start is
     * called.
     */
    PlayerDataManagerImpl(@NonNull Station station,
                          @NonNull RecentlyPlayedService recentlyPlayedService,
                          @NonNull RequestQueue requestQueue,
                          @NonNull DailyVerseService dailyVerseService,
                          @NonNull BannerService bannerService,
                          @NonNull PlayerDataListener listener) {
        _station = station;
        _recentlyPlayedService = recentlyPlayedService;
        _requestQueue = requestQueue;
        _dailyVerseService = dailyVerseService;
        _bannerService = bannerService;
        _listener = listener;

        getDailyVerse();
        getBanners();
    }

    @Override
    public void start() {
        _handler.post(_recentlyPlayedRunnable);
    }

    @Override
    public void stop() {
        // Cancels whichever of the four requests is in flight and removes any pending poll. The
        // canceled calls reach onFailure, whose isCanceled checks stop them from rescheduling.
        if (_recentlyPlayedCall != null) {
            _recentlyPlayedCall.cancel();
        }

        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }

        if (_dailyVerseCall != null) {
            _dailyVerseCall.cancel();
        }

        if (_bannerCall != null) {
            _bannerCall.cancel();
        }

        _handler.removeCallbacks(_recentlyPlayedRunnable);
    }

    @Override
    public void setStation(@NonNull Station station) {
        // The station is stored before the restart so the new poll and the refetched verse and
        // banners all use it. The stop call also cancels verse or banner replies still pending for
        // the old station. The listener is told at the end of this call, without waiting for the
        // new requests.
        _station = station;
        stop();
        start();
        getDailyVerse();
        getBanners();
        _listener.onStationChange(_station);
    }

    private void getLatestEntry() {
        // Canceling the older call leaves only the newest reply to schedule the next poll.
        if (_recentlyPlayedCall != null) {
            _recentlyPlayedCall.cancel();
        }

        _recentlyPlayedCall = _station.getRecentlyPlayed(_recentlyPlayedService);
        _recentlyPlayedCall.enqueue(_recentlyPlayedCallback);
    }

    private void getAlbumArt(String artist, String title, int stationId, String stationName) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }

        _albumArtLinkRequest = new AlbumArtLinkRequest(artist, title, stationId, stationName, _albumArtCallback, _albumArtErrorCallback);

        _requestQueue.add(_albumArtLinkRequest);
    }

    /**
     * The station picks both the verse feed and its title, and the title reaches the listener as a
     * string resource id. Unsuccessful responses and failures leave the screen as it is and are
     * not retried.
     */
    private void getDailyVerse() {
        if (_dailyVerseCall != null) {
            _dailyVerseCall.cancel();
        }

        _dailyVerseCall = _station.getDailyVerseFeed(_dailyVerseService);

        _dailyVerseCall.enqueue(new Callback<DailyVerseFeed>() {
            @Override
            public void onResponse(Call<DailyVerseFeed> call, Response<DailyVerseFeed> response) {
                _dailyVerseCall = null;
                if (response.isSuccessful()) {
                    DailyVerseFeed verseFeed = response.body();
                    DailyVerseFeed.Verse latestVerse = verseFeed.getLatestVerse();
                    _listener.onDailyVerseResponse(_station.getVerseFeedName(), latestVerse);
                }
            }

            @Override
            public void onFailure(Call<DailyVerseFeed> call, Throwable t) {
                if (!call.isCanceled()) {
                    _dailyVerseCall = null;
                    // Requests other than getLatestEntry ignore failures
                }
            }
        });
    }

    private void getBanners() {
        if (_bannerCall != null) {
            _bannerCall.cancel();
        }

        _bannerCall = _station.getBannerFeed(_bannerService);

        _bannerCall.enqueue(new Callback<BannerFeed>() {
            @Override
            public void onResponse(Call<BannerFeed> call, Response<BannerFeed> response) {
                _bannerCall = null;
                // Unlike the verse, an unsuccessful banner response is logged. On success the list
                // goes to the listener as the feed returns it.
                if (response.isSuccessful()) {
                    BannerFeed bannerFeed = response.body();
                    List<BannerFeed.Banner> bannerList = bannerFeed.getBannerFeed();
                    _listener.onBannerServiceResponse(bannerList);
                } else {
                    Log.d(TAG, "something ain't right");
                }
            }

            @Override
            public void onFailure(Call<BannerFeed> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG, "onFailure banners");
                if (!call.isCanceled()) {
                    _bannerCall = null;
                    // Requests other than getLatestEntry ignore failures
                }
            }
        });
    }

    /**
     * Receives this class's results: the verse with its feed title resource, the song from each
     * album art lookup, the new station, and the banner list.
     */
    interface PlayerDataListener {
        void onDailyVerseResponse(@StringRes int titleResId, @NonNull DailyVerseFeed.Verse latestVerse);

        void onMetadataChange(@NonNull Song song);

        void onStationChange(@NonNull Station station);

        void onBannerServiceResponse(@NonNull List<BannerFeed.Banner> bannerList);
    }
}
