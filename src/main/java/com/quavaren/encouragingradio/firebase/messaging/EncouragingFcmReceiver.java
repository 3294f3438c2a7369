/*
 * Reads the stored push-notification preference on each broadcast it receives. When the user has
 * turned that preference off, it calls abortBroadcast, which takes effect only for an ordered
 * broadcast and stops receivers after this one from getting it.
 */
package com.quavaren.encouragingradio.firebase.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavaren.encouragingradio.PreferencesManager;

public class EncouragingFcmReceiver extends BroadcastReceiver {
    private static final String TAG = EncouragingFcmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        boolean preferenceEnabled = preferencesManager.getPushNotificationsPreference();
        if (!preferenceEnabled) {
            Log.d(TAG, "onReceive: disabled");
            abortBroadcast();
        } else {
            Log.d(TAG, "onReceive: enabled");
        }
    }
}
