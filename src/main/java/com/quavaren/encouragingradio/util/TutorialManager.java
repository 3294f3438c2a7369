/*
 * Persists tutorial state in a private SharedPreferences file: named boolean flags, such as
 * whether the tutorial was watched, and the app version code stored when it was completed.
 */
package com.quavaren.encouragingradio.util;

import android.content.Context;
import android.content.SharedPreferences;

public class TutorialManager {

    public static final String TUTORIAL_WATCHED = "TUTORIAL_WATCHED";
    private static final String SHARED_PREFERENCES = "SHARED_PREFERENCES_TUTORIAL";
    private static final String PREF_VERSION_CODE = "PREF_VERSION_CODE";

    private final SharedPreferences sharedPreferences;

    public TutorialManager(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void putBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name, value);
        editor.apply();
        editor.commit();
    }

    public boolean getBoolean(String name) {
        // Unset flags read as false, so on a fresh install the tutorial is shown.
        return sharedPreferences.getBoolean(name, false);
    }

    public void setVersionCode(int versionCode) {
        sharedPreferences.edit().putInt(PREF_VERSION_CODE, versionCode).apply();
    }

    public int getVersionCode() {
        // Returns 0 until setVersionCode has been called.
        return sharedPreferences.getInt(PREF_VERSION_CODE, 0);
    }
}
