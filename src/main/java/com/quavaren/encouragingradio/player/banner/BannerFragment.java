/*
 * Shows a single tappable banner image. newInstance packs the image address and link into the
 * fragment arguments, and createPresenter reads them back to build the presenter. The presenter
 * pushes the image on attach, and a tap on the image is passed to the presenter, which opens the
 * link.
 */
package com.quavaren.encouragingradio.player.banner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.quavaren.encouragingradio.MainRouter;
import com.quavaren.encouragingradio.R;
import com.squareup.picasso.Picasso;

public class BannerFragment extends MvpFragment<BannerView, BannerPresenter> implements
        BannerView, View.OnClickListener {

    public static final String EXTRA_IMAGE = "EXTRA_IMAGE";
    public static final String EXTRA_URL = "EXTRA_URL";

    private ImageView _bannerImage;

    public static BannerFragment newInstance(String image, String url) {
        BannerFragment fragment = new BannerFragment();
        // Sized for exactly the two extras stored below.
        Bundle bundle = new Bundle(2);
        bundle.putString(EXTRA_IMAGE, image);
        bundle.putString(EXTRA_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_banner, container, false);

        _bannerImage = v.findViewById(R.id.image_banner);
        _bannerImage.setOnClickListener(this);

        return v;
    }

    @Override
    public BannerPresenter createPresenter() {
        Bundle bundle = getArguments();
        // The hosting activity must implement MainRouter or this cast fails. Missing extras fall
        // back to empty strings, which the presenter treats as "nothing to show or open".
        return new BannerPresenterImpl((MainRouter) getActivity(),
                bundle.getString(EXTRA_IMAGE, ""), bundle.getString(EXTRA_URL, ""));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_banner:
                presenter.onBannerClicked();
                break;
        }
    }

    @Override
    public void setImage(String image) {
        // Picasso loads the image asynchronously into the view created in onCreateView.
        Picasso.with(getContext()).load(image).into(_bannerImage);
    }
}
