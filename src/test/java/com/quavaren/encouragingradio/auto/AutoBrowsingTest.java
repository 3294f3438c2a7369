/*
 * setUp registers binders for both MediaService and the browser service with Robolectric's
 * bindService, so a MediaBrowserCompat can connect the way Auto would. From the MediaService
 * session token it builds two views: MediaServiceController to read what is playing, and plain
 * TransportControls to send commands. The first test browses and then plays by media id, and the
 * second sends voice search queries. Both tests read PreferencesManager to see which station the
 * service stored.
 */
package com.quavaren.encouragingradio.auto;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.quavaren.encouragingradio.PreferencesManager;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.TestApp;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * EncouragingRadioMediaBrowserService as Android Auto uses it: a MediaBrowserCompat client browses it, and
 * the session of the MediaService that it binds takes the play commands.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoBrowsingTest {
    /**
     * Media id prefix; a station's id is this prefix plus its index in Constants.STATION_ARRAY, so
     * index 3 gives the prefix followed by "3".
     */
    private static final String STREAM = "com.quavaren.encouragingradio.stream.";

    private MediaServiceController _mediaService;
    /**
     * Plain session transport controls, the same route a command from Auto takes.
     */
    private MediaControllerCompat.TransportControls _auto;
    private PreferencesManager _preferences;

    @Before
    public void setUp() throws Exception {
        ServiceController<MediaService> mediaService = TestApp.mediaService();
        ServiceController<EncouragingRadioMediaBrowserService> browserService =
                Robolectric.buildService(EncouragingRadioMediaBrowserService.class).create();
        shadowOf(TestApp.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestApp.app(), EncouragingRadioMediaBrowserService.class),
                browserService.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Idles the main looper so that work posted while the services were created has run before
        // the session token is used.
        shadowOf(TestApp.app().getMainLooper()).idle();
        _mediaService = new MediaServiceController(TestApp.app(), mediaService.get().getMediaToken());
        _auto = new MediaControllerCompat(TestApp.app(), mediaService.get().getMediaToken()).getTransportControls();
        _preferences = new PreferencesManager(TestApp.app());
    }

    @Test
    public void browsingListsTheStationsAndPlayingOneStreamsIt() throws Exception {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        List<String> loaded = new ArrayList<>();
        // A one-element array lets the connection callback, which is built before the browser
        // exists, still reach it.
        MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(TestApp.app(),
                new ComponentName(TestApp.app(), EncouragingRadioMediaBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        MediaBrowserCompat.SubscriptionCallback collect = new MediaBrowserCompat.SubscriptionCallback() {
                            @Override
                            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                                children.addAll(items);
                                loaded.add(parentId);
                            }
                        };
                        // Two subscriptions, one to the root and one to station 0's id; loaded
                        // reaches 2 only once both have answered.
                        browser[0].subscribe(browser[0].getRoot(), collect);
                        browser[0].subscribe(STREAM + 0, collect);
                    }
                }, null);
        browser[0].connect();
        TestApp.waitFor(() -> loaded.size() == 2);
        // The two loads together must give exactly seven items, the stations in index order, so
        // browsing station 0's own id adds none.
        assertEquals(7, children.size());
        for (int i = 0; i < 7; i++) {
            assertEquals(STREAM + i, children.get(i).getMediaId());
            assertEquals(Constants.STATION_ARRAY[i].getStreamName(), children.get(i).getDescription().getTitle().toString());
            assertTrue(children.get(i).isPlayable());
        }

        // The effects are asserted right after the call with no waitFor, so the service must apply
        // the command before it returns, already in the buffering state.
        _auto.playFromMediaId(children.get(Constants.INDEX_JOY_FM).getMediaId(), null);
        assertEquals(Constants.STATION_ARRAY[Constants.INDEX_JOY_FM].getStreamUrl(), _mediaService.getOriginalUri());
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, _mediaService.getPlaybackState().getState());
        // Playing from Auto must also store this station as the last one played.
        assertEquals(Constants.INDEX_JOY_FM, _preferences.getLastStationIndex());
    }

    @Test
    public void voiceSearchPlaysTheNamedOrTheDefaultStationOrReportsNoMatch() {
        // The query text is expected to resolve to the PER FM station.
        _auto.playFromSearch("station five", null);
        assertEquals(Constants.STATION_ARRAY[Constants.INDEX_PER_FM].getStreamUrl(), _mediaService.getOriginalUri());

        // With the last station set to -1, the empty query that follows is expected to fall back
        // to the favourite, WCQR.
        _preferences.setLastStationIndex(-1);
        _preferences.setFavoriteStation(Constants.INDEX_WCQR);
        _auto.playFromSearch("", null);
        assertEquals(Constants.STATION_ARRAY[Constants.INDEX_WCQR].getStreamUrl(), _mediaService.getOriginalUri());

        // A query matching no station must set the error state, with the no-match message
        // formatted with "Station Three".
        _auto.playFromSearch("polka hits", null);
        PlaybackStateCompat state = _mediaService.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state.getState());
        assertEquals(TestApp.app().getString(R.string.auto_no_matching_content_format, "Station Three"),
                state.getErrorMessage().toString());
    }
}
