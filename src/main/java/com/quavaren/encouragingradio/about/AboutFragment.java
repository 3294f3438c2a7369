/*
 * Shows the about screen from a layout, makes links inside its text tappable, sets the host's
 * toolbar title, and hosts a mini player in a child container. The mini player is added when
 * AboutPresenterImpl attaches this view and calls showMiniPlayer.
 */
package com.quavaren.encouragingradio.about;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.quavaren.encouragingradio.MainActivity;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.player.miniplayer.MiniPlayerFragment;

public class AboutFragment extends MvpFragment<AboutView, AboutPresenter> implements AboutView {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);

        TextView aboutTextView = view.findViewById(R.id.text_about_parFM);
        // LinkMovementMethod lets taps on links in the text be followed; without it, links are
        // drawn but do nothing.
        aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The cast requires the fragment to be hosted by MainActivity; any other host throws
        // ClassCastException.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.about_parfm));
    }

    @NonNull
    @Override
    public AboutPresenter createPresenter() {
        return new AboutPresenterImpl();
    }

    @Override
    public void showMiniPlayer() {
        // It uses replace rather than add, so a repeated attach swaps the mini player instead of
        // stacking a second one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_mini_player, new MiniPlayerFragment())
                .commit();
    }
}
