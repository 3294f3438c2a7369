/*
 * Donation screen. It inflates a layout of per-station donate buttons, routes each button tap to
 * the matching presenter method, and swaps a mini player into its child container when the
 * presenter asks. The presenter it creates receives the host activity as a MainRouter, so the
 * activity handles opening a giving page, not this fragment.
 */
package com.quavaren.encouragingradio.donate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.quavaren.encouragingradio.MainActivity;
import com.quavaren.encouragingradio.MainRouter;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.player.miniplayer.MiniPlayerFragment;

public class DonateFragment extends MvpFragment<DonateView, DonatePresenter> implements DonateView, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_donate, container, false);

		// The fragment is the single click listener for every button, and onClick tells them apart
		// by view id.
		view.findViewById(R.id.button_wcqr_donate_now).setOnClickListener(this);
		view.findViewById(R.id.button_spirit_donate_now).setOnClickListener(this);
		view.findViewById(R.id.button_walk_donate_now).setOnClickListener(this);
		view.findViewById(R.id.button_joy_donate_now).setOnClickListener(this);
		view.findViewById(R.id.button_per_donate_now).setOnClickListener(this);
		view.findViewById(R.id.button_positive_donate_now).setOnClickListener(this);
		view.findViewById(R.id.button_the_gift_donate_now).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((MainActivity) getActivity()).setToolbarTitle(getString(R.string.stations_donate));
	}

	@Override
	public DonatePresenter createPresenter() {
		// Likewise, the host activity must implement MainRouter.
		return new DonatePresenterImpl((MainRouter) getActivity());
	}

	@Override
	public void onClick(View v) {
		// Taps on any other view id fall through with no action.
		switch (v.getId()) {
			case R.id.button_wcqr_donate_now:
				presenter.onWcqrDonateClicked();
				break;
			case R.id.button_spirit_donate_now:
				presenter.onSpiritDonateClicked();
				break;
			case R.id.button_walk_donate_now:
				presenter.onWalkDonateClicked();
				break;
			case R.id.button_joy_donate_now:
				presenter.onJoyDonateClicked();
				break;
			case R.id.button_per_donate_now:
				presenter.onPerDonateClicked();
				break;
			case R.id.button_positive_donate_now:
				presenter.onPositiveDonateClicked();
				break;
			case R.id.button_the_gift_donate_now:
				presenter.onTheGiftDonateClicked();
				break;
		}
	}

	@Override
	public void showMiniPlayer() {
		// Replace discards any mini player already in the container, so repeated calls leave just
		// one.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.fragment_mini_player, new MiniPlayerFragment())
				.commit();
	}
}
