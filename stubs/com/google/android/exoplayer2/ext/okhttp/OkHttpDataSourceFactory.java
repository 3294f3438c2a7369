// Stand-in for ExoPlayer's OkHttp extension (extension-okhttp), which no package registry serves at any version:
// a factory of OkHttpDataSources that really read over OkHttp, with the constructors MediaService calls.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final Call.Factory _callFactory;
    private final String _userAgent;
    private final TransferListener _listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        this(callFactory, userAgent, null);
    }

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        _callFactory = callFactory;
        _userAgent = userAgent;
        _listener = listener;
    }

    @Override
    protected OkHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        OkHttpDataSource dataSource = new OkHttpDataSource(_callFactory, _userAgent, defaultRequestProperties);
        if (_listener != null) {
            dataSource.addTransferListener(_listener);
        }
        return dataSource;
    }
}
