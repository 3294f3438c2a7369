/*
 * Persists user settings and station choices in one private SharedPreferences file, with one key
 * per setting. Each setter writes a single key with apply(), which updates memory at once and
 * writes to disk asynchronously. Each getter supplies its own default when the key is absent: -1
 * for station indexes and position, an empty string for presets, and true for both boolean
 * switches. Callers therefore read -1 as "nothing saved".
 */
package com.quavaren.encouragingradio;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class PreferencesManager {

    private static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";

    private static final String PREF_FAVORITE_STATION = "PREF_FAVORITE_STATION";
    private static final String PREF_POSITION = "PREF_POSITION";
    private static final String PREF_PRESETS = "PREF_PRESETS";
    private static final String PREF_AUTOPLAY = "PREF_AUTOPLAY";
    private static final String PREF_PUSH_NOTIFICATIONS = "PREF_PUSH_NOTIFICATIONS";
    private static final String PREF_LAST_STATION_INDEX = "PREF_LAST_STATION_INDEX";

    /**
     * Opened once in the constructor; every getter reads this instance and every setter edits it.
     */
    private final SharedPreferences _sharedPreferences;

    public PreferencesManager(Context context) {
        _sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * No range check is done, so any int is stored as given, and a stored -1 reads back like an
     * unset favorite.
     */
    public void setFavoriteStation(int stationIndex) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putInt(PREF_FAVORITE_STATION, stationIndex);
        editor.apply();
    }

    public void setPosition(int position) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putInt(PREF_POSITION, position);
        editor.apply();
    }

    /**
     * The presets are stored as a plain JSON string; this class never parses it.
     */
    public void setPresetStations(String presetsJson) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString(PREF_PRESETS, presetsJson);
        editor.apply();
    }

    public void setAutoplayPreference(boolean autoplay) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putBoolean(PREF_AUTOPLAY, autoplay);
        editor.apply();
    }

    public void setPushNotificationsPreference(boolean enablePushNotifications) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putBoolean(PREF_PUSH_NOTIFICATIONS, enablePushNotifications);
        editor.apply();
    }

    public int getFavoriteStation() {
        return _sharedPreferences.getInt(PREF_FAVORITE_STATION, -1);
    }

    public int getPosition() {
        return _sharedPreferences.getInt(PREF_POSITION, -1);
    }

    public String getPresetStations() {
        return _sharedPreferences.getString(PREF_PRESETS, "");
    }

    /**
     * Defaults to true, so autoplay stays on until the user turns it off.
     */
    public boolean getAutoplayPreference() {
        return _sharedPreferences.getBoolean(PREF_AUTOPLAY, true);
    }

    public boolean getPushNotificationsPreference() {
        return _sharedPreferences.getBoolean(PREF_PUSH_NOTIFICATIONS, true);
    }

    /**
     * The media browser service writes this after each play request it handles, so it reads -1
     * until a station has been played that way.
     */
    public int getLastStationIndex() {
        return _sharedPreferences.getInt(PREF_LAST_STATION_INDEX, -1);
    }

    public void setLastStationIndex(int stationIndex) {
        _sharedPreferences.edit()
                .putInt(PREF_LAST_STATION_INDEX, stationIndex)
                .apply();
    }

    /**
     * Builds a debug summary of four settings and leaves out position and presets, e.g.
     * {PREF_FAVORITE_STATION : -1}, {PREF_AUTOPLAY : true}, and so on.
     */
    @NonNull
    @Override
    public String toString() {
        return "{"
                + PREF_FAVORITE_STATION + " : "
                + getFavoriteStation() + "}, {"
                + PREF_AUTOPLAY + " : "
                + getAutoplayPreference() + "}, {"
                + "PREF_NOTIFICATIONS" + " : "
                + getPushNotificationsPreference() + "}, {"
                + PREF_LAST_STATION_INDEX + ": "
                + getLastStationIndex() + "}";
    }
}
