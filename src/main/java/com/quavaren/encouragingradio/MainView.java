package com.quavaren.encouragingradio;

import androidx.annotation.DrawableRes;

import com.hannesdorfmann.mosby.mvp.MvpView;

/**
 * View contract for the main screen, letting content set the toolbar title and image.
 */
interface MainView extends MvpView {

    void setToolbarTitle(String title);

    void setToolbarImage(@DrawableRes int resId);

}
