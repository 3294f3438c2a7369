/*
 * Exercises three Firebase messaging entry points by calling them directly.
 * EncouragingMessagingService.onMessageReceived gets hand-built RemoteMessages,
 * EncouragingFcmReceiver is run through Robolectric's shadow with an abort flag, and
 * EncouragingInstanceIdService gets onNewToken. Results are read from the shadow
 * NotificationManager, the abort flag and ShadowLog, and the receiver's outcome depends on the
 * push preference stored through PreferencesManager.
 */
package com.quavaren.encouragingradio.firebase.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.encouragingradio.MainActivity;
import com.quavaren.encouragingradio.PreferencesManager;
import com.quavaren.encouragingradio.TestApp;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    @Test
    public void aMessageWithANotificationIsShownAndOpensTheApp() {
        EncouragingMessagingService service = Robolectric.buildService(EncouragingMessagingService.class).create().get();
        // Three messages: a titled notification, a notification with an empty title, and an empty
        // bundle with no notification at all.
        service.onMessageReceived(message("Tonight", "Worship night at eight"));
        service.onMessageReceived(message("", "Untitled news"));
        service.onMessageReceived(new RemoteMessage(new Bundle()));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // After all three messages only one notification remains, carrying the second message's
        // body under the app name in place of its empty title; the empty bundle adds none.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Encouraging Radio", shadowOf(notification).getContentTitle().toString());
        assertEquals("Untitled news", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theReceiverStopsMessagesWhenPushNotificationsAreOff() {
        assertFalse(aborts());
        // Turning the stored preference off must flip the same broadcast from passed to aborted.
        new PreferencesManager(TestApp.app()).setPushNotificationsPreference(false);
        assertTrue(aborts());
    }

    @Test
    public void aNewTokenIsLogged() {
        Robolectric.buildService(EncouragingInstanceIdService.class).create().get().onNewToken("token-42");
        // Only the first log line under the service's tag is checked for the token.
        assertTrue(ShadowLog.getLogsForTag("EncouragingInstanceIdService").get(0).msg.contains("token-42"));
    }

    private static RemoteMessage message(String title, String body) {
        Bundle data = new Bundle();
        // Title and body go into the bundle under the gcm.n keys that RemoteMessage reads; the
        // title may be empty.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", title);
        data.putString("gcm.n.body", body);
        return new RemoteMessage(data);
    }

    /**
     * Hands the receiver a message broadcast, ordered as Play services sends it.
     */
    private static boolean aborts() {
        // Robolectric's shadow sets this flag if the receiver calls abortBroadcast on the ordered
        // broadcast.
        AtomicBoolean aborted = new AtomicBoolean();
        shadowOf(new EncouragingFcmReceiver()).onReceive(TestApp.app(), new Intent("com.google.android.c2dm.intent.RECEIVE"), aborted);
        return aborted.get();
    }
}
