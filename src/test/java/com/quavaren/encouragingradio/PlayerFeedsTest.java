/*
 * Checks the player's song, verse and banner panes against responses served by the mock server for
 * station 0. Each test first registers responses in _feeds, and then openPlayer builds a fresh
 * MainActivity and shows that station. Feeds load off the main thread, so checks poll with
 * TestApp.waitFor. Timed behaviour, such as song reloads, retries after errors and banner
 * rotation, is driven by advancing the main looper's clock.
 */
package com.quavaren.encouragingradio;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.encouragingradio.player.banner.BannerFragment;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.quavaren.encouragingradio.Feeds.LONG_AGO;
import static com.quavaren.encouragingradio.Feeds.albumArt;
import static com.quavaren.encouragingradio.Feeds.entry;
import static com.quavaren.encouragingradio.Feeds.recentlyPlayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Player's song, verse and banners, for Station One (index 0), whose feeds live on www.spiritfm.com.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFeedsTest {
    /**
     * Key under which station 0's song history is served. Tests swap its response to change what
     * the player shows next.
     */
    private static final String HISTORY = "history_wrxt";

    private MockWebServer _server;
    private final Feeds _feeds = new Feeds();
    private MainActivity _activity;

    @Before
    public void setUp() throws Exception {
        _server = TestApp.serve(_feeds);
        // The service is created but not kept; the activity binds to it by itself.
        TestApp.mediaService();
        // Default history with one music entry dated LONG_AGO, so the song loaded first has
        // already ended.
        _feeds.put(HISTORY, recentlyPlayed(entry("MUS", "Amazing Grace", "Choir", LONG_AGO)));
    }

    @After
    public void tearDown() throws Exception {
        _server.shutdown();
    }

    @Test
    public void songShowsTheNewestEntryWithItsAlbumArt() throws Exception {
        // The album art lookup answers with an image URL on the same mock server, so the image
        // fetch can be observed.
        _feeds.put("/search", albumArt(_server.url("/art/grace.png").toString()));
        openPlayer();

        TestApp.waitFor(() -> text(R.id.text_player_songTitle).equals("Amazing Grace"));
        assertEquals("Choir", text(R.id.text_player_songArtist));
        // The search term is artist then title, joined by an encoded space: "Choir" and "Amazing
        // Grace" give term=Choir%20Amazing%20Grace.
        assertTrue(_feeds.requested("/search?term=Choir%20Amazing%20Grace"));
        TestApp.waitFor(() -> _feeds.requested("/art/grace.png"));
    }

    @Test
    public void songWithoutAlbumArtShowsTheStationArtAndIsReloadedSoonAfterItEnded() throws Exception {
        // A result with no image URL, so the player falls back to the station's own album art
        // drawable.
        _feeds.put("/search", albumArt(null));
        openPlayer();

        TestApp.waitFor(() -> text(R.id.text_player_songTitle).equals("Amazing Grace"));
        ImageView art = _activity.findViewById(R.id.image_player_albumArt);
        assertEquals(R.drawable.album_art_spirit_fm, shadowOf(art.getDrawable()).getCreatedFromResId());

        // Because the current song ended long ago, a reload falls due within the next 10 seconds
        // of looper time and picks up the swapped history.
        _feeds.put(HISTORY, recentlyPlayed(entry("MUS", "Be Still", "Quartet", LONG_AGO)));
        shadowOf(_activity.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestApp.waitFor(() -> text(R.id.text_player_songTitle).equals("Be Still"));
    }

    @Test
    public void songFeedThatAnswersWithAnErrorIsAskedAgainAMinuteLater() throws Exception {
        _feeds.put("/search", albumArt(null));
        openPlayer();
        TestApp.waitFor(() -> text(R.id.text_player_songTitle).equals("Amazing Grace"));

        // The next history fetch fails with 503. The request count taken now lets the wait detect
        // a further fetch.
        _feeds.put(HISTORY, new MockResponse().setResponseCode(503));
        int requests = _feeds.requests(HISTORY);
        TestApp.waitFor(() -> TestApp.later(Duration.ofSeconds(10)) && _feeds.requests(HISTORY) > requests);
        _feeds.put(HISTORY, recentlyPlayed(entry("MUS", "Be Still", "Quartet", LONG_AGO)));
        // The good response replaces the error, and the title changes only after the retry made a
        // minute later.
        TestApp.waitFor(() -> TestApp.later(Duration.ofMinutes(1)) && text(R.id.text_player_songTitle).equals("Be Still"));
    }

    @Test
    public void verseShowsTheFeedsLatestItemAsText() throws Exception {
        // The verse body is HTML. The assertion below expects the tags stripped and the text
        // trimmed.
        _feeds.put("www.spiritfm.com/feed/?post_type=daily_verse",
                Feeds.verses("Psalm 23:1", "<p>The Lord is my <b>shepherd</b>; I shall not want.</p>"));
        openPlayer();

        TestApp.waitFor(() -> text(R.id.text_player_verseTitle).equals("Psalm 23:1"));
        // The verse feed title comes from station 0's string resource, not from the feed.
        assertEquals(_activity.getString(R.string.player_spirit_verse), text(R.id.text_player_verseFeedTitle));
        assertEquals("The Lord is my shepherd; I shall not want.", text(R.id.text_player_verseBody).trim());
    }

    @Test
    public void bannersRotateEveryFifteenSecondsAndOpenTheirPage() throws Exception {
        // Two banners, each pairing an image on the mock server with the page it opens.
        _feeds.put("www.spiritfm.com/app-feed.xml", Feeds.banners(
                _server.url("/banner/one.png").toString(), "https://www.station-one.example/concert",
                _server.url("/banner/two.png").toString(), "https://www.station-one.example/give"));
        openPlayer();

        ViewPager pager = _activity.findViewById(R.id.pager_player_rotating_banners);
        // The adapter fills only after the banner feed has loaded, so its count is polled.
        TestApp.waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals(0, pager.getCurrentItem());
        // Fifteen seconds of looper time move the pager exactly one page: from 0 to 1.
        shadowOf(_activity.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, pager.getCurrentItem());

        // Banner pages live in the content fragment's child manager. The one whose EXTRA_URL ends
        // in /give is tapped.
        for (Fragment fragment : MainActivityTest.content(_activity).getChildFragmentManager().getFragments()) {
            if (fragment instanceof BannerFragment
                    && fragment.getArguments().getString(BannerFragment.EXTRA_URL).endsWith("/give")) {
                fragment.getView().findViewById(R.id.image_banner).performClick();
            }
        }
        Intent website = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.station-one.example/give", website.getDataString());

        _activity.onBackPressed(); // the banner pages leave with the player
        shadowOf(_activity.getMainLooper()).idle();
        assertTrue(_activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(fragment -> fragment instanceof BannerFragment));
    }

    private void openPlayer() {
        // A fresh activity per test, built after the feeds are set, so its first requests get the
        // prepared responses.
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        _activity.showPlayer(0);
        shadowOf(_activity.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) _activity.findViewById(id)).getText().toString();
    }
}
