/*
 * Exposes the station list to media browser clients and turns their play and voice-search requests
 * into play commands on a separate MediaService. On creation it starts and binds that service and
 * builds one playable item per station. Once bound, it publishes the service's session token,
 * takes transport controls from a controller on that token, and installs a session delegate that
 * receives play requests. Media ids are MEDIA_ID_STREAM followed by the station index, and the
 * delegate parses that index back out to pick the station. The last station played this way is
 * saved so that a later unspecific voice request can replay it.
 */
package com.quavaren.encouragingradio.auto;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.quavaren.encouragingradio.PreferencesManager;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.data.Station;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaService.LocalBinder;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaSessionDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.quavaren.encouragingradio.data.Constants.STATION_ARRAY;

public class EncouragingRadioMediaBrowserService extends MediaBrowserServiceCompat {

    private final static String TAG = "EncouragingRadioMBS";

    private final static String MEDIA_ID_ROOT = "com.quavaren.encouragingradio.root";
    /**
     * A single root with no extras, returned to every client.
     */
    private final BrowserRoot _browserRoot = new BrowserRoot(MEDIA_ID_ROOT, null);

    /**
     * Prefix for playable item ids; the station index follows the trailing dot, e.g. the prefix
     * plus "2" for station 2.
     */
    private final static String MEDIA_ID_STREAM = "com.quavaren.encouragingradio.stream.";

    /**
     * Filled once in onCreate from STATION_ARRAY and sent unchanged for the root.
     */
    private final List<MediaItem> _mediaItems = new ArrayList<>(STATION_ARRAY.length);

    /**
     * Null until the service connection completes, and null again after a disconnect or destroy.
     */
    private LocalBinder _mediaServiceBinder;
    /**
     * Set when the connection completes; play commands and error reports go through it.
     */
    private MediaServiceController.TransportControls _transportControls;

    private PreferencesManager _preferencesManager;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();


        _preferencesManager = new PreferencesManager(this);

        Intent mediaServiceIntent = new Intent(this, MediaService.class);

