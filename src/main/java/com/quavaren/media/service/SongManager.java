package com.quavaren.media.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SongManager {
    public static final String ACTION_PLAYLIST_CHANGED = "com.quavaren.media.ACTION_PLAYLIST_CHANGED";
    public static final String PLAYLIST_URI_SCHEME = "quavaren-playlist";

    private static final int PLAYLIST_MAX_ITEMS = 25;
    private static final String PLAYLIST_PREFS_NAME = "playlist";

    /**
     * volatile lets the double-checked lock publish a fully built instance. Only the first
     * caller's context is used; later contexts are ignored.
     */
    private static volatile SongManager __instance;

    @NonNull
    public static SongManager getInstance(Context context) {
        if (__instance == null) {
            synchronized (SongManager.class) {
                if (__instance == null) {
                    __instance = new SongManager(context);
                }
            }
        }
        return __instance;
    }


    private final HashMap<String, ArrayList<Song>> _playLists;
    private final LocalBroadcastManager _broadcastManager;
    private final SharedPreferences _playlistPreferences;

    private SongManager(Context context) {
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _playlistPreferences = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        ArrayList<String> invalidKeys = new ArrayList<>();
        Map<String,?> all = _playlistPreferences.getAll();
        _playLists = new HashMap<>(all.size());

        for (String key : all.keySet()) {
            // Every stored value is taken to be a JSON array string. Entries that fail to parse
            // are removed after the loop in a single apply.
            String value = (String) all.get(key);
            try {
                JSONArray jsonArray = new JSONArray(value);
                ArrayList<Song> playlist = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    playlist.add(new Song(jsonArray.getJSONObject(i)));
                }
                // Sorted by Song's natural ordering on load.
                Collections.sort(playlist);
                _playLists.put(key, playlist);
            } catch (JSONException e) {
                // Unparseable entry, remove it
                invalidKeys.add(key);
            }
        }

        if (invalidKeys.size() > 0) {
            SharedPreferences.Editor editor = _playlistPreferences.edit();
            for (String key : invalidKeys) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    /**
     * Gets a copy of the ArrayList of Songs for the specified key.
     *
     * Note: If the underlying ArrayList is updated,
     * BroadcastReceivers should be registered so their adapters can subscribe to the update
     *
     * @param playlistKey Usually a stream ID.
     * @return The played songs for this key, or an empty list
     */
    @NonNull
    @WorkerThread
    public synchronized ArrayList<Song> getPlaylist(String playlistKey) {
        // Returns a copy, so callers can change the result without touching the stored list. An
        // unknown key gives a new empty list.
        return _playLists.containsKey(playlistKey)
                ? new ArrayList<>(_playLists.get(playlistKey))
                : new ArrayList<Song>(0);
    }

    /**
     * Gets the collected set of played Songs for the specified stream,
     * or all streams if streamId is 0.
     *
     * Note: If the underlying ArrayList is updated,
     * BroadcastReceivers should be registered so their adapters can subscribe to the update
     *
     * @param streamId The stream to show songs for, or 0 to show all songs from all streams
     * @return The played songs for this stream
     */
    @WorkerThread
    public synchronized ArrayList<Song> getPlaylist(int streamId) {
        // 0 merges every stored list, including lists keyed by stream name, and sorts the combined
        // result.
        if (streamId != 0) {
            return getPlaylist(String.valueOf(streamId));
        }

        ArrayList<Song> playlist = new ArrayList<>();
        for (ArrayList<Song> playlistPart : _playLists.values()) {
            playlist.addAll(playlistPart);
        }
        Collections.sort(playlist);
        return playlist;
    }

    @WorkerThread
    public void add(Song newSong) {
        // If there is a stream ID, use it as the playlist key. Otherwise, the stream name is the key.
        int streamId = newSong.getStreamId();
        addToPlaylist(streamId != 0 ? String.valueOf(streamId) : newSong.getStreamName(), newSong);
    }

    @WorkerThread
    public synchronized void addToPlaylist(String userKey, Song newSong) {
        ArrayList<Song> userPlaylist = _playLists.get(userKey);

        if (userPlaylist == null) {
            // Capacity is one over the limit because the new song is inserted before trimming: 25
            // items plus one makes 26, then index 25 is removed.
            userPlaylist = new ArrayList<>(PLAYLIST_MAX_ITEMS + 1);
            _playLists.put(userKey, userPlaylist);
        }

        // Skip the song if it matches the most recently added entry
        if (userPlaylist.size() == 0 || !newSong.equals(userPlaylist.get(0))) {
            // Only the newest entry is compared, so a song that repeats after a different song is
            // stored again.
            userPlaylist.add(0, newSong);
            while (userPlaylist.size() > PLAYLIST_MAX_ITEMS) {
                userPlaylist.remove(PLAYLIST_MAX_ITEMS);
            }
            savePlaylist(userKey, userPlaylist);
            // The key travels as the data Uri, so key 42 becomes quavaren-playlist:42 and
            // receivers can filter on a single playlist.
            Uri listenerKey = Uri.fromParts(PLAYLIST_URI_SCHEME, userKey, null);
            _broadcastManager.sendBroadcast(new Intent(ACTION_PLAYLIST_CHANGED, listenerKey));
        }
    }

    @WorkerThread
    public void addToPlaylist(int streamId, Song newSong) {
        addToPlaylist(String.valueOf(streamId), newSong);
    }

    @WorkerThread
    public synchronized void savePlaylist(String playlistKey) {
        ArrayList<Song> playlist = _playLists.get(playlistKey);
        if (playlist != null) {
            savePlaylist(playlistKey, playlist);
        }
    }

    public void savePlaylist(int streamId) {
        savePlaylist(String.valueOf(streamId));
    }

    @WorkerThread
    private void savePlaylist(String playlistKey, ArrayList<Song> playlist) {
        // Songs whose toJson throws are left out of the stored array but stay in memory until the
        // next load.
        JSONArray jsonArray = new JSONArray();
        for (Song s : playlist) {
            try {
                jsonArray.put(s.toJson());
            } catch (JSONException e) {
                // Skip songs that fail to serialize
            }
        }
        _playlistPreferences.edit().putString(playlistKey, jsonArray.toString()).apply();
    }
}
