/*
 * Fetches a station's recently played feed with Retrofit and reports it to the LCE view. At most
 * one call is kept: loadData cancels a pending call before enqueuing a new one, and detaching the
 * view cancels it too. A non-empty feed is cut to its last five entries, reversed and shown. An
 * empty feed yields EmptyListThrowable. An unsuccessful response, missing body or failure yields
 * NetworkErrorThrowable.
 */
package com.quavaren.encouragingradio.player.recentlyplayed;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.quavaren.encouragingradio.data.RecentlyPlayedFeed;
import com.quavaren.encouragingradio.data.Station;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RecentlyPlayedPresenterImpl extends MvpBasePresenter<RecentlyPlayedView> implements RecentlyPlayedPresenter,
        Callback<RecentlyPlayedFeed> {
    private Call<RecentlyPlayedFeed> _recentlyPlayedCall;
    private final Station _station;
    private final RecentlyPlayedService _recentlyPlayedService;

    RecentlyPlayedPresenterImpl(Station station, RecentlyPlayedService recentlyPlayedService) {
        _station = station;
        _recentlyPlayedService = recentlyPlayedService;
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        if (_recentlyPlayedCall != null) {
            _recentlyPlayedCall.cancel();
        }
    }

    @Override
    public void loadData() {
        if (_recentlyPlayedCall != null) {
            _recentlyPlayedCall.cancel();
        }
        _recentlyPlayedCall = _station.getRecentlyPlayed(_recentlyPlayedService);
        _recentlyPlayedCall.enqueue(this);

        if (getView() != null) {
            // false selects the full loading state rather than a pull-to-refresh indicator.
            getView().showLoading(false);
        }
    }

    @Override
    public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
        // The call has finished, so detach or a reload has nothing left to cancel.
        _recentlyPlayedCall = null;
        if (getView() != null) {
            if (response.isSuccessful()) {
                RecentlyPlayedFeed recentlyPlayedFeed = response.body();
                if (recentlyPlayedFeed != null) {
                    List<RecentlyPlayedFeed.Entry> data = recentlyPlayedFeed.getRecentlyPlayedFeed();
                    if (data.size() == 0) {
                        getView().showError(new EmptyListThrowable(), false);
                    } else {
                        // keep only the last five entries
                        data = data.subList(Math.max(0, data.size() - 5), data.size());
                        // Reversing the sublist reorders the feed's own list in place. With 8
                        // entries the sublist holds positions 3 to 7 and shows them as 7, 6, 5, 4,
                        // 3, so the feed's last entry appears first.
                        Collections.reverse(data);
                        getView().setData(data);
                        getView().showContent();
                    }
                } else {
                    getView().showError(new NetworkErrorThrowable(), false);
                }
            } else {
                getView().showError(new NetworkErrorThrowable(), false);
            }
        }
    }

    @Override
    public void onFailure(Call<RecentlyPlayedFeed> call, Throwable t) {
        // A call cancelled by loadData has already been replaced. Returning here keeps the new
        // call referenced and shows no error for the cancelled request.
        if (call.isCanceled()) {
            return;
        }

        _recentlyPlayedCall = null;
        if (getView() != null) {
            getView().showError(new NetworkErrorThrowable(), false);
        }
    }
}
