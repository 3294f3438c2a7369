/*
 * Drives MainActivity's station list against feeds from a local server. setUp points the app's
 * HTTP clients at a server backed by the Feeds dispatcher and registers the media service binder,
 * so the activity can load feeds and bind during setup. Each test fills _feeds with
 * recently-played lists, builds the activity, then polls with TestApp.waitFor until the cards show
 * text, because feeds arrive asynchronously. FEEDS and CARDS are parallel arrays: feed i fills
 * card row i.
 */
package com.quavaren.encouragingradio;

import android.content.Intent;
import android.widget.TextView;

import com.quavaren.encouragingradio.donate.DonateFragment;
import com.quavaren.encouragingradio.player.PlayerFragment;

import java.time.Duration;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.quavaren.encouragingradio.Feeds.LONG_AGO;
import static com.quavaren.encouragingradio.Feeds.entry;
import static com.quavaren.encouragingradio.Feeds.recentlyPlayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * Feed names in card order; index i here must match row i of CARDS, and both tests rely on
     * that pairing.
     */
    private static final String[] FEEDS = {"history_wrxt", "history_wkao", "history_wcqr", "history_wxri",
            "history_wper", "history_pg", "history_gift"};
    /**
     * Each row is {card, title text, artist text}; row 3 is the one clicked later to check the
     * player's station index.
     */
    private static final int[][] CARDS = {
            {R.id.card_stations_spirit, R.id.text_stations_songTitle_spirit, R.id.text_stations_songArtist_spirit},
            {R.id.card_stations_walk, R.id.text_stations_songTitle_walk, R.id.text_stations_songArtist_walk},
            {R.id.card_stations_wcqr, R.id.text_stations_songTitle_wcqr, R.id.text_stations_songArtist_wcqr},
            {R.id.card_stations_joy, R.id.text_stations_songTitle_joy, R.id.text_stations_songArtist_joy},
            {R.id.card_stations_per, R.id.text_stations_songTitle_per, R.id.text_stations_songArtist_per},
            {R.id.card_stations_positive, R.id.text_stations_songTitle_positive, R.id.text_stations_songArtist_positive},
            {R.id.card_stations_thegift, R.id.text_stations_songTitle_thegift, R.id.text_stations_songArtist_thegift}};

    private MockWebServer _server;
    /**
     * Shared with the server's dispatcher, so a put() made while the activity runs changes what
     * its next requests receive.
     */
    private final Feeds _feeds = new Feeds();

    @Before
    public void setUp() throws Exception {
        _server = TestApp.serve(_feeds);
        TestApp.mediaService();
    }

    @After
    public void tearDown() throws Exception {
        _server.shutdown();
    }

    @Test
    public void cardsShowTheNewestAcceptedEntryAndOpenTheirPlayer() throws Exception {
        for (int i = 0; i < FEEDS.length; i++) {
            // All three entries carry LONG_AGO, yet the card must show the SPM entry, not the MUS
            // or the ADV one.
            _feeds.put(FEEDS[i], recentlyPlayed(
                    entry("MUS", "Older " + i, "Someone", LONG_AGO),
                    entry("SPM", "Song " + i, "Artist " + i, LONG_AGO),
                    entry("ADV", "Commercial", "Sponsor", LONG_AGO)));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int i = 0; i < CARDS.length; i++) {
            TextView title = activity.findViewById(CARDS[i][1]);
            // Feeds load off the main thread, so the title is polled until it is non-empty before
            // it is compared.
            TestApp.waitFor(() -> title.getText().length() > 0);
            assertEquals("Song " + i, title.getText().toString());
            assertEquals("Artist " + i, ((TextView) activity.findViewById(CARDS[i][2])).getText().toString());
        }

        activity.findViewById(R.id.image_stations_banner).performClick();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertTrue(website.getDataString().endsWith("/you-are-loved"));

        activity.findViewById(R.id.button_stations_donate).performClick();
        // Fragment transactions are posted to the main looper; idling runs them so the shown
        // content can be inspected.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(MainActivityTest.content(activity) instanceof DonateFragment);

        // Back returns to the station list so that a card can be clicked.
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        activity.findViewById(CARDS[3][0]).performClick();
        shadowOf(activity.getMainLooper()).idle();
        PlayerFragment player = (PlayerFragment) MainActivityTest.content(activity);
        // The player gets its station only through this argument, and 3 is the row index that was
        // clicked.
        assertEquals(3, player.getArguments().getInt(PlayerFragment.EXTRA_STATION_INDEX));
    }

    @Test
    public void aFeedThatAnswersWithAnErrorIsAskedAgainAMinuteLater() throws Exception {
        // No feed is served yet: each first request is answered 404
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String feed : FEEDS) {
            // Waits until each feed has been asked once and answered 404, so the content put next
            // can reach the cards only through a second request.
            TestApp.waitFor(() -> _feeds.requested(feed));
        }
        for (int i = 0; i < FEEDS.length; i++) {
            _feeds.put(FEEDS[i], recentlyPlayed(entry("MUS", "Song " + i, "Artist " + i, LONG_AGO)));
        }

        for (int i = 0; i < CARDS.length; i++) {
            TextView title = activity.findViewById(CARDS[i][1]);
            // later() always returns true, so each poll first moves the main clock on a minute,
            // firing any retry the app scheduled after the failure.
            TestApp.waitFor(() -> TestApp.later(Duration.ofMinutes(1)) && title.getText().length() > 0);
            assertEquals("Song " + i, title.getText().toString());
        }
    }
}
