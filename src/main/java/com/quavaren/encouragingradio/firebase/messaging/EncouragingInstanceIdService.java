/*
 * Receives each newly issued Firebase messaging token, passes it to the base service and writes it
 * to the debug log.
 */
package com.quavaren.encouragingradio.firebase.messaging;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class EncouragingInstanceIdService extends FirebaseMessagingService {
    private static final String TAG = EncouragingInstanceIdService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onTokenRefresh: " + token);
    }
}
