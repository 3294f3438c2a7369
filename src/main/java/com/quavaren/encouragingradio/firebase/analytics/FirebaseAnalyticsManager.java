/*
 * Sends three custom Firebase Analytics events for the given context. The app-open event has no
 * parameters. The station-open event carries the station name and where the station was opened
 * from. The menu-option event carries the menu label text as its name.
 */
package com.quavaren.encouragingradio.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsManager {
    private static final String EVENT_APP_OPEN = "app_open";
    private static final String EVENT_MENU_OPTION = "menu_option";
    private static final String EVENT_OPEN_STATION = "open_station";
    private static final String PARAM_NAME = "name";

    private final Context _context;
    private final FirebaseAnalytics _firebaseAnalytics;

    public FirebaseAnalyticsManager(@NonNull Context context) {
        _context = context;
        _firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logAppOpenEvent() {
        _firebaseAnalytics.logEvent(EVENT_APP_OPEN, null);
    }

    public void logOpenStationEvent(@NonNull String stationName, @NonNull String source) {
        Bundle eventArgs = new Bundle();
        eventArgs.putString(PARAM_NAME, stationName);
        eventArgs.putString(FirebaseAnalytics.Param.SOURCE, source);
        _firebaseAnalytics.logEvent(EVENT_OPEN_STATION, eventArgs);
    }

    /**
     * Takes a string resource id rather than text and resolves it against the stored context, so
     * the logged name is the label as the context renders it.
     */
    public void logMenuOptionEvent(@StringRes int stringRes) {
        Bundle eventArgs = new Bundle();
        eventArgs.putString(PARAM_NAME, _context.getString(stringRes));
        _firebaseAnalytics.logEvent(EVENT_MENU_OPTION, eventArgs);
    }
}
