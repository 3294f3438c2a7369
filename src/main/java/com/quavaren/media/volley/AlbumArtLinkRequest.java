/*
 * Builds a GET search URL from the song's artist and title that asks for a single song result. It
 * parses the first result's artworkUrl100 from the JSON on Volley's worker thread and hands that
 * string, or an empty one, to the listener.
 */
package com.quavaren.media.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.media.Song;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up an album art image link for a {@link Song} with the iTunes Search API.
 * The response is the link, or an empty string when the search finds no art.
 */
public class AlbumArtLinkRequest extends Request<String> {
    private static final String SEARCH_URL = "https://itunes.apple.com/search";

    private final Song _song;
    private final Response.Listener<String> _listener;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The term joins artist and title with one space and is percent-encoded by the builder;
        // limit=1 means only the top match is ever examined.
        super(Method.GET, Uri.parse(SEARCH_URL).buildUpon()
                .appendQueryParameter("term", song.getArtistName() + " " + song.getTitle())
                .appendQueryParameter("media", "music")
                .appendQueryParameter("entity", "song")
                .appendQueryParameter("limit", "1")
                .build().toString(), errorListener);
        _song = song;
        _listener = listener;
    }

    public AlbumArtLinkRequest(String artist, String title, int stationId, String stationName,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Song takes the title before the artist, the reverse of this constructor's parameters.
        this(new Song(title, artist, stationId, stationName), listener, errorListener);
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded as UTF-8 whatever charset the headers declare; a missing
            // "results" array throws and becomes a ParseError.
            JSONArray results = new JSONObject(new String(response.data, StandardCharsets.UTF_8)).getJSONArray("results");
            // An empty result list and a result without artworkUrl100 both yield "".
            String link = results.length() > 0 ? results.getJSONObject(0).optString("artworkUrl100", "") : "";
            return Response.success(link, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String link) {
        _listener.onResponse(link);
    }
}
