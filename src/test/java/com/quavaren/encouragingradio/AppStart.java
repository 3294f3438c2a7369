/*
 * Walks through a first launch under Robolectric and prints each step instead of asserting
 * anything. It starts the activity named by the package's launch intent and pages through every
 * tutorial slide. It then drags leftward on the last slide and starts whatever activity the
 * tutorial launched next, casting it to MainActivity and printing its content fragment.
 */
package com.quavaren.encouragingradio;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and prints where it lands (README: mvn -B test -Dtest=AppStart).
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestApp.mediaService();
        Intent launch = TestApp.app().getPackageManager().getLaunchIntentForPackage(TestApp.app().getPackageName());
        Activity tutorial = start(launch);
        System.out.println("Launcher started " + tutorial.getClass().getSimpleName());

        ViewPager pager = tutorial.findViewById(R.id.pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            System.out.println("  tutorial slide " + (page + 1) + " of " + pager.getAdapter().getCount());
        }
        long now = SystemClock.uptimeMillis();
        // A down event at x=300, followed ten milliseconds later by a move to x=100, drags 200
        // pixels to the left while the last slide is showing.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));

        // getNextStartedActivity returns the intent the tutorial started, and the cast fails if
        // that activity isn't MainActivity.
        MainActivity main = (MainActivity) start(shadowOf(tutorial).getNextStartedActivity());
        System.out.println("Landed on " + main.getClass().getSimpleName() + " showing "
                + MainActivityTest.content(main).getClass().getSimpleName());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the activity class named by the intent's component and drives it through setup(),
        // from create through resume, with the intent attached.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
