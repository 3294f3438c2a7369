/*
 * Models one song heard on a stream. A Song is built either by splitting a metadata string or by
 * reading the JSON that toJson writes, and toMediaMetadata turns it into media session metadata.
 * Songs sort newest first by the time they were created, which the JSON keeps, while equality and
 * hashing ignore that time, so the same song heard twice counts as equal. The image and info links
 * are the only fields that change after construction.
 */
package com.quavaren.media;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song heard on a stream: built from the stream's metadata, kept in SongManager's history
 * (newest first) and shown as the media session's metadata.
 */
public class Song implements Comparable<Song> {
    private static final String DEFAULT_DELIMITER = " - ";

    /**
     * Keys shared by toJson and the JSON constructor; renaming one makes JSON written under the
     * old name unreadable or, for the optional keys, silently empty.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_ARTIST_NAME = "artistName";
    private static final String KEY_IMAGE_LINK = "imageLink";
    private static final String KEY_INFO_LINK = "infoLink";
    private static final String KEY_STREAM_ID = "streamId";
    private static final String KEY_STREAM_NAME = "streamName";
    private static final String KEY_TIMESTAMP = "timestamp";

    private final String _title;
    private final String _artistName;
    private final int _streamId;
    private final String _streamName;
    /**
     * Creation time in milliseconds, carried through toJson and the JSON constructor; compareTo
     * orders by it alone.
     */
    private final long _timestamp;
    private String _imageLink;
    private String _infoLink;

    /**
     * Parses stream metadata such as "ARTIST - TITLE".
     *
     * @param meta          The metadata string
     * @param streamId      The id of the stream it came from
     * @param streamName    The name of the stream it came from
     * @param delimiter     What stands between artist and title, or null for " - "
     * @param isArtistFirst True if the artist comes before the title
     */
    @NonNull
    public static Song createFromMetadata(String meta, int streamId, String streamName,
                                          String delimiter, boolean isArtistFirst) {
        // A null or empty delimiter falls back to " - "; meta itself must not be null.
        String separator = TextUtils.isEmpty(delimiter) ? DEFAULT_DELIMITER : delimiter;
        int index = meta.indexOf(separator);
        // Without a separator the whole trimmed string is the title and the artist is empty, e.g.
        // "Station News" gives title "Station News", artist "".
        if (index < 0) {
            return new Song(meta.trim(), "", streamId, streamName);
        }
        // Only the first separator splits: "A - B - C" with isArtistFirst true gives artist "A"
        // and title "B - C"; with false, title "A" and artist "B - C".
        String first = meta.substring(0, index).trim();
        String second = meta.substring(index + separator.length()).trim();
        return isArtistFirst
                ? new Song(second, first, streamId, streamName)
                : new Song(first, second, streamId, streamName);
    }

    public Song(String title, String artistName, int streamId, String streamName) {
        _title = title;
        _artistName = artistName;
        _streamId = streamId;
        _streamName = streamName;
        // A metadata-built song is stamped with the current time, so it sorts ahead of every older
        // entry.
        _timestamp = System.currentTimeMillis();
    }

    public Song(JSONObject json) throws JSONException {
        // getString and getLong throw JSONException if title, artist or timestamp is missing; a
        // missing stream id reads as 0, and a missing name or link as null.
        _title = json.getString(KEY_TITLE);
        _artistName = json.getString(KEY_ARTIST_NAME);
        _streamId = json.optInt(KEY_STREAM_ID);
        _streamName = json.optString(KEY_STREAM_NAME, null);
        _timestamp = json.getLong(KEY_TIMESTAMP);
        _imageLink = json.optString(KEY_IMAGE_LINK, null);
        _infoLink = json.optString(KEY_INFO_LINK, null);
    }

    public JSONObject toJson() throws JSONException {
        // org.json drops a key whose value is null, so unset links and a null stream name are left
        // out and read back as null.
        return new JSONObject()
                .put(KEY_TITLE, _title)
                .put(KEY_ARTIST_NAME, _artistName)
                .put(KEY_STREAM_ID, _streamId)
                .put(KEY_STREAM_NAME, _streamName)
                .put(KEY_TIMESTAMP, _timestamp)
                .put(KEY_IMAGE_LINK, _imageLink)
                .put(KEY_INFO_LINK, _infoLink);
    }

    public MediaMetadataCompat toMediaMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, _title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _artistName)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _artistName);
        // Album art is added only for a non-empty image link.
        if (!TextUtils.isEmpty(_imageLink)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, _imageLink);
        }
        return builder.build();
    }

    public String getTitle() {
        return _title;
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
    }

    public int getStreamId() {
        return _streamId;
    }

    public String getStreamName() {
        return _streamName;
    }

    /**
     * Newer songs come first.
     */
    @Override
    public int compareTo(@NonNull Song other) {
        // The arguments are swapped so newer sorts first: this at 2000 and other at 1000 gives
        // compare(1000, 2000) = -1.
        return Long.compare(other._timestamp, _timestamp);
    }

    /**
     * The same song on the same stream, whenever it was heard.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Song)) {
            return false;
        }
        Song song = (Song) other;
        // The timestamp and links are left out, so repeats of a song on the same stream compare
        // equal.
        return _streamId == song._streamId
                && TextUtils.equals(_title, song._title)
                && TextUtils.equals(_artistName, song._artistName)
                && TextUtils.equals(_streamName, song._streamName);
    }

    @Override
    public int hashCode() {
        // Only title and artist are hashed, a subset of what equals checks, so equal songs always
        // hash alike; the same song on different streams shares a hash.
        return 31 * (_title != null ? _title.hashCode() : 0) + (_artistName != null ? _artistName.hashCode() : 0);
    }
}
