/*
 * Holds one playable queue entry: a required media Uri plus an optional file Uri, name, image Uri,
 * media ID and extras Bundle. It travels in two forms. As a Parcelable, writeToParcel and CREATOR
 * must handle the same fields in the same order. As a MediaSessionCompat.QueueItem,
 * toMediaQueueItem puts the file Uri into the description extras under a private key, and
 * fromMediaQueueItem takes it back out. Equality and hashing depend only on the media Uri.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class QueueItem implements Parcelable {

    /*
    The FILE_URI extra key and corresponding value is present
    only when the item has a file Uri.
    */
    private static final String KEY_FILE_URI = "com.quavaren.media.service.QueueItem.FILE_URI";

    public static final Parcelable.Creator<QueueItem> CREATOR =
            new Parcelable.Creator<QueueItem>() {
                @Override
                public QueueItem[] newArray(int size) {
                    return new QueueItem[size];
                }

                @Override
                public QueueItem createFromParcel(Parcel in) {
                    // The fields are read back in the exact order writeToParcel writes them: media
                    // Uri, then file Uri, name, image Uri and media ID, and finally the Bundle.
                    // Reordering either side would shift every string into the wrong field.
                    Uri mediaUri = in.readParcelable(Uri.class.getClassLoader());
                    QueueItem queueItem = new QueueItem(mediaUri, in.readString(), in.readString(), in.readString(), in.readString());
                    Bundle extras = in.readBundle(QueueItem.class.getClassLoader());
                    queueItem.setExtras(extras);
                    return queueItem;
                }
            };

    private final String _fileUri;
    private final Uri _mediaUri;
    private final String _imageUri;
    private final String _mediaId;
    private final String _name;

    /**
     * This is the only field that is not final. CREATOR, fromMediaQueueItem or a subclass sets it
     * after construction, and it may stay null.
     */
    private Bundle _extras;

    /* package */ static QueueItem fromMediaQueueItem(@NonNull MediaSessionCompat.QueueItem mediaQueueItem) {
        MediaDescriptionCompat description = mediaQueueItem.getDescription();
        Bundle extras = description.getExtras();
        CharSequence maybeTitle = description.getTitle();
        Uri maybeIcon = description.getIconUri();

        if (extras == null) {
            return new QueueItem( description.getMediaUri(),
                    null,
                    maybeTitle != null ? maybeTitle.toString() : null,
                    maybeIcon != null ? maybeIcon.toString() : null,
                    description.getMediaId()
            );
        } else {
            QueueItem queueItem = new QueueItem( description.getMediaUri(),
                    extras.getString(KEY_FILE_URI),
                    maybeTitle != null ? maybeTitle.toString() : null,
                    maybeIcon != null ? maybeIcon.toString() : null,
                    description.getMediaId()
            );

            // Extras are kept only if they hold more than the file Uri key. A Bundle containing
            // just KEY_FILE_URI (size 1, key present) is dropped, so an item that had no extras
            // comes back with null extras. A Bundle with that key plus one other entry (size 2) is
            // kept whole, including the key.
            if (extras.size() > 1 || !extras.containsKey(KEY_FILE_URI)) {
                queueItem.setExtras(extras);
            }

            return queueItem;
        }
    }

    public QueueItem(@NonNull Uri mediaUri, String name, String imageUri) {
        this (mediaUri, null, name, imageUri, null);
    }

    public QueueItem(@NonNull Uri mediaUri, String fileUri, String name, String imageUri) {
        this (mediaUri, fileUri, name, imageUri, null);
    }

    /**
     * Creates a new QueueItem, to be provided to MediaService.setQueue in MediaController.sendCommand
     *
     * @param mediaUri The Uri to associate with the queue item for audio playback
     * @param fileUri    A file Uri for the item, or null
     * @param name       Name to identify the QueueItem
     * @param imageUri   A Uri used to load the song artwork
     * @param mediaId    The media ID of the item
     */
    public QueueItem(@NonNull Uri mediaUri, String fileUri, String name, String imageUri, String mediaId) {
        _mediaUri = mediaUri;
        _fileUri = fileUri;
        _name = name;
        _imageUri = imageUri;
        _mediaId = mediaId;
    }

    public
    @NonNull
    Uri getMediaUri() {
        return _mediaUri;
    }

    public String getFileUri() {
        return _fileUri;
    }

    public String getName() {
        return _name;
    }

    public String getImageUri() {
        return _imageUri;
    }

    public String getMediaId() {
        return _mediaId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_mediaUri, flags);
        dest.writeString(_fileUri);
        dest.writeString(_name);
        dest.writeString(_imageUri);
        dest.writeString(_mediaId);
        dest.writeBundle(_extras);
    }

    @Override
    public boolean equals(Object other) {
        // Two items with the same media Uri are equal even if their names, file Uris or extras
        // differ. hashCode hashes the same field so the two stay consistent.
        return this == other || (other != null && getClass() == other.getClass() && _mediaUri.equals(((QueueItem) other)._mediaUri));
    }

    @Override
    public int hashCode() {
        return _mediaUri.hashCode();
    }

    public Bundle getExtras() {
        return _extras;
    }

    protected void setExtras(Bundle extras) {
        _extras = extras;
    }

    /* package */
    @NonNull
    MediaSessionCompat.QueueItem toMediaQueueItem(long id) {
        MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder()
                .setMediaUri(_mediaUri)
                .setTitle(_name)
                .setIconUri(_imageUri != null ? Uri.parse(_imageUri) : null)
                .setMediaId(_mediaId);

        // TextUtils.isEmpty treats both null and "" as having no file Uri, so an empty file Uri is
        // never stored and reads back as null.
        if (!TextUtils.isEmpty(_fileUri)) {
            // When this item already has extras, the key is written into that same Bundle rather
            // than a copy. After this call, _extras itself contains KEY_FILE_URI.
            Bundle extras = _extras != null ? _extras : new Bundle(1);
            extras.putString(KEY_FILE_URI, _fileUri);
            descriptionBuilder.setExtras(extras);
        } else if (_extras != null) {
            descriptionBuilder.setExtras(_extras);
        }

        return new MediaSessionCompat.QueueItem(descriptionBuilder.build(), id);
    }
}
