/*
 * View contract used by the about presenter: a single call that embeds the mini player.
 */
package com.quavaren.encouragingradio.about;

import com.hannesdorfmann.mosby.mvp.MvpView;

interface AboutView extends MvpView {
    void showMiniPlayer();
}
