/*
 * Shows the first-run slide tutorial and then hands off to MainActivity. If the tutorial-watched
 * flag is already set, it forwards straight to MainActivity and finishes without showing anything.
 * Otherwise a left swipe on the last slide, or the click handler, sets the flag, stores the
 * current version code through TutorialManager and launches MainActivity; an integer "Key" extra
 * received on entry is passed along only when it equals 1.
 */
package com.quavaren.encouragingradio.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.encouragingradio.BuildConfig;
import com.quavaren.encouragingradio.MainActivity;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.util.TutorialManager;

public class TutorialActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPager mViewPager;
    private CustomPagerAdapter mCustomPagerAdapter;
    private TutorialManager mTutorialManager;
    private Button mDoneBtn;
    /**
     * One-shot guard: a single gesture delivers many ACTION_MOVE events, and this flag keeps the
     * completion steps from running more than once.
     */
    private Boolean mIsLastPage = true;
    /**
     * X position of the last ACTION_DOWN; each ACTION_MOVE compares against it to tell swipe
     * direction.
     */
    float mStartDragX = 0;
    /**
     * Stays 0 when no extras arrive; getInt also returns 0 when the key is absent.
     */
    private int mKey = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mKey = extras.getInt("Key");
            Log.d("Key", String.valueOf(mKey));
        }
        mTutorialManager = new TutorialManager(getApplicationContext());
        // Returning users skip to the main screen, and finish() removes this activity from the
        // back stack.
        if (mTutorialManager.getBoolean(TutorialManager.TUTORIAL_WATCHED)) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
        } else {
            setContentView(R.layout.activity_tutorial);

            mCustomPagerAdapter = new CustomPagerAdapter(this, mTutorialManager);
            mViewPager = findViewById(R.id.pager);
            mViewPager.setAdapter(mCustomPagerAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    Log.d("count", String.valueOf(mViewPager.getCurrentItem()));
                    Log.d("count 2", String.valueOf(mCustomPagerAdapter.getCount()));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // A left swipe on the last page finishes the tutorial
            mViewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    float x = motionEvent.getX();
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mStartDragX = x;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Direction is measured from the touch-down point, so any leftward
                            // movement counts, however small.
                            if (motionEvent.getX() > mStartDragX) {
                                Log.i("TAG", "SWIPING RIGHT");
                            } else if (motionEvent.getX() < mStartDragX) {
                                Log.i("TAG", "SWIPING LEFT");
                                // Only the last page triggers completion: with five slides that is
                                // index 4.
                                if(mViewPager.getCurrentItem() == mCustomPagerAdapter.getCount() - 1){
                                    Log.d("Tag", "END");
                                    if(mIsLastPage) {
                                        mIsLastPage = false;
                                        mTutorialManager.putBoolean(TutorialManager.TUTORIAL_WATCHED, true);
                                        mTutorialManager.setVersionCode(BuildConfig.VERSION_CODE);
                                        startMainActivity();
                                        finish();
                                    }
                                }
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the ViewPager still does its
                    // normal paging.
                    return false;
                }
            });
        }
    }

    /**
     * Same completion steps as the last-page swipe but without finish(), so this activity stays on
     * the back stack.
     */
    void onNextClick() {
            mTutorialManager.putBoolean(TutorialManager.TUTORIAL_WATCHED, true);
            mTutorialManager.setVersionCode(BuildConfig.VERSION_CODE);
            startMainActivity();
    }

    void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Only a Key of 1 is forwarded; any other value leaves the intent without the extra.
        if(mKey == 1){
            intent.putExtra("Key", mKey);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {

        onNextClick();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
