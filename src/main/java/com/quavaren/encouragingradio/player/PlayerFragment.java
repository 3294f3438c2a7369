/*
 * Shows the player screen for one station, picked by an index into Constants.STATION_ARRAY that
 * arrives as a fragment argument. It is the view half of a Mosby pair: createPresenter builds
 * PlayerPresenterImpl from services the application and activity supply. Clicks and the menu item
 * go to the presenter, which calls the set methods to show play state, song, daily verse and
 * banners. Between onStart and onStop it keeps the streaming service connected and advances the
 * banner pager every 15 seconds.
 */
package com.quavaren.encouragingradio.player;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.quavaren.encouragingradio.MainActivity;
import com.quavaren.encouragingradio.MainRouter;
import com.quavaren.encouragingradio.PreferencesManager;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.data.BannerFeed.Banner;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.data.Station;
import com.quavaren.encouragingradio.data.service.BannerService;
import com.quavaren.encouragingradio.data.service.DailyVerseService;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.firebase.analytics.FirebaseAnalyticsManager;
import com.quavaren.encouragingradio.player.banner.BannerFragment;
import com.quavaren.encouragingradio.streaming.StreamingPlayerServiceConnection;
import com.quavaren.volley.VolleyProvider;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PlayerFragment extends MvpFragment<PlayerView, PlayerPresenter>
        implements PlayerView, View.OnClickListener {
    public static final String EXTRA_STATION_INDEX = "EXTRA_STATION_INDEX";
    /**
     * Milliseconds between banner page changes.
     */
    private static final int BANNER_ROTATION_DELAY = 15000;

    private StreamingPlayerServiceConnection _streamConnection;

    private ImageButton _playStopButton;
    private ImageView _albumArt;
    private TextView _songTitle;
    private TextView _songArtist;
    private TextView _verseTitle;
    private TextView _verseBody;
    private TextView _verseFeedTitle;
    private ViewPager _viewPager;
    private BannerFragmentStatePagerAdapter _viewPagerAdapter;
    private final Handler _bannerRotationHandler = new Handler();
    /**
     * Moves the pager one page on, wrapping from the last page to the first: with 3 banners, page
     * 2 goes to 0 and page 0 goes to 1. It removes itself before reposting, so only one copy waits
     * at a time. It reposts even with no banners, so rotation begins once setBanners fills the
     * adapter.
     */
    private final Runnable _bannerRotator = new Runnable() {
        @Override
        public void run() {
            _bannerRotationHandler.removeCallbacks(this);
            int bannerCount = _viewPagerAdapter.getCount();
            if (bannerCount > 0 ) {
                int currentItem = _viewPager.getCurrentItem();
                int newItem = currentItem + 1 >= bannerCount ? 0 : currentItem + 1;
                _viewPager.setCurrentItem(newItem, true);
            }
            _bannerRotationHandler.postDelayed(this, BANNER_ROTATION_DELAY);
        }
    };

    private Gson gson;

    /**
     * Stores the station index that the presenter is built from. createPresenter uses it to index
     * STATION_ARRAY, so it must be in range for that array.
     */
    public static PlayerFragment newInstance(int stationIndex) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle(1);
        args.putInt(EXTRA_STATION_INDEX, stationIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and adds the Facebook item.
        setHasOptionsMenu(true);
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_player, container, false);

        _playStopButton = root.findViewById(R.id.button_player_play);
        _playStopButton.setOnClickListener(this);
        root.findViewById(R.id.textButton_player_recentlyPlayed).setOnClickListener(this);
        root.findViewById(R.id.textButton_player_scanStations).setOnClickListener(this);
        _albumArt = root.findViewById(R.id.image_player_albumArt);
        _songTitle = root.findViewById(R.id.text_player_songTitle);
        _songArtist = root.findViewById(R.id.text_player_songArtist);
        _verseFeedTitle = root.findViewById(R.id.text_player_verseFeedTitle);
        _verseBody = root.findViewById(R.id.text_player_verseBody);
        // Lets a long verse scroll inside its own TextView.
        _verseBody.setMovementMethod(new ScrollingMovementMethod());
        _verseTitle = root.findViewById(R.id.text_player_verseTitle);

        _viewPager = root.findViewById(R.id.pager_player_rotating_banners);
        // The banner pages are nested fragments, so the adapter uses the child fragment manager.
        _viewPagerAdapter = new BannerFragmentStatePagerAdapter(getChildFragmentManager());
        _viewPager.setAdapter(_viewPagerAdapter);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here, once the activity exists, and it reports to the presenter. onStart calls
        // connect on it, which relies on onActivityCreated running first.
        _streamConnection = new StreamingPlayerServiceConnection(getActivity(), presenter);
        presenter.onViewReady();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Added in code with id 0 and always shown in the toolbar; a click is passed to the
        // presenter and marked as consumed.
        MenuItem facebookItem = menu.add(0, 0, Menu.NONE, R.string.player_facebook_button).setIcon(R.drawable.ic_facebook);
        facebookItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        facebookItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                presenter.onFacebookClicked();
                return true;
            }
        });
    }

    @Override
    public PlayerPresenter createPresenter() {
        // Gets each service by casting the application to its provider interface, and casts the
        // activity to MainRouter. The application must implement all four provider interfaces and
        // the activity MainRouter, or a ClassCastException follows. The index argument set by
        // newInstance is required.
        Station station = Constants.STATION_ARRAY[getArguments().getInt(EXTRA_STATION_INDEX, -1)];
        RecentlyPlayedService recentlyPlayedService = ((RecentlyPlayedService.RecentlyPlayedServiceProvider) getActivity().getApplication()).getRecentlyPlayedService();
        RequestQueue requestQueue = ((VolleyProvider) getActivity().getApplication()).getRequestQueue();
        DailyVerseService dailyVerseService = ((DailyVerseService.DailyVerseServiceProvider) getActivity().getApplication()).getDailyVerseService();
        BannerService bannerService = ((BannerService.BannerServiceProvider) getActivity().getApplication()).getBannerService();

        return new PlayerPresenterImpl(new PreferencesManager(getActivity()),
                (MainRouter) getActivity(),
                station,
                recentlyPlayedService,
                requestQueue,
                dailyVerseService,
                bannerService,
                new FirebaseAnalyticsManager(getContext()),
                gson);
    }

    @Override
    public void onStart() {
        super.onStart();
        _streamConnection.connect();
        // The first banner change comes one full delay after the screen starts; onStop disconnects
        // and removes the pending change.
        _bannerRotationHandler.postDelayed(_bannerRotator, BANNER_ROTATION_DELAY);
    }

    @Override
    public void onStop() {
        super.onStop();
        _streamConnection.disconnect();
        _bannerRotationHandler.removeCallbacks(_bannerRotator);
    }

    @Override
    public void onClick(View v) {
        // Routes the three clickable views to their presenter actions.
        switch(v.getId()) {
            case R.id.button_player_play:
                presenter.onPlayClicked();
                break;
            case R.id.textButton_player_recentlyPlayed:
                presenter.onRecentlyPlayedClicked();
                break;
            case R.id.textButton_player_scanStations:
                presenter.onScanStationsClicked();
                break;
        }
    }

    @Override
    public void setIsPlaying(boolean isPlaying) {
        // The play button's selected state shows whether it acts as play or stop.
        _playStopButton.setSelected(isPlaying);
    }

    @Override
    public void setToolbarLogo(@DrawableRes int stationLogo) {
        // Requires the hosting activity to be MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarImage(stationLogo);
    }

    @Override
    public void setSong(String songTitle, String artistName, String imageLink, @DrawableRes int stationLogoResource) {
        _songTitle.setText(songTitle);
        _songArtist.setText(artistName);
        // The station logo shows while the album image loads.
        Picasso.with(getContext()).load(imageLink).placeholder(stationLogoResource).into(_albumArt);
    }

    @Override
    public void setVerse(int verseFeedName, String verseTitle, String verseBody) {
        // verseFeedName is a string resource id. The body is rendered as HTML, and a null body
        // clears the old text.
        _verseFeedTitle.setText(getString(verseFeedName));
        _verseTitle.setText(verseTitle);
        Spanned verseBodySpan = null;
        if (verseBody != null) {
            verseBodySpan = Html.fromHtml(verseBody);
        }

        _verseBody.setText(verseBodySpan);
    }

    @Override
    public void setBanners(@NonNull List<Banner> banners) {
        _viewPagerAdapter.setData(banners);
    }

    /**
     * Supplies banner fragments to the pager from its own list. Returning POSITION_NONE from
     * getItemPosition makes the pager drop and rebuild every page on notifyDataSetChanged, so a
     * new banner list never shows fragments made for the old one.
     */
    private static class BannerFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        private List<Banner> _banners = new ArrayList<>();

        BannerFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Banner banner = _banners.get(index);
            return BannerFragment.newInstance(banner.getImage(), banner.getUrl());
        }

        @Override
        public int getCount() {
            return _banners.size();
        }

        public void setData(List<Banner> banners) {
            // Copies the given banners into this adapter's own list; null leaves it empty.
            _banners.clear();
            if (banners != null) {
                _banners.addAll(banners);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
