/*
 * View contract the donate presenter uses to request the mini player.
 */
package com.quavaren.encouragingradio.donate;

import com.hannesdorfmann.mosby.mvp.MvpView;

interface DonateView extends MvpView {
	void showMiniPlayer();
}
