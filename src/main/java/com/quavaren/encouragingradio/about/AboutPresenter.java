/*
 * Presenter type for the about screen, adding nothing to Mosby's base presenter contract.
 */
package com.quavaren.encouragingradio.about;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;

interface AboutPresenter extends MvpPresenter<AboutView> {
}
