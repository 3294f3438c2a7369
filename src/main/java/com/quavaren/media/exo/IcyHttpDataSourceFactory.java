/*
 * Wraps an OkHttp data source factory so every request asks for ICY metadata, and wraps each
 * source it makes so that a response carrying icy-metaint is read through an IcyInputStream that
 * removes the metadata blocks. The listener given to the constructor is wrapped once and shared by
 * all sources; each call is posted to the handler, so metadata found while loading reaches the
 * listener on the handler's thread. A response without that header passes through unchanged.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Makes HTTP data sources that ask the server for ICY metadata, take it out of the audio with an
 * {@link IcyInputStream} and report each StreamTitle to the listener on the given handler's thread.
 */
public class IcyHttpDataSourceFactory implements DataSource.Factory {
    private static final String HEADER_ICY_METADATA = "Icy-MetaData";
    private static final String HEADER_ICY_METAINT = "icy-metaint";

    private final OkHttpDataSourceFactory _httpDataSourceFactory;
    private final IcyInputStream.IcyMetadataListener _listener;

    public IcyHttpDataSourceFactory(OkHttpClient client, String userAgent, TransferListener transferListener,
                                    Handler handler, IcyInputStream.IcyMetadataListener listener) {
        _httpDataSourceFactory = new OkHttpDataSourceFactory(client, userAgent, transferListener);
        // Set as a default request property, so every source this factory creates sends it.
        _httpDataSourceFactory.getDefaultRequestProperties().set(HEADER_ICY_METADATA, "1");
        // Each report is posted rather than called directly; handler and listener are captured
        // here and must not be null.
        _listener = (streamTitle, metadata) -> handler.post(() -> listener.onMetadataReceived(streamTitle, metadata));
    }

    @Override
    public DataSource createDataSource() {
        // Each new source wraps a fresh upstream from the OkHttp factory.
        return new IcyHttpDataSource(_httpDataSourceFactory.createDataSource(), _listener);
    }

    private static class IcyHttpDataSource implements DataSource {
        private final DataSource _upstream;
        private final IcyInputStream.IcyMetadataListener _listener;
        /**
         * Replaced on each open; null means reads go straight to the upstream.
         */
        private IcyInputStream _icyInputStream;

        IcyHttpDataSource(DataSource upstream, IcyInputStream.IcyMetadataListener listener) {
            _upstream = upstream;
            _listener = listener;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            _upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // The upstream is opened first because the response headers exist only after that.
            long length = _upstream.open(dataSpec);
            List<String> metadataInterval = _upstream.getResponseHeaders().get(HEADER_ICY_METAINT);
            // Without the header the stream carries no metadata, so the upstream's length stays
            // valid.
            if (metadataInterval == null || metadataInterval.isEmpty()) {
                _icyInputStream = null;
                return length;
            }
            // Adapts the upstream to an InputStream for IcyInputStream, translating
            // C.RESULT_END_OF_INPUT to the -1 that streams use for the end.
            InputStream audioStream = new InputStream() {
                @Override
                public int read() throws IOException {
                    // The one-byte read goes through the array read, and the mask turns the signed
                    // byte into 0 to 255.
                    byte[] buffer = new byte[1];
                    return read(buffer, 0, 1) == -1 ? -1 : buffer[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int read = _upstream.read(buffer, offset, length);
                    return read == C.RESULT_END_OF_INPUT ? -1 : read;
                }
            };
            // Uses the first header value, trimmed; a value such as "8192" means 8192 audio bytes
            // between blocks, and a value that is not a number makes parseInt throw out of open.
            _icyInputStream = new IcyInputStream(audioStream, Integer.parseInt(metadataInterval.get(0).trim()), _listener);
            // The metadata blocks make the length of the audio unknown
            return C.LENGTH_UNSET;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (_icyInputStream == null) {
                return _upstream.read(buffer, offset, length);
            }
            // The -1 end of stream is mapped back to ExoPlayer's C.RESULT_END_OF_INPUT.
            int read = _icyInputStream.read(buffer, offset, length);
            return read == -1 ? C.RESULT_END_OF_INPUT : read;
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
            // The wrapper is dropped before the upstream closes, so a later open builds a new one
            // with a fresh byte count.
            _icyInputStream = null;
            _upstream.close();
        }
    }
}
