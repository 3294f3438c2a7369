/*
 * Actions the settings screen sends to its presenter: button clicks, switch changes, and saving
 * the chosen favorite station together with its picker row.
 */
package com.quavaren.encouragingradio.settings;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;

interface SettingsPresenter extends MvpPresenter<SettingsView> {

    void onEditFavoriteStationClicked();

    void onEditFavoriteStationSubmit(int newId);

    void onAutoplayMusicSwitched(boolean isChecked);

    void onPushNotificationsSwitched(boolean isChecked);

    void onEditPresetsClicked();

    void onTutorialClicked();

    void onSavePosition(int pos);
}
