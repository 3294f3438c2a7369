/*
 * Checks how the tutorial exits: swiping left from the last of its five slides must start
 * MainActivity, finish the tutorial and store TUTORIAL_WATCHED, after which a fresh
 * TutorialActivity forwards to MainActivity during create() alone.
 */
package com.quavaren.encouragingradio;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.quavaren.encouragingradio.tutorial.TutorialActivity;
import com.quavaren.encouragingradio.util.TutorialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void tutorialSwipedPastItsLastSlideOpensMainActivityAndIsNotShownAgain() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());

        // Jumps to slide index 4, the last one, without animation so no scroll is pending when the
        // drag starts.
        pager.setCurrentItem(4, false);
        long now = SystemClock.uptimeMillis();
        // A drag from x 300 to x 100 on the same row is a 200-pixel leftward swipe past the last
        // slide; no ACTION_UP is sent, so the move alone must trigger the exit.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));

        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        assertTrue(new TutorialManager(RuntimeEnvironment.getApplication()).getBoolean(TutorialManager.TUTORIAL_WATCHED));

        // Only create() runs, with no start or resume, so the redirect must happen as soon as the
        // activity is created.
        ActivityController<TutorialActivity> secondLaunch = Robolectric.buildActivity(TutorialActivity.class).create();
        assertEquals(MainActivity.class.getName(),
                shadowOf(secondLaunch.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(secondLaunch.get().isFinishing());
    }
}
