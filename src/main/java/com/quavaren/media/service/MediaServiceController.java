package com.quavaren.media.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class MediaServiceController {
    /**
     * These strings travel through sendCommand, playback-state extras and play extras, so the
     * receiving side must use exactly the same values.
     */
    static final String COMMAND_ERROR = "com.quavaren.media.service.COMMAND_ERROR";
    static final String COMMAND_PLAYBACK_SPEED = "com.quavaren.media.service.COMMAND_PLAYBACK_SPEED";
    static final String COMMAND_QUEUE_AUTO_ADVANCE_OFF = "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF";
    static final String COMMAND_QUEUE_AUTO_ADVANCE_ON = "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON";
    static final String COMMAND_RESTART = "com.quavaren.media.service.COMMAND_RESTART";
    static final String COMMAND_SET_QUEUE = "com.quavaren.media.service.COMMAND_SET_QUEUE";
    static final String COMMAND_SET_QUEUE_TITLE = "com.quavaren.media.service.COMMAND_SET_QUEUE_TITLE";
    static final String ERROR_EXTRA_MESSAGE = "message";
    static final String PLAYBACK_STATE_EXTRA_IS_STREAMING = "isStreaming";
    static final String PLAYBACK_STATE_EXTRA_ORIGINAL_URI = "originalUri";
    static final String PLAYBACK_STATE_EXTRA_QUEUE_AUTO_ADVANCE = "queueAutoAdvance";
    static final String PLAYBACK_STATE_EXTRA_QUEUE_POSITION = "queuePosition";
    static final String PLAYBACK_STATE_EXTRA_REMOTE_URI = "remoteUri";
    static final String PLAY_EXTRA_CAPTURE_METADATA = "captureMetadata";
    static final String PLAY_EXTRA_ID = "id";
    static final String PLAY_EXTRA_IMAGE_URL = "imageUrl";
    static final String PLAY_EXTRA_IS_ARTIST_FIRST = "isArtistFirst";
    static final String PLAY_EXTRA_LOAD_ALBUM_ART = "loadAlbumArt";
    static final String PLAY_EXTRA_MEDIA_ID = "mediaId";
    static final String PLAY_EXTRA_METADATA_DELIMITER = "metadataDelimiter";
    static final String PLAY_EXTRA_NAME = "name";
    static final String PLAY_EXTRA_NIELSEN_APP_INFO = "nielsenAppInfo";
    static final String PLAY_EXTRA_NIELSEN_CHANNEL = "nielsenChannel";
    static final String PLAY_EXTRA_NIELSEN_METADATA = "nielsenMetadata";
    static final String PLAY_EXTRA_PLAYBACK_SPEED = "playbackSpeed";
    static final String PLAY_EXTRA_REMOTE_URL = "remoteUrl";
    static final String PLAY_EXTRA_SUBTITLE = "subtitle";
    static final String PLAY_EXTRA_TUNE_GENIE_URL = "tuneGenieUrl";
    static final String PLAY_EXTRA_TYPE = "type";
    static final String SET_QUEUE_EXTRA_CURRENT_INDEX = "currentIndex";
    static final String SET_QUEUE_EXTRA_QUEUE = "queue";
    static final String SET_QUEUE_EXTRA_QUEUE_TITLE = "queueTitle";

    private final MediaControllerCompat _mediaController;
    private TransportControls _transportControls;
    private List<QueueItem> _queueItems;

    public MediaServiceController(@NonNull Context context, @NonNull MediaSessionCompat.Token token) throws RemoteException {
        _mediaController = new MediaControllerCompat(context, token);
        // Registered in every instance so the queue cache is invalidated whenever the session
        // reports a new queue.
        _mediaController.registerCallback(new MediaControllerCallback());
    }

    /**
     * Returns the platform controller typed as Object, so callers must cast it.
     */
    @NonNull
    public Object getMediaController() {
        return _mediaController.getMediaController();
    }

    /**
     * @see MediaControllerCompat#adjustVolume(int, int)
     */
    public void adjustVolume(int direction, int flags) {
        _mediaController.adjustVolume(direction, flags);
    }

    /**
     * @see MediaControllerCompat#dispatchMediaButtonEvent(KeyEvent)
     */
    public boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
        return _mediaController.dispatchMediaButtonEvent(keyEvent);
    }

    /**
     * @see MediaControllerCompat#getExtras()
     */
    @Nullable
    public Bundle getExtras() {
        return _mediaController.getExtras();
    }

    /**
     * @see MediaControllerCompat#getFlags()
     */
    public long getFlags() {
        return _mediaController.getFlags();
    }

    /**
     * @see MediaControllerCompat#getMetadata()
     */
    @Nullable
    public MediaMetadataCompat getMetadata() {
        return _mediaController.getMetadata();
    }

    /**
     * @see MediaControllerCompat#getPlaybackInfo()
     */
    public MediaControllerCompat.PlaybackInfo getPlaybackInfo() {
        return _mediaController.getPlaybackInfo();
    }

    /**
     * @see MediaControllerCompat#getPlaybackState()
     */
    @Nullable
    public PlaybackStateCompat getPlaybackState() {
        return _mediaController.getPlaybackState();
    }

    /**
     * Get the original media Uri from the current playback state extras.
     *
     * @return The original media Uri, or null if there is none
     */
    public String getOriginalUri() {
        PlaybackStateCompat playbackState = _mediaController.getPlaybackState();
        Bundle extras = playbackState != null ? playbackState.getExtras() : null;
        return extras != null ? extras.getString(PLAYBACK_STATE_EXTRA_ORIGINAL_URI) : null;
    }

    /**
     * Get the remote media Uri that MediaService has derived for the stream.
     * Falls back to {@link #getOriginalUri()} if no remote Uri is set.
     *
     * @return The remote media Uri, the original Uri, or null
     */
    public String getRemoteUri() {
        PlaybackStateCompat playbackState = _mediaController.getPlaybackState();
        Bundle extras = playbackState != null ? playbackState.getExtras() : null;

        // Stays null when there is no playback state or the state has no extras.
        String remoteUri = null;

        if (extras != null) {
            remoteUri = extras.getString(PLAYBACK_STATE_EXTRA_REMOTE_URI);
            if (remoteUri == null) {
                remoteUri = extras.getString(PLAYBACK_STATE_EXTRA_ORIGINAL_URI);
            }
        }

        return remoteUri;
    }

    /**
     * Returns true if the audio stream is from the network, and false if it is from a local track.
     *
     * @return true if the audio stream is from the network, false if it is local.
     */
    public boolean isStreaming() {
        PlaybackStateCompat playbackState = _mediaController.getPlaybackState();
        Bundle extras = playbackState != null ? playbackState.getExtras() : null;
        // Reports false when there is no playback state or no extras, so an unknown state counts
        // as local.
        return extras != null && extras.getBoolean(PLAYBACK_STATE_EXTRA_IS_STREAMING);
    }

    /**
     * @see MediaControllerCompat#getPackageName()
     */
    public String getPackageName() {
        return _mediaController.getPackageName();
    }

    /**
     * Gets the position within the queue of the current song
     *
     * @return The position in the queue if there is a queue set, or -1 otherwise
     */
    public int getQueuePosition() {
        PlaybackStateCompat playbackState = _mediaController.getPlaybackState();
        Bundle extras = playbackState != null ? playbackState.getExtras() : null;
        // Yields -1 when there is no playback state, when the state has no extras, and when the
        // extras lack a queue position.
        return extras != null ? extras.getInt(PLAYBACK_STATE_EXTRA_QUEUE_POSITION, -1) : -1;
    }

    /**
     * Gets the list of queue items, if any.
     *
     * @return The queue items held by the MediaService
     */
    @Nullable
    public List<QueueItem> getQueue() {
        // The cache is rebuilt only when it is null or empty; a non-empty cache is returned
        // unchanged until onQueueChanged clears it. If the session also has no queue, this returns
        // null when nothing was ever cached, and the same empty list otherwise.
        if ((_queueItems == null || _queueItems.size() == 0)) {
            List<MediaSessionCompat.QueueItem> queueItems = _mediaController.getQueue();
            if (queueItems != null && queueItems.size() > 0) {
                // The list object is created once and then reused, so a list handed out earlier is
                // cleared and refilled in place rather than replaced.
                if (_queueItems == null) {
                    _queueItems = new ArrayList<>(queueItems.size());
                }
                for (MediaSessionCompat.QueueItem mediaQueueItem : queueItems) {
                    QueueItem queueItem = QueueItem.fromMediaQueueItem(mediaQueueItem);
                    _queueItems.add(queueItem);
                }
            }
        }
        return _queueItems;
    }

    /**
     * Uses the cached count when the cache is non-empty. Otherwise it reads the session queue
     * directly without filling the cache, and returns 0 when the session has no queue.
     */
    public int getQueueSize() {
        if (_queueItems != null && _queueItems.size() != 0) {
            return _queueItems.size();
        }
        List<MediaSessionCompat.QueueItem> queueItems = _mediaController.getQueue();
        return queueItems != null ? queueItems.size() : 0;
    }

    /**
     * Gets the title for the current queue
     *
     * @return The title for the current queue
     */
    public CharSequence getQueueTitle() {
        return _mediaController.getQueueTitle();
    }

    /**
     * @see MediaControllerCompat#getRatingType()
     */
    public int getRatingType() {
        return _mediaController.getRatingType();
    }

    /**
     * @see MediaControllerCompat#getSessionActivity()
     */
    public PendingIntent getSessionActivity() {
        return _mediaController.getSessionActivity();
    }

    /**
     * @see MediaControllerCompat#getSessionToken()
     */
    public MediaSessionCompat.Token getSessionToken() {
        return _mediaController.getSessionToken();
    }

    /**
     * @see MediaControllerCompat#getTransportControls()
     */
    public TransportControls getTransportControls() {
        // Built once and reused, so every caller shares the same TransportControls wrapper.
        if (_transportControls == null) {
            _transportControls = new TransportControls(_mediaController.getTransportControls());
        }
        return _transportControls;
    }

    /**
     * @return true if the MediaService is set to auto-advance through the current queue, otherwise false
     */
    public boolean isQueueAutoAdvance() {
        PlaybackStateCompat playbackState = _mediaController.getPlaybackState();
        Bundle extras = playbackState != null ? playbackState.getExtras() : null;
        // A missing state, missing extras or missing key all count as auto-advance off.
        return extras != null && extras.getBoolean(PLAYBACK_STATE_EXTRA_QUEUE_AUTO_ADVANCE);
    }

    /**
     * @see MediaControllerCompat#registerCallback(MediaControllerCompat.Callback, Handler)
     */
    public void registerCallback(MediaControllerCompat.Callback callback, Handler handler) {
        _mediaController.registerCallback(callback, handler);
    }

    /**
     * @see MediaControllerCompat#registerCallback(MediaControllerCompat.Callback)
     */
    public void registerCallback(MediaControllerCompat.Callback callback) {
        _mediaController.registerCallback(callback);
    }

    /**
     * @see MediaControllerCompat#sendCommand(String, Bundle, ResultReceiver)
     */
    public void sendCommand(String command, Bundle bundle, ResultReceiver resultReceiver) {
        _mediaController.sendCommand(command, bundle, resultReceiver);
    }

    /**
     * @see MediaControllerCompat#setVolumeTo(int, int)
     */
    public void setVolumeTo(int value, int flags) {
        _mediaController.setVolumeTo(value, flags);
    }

    /**
     * @see MediaControllerCompat#unregisterCallback(MediaControllerCompat.Callback)
     */
    public void unregisterCallback(MediaControllerCompat.Callback callback) {
        _mediaController.unregisterCallback(callback);
    }

    /**
     * An inner class so the custom commands below can reach the outer controller's sendCommand.
     * The standard actions go to the wrapped platform transport controls.
     */
    public final class TransportControls {
        private final MediaControllerCompat.TransportControls _transportControls;

        private TransportControls(MediaControllerCompat.TransportControls transportControls) {
            _transportControls = transportControls;
        }

        /*
         * Non-custom transport controls
         */

        public void pause() {
            _transportControls.pause();
        }

        public void play() {
            _transportControls.play();
        }

        public void playFromUri(Uri uri, Bundle bundle) {
            _transportControls.playFromUri(uri, bundle);
        }

        public void seekTo(long pos) {
            _transportControls.seekTo(pos);
        }

        public void skipToNext() {
            _transportControls.skipToNext();
        }

        public void skipToPrevious() {
            _transportControls.skipToPrevious();
        }

        public void skipToQueueItem(long id) {
            _transportControls.skipToQueueItem(id);
        }

        public void stop() {
            _transportControls.stop();
        }

        /*
        Custom transport controls
         */

        public void error(String errorMessage) {
            // Custom commands pass no ResultReceiver, so the caller gets no reply.
            final Bundle extras = new Bundle(1);
            extras.putString(ERROR_EXTRA_MESSAGE, errorMessage);
            _mediaController.sendCommand(COMMAND_ERROR, extras, null);
        }

        public void restart() {
            _mediaController.sendCommand(COMMAND_RESTART, null, null);
        }

        public void setPlaybackSpeed(float playbackSpeed) {
            final Bundle extras = new Bundle(1);
            // Uses the same key as the play extra, so playback speed has one key for both this
            // command and playFromUri.
            extras.putFloat(PLAY_EXTRA_PLAYBACK_SPEED, playbackSpeed);
            _mediaController.sendCommand(COMMAND_PLAYBACK_SPEED, extras, null);
        }

        /**
         * Set the queue of items to play through
         *
         * @param position    The position whose chosen item is to begin playing
         * @param queueItems  The items to queue
         */
        public void setQueue(int position, @NonNull List<? extends QueueItem> queueItems) {
            setQueue(position, queueItems, null);
        }

        /**
         * Set the queue of items to play through
         *
         * @param position    The position whose chosen item is to begin playing
         * @param queueItems  The items to queue
         * @param queueTitle  Title to identify this queue in the UI. May be null to omit a title.
         */
        public void setQueue(int position, @NonNull List<? extends QueueItem> queueItems, @Nullable String queueTitle) {
            // Copied into an ArrayList because Bundle.putParcelableArrayList accepts only
            // ArrayList. The copy also keeps later changes to the caller's list out of the
            // command.
            final ArrayList<? extends QueueItem> queueList = new ArrayList<>(queueItems);
            final Bundle extras = new Bundle(3);
            // position is not checked against queueItems.size() here.
            extras.putInt(SET_QUEUE_EXTRA_CURRENT_INDEX, position);
            extras.putParcelableArrayList(SET_QUEUE_EXTRA_QUEUE, queueList);
            // A null title is still stored under its key, so the key is always present in the
            // command.
            extras.putString(SET_QUEUE_EXTRA_QUEUE_TITLE, queueTitle);
            _mediaController.sendCommand(COMMAND_SET_QUEUE, extras, null);
        }

        /**
         * Sets whether the queue plays through into its next item in ascending order from the current position
         * @param autoAdvance  True to auto-advance through the queue, and false to stop at the current queue item
         */
        public void setQueueAutoAdvance(boolean autoAdvance) {
            // The two states are sent as two separate commands rather than one command with a
            // boolean extra, so no bundle is needed.
            String command = autoAdvance ? COMMAND_QUEUE_AUTO_ADVANCE_ON : COMMAND_QUEUE_AUTO_ADVANCE_OFF;
            _mediaController.sendCommand(command, null, null);
        }

        /**
         * Sets the title for the current queue, which may be displayed when it is active
         *
         * @param queueTitle title for queue
         */
        public void setQueueTitle(@Nullable String queueTitle) {
            final Bundle extras = new Bundle(1);
            extras.putString(SET_QUEUE_EXTRA_QUEUE_TITLE, queueTitle);
            _mediaController.sendCommand(COMMAND_SET_QUEUE_TITLE, extras, null);
        }
    }

    /**
     * Clears the cache that getQueue builds instead of rebuilding it, so the next getQueue call
     * reads the session queue again. Without this, getQueue would keep returning the old items,
     * because it only refills an empty cache.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            if (_queueItems != null) {
                _queueItems.clear();
            }
        }
    }

    /**
     * Collects the play extras for one stream. Each setter overwrites any earlier value for its
     * key, so the last call wins. The Uri and the name are fixed at construction.
     */
    public static final class PlayCommandBuilder {
        private final Bundle _extras;
        private final Uri _uri;

        public PlayCommandBuilder(@NonNull Uri uri, @NonNull String name) {
            // 16 gives one slot per key the builder can set: the name plus the 15 setter keys. It
            // is a capacity hint, not a limit.
            _extras = new Bundle(16);
            _uri = uri;
            _extras.putString(PLAY_EXTRA_NAME, name);
        }

        public PlayCommandBuilder defaultImageUrl(String defaultImageUrl) {
            _extras.putString(PLAY_EXTRA_IMAGE_URL, defaultImageUrl);
            return this;
        }

        public PlayCommandBuilder id(int id) {
            _extras.putInt(PLAY_EXTRA_ID, id);
            return this;
        }

        /**
         * Associates a media ID with this stream.
         *
         * @param mediaId the ID to associate with this object
         * @return this object, for chained builder calls
         */
        public PlayCommandBuilder mediaId(String mediaId) {
            _extras.putString(PLAY_EXTRA_MEDIA_ID, mediaId);
            return this;
        }

        public PlayCommandBuilder streamType(int type) {
            _extras.putInt(PLAY_EXTRA_TYPE, type);
            return this;
        }

        public PlayCommandBuilder remoteUrl(String remoteUrl) {
            _extras.putString(PLAY_EXTRA_REMOTE_URL, remoteUrl);
            return this;
        }

        public PlayCommandBuilder metadataDelimiter(String metadataDelimiter) {
            _extras.putString(PLAY_EXTRA_METADATA_DELIMITER, metadataDelimiter);
            return this;
        }

        public PlayCommandBuilder isArtistFirstInMetadata(boolean isArtistFirst) {
            _extras.putBoolean(PLAY_EXTRA_IS_ARTIST_FIRST, isArtistFirst);
            return this;
        }

        public PlayCommandBuilder captureMetadata(boolean captureMetadata) {
            _extras.putBoolean(PLAY_EXTRA_CAPTURE_METADATA, captureMetadata);
            return this;
        }

        public PlayCommandBuilder loadAlbumArt(boolean loadAlbumArt) {
            _extras.putBoolean(PLAY_EXTRA_LOAD_ALBUM_ART, loadAlbumArt);
            return this;
        }

        public PlayCommandBuilder tuneGenieUrl(String url) {
            _extras.putString(PLAY_EXTRA_TUNE_GENIE_URL, url);
            return this;
        }

        public PlayCommandBuilder subtitle(String subtitle) {
            _extras.putString(PLAY_EXTRA_SUBTITLE, subtitle);
            return this;
        }

        public PlayCommandBuilder playbackSpeed(float speed) {
            _extras.putFloat(PLAY_EXTRA_PLAYBACK_SPEED, speed);
            return this;
        }

        /**
         * All three values are written together, so a null argument still overwrites any earlier
         * value for its key.
         */
        public PlayCommandBuilder nielsen(String appInfo, String metadata, String channelName) {
            _extras.putString(PLAY_EXTRA_NIELSEN_APP_INFO, appInfo);
            _extras.putString(PLAY_EXTRA_NIELSEN_METADATA, metadata);
            _extras.putString(PLAY_EXTRA_NIELSEN_CHANNEL, channelName);
            return this;
        }

        @NonNull
        public Uri getUri() {
            return _uri;
        }

        /**
         * The same extras bundle is used on every call, so setters called between two executes
         * change what the next execute sends.
         */
        public void execute(@NonNull TransportControls transportControls) {
            transportControls.playFromUri(_uri, _extras);
        }

        /**
         * @param context The context to help prepare and start the service
         * @see #execute(MediaServiceController.TransportControls)
         * @see MediaService#safeStart(Context, Intent)
         */
        public void execute(@NonNull Context context) {
            // ACTION_VIEW with the stream Uri as data and the service as explicit component. The
            // extras travel as one nested Bundle under EXTRA_AUDIO_STREAM_INFO, not as separate
            // intent extras.
            Intent playIntent = new Intent(Intent.ACTION_VIEW, _uri, context, MediaService.class);
            playIntent.putExtra(MediaService.EXTRA_AUDIO_STREAM_INFO, _extras);
            MediaService.safeStart(context, playIntent);
        }
    }
}
