/*
 * Creates one PlaylistHttpDataSource per createDataSource call, passing the shared OkHttp client
 * and user agent along with a data source freshly made by the wrapped factory at that moment, so
 * no two created sources share that inner source.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.OkHttpClient;

/**
 * Makes {@link PlaylistHttpDataSource}s that open the playlist's stream through the given factory's sources.
 */
public class PlaylistHttpDataSourceFactory implements DataSource.Factory {
    private final OkHttpClient _client;
    private final String _userAgent;
    private final DataSource.Factory _streamDataSourceFactory;

    public PlaylistHttpDataSourceFactory(OkHttpClient client, String userAgent, DataSource.Factory streamDataSourceFactory) {
        _client = client;
        _userAgent = userAgent;
        _streamDataSourceFactory = streamDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new PlaylistHttpDataSource(_client, _userAgent, _streamDataSourceFactory.createDataSource());
    }
}
