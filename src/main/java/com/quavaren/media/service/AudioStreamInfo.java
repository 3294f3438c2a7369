/*
 * Gathers what MediaService needs to play one stream into fields fixed at construction. Both
 * package constructors feed the private one: a plain Uri counts as a live stream with no other
 * defaults, while a queue item supplies the file type, its name, the queue title, its image, media
 * id and media Uri as defaults. Each value in the extras Bundle overrides its default, and a null
 * Bundle leaves every default in place. Equality uses only the Uri, the id and the media id.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_CAPTURE_METADATA;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_ID;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_IMAGE_URL;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_IS_ARTIST_FIRST;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_LOAD_ALBUM_ART;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_MEDIA_ID;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_METADATA_DELIMITER;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_NAME;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_NIELSEN_APP_INFO;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_NIELSEN_CHANNEL;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_NIELSEN_METADATA;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_PLAYBACK_SPEED;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_REMOTE_URL;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_SUBTITLE;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_TUNE_GENIE_URL;
import static com.quavaren.media.service.MediaServiceController.PLAY_EXTRA_TYPE;

/**
 * What MediaService plays: the stream's Uri and the settings of a play command
 * ({@link MediaServiceController.PlayCommandBuilder}) or of a queue item.
 */
class AudioStreamInfo {
    /**
     * The Uri actually played; for a queue item with a file this is the file, while initialUrl
     * keeps the media Uri.
     */
    private final Uri _uri;

    final int id;
    final String name;
    final String subtitle;
    final int type;
    final String defaultImageUrl;
    final String mediaId;
    final String remoteUrl;
    final String initialUrl;
    final String metadataDelimiter;
    final boolean isArtistFirstInMetadata;
    final boolean shouldCaptureMetadata;
    final boolean shouldLoadAlbumArt;
    final String tuneGenieUrl;
    final float initialPlaybackSpeed;
    final String nielsenAppInfo;
    final String nielsenMetadata;
    final String nielsenChannel;

    AudioStreamInfo(@NonNull Uri uri, @Nullable Bundle extras) {
        // The name falls back to the Uri's string form, as no default name is given.
        this(uri, uri.toString(), extras, MediaService.STREAM_TYPE_LIVE, null, null, null, null, null);
    }

    /**
     * A queue item plays its file Uri when it has one, else its media Uri.
     */
    AudioStreamInfo(@NonNull QueueItem queueItem, @Nullable String queueTitle) {
        // An empty file Uri plays the media Uri; a set one plays the parsed file, yet initialUrl
        // and remoteUrl stay the media Uri, so getMediaUri must not be null.
        this(TextUtils.isEmpty(queueItem.getFileUri()) ? queueItem.getMediaUri() : Uri.parse(queueItem.getFileUri()),
                queueItem.getMediaUri().toString(), queueItem.getExtras(), MediaService.STREAM_TYPE_FILE,
                queueItem.getName(), queueTitle, queueItem.getImageUri(), queueItem.getMediaId(),
                queueItem.getMediaUri().toString());
    }

    private AudioStreamInfo(Uri uri, String initialUrl, @Nullable Bundle extras, int defaultType, String defaultName,
                            String defaultSubtitle, String defaultImage, String defaultMediaId, String defaultRemoteUrl) {
        // Bundle.EMPTY lets every getter below return its default without a null check.
        Bundle values = extras != null ? extras : Bundle.EMPTY;
        _uri = uri;
        this.initialUrl = initialUrl;
        // An id that is absent reads as 0.
        id = values.getInt(PLAY_EXTRA_ID);
        // Name falls back from the extras to defaultName to initialUrl, e.g. a queue item with no
        // name and no extras is named by its media Uri string.
        name = values.getString(PLAY_EXTRA_NAME, defaultName != null ? defaultName : initialUrl);
        subtitle = values.getString(PLAY_EXTRA_SUBTITLE, defaultSubtitle);
        type = values.getInt(PLAY_EXTRA_TYPE, defaultType);
        defaultImageUrl = values.getString(PLAY_EXTRA_IMAGE_URL, defaultImage);
        mediaId = values.getString(PLAY_EXTRA_MEDIA_ID, defaultMediaId);
        remoteUrl = values.getString(PLAY_EXTRA_REMOTE_URL, defaultRemoteUrl);
        // No default here, so an absent delimiter is null.
        metadataDelimiter = values.getString(PLAY_EXTRA_METADATA_DELIMITER);
        // Absent flags mean artist first, capture metadata, no album art loading, and a playback
        // speed of 1.0.
        isArtistFirstInMetadata = values.getBoolean(PLAY_EXTRA_IS_ARTIST_FIRST, true);
        shouldCaptureMetadata = values.getBoolean(PLAY_EXTRA_CAPTURE_METADATA, true);
        shouldLoadAlbumArt = values.getBoolean(PLAY_EXTRA_LOAD_ALBUM_ART, false);
        tuneGenieUrl = values.getString(PLAY_EXTRA_TUNE_GENIE_URL);
        initialPlaybackSpeed = values.getFloat(PLAY_EXTRA_PLAYBACK_SPEED, 1.0f);
        nielsenAppInfo = values.getString(PLAY_EXTRA_NIELSEN_APP_INFO);
        nielsenMetadata = values.getString(PLAY_EXTRA_NIELSEN_METADATA);
        nielsenChannel = values.getString(PLAY_EXTRA_NIELSEN_CHANNEL);
    }

    @NonNull
    Uri getUri() {
        return _uri;
    }

    /**
     * The same stream played with the same id.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioStreamInfo)) {
            return false;
        }
        AudioStreamInfo info = (AudioStreamInfo) other;
        // TextUtils.equals treats two null media ids as equal.
        return id == info.id && _uri.equals(info._uri) && TextUtils.equals(mediaId, info.mediaId);
    }

    @Override
    public int hashCode() {
        // Hashes only the Uri and the id, both of which equals compares, so equal infos always
        // share a hash.
        return 31 * _uri.hashCode() + id;
    }
}
