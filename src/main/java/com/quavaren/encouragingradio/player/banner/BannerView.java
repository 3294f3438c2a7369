/*
 * View contract through which the banner presenter hands over the image to show.
 */
package com.quavaren.encouragingradio.player.banner;

import com.hannesdorfmann.mosby.mvp.MvpView;

interface BannerView extends MvpView {

    void setImage(String image);

}
