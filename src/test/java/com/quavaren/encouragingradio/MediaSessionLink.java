/*
 * Robolectric shadows that route controller calls into the session of the same process. When a
 * session sets its callback, its shadow keeps that callback and registers itself in SESSIONS under
 * the session's token. The controller and transport control shadows look up that entry by their
 * controller's token, then call the callback or read the stored metadata. A session therefore has
 * to set its callback before any controller call reaches it, or the lookup returns null.
 */
package com.quavaren.encouragingradio;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test host: links Robolectric's MediaControllers to the MediaSession of the same process, as Android's media
 * session service does. Transport controls and commands reach the session's callback, and a controller reads
 * the session's metadata. Registered for every test in robolectric.properties.
 */
public final class MediaSessionLink {
    /**
     * Keyed by session token, so each controller reaches the session it was created from.
     */
    private static final Map<MediaSession.Token, Session> SESSIONS = new ConcurrentHashMap<>();

    private MediaSessionLink() {}

    private static Session sessionOf(MediaController controller) {
        return SESSIONS.get(controller.getSessionToken());
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession _session;
        private MediaSession.Callback _callback;
        private MediaMetadata _metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // @Direct calls the real MediaSession method, so the framework still records the
            // callback, and the shadow only adds its own bookkeeping.
            reflector(SessionReflector.class, _session).setCallback(callback, handler);
            _callback = callback;
            // A session is registered only once it sets a callback. A later call replaces both the
            // stored callback and the map entry.
            SESSIONS.put(_session.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Also kept on the shadow, because Controller.getMetadata reads it from here rather
            // than from the framework.
            reflector(SessionReflector.class, _session).setMetadata(metadata);
            _metadata = metadata;
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController _controller;

        @Implementation
        protected MediaMetadata getMetadata() {
            // Returns the metadata last set on the linked session, or null if none has been set.
            return sessionOf(_controller)._metadata;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            // The command goes straight to the callback on the calling thread, with the result
            // receiver passed along.
            sessionOf(_controller)._callback.onCommand(command, args, cb);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls _controls;

        /**
         * TransportControls is an inner class of MediaController. The reflector reads its
         * enclosing controller, whose token finds the session.
         */
        private MediaSession.Callback callback() {
            return sessionOf(reflector(ControlsReflector.class, _controls).getController())._callback;
        }

        @Implementation
        protected void play() {
            callback().onPlay();
        }

        @Implementation
        protected void pause() {
            callback().onPause();
        }

        @Implementation
        protected void stop() {
            callback().onStop();
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            callback().onPlayFromUri(uri, extras);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            callback().onPlayFromMediaId(mediaId, extras);
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            callback().onPlayFromSearch(query, extras);
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);
    }

    @ForType(MediaController.TransportControls.class)
    interface ControlsReflector {
        /**
         * this$0 is the field the Java compiler gives an inner class for its enclosing instance.
         */
        @Accessor("this$0")
        MediaController getController();
    }
}