        // From Android O, a service started this way must call startForeground soon afterwards, or
        // the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mediaServiceIntent);
        } else {
            startService(mediaServiceIntent);
        }

        // Starting keeps MediaService running apart from this binding, and binding delivers its
        // LocalBinder to the connection callback below.
        bindService(mediaServiceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);

        buildMediaItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_mediaServiceBinder != null) {
            // Clearing the delegate stops MediaService from calling back into this destroyed
            // service.
            _mediaServiceBinder.setMediaSessionDelegate(null);
            _mediaServiceBinder = null;
        }
        unbindService(_serviceConnection);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return _browserRoot;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaItem>> result) {
        // The hierarchy is flat: the root holds all stations and any other id has no children.
        if (parentId.equals(MEDIA_ID_ROOT)) {
            result.sendResult(_mediaItems);
        } else {
            result.sendResult(Collections.<MediaItem>emptyList());
        }
    }

    private void buildMediaItems() {
        // Clearing first keeps a rebuild from duplicating items.
        _mediaItems.clear();

        for (Station station : STATION_ARRAY) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(MEDIA_ID_STREAM + station.getStationIndex())
                    .setTitle(station.getStreamName())
                    .build();
            // FLAG_PLAYABLE without FLAG_BROWSABLE, so clients can play a station but cannot open
            // it.
            MediaItem mediaItem = new MediaItem(description, MediaItem.FLAG_PLAYABLE);
            _mediaItems.add(mediaItem);
        }
    }


    @Nullable
    private String searchForTitle(String query) {

        String searchTitle = null;

        if (!TextUtils.isEmpty(query)) {
            // Locale.US keeps lowercasing independent of the device locale, which matters for
            // cases such as the Turkish dotted i.
            final String lowerCaseSearch = query.toLowerCase(Locale.US);

            for (Station station : STATION_ARRAY) {
                String lcTitle = station.getStreamName().toLowerCase(Locale.US);
                if (lcTitle.contains(lowerCaseSearch)) {
                    return MEDIA_ID_STREAM + station.getStationIndex();
                } else if (searchTitle == null && lowerCaseSearch.contains(lcTitle)) {
                    searchTitle = MEDIA_ID_STREAM + station.getStationIndex();
                }
            }
        }
        return searchTitle;
    }

    /**
     * Falls back from the last station played to the favorite and then to station 0. For example,
     * last -1 with favorite 4 gives 4, and both at -1 gives 0.
     */
    private int getDefaultStationIndex() {
        int stationIndex = _preferencesManager.getLastStationIndex();
        if (stationIndex < 0) {
            stationIndex = _preferencesManager.getFavoriteStation();
        }
        if (stationIndex < 0) {
            stationIndex = 0;
        }
        return stationIndex;
    }

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            // The cast relies on MediaService returning its LocalBinder from onBind.
            _mediaServiceBinder = (LocalBinder) binder;
            MediaSessionCompat.Token token = _mediaServiceBinder.getMediaToken();
            // Publishing the token lets connected browser clients control MediaService's session.
            setSessionToken(token);
            // If the controller cannot be built, _transportControls stays null and no delegate is
            // installed, so play requests never reach this class.
            try {
                MediaServiceController mediaController = new MediaServiceController(EncouragingRadioMediaBrowserService.this, token);
                _transportControls = mediaController.getTransportControls();
                _mediaServiceBinder.setMediaSessionDelegate(new EncouragingRadioMediaSessionDelegate());
            } catch (RemoteException e) {
                Log.e(TAG, "Error connecting to media service: " + e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            _mediaServiceBinder = null;
        }
    };

    /**
     * Receives session callbacks from MediaService and turns them into play commands.
     */
    private class EncouragingRadioMediaSessionDelegate extends MediaSessionDelegate {

        @Override
        public boolean onPlayFromMediaId(String mediaId, Bundle extras) {

            if (mediaId != null && mediaId.startsWith(MEDIA_ID_STREAM)) {
                // -1 marks that there is no usable index, including when the suffix is not
                // numeric.
                int stationIndex = -1;

                //get station index from media id
                try {
                    stationIndex = Integer.parseInt(mediaId.substring(MEDIA_ID_STREAM.length()));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException getting station index from " + mediaId);
                }

                if (stationIndex >= 0) {

                    Station station = STATION_ARRAY[stationIndex];

                    int resId = station.getDefaultAlbumArt();
                    Resources res = getResources();

                    Uri albumArt = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(res.getResourcePackageName(resId))
                            .appendPath(res.getResourceTypeName(resId))
                            .appendPath(res.getResourceEntryName(resId))
                            .build();

                    // The station index doubles as the play command's id.
                    MediaServiceController.PlayCommandBuilder playCommandBuilder = new MediaServiceController.PlayCommandBuilder(
                            Uri.parse(station.getStreamUrl()),
                            station.getStreamName())
                            .id(stationIndex)
                            .loadAlbumArt(true)
                            .defaultImageUrl(albumArt.toString());

                    playCommandBuilder.execute(_transportControls);

                    // Saved after the command so that getDefaultStationIndex can pick this station
                    // for a later unspecific search.
                    _preferencesManager.setLastStationIndex(stationIndex);
                }
            }

            // Reports the request as handled in every case, including unrecognized ids.
            return true;
        }

        @Override
        public boolean onPlayFromSearch(String query, Bundle extras) {
            VoiceSearchParams vsp = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPlayFromSearch: " + vsp);

            // When isAny is set, the default station plays; otherwise the query is matched by
            // name.
            if (vsp.isAny) {
                onPlayFromMediaId(MEDIA_ID_STREAM + getDefaultStationIndex(), null);
            } else {
                // A name match plays that station; with no match, an error goes out through the
                // transport controls, formatted with the default station's name.
                String mediaId = searchForTitle(vsp.query);
                if (mediaId != null) {
                    onPlayFromMediaId(mediaId, null);
                } else {
                    _transportControls.error(
                            getString(R.string.auto_no_matching_content_format, STATION_ARRAY[getDefaultStationIndex()].getStreamName())
                    );
                }
            }
            return true;
        }

    }
}
