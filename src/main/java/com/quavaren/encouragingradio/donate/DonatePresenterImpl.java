/*
 * Presenter for the donation screen that maps each station's donate callback to a fixed giving URL
 * and passes it to the router, which decides how to show it. On attach, it tells the view to show
 * the mini player.
 */
package com.quavaren.encouragingradio.donate;

import android.util.Log;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.quavaren.encouragingradio.MainRouter;

class DonatePresenterImpl extends MvpBasePresenter<DonateView> implements DonatePresenter {

	private static final String SPIRIT_GIVING_URL       = "https://www.spiritfm.com/app-giving";
	private static final String WALK_GIVING_URL         = "https://www.walkfm.org/app-giving";
	private static final String WCQR_GIVING_URL         = "https://www.wcqr.org/app-giving";
	private static final String JOY_GIVING_URL          = "https://www.joyfm.org/app-giving";
	private static final String PER_GIVING_URL          = "https://www.wper.org/app-giving";
	private static final String POSITIVE_GIVING_URL     = "https://encouragingradio.com/pgmobile/";
	private static final String THE_GIFT_GIVING_URL     = "https://encouragingradio.com/tgmobile/";
	/**
	 * Held for the presenter's lifetime and supplied by DonateFragment as the host activity.
	 */
	private final MainRouter _router;

	DonatePresenterImpl(MainRouter router) {
		_router = router;
	}

	@Override
	public void attachView(DonateView view) {
		super.attachView(view);
		// Mosby's base presenter keeps the view in a weak reference, so getView can return null;
		// this check avoids a NullPointerException.
		if (getView() != null) {
			getView().showMiniPlayer();
		}
	}

	@Override
	public void onSpiritDonateClicked() {
		_router.showWebsite(SPIRIT_GIVING_URL);
	}

	@Override
	public void onWalkDonateClicked() {
		_router.showWebsite(WALK_GIVING_URL);
	}

	@Override
	public void onWcqrDonateClicked() {
		_router.showWebsite(WCQR_GIVING_URL);
	}

	@Override
	public void onJoyDonateClicked() {
		_router.showWebsite(JOY_GIVING_URL);
	}

	@Override
	public void onPerDonateClicked() {
		_router.showWebsite(PER_GIVING_URL);
	}

	@Override
	public void onPositiveDonateClicked() {
		_router.showWebsite(POSITIVE_GIVING_URL);
	}

	@Override
	public void onTheGiftDonateClicked() {
		// Writes a debug-level log line before opening the page.
		Log.d("donate", "THE GIFT DONATE");
		_router.showWebsite(THE_GIFT_GIVING_URL);
	}
}
