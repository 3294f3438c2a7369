/*
 * Presenter for the about screen; its only job is to ask the view to show the mini player once the
 * view is attached.
 */
package com.quavaren.encouragingradio.about;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;

class AboutPresenterImpl extends MvpBasePresenter<AboutView> implements AboutPresenter {

    @Override
    public void attachView(AboutView view) {
        super.attachView(view);
        if (getView() != null) {
            getView().showMiniPlayer();
        }
    }
}
