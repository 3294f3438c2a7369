/*
 * Checks the app's info screens under Robolectric. Each test builds MainActivity and shows a
 * screen, then idles the main looper so the screen's views exist before they are looked up. The
 * donate test clicks each station's button and checks that it starts a VIEW intent for the
 * matching giving page. The contact and about test checks that each linked text view handles taps
 * as links and carries exactly one https link.
 */
package com.quavaren.encouragingradio;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private MainActivity _activity;

    @Before
    public void setUp() {
        TestApp.mediaService();
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void donateButtonsOpenEachStationsGivingPage() {
        _activity.showDonate();
        // Idling runs the pending work on the main looper, so the donate screen's buttons are in
        // place before findViewById looks for them.
        shadowOf(_activity.getMainLooper()).idle();
        // buttons and pages are parallel arrays: the i-th button must open the i-th page.
        int[] buttons = {R.id.button_spirit_donate_now, R.id.button_walk_donate_now, R.id.button_wcqr_donate_now,
                R.id.button_joy_donate_now, R.id.button_per_donate_now, R.id.button_positive_donate_now,
                R.id.button_the_gift_donate_now};
        String[] pages = {"https://www.spiritfm.com/app-giving", "https://www.walkfm.org/app-giving",
                "https://www.wcqr.org/app-giving", "https://www.joyfm.org/app-giving", "https://www.wper.org/app-giving",
                "https://encouragingradio.com/pgmobile/", "https://encouragingradio.com/tgmobile/"};

        for (int i = 0; i < buttons.length; i++) {
            _activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent its own click started.
            Intent website = shadowOf(_activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, website.getAction());
            assertEquals(pages[i], website.getDataString());
        }
    }

    @Test
    public void contactAndAboutTextsHaveWorkingLinks() {
        _activity.showContactUs();
        shadowOf(_activity.getMainLooper()).idle();
        for (int id : new int[] {R.id.text_thegift_website, R.id.text_contact_the_gift_donate, R.id.text_positive_website,
                R.id.text_contact_positive_donate, R.id.text_contact_spiritfm_donate, R.id.text_contact_walkfm_donate,
                R.id.text_contact_wcqr_donate, R.id.text_contact_joyfm_donate, R.id.text_contact_per_donate}) {
            assertLinks(_activity.findViewById(id));
        }

        _activity.showAbout();
        shadowOf(_activity.getMainLooper()).idle();
        assertLinks(_activity.findViewById(R.id.text_about_parFM));
    }

    private static void assertLinks(TextView text) {
        // LinkMovementMethod makes the spans respond to taps. Without it the links would show on
        // screen but do nothing when tapped.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Exactly one URL span per text, so a view with no link or with two links fails.
        assertEquals(1, links.length);
        assertTrue(links[0].getURL().startsWith("https://"));
    }
}
