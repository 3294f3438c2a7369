/*
 * Dialog listing the recent plays of one station. newInstance stores the station index in the
 * arguments. createPresenter reads the index back to pick the station from
 * Constants.SECONDARY_STATION_ARRAY, and takes the service from the application, which must
 * implement RecentlyPlayedServiceProvider for the cast to succeed. onViewCreated wires up the list
 * and asks the presenter to load. Results come back through setData or the LCE error path, where
 * getErrorMessage picks the text by throwable type.
 */
package com.quavaren.encouragingradio.player.recentlyplayed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.base.view.MvpLceDialogFragment;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.data.RecentlyPlayedFeed;
import com.quavaren.encouragingradio.data.Station;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;

import java.util.List;

public class RecentlyPlayedFragment extends MvpLceDialogFragment<RecyclerView, List<RecentlyPlayedFeed.Entry>, RecentlyPlayedView, RecentlyPlayedPresenter> implements RecentlyPlayedView {
    private static final String TAG = "RecentlyPlayedFragment";

    private RecentlyPlayedAdapter _adapter;

    public static RecentlyPlayedFragment newInstance(int stationIndex) {
        RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();
        Bundle args = new Bundle(1);
        // createPresenter reads this same key, so both must change together.
        args.putInt("EXTRA_STATION_INDEX", stationIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recently_played, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // contentView is the RecyclerView held by the LCE base class. A fixed size lets the list
        // skip relayouts when the adapter's contents change.
        contentView.setHasFixedSize(true);
        contentView.setLayoutManager(layoutManager);
        _adapter = new RecentlyPlayedAdapter(getContext());
        contentView.setAdapter(_adapter);

        // The adapter exists before loading starts, so setData always has something to fill.
        presenter.loadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.copyFrom(window.getAttributes());
            // Sizes the dialog from the screen: on a 1080 x 1920 px display the window becomes 864
            // x 1728 px. Copying the current attributes first keeps the window's other settings.
            windowParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
            windowParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
            window.setAttributes(windowParams);
        }
    }

    @Override
    public RecentlyPlayedPresenter createPresenter() {
        int stationIndex = getArguments().getInt("EXTRA_STATION_INDEX", -1);
        Log.d(TAG, String.valueOf(stationIndex));
        Station station = Constants.SECONDARY_STATION_ARRAY[stationIndex];
        RecentlyPlayedService recentlyPlayedService = ((RecentlyPlayedService.RecentlyPlayedServiceProvider) getActivity().getApplication()).getRecentlyPlayedService();
        Log.d(TAG, station.getStreamName());
        return new RecentlyPlayedPresenterImpl(station, recentlyPlayedService);
    }

    @Override
    protected String getErrorMessage(Throwable e, boolean pullToRefresh) {
        // An empty feed gets its own message. Every other throwable, network errors included,
        // shares the generic one.
        if (e instanceof RecentlyPlayedPresenter.EmptyListThrowable) {
            return getString(R.string.recently_played_empty);
        } else {
            return getString(R.string.recently_played_error);
        }
    }

    @Override
    public void setData(List<RecentlyPlayedFeed.Entry> data) {
        _adapter.setData(data);
    }

    @Override
    public void loadData(boolean pullToRefresh) {
        // The pull-to-refresh flag is ignored, so every reload takes the same presenter path.
        presenter.loadData();
    }
}
