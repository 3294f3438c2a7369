/*
 * Supplies the tutorial ViewPager with one page per slide drawable, inflating an image layout for
 * each position and removing it when the pager discards it.
 */
package com.quavaren.encouragingradio.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.util.TutorialManager;

class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * The constructor points mSlides at this array, so getCount() returns 5.
     */
    private int[] _slides = {R.drawable.slide_1, R.drawable.slide_2, R.drawable.slide_3, R.drawable.slide_4, R.drawable.slide_5};
    private int[] mSplash = {R.drawable.slide_1};
    private int[] mSlides = new int[0];
    private TutorialManager mTutorialManager;
    private LayoutInflater mLayoutInflater;

    interface PagerListener {
        void onLastPageReached();
    }

    public CustomPagerAdapter(Context context, TutorialManager tutorialManager) {
        mContext = context;
        mTutorialManager = tutorialManager;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSlides = _slides;
    }

    @Override
    public int getCount() {
        return mSlides.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is inflated without attaching and then added explicitly, because the pager
        // expects instantiateItem to put the page into the container.
        View view = mLayoutInflater.inflate(R.layout.tutorial_item, container, false);

        ImageView imageView = view.findViewById(R.id.tutorial_imageview);
        imageView.setImageResource(mSlides[position]);
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes tutorial_item's root is a LinearLayout; another root type would throw
        // here.
        container.removeView((LinearLayout) object);
    }


}
