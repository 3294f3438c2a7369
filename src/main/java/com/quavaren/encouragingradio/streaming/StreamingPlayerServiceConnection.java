/*
 * Starts and binds the media service, then builds a player manager over its media session that a
 * presenter uses to drive playback. Once bound, the session token becomes a
 * MediaServiceController, and the inner manager registers for playback callbacks and hands itself
 * to the presenter. Session state changes flow back through that callback as onPlaying,
 * onBuffering or onStopped. disconnect() unbinds and releases the manager, detaching it from both
 * the controller and the presenter.
 */
package com.quavaren.encouragingradio.streaming;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.quavaren.encouragingradio.PreferencesManager;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;

public class StreamingPlayerServiceConnection implements ServiceConnection {
    private static final String TAG = StreamingPlayerServiceConnection.class.getSimpleName();

    private final Context _context;
    private final StreamingPlayerPresenter<?> _streamingPlayerPresenter;
    private final PreferencesManager _preferencesManager;
    /**
     * Null before the first bind, after a failed controller creation and after disconnect();
     * replaced on every new connection.
     */
    private StreamingPlayerManagerImpl _streamingPlayerManager;

    public StreamingPlayerServiceConnection(Context context, StreamingPlayerPresenter<?> presenter) {
        _context = context;
        _streamingPlayerPresenter = presenter;
        _preferencesManager = new PreferencesManager(_context);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A rebind would otherwise leave the old manager's callback registered and still calling
        // into the presenter, so the previous manager is released first.
        if (_streamingPlayerManager != null) {
            _streamingPlayerManager.release();
            _streamingPlayerManager = null;
        }

        // The cast expects the binder returned by MediaService to be its LocalBinder; any other
        // IBinder throws ClassCastException here.
        MediaSessionCompat.Token token = ((MediaService.LocalBinder) service).getMediaToken();
        try {
            MediaServiceController mediaServiceController = new MediaServiceController(_context, token);
            _streamingPlayerManager = new StreamingPlayerManagerImpl(mediaServiceController, _streamingPlayerPresenter, _preferencesManager);
        } catch (RemoteException e) {
            Log.e(TAG, "Error connecting to media service: " + e.getMessage(), e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Starting the service before binding keeps it alive after unbind; from Android O on,
     * startForegroundService is required, and it obliges the service to enter the foreground
     * shortly after.
     */
    public void connect() {
        Intent serviceIntent = new Intent(_context, MediaService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _context.startForegroundService(serviceIntent);
        } else {
            _context.startService(serviceIntent);
        }
        _context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds and drops the manager so the presenter stops receiving playback callbacks; the
     * started service itself is not stopped here.
     */
    public void disconnect() {
        _context.unbindService(this);

        if (_streamingPlayerManager != null) {
            _streamingPlayerManager.release();
            _streamingPlayerManager = null;
        }
    }

    private static class StreamingPlayerManagerImpl implements StreamingPlayerManager {
        private final MediaServiceController _mediaServiceController;
        private final StreamingPlayerPresenter<?> _streamingPlayerPresenter;
        private final MediaServiceController.TransportControls _transportControls;
        private final PreferencesManager _preferencesManager;
        private final MediaControllerCallback _mediaControllerCallback = new MediaControllerCallback();

        /**
         * Registering the callback and publishing this manager to the presenter happen in the
         * constructor, so the manager is usable as soon as it exists; release() undoes both.
         */
        StreamingPlayerManagerImpl(MediaServiceController mediaServiceController, StreamingPlayerPresenter<?> streamingPlayerPresenter, PreferencesManager preferencesManager) {
            _mediaServiceController = mediaServiceController;
            _transportControls = mediaServiceController.getTransportControls();
            _streamingPlayerPresenter = streamingPlayerPresenter;
            _preferencesManager = preferencesManager;

            _mediaServiceController.registerCallback(_mediaControllerCallback);
            _streamingPlayerPresenter.setPlayerManager(this);
        }

        void release() {
            _mediaServiceController.unregisterCallback(_mediaControllerCallback);
            _streamingPlayerPresenter.setPlayerManager(null);
        }

        @Override
        public void play(int id, String name, int iconId, String streamUrl) {
            new MediaServiceController.PlayCommandBuilder(Uri.parse(streamUrl), name)
                    .id(id)
                    .defaultImageUrl("android.resource://" + _mediaServiceController.getPackageName() + "/" + iconId)
                    .loadAlbumArt(true)
                    .captureMetadata(true)
                    .execute(_transportControls);
			// The id is saved as the last station index once the command is sent, whether or not
			// playback later succeeds.
			_preferencesManager.setLastStationIndex(id);
        }

        @Override
        public void stop() {
            _transportControls.stop();
        }

        @Override
        public boolean isPlaying() {
            // Buffering and connecting count as playing, so this is true from the moment a stream
            // starts opening; a null state reads as not playing.
            PlaybackStateCompat playbackStateCompat = _mediaServiceController.getPlaybackState();
            boolean playing = false;
            if (playbackStateCompat != null) {
                int state = playbackStateCompat.getState();
                playing = state == PlaybackStateCompat.STATE_PLAYING ||
                        state == PlaybackStateCompat.STATE_BUFFERING ||
                        state == PlaybackStateCompat.STATE_CONNECTING;
            }
            return playing;
        }

        @Override
        public boolean isBuffering() {
            // A subset of isPlaying: true only while connecting or buffering, false when no state
            // exists.
            PlaybackStateCompat playbackStateCompat = _mediaServiceController.getPlaybackState();
            boolean buffering = false;
            if (playbackStateCompat != null) {
                int state = playbackStateCompat.getState();
                buffering = state == PlaybackStateCompat.STATE_BUFFERING ||
                        state == PlaybackStateCompat.STATE_CONNECTING;
            }
            return buffering;
        }

        @Override
        public String getCurrentStreamUrl() {
            return _mediaServiceController.getOriginalUri();
        }

        /**
         * Turns session playback states into presenter events, passing the stream URI the
         * controller currently reports.
         */
        private class MediaControllerCallback extends MediaControllerCompat.Callback {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                if (state != null) {
                    // Paused is reported as stopped; states not listed here produce no presenter
                    // call.
                    switch (state.getState()) {
                        case PlaybackStateCompat.STATE_CONNECTING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            _streamingPlayerPresenter.onBuffering(_mediaServiceController.getOriginalUri());
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            _streamingPlayerPresenter.onPlaying(_mediaServiceController.getOriginalUri());
                            break;
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                            _streamingPlayerPresenter.onStopped();
                            break;
                    }
                }
            }
        }
    }
}
