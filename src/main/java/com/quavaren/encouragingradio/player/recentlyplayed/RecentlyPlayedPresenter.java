/*
 * Presenter contract for the recently played list, with throwables marking an empty feed or a
 * failed request.
 */
package com.quavaren.encouragingradio.player.recentlyplayed;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;

interface RecentlyPlayedPresenter extends MvpPresenter<RecentlyPlayedView> {
    void loadData();

    class EmptyListThrowable extends Throwable { }
    class NetworkErrorThrowable extends Throwable { }
}
