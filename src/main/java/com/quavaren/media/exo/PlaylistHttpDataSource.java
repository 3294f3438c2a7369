/*
 * Resolves a playlist URL to a stream before the player reads it. open() fetches the playlist with
 * OkHttp, takes the first stream entry, and opens the upstream data source on that URL with the
 * rest of the DataSpec kept. Every later DataSource call passes straight to the upstream source,
 * so reads, headers, Uri and close all concern the stream and not the playlist. inferIsPlaylist
 * lets a caller decide from a Uri's last path segment whether to wrap its source in this class.
 */
package com.quavaren.media.exo;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches an M3U or PLS playlist and opens its first stream entry through the wrapped data source.
 */
public class PlaylistHttpDataSource implements DataSource {
    private static final Pattern PLS_FILE_PATTERN = Pattern.compile("^File\\d+\\s*=\\s*(.+)$", Pattern.CASE_INSENSITIVE);

    private final OkHttpClient _client;
    private final String _userAgent;
    private final DataSource _upstream;

    /**
     * @param lastPathSegment The last path segment of a stream Uri
     * @return true if it names an .m3u or .pls playlist
     */
    public static boolean inferIsPlaylist(String lastPathSegment) {
        // A Uri with no path has no last segment, and it is treated as a plain stream.
        if (lastPathSegment == null) {
            return false;
        }
        // Locale.US keeps the lowercasing independent of the device locale, so STREAM.PLS becomes
        // stream.pls on every device.
        String name = lastPathSegment.toLowerCase(Locale.US);
        return name.endsWith(".m3u") || name.endsWith(".pls");
    }

    public PlaylistHttpDataSource(OkHttpClient client, String userAgent, DataSource upstream) {
        _client = client;
        _userAgent = userAgent;
        _upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Listeners go to the upstream source only, so they see the stream's transfers but not the
        // playlist fetch, which goes through OkHttp directly.
        _upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Request request = new Request.Builder()
                .url(dataSpec.uri.toString())
                .header("User-Agent", _userAgent)
                .build();
        String streamUrl = null;
        // try-with-resources closes the playlist response before the stream is opened, whether or
        // not an entry is found.
        try (Response response = _client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx playlist response is raised as the player's usual HTTP error, carrying
                // the code, message and headers.
                throw new HttpDataSource.InvalidResponseCodeException(response.code(), response.message(),
                        response.headers().toMultimap(), dataSpec);
            }
            // String.valueOf turns a null segment into the text null, which ends in neither
            // extension, so a Uri with no path is parsed as M3U.
            boolean isPls = String.valueOf(dataSpec.uri.getLastPathSegment()).toLowerCase(Locale.US).endsWith(".pls");
            for (String line : response.body().string().split("\\r?\\n")) {
                String entry = getStreamEntry(line.trim(), isPls);
                HttpUrl url = entry != null ? response.request().url().resolve(entry) : null;
                if (url != null) {
                    streamUrl = url.toString();
                    break;
                }
            }
        }
        // Reached when the playlist is empty or holds only comments or entries that can't be
        // resolved.
        if (streamUrl == null) {
            throw new IOException("No stream in playlist " + dataSpec.uri);
        }
        // withUri keeps the DataSpec's position, length and other fields, so only the address
        // changes.
        return _upstream.open(dataSpec.withUri(Uri.parse(streamUrl)));
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return _upstream.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return _upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        _upstream.close();
    }

    /**
     * Returns a line's URL text, or null if the line holds none. In PLS only FileN= lines count.
     * In M3U any non-empty line not starting with # counts, which skips #EXTM3U and #EXTINF lines.
     */
    private static String getStreamEntry(String line, boolean isPls) {
        if (isPls) {
            Matcher matcher = PLS_FILE_PATTERN.matcher(line);
            return matcher.matches() ? matcher.group(1).trim() : null;
        }
        return line.isEmpty() || line.startsWith("#") ? null : line;
    }
}
