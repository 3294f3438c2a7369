/*
 * Opens the player's recently played dialog for a station and checks what it shows for prepared
 * history feeds. openDialog keeps one activity for the whole test. It shows the player for the
 * given station, taps the recently played button, and wraps the RecentlyPlayedFragment's view in
 * Dialog to reach the list and the error text. Each station's history is served under its own key,
 * so the content shows which feed the dialog read.
 */
package com.quavaren.encouragingradio;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.encouragingradio.player.recentlyplayed.RecentlyPlayedFragment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.quavaren.encouragingradio.Feeds.entry;
import static com.quavaren.encouragingradio.Feeds.recentlyPlayed;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentlyPlayedTest {

    private MockWebServer _server;
    private final Feeds _feeds = new Feeds();
    private MainActivity _activity;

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
    public void dialogListsTheLastFiveSongsOfThePlayersStationNewestFirst() throws Exception {
        // Seven music entries an hour apart plus one advert, the latest of all. The advert must be
        // left out and the five newest music entries kept.
        String[] entries = new String[8];
        for (int i = 0; i < 7; i++) {
            // The hour is "1" plus i, so i = 0 gives hour 10 and i = 6 gives hour 16.
            entries[i] = entry("MUS", "Song " + (i + 1), "Artist " + (i + 1), "Thu Dec 10 1" + i + ":05:00 2026");
        }
        entries[7] = entry("ADV", "Commercial", "Sponsor", "Thu Dec 10 17:05:00 2026");
        // A second station's history is also served, so a dialog reading the wrong station would
        // show "Gift Song".
        _feeds.put("history_wrxt", recentlyPlayed(entries))
                .put("history_gift", recentlyPlayed(entry("MUS", "Gift Song", "Gift Artist", "Thu Dec 10 10:05:00 2026")));

        RecyclerView list = openDialog(0).contentView();
        // The list becomes visible only once the feed has loaded, so visibility is polled.
        TestApp.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // RecyclerView creates its item views only during measure and layout; without these steps
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);

        assertEquals(5, list.getAdapter().getItemCount());
        // 12-hour labels for hours 16 down to 12, matching Song 7 down to Song 3.
        String[] times = {"4:05 PM", "3:05 PM", "2:05 PM", "1:05 PM", "12:05 PM"};
        for (int i = 0; i < 5; i++) {
            View item = list.getChildAt(i);
            // Row i shows song 7 − i, so row 0 is Song 7, the newest, and row 4 is Song 3.
            assertEquals("Song " + (7 - i), text(item, R.id.text_recently_played_item_songTitle));
            assertEquals("Artist " + (7 - i), text(item, R.id.text_recently_played_item_songArtist));
            assertEquals("Played at " + times[i], text(item, R.id.text_recently_played_item_time));
        }
    }

    @Test
    public void emptyAndFailedFeedsShowTheirMessages() throws Exception {
        // Station 1's history holds only an advert, which leaves nothing to list. Station 2's
        // history answers with a 500 error.
        _feeds.put("history_wkao", recentlyPlayed(entry("ADV", "Commercial", "Sponsor", Feeds.LONG_AGO)))
                .put("history_wcqr", new MockResponse().setResponseCode(500));

        // The second and third openings reuse the activity and move the player to stations 1 and
        // 2.
        TextView empty = openDialog(1).errorView();
        TestApp.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(_activity.getString(R.string.recently_played_empty), empty.getText().toString());

        TextView failed = openDialog(2).errorView();
        TestApp.waitFor(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(_activity.getString(R.string.recently_played_error), failed.getText().toString());
    }

    /**
     * Returns null if no RecentlyPlayedFragment is attached. If several are attached, the last one
     * found is used.
     */
    private Dialog openDialog(int stationIndex) {
        if (_activity == null) {
            _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        _activity.showPlayer(stationIndex);
        shadowOf(_activity.getMainLooper()).idle();
        _activity.findViewById(R.id.textButton_player_recentlyPlayed).performClick();
        shadowOf(_activity.getMainLooper()).idle();
        Dialog dialog = null;
        for (Fragment fragment : _activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecentlyPlayedFragment) {
                dialog = new Dialog(fragment.getView());
            }
        }
        return dialog;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * Wraps the dialog fragment's root view to look up its two child views by id.
     */
    private static final class Dialog {
        private final View _view;

        Dialog(View view) {
            _view = view;
        }

        RecyclerView contentView() {
            return _view.findViewById(R.id.contentView);
        }

        TextView errorView() {
            return _view.findViewById(R.id.errorView);
        }
    }
}
