/*
 * Presenter contract for a banner, handling taps on its image.
 */
package com.quavaren.encouragingradio.player.banner;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;

interface BannerPresenter extends MvpPresenter<BannerView> {

    void onBannerClicked();

}
