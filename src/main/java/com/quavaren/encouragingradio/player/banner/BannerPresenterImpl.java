/*
 * Holds a banner's image address and target link, shows the image on attach and routes taps to the
 * website view.
 */
package com.quavaren.encouragingradio.player.banner;

import android.text.TextUtils;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.quavaren.encouragingradio.MainRouter;

class BannerPresenterImpl extends MvpBasePresenter<BannerView> implements BannerPresenter {

    private final MainRouter _router;
    private final String _imageUrl;
    private final String _url;

    BannerPresenterImpl(MainRouter router, String imageUrl, String url) {
        _router = router;
        _imageUrl = imageUrl;
        _url = url;
    }

    @Override
    public void attachView(BannerView view) {
        super.attachView(view);

        // An empty image address leaves the banner blank instead of starting a load.
        if (getView() != null && !TextUtils.isEmpty(_imageUrl)) {
            getView().setImage(_imageUrl);
        }
    }

    @Override
    public void onBannerClicked() {
        // An empty link makes taps do nothing.
        if (!TextUtils.isEmpty(_url)) {
            _router.showWebsite(_url);
        }
    }
}
