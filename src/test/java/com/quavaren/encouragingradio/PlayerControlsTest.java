/*
 * Drives MainActivity's player screen under Robolectric and checks what reaches MediaService
 * through a MediaServiceController built on the service's media session token. setUp starts the
 * mock feed server, then the service, then the activity, so the activity binds to a service that
 * is already running. Each test opens the player, idles the main looper so queued work runs, and
 * then clicks controls. It then reads the controller's requested URI and playback state, the
 * toolbar logo resource and saved preferences. The private helpers at the bottom wrap these
 * repeated steps.
 */
package com.quavaren.encouragingradio;

import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.data.Station;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Player's controls with MediaService bound as the app binds it. The stations' stream hosts can't be
 * reached here, so a station stays buffering until the clock moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    /**
     * Serves whatever _feeds holds. It is shut down after each test so the next setUp can start
     * its own.
     */
    private MockWebServer _server;
    private final Feeds _feeds = new Feeds();
    /**
     * Client of the service's session. getOriginalUri reports the stream last asked for, which is
     * how each test tells which station was started.
     */
    private MediaServiceController _mediaController;
    private MainActivity _activity;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so feed requests made as the player opens find a
        // running server.
        _server = TestApp.serve(_feeds);
        ServiceController<MediaService> service = TestApp.mediaService();
        // Built on the same service instance the activity binds to, so the test and the activity
        // see one session.
        _mediaController = new MediaServiceController(TestApp.app(), service.get().getMediaToken());
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        _server.shutdown();
    }

    @Test
    public void openingAStationPlaysItAndThePlayButtonStopsAndPlaysIt() {
        Station wcqr = Constants.STATION_ARRAY[Constants.INDEX_WCQR];
        openPlayer(Constants.INDEX_WCQR);
        View playButton = _activity.findViewById(R.id.button_player_play);

        assertEquals(wcqr.getStreamUrl(), _mediaController.getOriginalUri());
        // Buffering is the furthest a started station gets here, so this state is the sign that
        // playback began.
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state());
        // The play button's selected flag follows the playback state: selected while buffering,
        // cleared once stopped.
        assertTrue(playButton.isSelected());
        assertEquals(wcqr.getLogo(), toolbarLogo());
        // Opening the player also stores the index as the last station; a fresh PreferencesManager
        // reads it back.
        assertEquals(Constants.INDEX_WCQR, new PreferencesManager(_activity).getLastStationIndex());

        playButton.performClick();
        // Idling after each click lets the session's state change reach the controller before it
        // is read.
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertFalse(playButton.isSelected());

        playButton.performClick();
        idle();
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state());
        // Restarting plays the same station's stream again, not another one.
        assertEquals(wcqr.getStreamUrl(), _mediaController.getOriginalUri());
    }

    @Test
    public void scanStepsThroughTheCheckedPresetsInTheirOrder() throws Exception {
        // Only entries whose _isSelected is true take part in scanning, so index 3 is skipped and
        // 4 and 6 remain, in that order.
        new PreferencesManager(_activity).setPresetStations("[{\"_stationName\":\"Station Three\",\"_isSelected\":false,\"stationIndex\":3},"
                + "{\"_stationName\":\"Station Two\",\"_isSelected\":true,\"stationIndex\":4},"
                + "{\"_stationName\":\"Station Four\",\"_isSelected\":true,\"stationIndex\":6}]");
        openPlayer(Constants.INDEX_POSITIVE_GOLD);
        // With checked presets 4 and 6: the first scan goes to 4 (WALK_FM), the second to 6
        // (JOY_FM), and the third wraps back to 4. Scanned stations are read from
        // SECONDARY_STATION_ARRAY.
        int[] expected = {Constants.SECONDARY_INDEX_WALK_FM, Constants.SECONDARY_INDEX_JOY_FM, Constants.SECONDARY_INDEX_WALK_FM};

        for (int index : expected) {
            Station station = Constants.SECONDARY_STATION_ARRAY[index];
            _activity.findViewById(R.id.textButton_player_scanStations).performClick();
            idle();

            assertEquals(station.getStreamUrl(), _mediaController.getOriginalUri());
            assertEquals(PlaybackStateCompat.STATE_BUFFERING, state());
            assertEquals(station.getLogo(), toolbarLogo());
            // The verse feed title switches with every scan, compared against the station's string
            // resource.
            assertEquals(_activity.getString(station.getVerseFeedName()),
                    ((TextView) _activity.findViewById(R.id.text_player_verseFeedTitle)).getText().toString());
        }
        // Feeds load asynchronously, so this polls until both feeds of each scanned station have
        // been requested at least once.
        TestApp.waitFor(() -> _feeds.requested("www.walkfm.org/feed/?post_type=daily_verse")
                && _feeds.requested("www.walkfm.org/app-feed.xml")
                && _feeds.requested("www.joyfm.org/feed/?post_type=daily_verse")
                && _feeds.requested("www.joyfm.org/app-feed.xml"));
    }

    @Test
    public void scanWithNoCheckedPresetKeepsTheStationAndWithOneScansToIt() {
        PreferencesManager prefs = new PreferencesManager(_activity);
        // With the only preset unchecked, a scan has nowhere to go and the opening station keeps
        // playing.
        prefs.setPresetStations("[{\"_stationName\":\"Station Four\",\"_isSelected\":false,\"stationIndex\":6}]");
        openPlayer(Constants.INDEX_THEGIFT);
        _activity.findViewById(R.id.textButton_player_scanStations).performClick();
        idle();
        assertEquals(Constants.STATION_ARRAY[Constants.INDEX_THEGIFT].getStreamUrl(), _mediaController.getOriginalUri());

        // The same preset, now checked, becomes the scan target after the player is reopened.
        prefs.setPresetStations("[{\"_stationName\":\"Station Four\",\"_isSelected\":true,\"stationIndex\":6}]");
        openPlayer(Constants.INDEX_THEGIFT);
        _activity.findViewById(R.id.textButton_player_scanStations).performClick();
        idle();
        assertEquals(Constants.SECONDARY_STATION_ARRAY[Constants.SECONDARY_INDEX_JOY_FM].getStreamUrl(),
                _mediaController.getOriginalUri());
    }

    @Test
    public void facebookMenuItemOpensTheStationsPage() {
        openPlayer(Constants.INDEX_JOY_FM);
        Toolbar toolbar = _activity.findViewById(R.id.toolbar);
        // The first toolbar menu item is the one invoked below, so its title is checked first.
        assertEquals("Facebook", toolbar.getMenu().getItem(0).getTitle().toString());

        // Runs the item's handler as a tap would. The shadow records the started intent instead of
        // launching it.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        Intent website = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Constants.STATION_ARRAY[Constants.INDEX_JOY_FM].getFacebookUrl(), website.getDataString());
    }

    /**
     * Idling after showPlayer lets the player's views and their side effects exist before callers
     * look.
     */
    private void openPlayer(int stationIndex) {
        _activity.showPlayer(stationIndex);
        idle();
    }

    /**
     * Runs every task due now on the main looper. Clicks whose effects are posted need this before
     * asserting.
     */
    private void idle() {
        shadowOf(_activity.getMainLooper()).idle();
    }

    private int state() {
        // Returns one of the PlaybackStateCompat STATE_ constants.
        return _mediaController.getPlaybackState().getState();
    }

    private int toolbarLogo() {
        // The Robolectric shadow records the resource id the drawable was made from, so it can be
        // compared with Station.getLogo().
        return shadowOf(((ImageView) _activity.findViewById(R.id.toolbar_image)).getDrawable()).getCreatedFromResId();
    }
}
