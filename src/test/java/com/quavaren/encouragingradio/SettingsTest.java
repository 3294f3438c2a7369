/*
 * Exercises the settings screen: the two switches and the version label, the favourite station
 * picker, the presets dialog with checking and drag reordering, and running the tutorial again.
 * setUp starts the media service and a PreferencesManager on the application, which the tests use
 * to preset values and read what the screen saved. openSettings builds a fresh activity and shows
 * settings. Assertions read preferences right after a click, or after idling when a dialog or
 * animation is involved.
 */
package com.quavaren.encouragingradio;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.encouragingradio.settings.PresetsDialogFragment;
import com.quavaren.encouragingradio.settings.SettingsFragment;
import com.quavaren.encouragingradio.tutorial.TutorialActivity;
import com.quavaren.encouragingradio.util.TutorialManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity _activity;
    private PreferencesManager _preferences;

    @Before
    public void setUp() {
        TestApp.mediaService();
        // Built on the application context. The tests rely on it seeing the values the activity's
        // screens save.
        _preferences = new PreferencesManager(TestApp.app());
    }

    @Test
    public void switchesShowAndSaveThePreferencesAndTheVersionIsShown() {
        // Autoplay is stored as false first so the switch must show the stored value. Push
        // notifications are left at their default, which shows as checked.
        _preferences.setAutoplayPreference(false);
        openSettings();
        SwitchCompat autoplay = _activity.findViewById(R.id.switch_settings_autoplayMusic);
        SwitchCompat push = _activity.findViewById(R.id.switch_settings_pushNotifications);
        assertFalse(autoplay.isChecked());
        assertTrue(push.isChecked());
        assertEquals("Version 2.9.9.1", ((TextView) _activity.findViewById(R.id.text_settings_versionName)).getText().toString());

        // Each click flips its switch and saves it at once, with no idling needed.
        autoplay.performClick();
        push.performClick();
        assertTrue(_preferences.getAutoplayPreference());
        assertFalse(_preferences.getPushNotificationsPreference());
    }

    @Test
    public void favoriteStationPickerSavesTheChosenStationsIndexAndPosition() {
        openSettings();
        ListView list = openFavoritePicker().getListView();
        String[] shown = new String[list.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = list.getItemAtPosition(i).toString();
        }
        // The picker lists stations in this fixed order, starting with Station Seven.
        assertEquals("[Station Seven, Station Five, Station One, Station Three, Station Two, Station Six, Station Four]",
                Arrays.toString(shown));

        // Tapping row 1 (Station Five) saves two numbers: the station index, 4, and the row
        // position, 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(_activity.getMainLooper()).idle();
        assertEquals(4, _preferences.getFavoriteStation());
        assertEquals(1, _preferences.getPosition());

        AlertDialog reopened = openFavoritePicker();
        // The saved position is what pre-checks the row when the picker opens again.
        assertEquals(1, reopened.getListView().getCheckedItemPosition());
        // Cancelling leaves both saved values unchanged.
        reopened.cancel();
        shadowOf(_activity.getMainLooper()).idle();
        assertEquals(4, _preferences.getFavoriteStation());
        assertEquals(1, _preferences.getPosition());
    }

    @Test
    public void presetsDialogSavesCheckedPresetsAndADraggedOrder() {
        openSettings();
        _activity.findViewById(R.id.button_settings_editPresetStations).performClick();
        shadowOf(_activity.getMainLooper()).idle();
        // The presets dialog is a platform DialogFragment, so it is found by tag in the platform
        // fragment manager, not the support one.
        DialogFragment dialog = (DialogFragment) _activity.getFragmentManager().findFragmentByTag("Presets Fragment");
        RecyclerView presets = dialog.getView().findViewById(R.id.presets_rv);
        // Measure and layout create the rows so they can be reached with getChildAt.
        presets.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        presets.layout(0, 0, 600, 1400);
        assertEquals("Station Seven", ((TextView) presets.getChildAt(0).findViewById(R.id.preset_station_name)).getText().toString());

        ((CheckBox) presets.getChildAt(1).findViewById(R.id.preset_checkbox)).performClick();
        // The tap toggles row 1's box from checked to unchecked, and the whole list is saved as
        // JSON straight away.
        assertTrue(_preferences.getPresetStations().startsWith("[{\"_stationName\":\"Station Seven\",\"_isSelected\":true,"
                + "\"stationIndex\":0},{\"_stationName\":\"Station Five\",\"_isSelected\":false,\"stationIndex\":1}"));

        View first = presets.getChildAt(0);
        // Row 0 is dragged: a down event at its centre, then onStartDrag on its view holder.
        float x = first.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        presets.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, first.getHeight() / 2f, 0));
        ((PresetsDialogFragment) dialog).onStartDrag(presets.getChildViewHolder(first));
        // Ten moves of a quarter row each carry the finger two and a half rows down, with idling
        // so each move is handled.
        for (int step = 1; step <= 10; step++) {
            presets.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x,
                    first.getHeight() / 2f + step * first.getHeight() * 0.25f, 0));
            shadowOf(_activity.getMainLooper()).idle();
        }
        presets.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, first.getHeight() * 3f, 0));
        // One second of looper time lets the drop finish and the new order be saved.
        shadowOf(_activity.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Station Seven ends in third place. Station Five keeps the unchecked state from the
        // earlier tap.
        assertTrue(_preferences.getPresetStations().startsWith("[{\"_stationName\":\"Station Five\",\"_isSelected\":false,"
                + "\"stationIndex\":1},{\"_stationName\":\"Station One\",\"_isSelected\":true,\"stationIndex\":2},"
                + "{\"_stationName\":\"Station Seven\",\"_isSelected\":true,\"stationIndex\":0}"));
    }

    @Test
    public void tutorialRunsAgainAndReturnsToSettings() {
        openSettings();
        _activity.findViewById(R.id.button_settings_tutorial).performClick();
        // Tapping the tutorial button clears the watched flag before the tutorial starts.
        assertFalse(new TutorialManager(_activity).getBoolean(TutorialManager.TUTORIAL_WATCHED));
        Intent tutorialIntent = shadowOf(_activity).getNextStartedActivity();
        // The "Key" extra is 1 on this path; getIntExtra falls back to 0 if it is absent.
        assertEquals(1, tutorialIntent.getIntExtra("Key", 0));

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // The tutorial jumps to page 4, and then a leftward drag from x 300 to x 100 makes it
        // finish and start MainActivity.
        pager.setCurrentItem(4, false);
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));

        // The activity built from the tutorial's intent has to open on settings rather than its
        // usual first screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(tutorial).getNextStartedActivity()).setup().get();
        assertTrue(MainActivityTest.content(main) instanceof SettingsFragment);
    }

    private void openSettings() {
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        _activity.showSettings();
        shadowOf(_activity.getMainLooper()).idle();
    }

    private AlertDialog openFavoritePicker() {
        _activity.findViewById(R.id.button_settings_editFavoriteStation).performClick();
        shadowOf(_activity.getMainLooper()).idle();
        ListDialogFragment picker = (ListDialogFragment) MainActivityTest.content(_activity)
                .getChildFragmentManager().findFragmentByTag("alert");
        return (AlertDialog) picker.getDialog();
    }
}
