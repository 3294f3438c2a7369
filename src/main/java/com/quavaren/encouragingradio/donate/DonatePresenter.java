/*
 * Contract for the donation screen's presenter: one callback per station's donate button, invoked
 * by DonateFragment.onClick.
 */
package com.quavaren.encouragingradio.donate;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;

interface DonatePresenter extends MvpPresenter<DonateView> {
	void onSpiritDonateClicked();

	void onWalkDonateClicked();

	void onWcqrDonateClicked();

	void onJoyDonateClicked();

	void onPerDonateClicked();

	void onPositiveDonateClicked();

	void onTheGiftDonateClicked();
}
