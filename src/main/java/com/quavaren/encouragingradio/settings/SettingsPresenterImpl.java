/*
 * Presenter that keeps the settings screen in step with PreferencesManager: it loads stored values
 * into the view on attach and writes each user change straight back. Calls that need the view
 * check getView for null first, so they do nothing while the view is detached. Calls that only
 * save preferences run either way.
 */
package com.quavaren.encouragingradio.settings;

import android.util.Log;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.quavaren.encouragingradio.PreferencesManager;

class SettingsPresenterImpl extends MvpBasePresenter<SettingsView> implements SettingsPresenter {

    private static final String TAG = "SettingsPresenterImpl";

    private final PreferencesManager _preferencesManager;

    SettingsPresenterImpl(PreferencesManager preferencesManager) {
        this._preferencesManager = preferencesManager;
    }

    @Override
    public void attachView(SettingsView view) {
        super.attachView(view);
        // On each attach, the switches are set from preferences and the mini player is loaded.
        if (getView() != null) {
            getView().setAutoplayMusicSwitch(_preferencesManager.getAutoplayPreference());
            getView().setPushNotificationsSwitch(_preferencesManager.getPushNotificationsPreference());
            getView().showMiniPlayer();
        }
    }

    @Override
    public void onEditFavoriteStationClicked() {
        if (getView() != null) {
            Log.d(TAG, String.valueOf(_preferencesManager.getFavoriteStation()));
            // Passes the saved row position, not the favorite station index, so the picker
            // preselects the row chosen last time.
            getView().showFavoriteStationPicker(_preferencesManager.getPosition());
        }
    }

    @Override
    public void onEditFavoriteStationSubmit(int newId) {
        _preferencesManager.setFavoriteStation(newId);
    }

    @Override
    public void onAutoplayMusicSwitched(boolean isChecked) {
        _preferencesManager.setAutoplayPreference(isChecked);
    }

    @Override
    public void onPushNotificationsSwitched(boolean isChecked) {
        _preferencesManager.setPushNotificationsPreference(isChecked);
    }

    @Override
    public void onEditPresetsClicked() {

        if (getView() != null) {
            getView().showEditPresetsView();
        }
    }

    @Override
    public void onTutorialClicked() {
        if (getView() != null) {
            getView().showTutorial();
        }
    }


    @Override
    public void onSavePosition(int pos) {

        // Stored separately from the station index set in onEditFavoriteStationSubmit; this is the
        // value the picker reads back.
        _preferencesManager.setPosition(pos);
    }
}
