/*
 * Wraps the service's media session token in a controller and turns each playback-state or
 * metadata change into a rebuilt notification posted under one fixed id. startNotification must
 * succeed before anything is posted: it creates the controller, registers this object as its
 * callback and calls startForeground, and stopNotification undoes those steps and cancels any
 * pending art load. _started gates every repost, so callbacks arriving after a stop change
 * nothing. _artUrl and _art cache the last requested art, so a rebuild starts a Picasso load only
 * when the icon URI changes, and that load's callback stores the bitmap and rebuilds again.
 */
package com.quavaren.media.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.quavaren.exomediaservice.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Keeps MediaService in the foreground with a media notification that follows the session's
 * metadata and playback state, with a play or stop action and the album art loaded by Picasso.
 */
class MediaNotificationManager extends MediaControllerCompat.Callback {
    private static final String TAG = "MediaNotificationManager";
    private static final String CHANNEL_ID = "com.quavaren.media.service.PLAYBACK";
    private static final int NOTIFICATION_ID = 0x51a7;

    private final MediaService _service;
    private final Picasso _picasso;
    private final NotificationManager _notificationManager;
    /**
     * Null until the first successful startNotification; buildNotification dereferences it, so it
     * may only be called once started.
     */
    private MediaControllerCompat _mediaController;
    private boolean _started;
    /**
     * Icon URI last seen in the metadata, kept even after a failed load, so the same URI is never
     * requested twice in a row.
     */
    private String _artUrl;
    private Bitmap _art;

    /**
     * Kept in a field so that Picasso, which holds targets weakly, keeps delivering to it.
     */
    private final Target _artTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            _art = bitmap;
            // The rebuild below sees the same URI as _artUrl, so it reuses _art instead of
            // starting another load and cannot loop.
            _service.newMetadataBitmap(bitmap);
            updateNotification();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // _art stays null, so the notification has no large icon until the metadata moves to a
            // different URI.
            Log.w(TAG, "Could not load notification art " + _artUrl);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    MediaNotificationManager(MediaService service, Picasso picasso) {
        _service = service;
        _picasso = picasso;
        _notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Shows the notification and puts the service in the foreground. Does nothing if it is already shown.
     */
    void startNotification() {
        // Guards against registering the callback twice and re-entering the foreground.
        if (_started) {
            return;
        }
        try {
            _mediaController = new MediaControllerCompat(_service, _service.getMediaToken());
        } catch (RemoteException e) {
            Log.e(TAG, "Error connecting to the media session: " + e.getMessage(), e);
            // On failure _started stays false, so the service is not put in the foreground and
            // later callbacks post nothing.
            return;
        }
        _mediaController.registerCallback(this);
        // Set before building, because an art load started inside buildNotification reports back
        // through updateNotification, which posts only while started.
        _started = true;
        _service.startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Removes the notification and takes the service out of the foreground.
     */
    void stopNotification() {
        if (!_started) {
            return;
        }
        // Cleared first so that a callback still in flight does not repost a notification that is
        // being removed.
        _started = false;
        _mediaController.unregisterCallback(this);
        // _art and _artUrl are kept, so a later start with the same icon URI reuses the cached
        // bitmap and starts no load.
        _picasso.cancelRequest(_artTarget);
        _service.stopForeground(true);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        updateNotification();
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        updateNotification();
    }

    private void updateNotification() {
        if (_started) {
            _notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        PlaybackStateCompat playbackState = _mediaController.getPlaybackState();
        // Buffering counts as playing, so a rebuffer keeps the notification ongoing with the stop
        // action; no state yet counts as stopped.
        boolean isPlaying = playbackState != null
                && (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING);

        // The delete intent sends ACTION_STOP when the user dismisses the notification, which is
        // only possible while it is not ongoing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_service, CHANNEL_ID)
                .setSmallIcon(_service.getApplicationInfo().icon)
                .setContentIntent(_mediaController.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(_service, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying)
                .setStyle(new MediaStyle()
                        .setMediaSession(_service.getMediaToken())
                        .setShowActionsInCompactView(0));
        if (isPlaying) {
            builder.addAction(android.R.drawable.ic_media_pause, "Stop",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(_service, PlaybackStateCompat.ACTION_STOP));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(_service, PlaybackStateCompat.ACTION_PLAY));
        }

        MediaMetadataCompat metadata = _mediaController.getMetadata();
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle()).setContentText(description.getSubtitle());
            String artUrl = description.getIconUri() != null ? description.getIconUri().toString() : null;
            // TextUtils.equals treats two nulls as equal, so a track without art never triggers a
            // load. For example, a change from URI A to URI B clears _art and starts a load,
            // builds the notification without a large icon, and fills it in when the bitmap
            // arrives.
            if (!TextUtils.equals(artUrl, _artUrl)) {
                _artUrl = artUrl;
                _art = null;
                if (artUrl != null) {
                    _picasso.load(artUrl).into(_artTarget);
                }
            }
            builder.setLargeIcon(_art);
        }
        return builder.build();
    }
}
