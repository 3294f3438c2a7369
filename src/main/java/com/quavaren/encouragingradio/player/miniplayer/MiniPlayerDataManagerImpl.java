/*
 * Finds what a station is playing now by polling its recently-played feed, looks up album art for
 * the latest entry, and reports the resulting Song to the listener. A Handler runs the poll. The
 * feed callback schedules the next poll for when the current song should end, or after a fixed
 * delay when that time is unknown or the request failed. setStation must come before start, or
 * start does nothing. stop cancels the in-flight feed call, the album-art request and any pending
 * poll, so no further callbacks reschedule work.
 */
package com.quavaren.encouragingradio.player.miniplayer;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.quavaren.encouragingradio.data.RecentlyPlayedFeed;
import com.quavaren.encouragingradio.data.Station;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.player.PlayerDataManager;
import com.quavaren.encouragingradio.util.Formatter;
import com.quavaren.media.Song;
import com.quavaren.media.volley.AlbumArtLinkRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class MiniPlayerDataManagerImpl implements PlayerDataManager {

    interface MiniPlayerDataListener {
        void onMetadataChange(Song song);
    }

    private Station _station;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs this manager.
     */
    private final Handler _handler = new Handler();
    private final MiniPlayerDataListener _listener;
    private final RecentlyPlayedService _recentlyPlayedService;
    private final RequestQueue _requestQueue;

    /**
     * At most one feed call and one album-art request are kept. Each new one cancels its
     * predecessor.
     */
    private Call<RecentlyPlayedFeed> _recentlyPlayedCall;
    private AlbumArtLinkRequest _albumArtLinkRequest;

    MiniPlayerDataManagerImpl(RecentlyPlayedService recentlyPlayedService,
                              RequestQueue requestQueue, MiniPlayerDataListener listener) {
        _recentlyPlayedService = recentlyPlayedService;
        _requestQueue = requestQueue;
        _listener = listener;
    }

    @Override
    public void start() {
        if (_station != null) {
            _handler.post(_recentlyPlayedRunnable);
        }
    }

    @Override
    public void stop() {
        if (_recentlyPlayedCall != null) {
            _recentlyPlayedCall.cancel();
        }

        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }

        _handler.removeCallbacks(_recentlyPlayedRunnable);
    }

    @Override
    public void setStation(Station station) {
        _station = station;
    }

    private final Runnable _recentlyPlayedRunnable = new Runnable() {
        @Override
        public void run() {
            getLatestEntry();
        }
    };

    private final Callback<RecentlyPlayedFeed> _recentlyPlayedCallback = new Callback<RecentlyPlayedFeed>() {
        @Override
        public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
            // Cleared first so a later stop does not cancel a finished call.
            _recentlyPlayedCall = null;
            if (response.isSuccessful()) {
                RecentlyPlayedFeed.Entry entry = response.body().getLatestEntry();

                if (entry != null) {
                    // Album art is looked up in parallel with scheduling. The listener hears about
                    // the song only once the art request succeeds or fails.
                    getAlbumArt(entry.getArtist(), entry.getTitle(), _station.getStationIndex(),
                            _station.getStreamName());
                    Long timestamp = Formatter.fromStringToTimestamp(entry.getStartTime());
                    if (timestamp != null) {
                        // end of the current song
                        timestamp += Long.valueOf(entry.getDuration());
                        // The song should already be over but the feed has not moved on, so the
                        // poll retries after the short delay.
                        if (timestamp < System.currentTimeMillis()) {
                            _handler.postDelayed(_recentlyPlayedRunnable, POST_DELAY_SHORT);
                        } else {
                            long nextTime = timestamp - System.currentTimeMillis();
                            _handler.postDelayed(_recentlyPlayedRunnable, nextTime);
                        }
                    } else {
                        // Without a parsable start time, the end of the song cannot be predicted,
                        // so the long delay is used.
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
            // A cancelled call came from stop() or a newer poll, so it must not schedule another
            // poll. Real failures retry after the long delay.
            if (!call.isCanceled()) {
                _recentlyPlayedCall = null;
                _handler.postDelayed(_recentlyPlayedRunnable, POST_DELAY_LONG);
            }
        }
    };

    private final com.android.volley.Response.Listener<String> _albumArtCallback =
            new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // The song is read from the current request before the field is cleared. This relies
            // on only one album-art request being outstanding.
            Song song = _albumArtLinkRequest.getSong();
            _albumArtLinkRequest = null;

            // An empty answer keeps the song's existing image link.
            if (!TextUtils.isEmpty(response)) {
                song.setImageLink(response);
            }

            _listener.onMetadataChange(song);
        }
    };

    private final com.android.volley.Response.ErrorListener _albumArtErrorCallback =
            new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // On error the song is still reported, just without new art.
            Song song = _albumArtLinkRequest.getSong();
            _albumArtLinkRequest = null;
            _listener.onMetadataChange(song);
        }
    };

    /**
     * Cancels any unfinished poll, then asks the station to build its own recently-played call
     * from the shared service.
     */
    private void getLatestEntry() {
        if (_recentlyPlayedCall != null) {
            _recentlyPlayedCall.cancel();
        }

        _recentlyPlayedCall = _station.getRecentlyPlayed(_recentlyPlayedService);
        _recentlyPlayedCall.enqueue(_recentlyPlayedCallback);
    }

    /**
     * Cancels the previous lookup so only the newest song's art can reach the listener.
     */
    private void getAlbumArt(String artist, String track, int stationIndex, String stationName) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _albumArtLinkRequest = new AlbumArtLinkRequest(artist, track, stationIndex, stationName,
                _albumArtCallback, _albumArtErrorCallback);
        _requestQueue.add(_albumArtLinkRequest);
    }

}
