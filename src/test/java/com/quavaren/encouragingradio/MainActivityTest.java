/*
 * Checks MainActivity's navigation drawer. The activity opens on the stations screen with its
 * toolbar image showing. The test then selects each drawer item in turn and checks the content
 * fragment's class, the item's checked state and the visible toolbar title. Finally it presses
 * back once and expects the stations screen again with its drawer item checked. content() returns
 * the fragment in the main content container, and the other tests use it too.
 */
package com.quavaren.encouragingradio;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.quavaren.encouragingradio.about.AboutFragment;
import com.quavaren.encouragingradio.contact.ContactUsFragment;
import com.quavaren.encouragingradio.donate.DonateFragment;
import com.quavaren.encouragingradio.settings.SettingsFragment;
import com.quavaren.encouragingradio.stations.StationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerItemsShowTheirScreensAndBackReturnsToStations() {
        TestApp.mediaService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(content(activity) instanceof StationsFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_image).getVisibility());

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // items, screens and titles are parallel arrays read with the same index.
        int[] items = {R.id.nav_donate, R.id.nav_contact_us, R.id.nav_about, R.id.nav_settings};
        Class<?>[] screens = {DonateFragment.class, ContactUsFragment.class, AboutFragment.class, SettingsFragment.class};
        String[] titles = {"Donate", "Contact Us", "About", "Settings"};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction selects the item as a tap would, and the looper idle after
            // it lets the screen change complete before the checks.
            menu.performIdentifierAction(items[i], 0);
            shadowOf(activity.getMainLooper()).idle();

            assertTrue(screens[i].isInstance(content(activity)));
            assertTrue(menu.findItem(items[i]).isChecked());
            TextView title = activity.findViewById(R.id.toolbar_title);
            assertEquals(View.VISIBLE, title.getVisibility());
            assertEquals(titles[i], title.getText().toString());
        }

        // The test expects one back press from Settings to land on stations, not on About, the
        // screen shown before Settings.
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(content(activity) instanceof StationsFragment);
        assertTrue(menu.findItem(R.id.nav_stations).isChecked());
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }
}
