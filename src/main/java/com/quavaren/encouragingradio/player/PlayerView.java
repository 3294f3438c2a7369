/*
 * Contract the player screen fulfils, so the presenter can push the toolbar logo, the play state,
 * the current song with its fallback art, the daily verse and the banners.
 */
package com.quavaren.encouragingradio.player;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.quavaren.encouragingradio.data.BannerFeed;

import java.util.List;

interface PlayerView extends MvpView {

    void setToolbarLogo(int resource);

    void setIsPlaying(boolean isPlaying);

    void setSong(String title, String artistName,
                 String imageLink, int defaultAlbumDrawable);

    void setVerse(int verseFeedName, String verseTitle,
                  String verseBody);

    void setBanners(List<BannerFeed.Banner> banners);

}
