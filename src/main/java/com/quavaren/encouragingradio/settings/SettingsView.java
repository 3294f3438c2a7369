/*
 * Operations the settings presenter calls on its screen: set the two switches and open the picker,
 * the presets dialog, the tutorial or the mini player.
 */
package com.quavaren.encouragingradio.settings;

import com.hannesdorfmann.mosby.mvp.MvpView;

interface SettingsView extends MvpView {

    void setAutoplayMusicSwitch(boolean value);

    void setPushNotificationsSwitch(boolean value);

    void showFavoriteStationPicker(int pos);

    void showMiniPlayer();

    void showEditPresetsView();

    void showTutorial();


}
