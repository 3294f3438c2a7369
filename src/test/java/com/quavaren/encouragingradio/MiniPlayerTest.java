/*
 * Checks the mini player under Robolectric, with a MockWebServer serving the feeds. The first test
 * starts the INDEX_JOY_FM station and, on each drawer screen, waits for the feed's song to show
 * with the station logo and a selected play button. It then toggles play off and on, checks the
 * stream URL and the saved last station, and opens the full player by tapping the mini player. The
 * second test makes the feed fail, then recover, and waits for the new song. The third keeps
 * MediaService from binding and checks that play stays unselected.
 */
package com.quavaren.encouragingradio;

import android.content.ComponentName;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.player.PlayerFragment;
import com.quavaren.encouragingradio.player.miniplayer.MiniPlayerFragment;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.quavaren.encouragingradio.Feeds.LONG_AGO;
import static com.quavaren.encouragingradio.Feeds.entry;
import static com.quavaren.encouragingradio.Feeds.recentlyPlayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {

    /**
     * Set only by the tests that serve feeds. tearDown shuts it down so it doesn't outlive its
     * test.
     */
    private MockWebServer _server;

    @After
    public void tearDown() throws Exception {
        if (_server != null) {
            _server.shutdown();
        }
    }

    @Test
    public void miniPlayerShowsThePlayingStationOnEveryScreenAndControlsIt() throws Exception {
        // The song entry starts LONG_AGO, and the album art search answers with no results.
        _server = TestApp.serve(new Feeds()
                .put("history_wxri", recentlyPlayed(entry("MUS", "Joyful Noise", "Band", LONG_AGO)))
                .put("/search", Feeds.albumArt(null)));
        // A controller on the service's own media session, used below to read which Uri is
        // playing.
        MediaServiceController mediaController = new MediaServiceController(TestApp.app(),
                TestApp.mediaService().get().getMediaToken());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showPlayer(Constants.INDEX_JOY_FM);
        shadowOf(activity.getMainLooper()).idle();

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The mini player sits in the content fragment's child fragments, so it is looked up again
        // after every screen change.
        for (int item : new int[] {R.id.nav_stations, R.id.nav_donate, R.id.nav_contact_us, R.id.nav_about, R.id.nav_settings}) {
            menu.performIdentifierAction(item, 0);
            shadowOf(activity.getMainLooper()).idle();
            View miniPlayer = miniPlayer(activity);

            // The title arrives from the feed asynchronously, so the test polls for it. The
            // artist, logo and play state are then asserted directly.
            TestApp.waitFor(() -> text(miniPlayer, R.id.text_mini_player_songTitle).equals("Joyful Noise"));
            assertEquals("Band", text(miniPlayer, R.id.text_mini_player_songArtist));
            ImageView logo = miniPlayer.findViewById(R.id.image_mini_player_stationLogo);
            // getCreatedFromResId shows which drawable resource the logo was loaded from.
            assertEquals(R.drawable.ic_joy_fm, shadowOf(logo.getDrawable()).getCreatedFromResId());
            assertTrue(miniPlayer.findViewById(R.id.button_mini_player_play).isSelected());
        }

        View miniPlayer = miniPlayer(activity);
        // The first click must leave play unselected. The second click starts the station again,
        // after which the controller reports its stream URL and the preferences hold its index as
        // the last station.
        miniPlayer.findViewById(R.id.button_mini_player_play).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(miniPlayer.findViewById(R.id.button_mini_player_play).isSelected());
        miniPlayer.findViewById(R.id.button_mini_player_play).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Constants.STATION_ARRAY[Constants.INDEX_JOY_FM].getStreamUrl(), mediaController.getOriginalUri());
        assertEquals(Constants.INDEX_JOY_FM, new PreferencesManager(activity).getLastStationIndex());

        // Tapping the mini player itself must open the full player with the same station index in
        // its arguments.
        miniPlayer.performClick();
        shadowOf(activity.getMainLooper()).idle();
        PlayerFragment player = (PlayerFragment) MainActivityTest.content(activity);
        assertEquals(Constants.INDEX_JOY_FM, player.getArguments().getInt(PlayerFragment.EXTRA_STATION_INDEX));
    }

    @Test
    public void miniPlayerAsksAgainAMinuteAfterAFeedError() throws Exception {
        Feeds feeds = new Feeds().put("history_wxri", recentlyPlayed(entry("MUS", "Joyful Noise", "Band", LONG_AGO)))
                .put("/search", Feeds.albumArt(null));
        _server = TestApp.serve(feeds);
        TestApp.mediaService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showPlayer(Constants.INDEX_JOY_FM);
        shadowOf(activity.getMainLooper()).idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_donate, 0);
        shadowOf(activity.getMainLooper()).idle();
        View miniPlayer = miniPlayer(activity);
        TestApp.waitFor(() -> text(miniPlayer, R.id.text_mini_player_songTitle).equals("Joyful Noise"));

        // From here on the feed answers 503. requests holds the count of fetches so far, so the
        // wait below ends only after a new fetch of the failing feed.
        feeds.put("history_wxri", new MockResponse().setResponseCode(503));
        int requests = feeds.requests("history_wxri");
        TestApp.waitFor(() -> TestApp.later(Duration.ofSeconds(10)) && feeds.requests("history_wxri") > requests);
        // The feed recovers with a different song, and the test expects the mini player to show it
        // once a minute has passed.
        feeds.put("history_wxri", recentlyPlayed(entry("MUS", "Make Way", "Band", LONG_AGO)));
        TestApp.waitFor(() -> TestApp.later(Duration.ofMinutes(1))
                && text(miniPlayer, R.id.text_mini_player_songTitle).equals("Make Way"));
    }

    @Test
    public void playBeforeTheMediaServiceConnectsDoesNothing() {
        // With MediaService unbindable the activity's connection never completes, so the mini
        // player has no service when play is clicked.
        shadowOf(TestApp.app()).declareComponentUnbindable(new ComponentName(TestApp.app(), MediaService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View play = miniPlayer(activity).findViewById(R.id.button_mini_player_play);

        play.performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The click changes nothing: the play button stays unselected.
        assertFalse(play.isSelected());
    }

    private static View miniPlayer(MainActivity activity) {
        // Returns the view of the first MiniPlayerFragment among the content fragment's children,
        // and fails the test if there is none.
        for (Fragment fragment : MainActivityTest.content(activity).getChildFragmentManager().getFragments()) {
            if (fragment instanceof MiniPlayerFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No mini player");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
