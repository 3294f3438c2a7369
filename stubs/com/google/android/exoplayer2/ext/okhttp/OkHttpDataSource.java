// Stand-in for ExoPlayer's OkHttp extension (extension-okhttp), which no package registry serves at any version:
// an HttpDataSource that reads a DataSpec's range over OkHttp.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    private final Call.Factory _callFactory;
    private final String _userAgent;
    private final RequestProperties _defaultRequestProperties;
    private final RequestProperties _requestProperties = new RequestProperties();

    private DataSpec _dataSpec;
    private Response _response;
    private InputStream _stream;
    private boolean _opened;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent, RequestProperties defaultRequestProperties) {
        super(true);
        _callFactory = callFactory;
        _userAgent = userAgent;
        _defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        _dataSpec = dataSpec;
        // The request is always a GET with no body; ExoPlayer's OkHttpDataSource sends the
        // DataSpec's httpMethod and httpBody, and asks for an identity encoding when gzip is not
        // allowed, which this stub also omits.
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        for (Map<String, String> headers : new Map[] {_defaultRequestProperties.getSnapshot(),
                _requestProperties.getSnapshot(), dataSpec.httpRequestHeaders}) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (_userAgent != null) {
            builder.header("User-Agent", _userAgent);
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                range += dataSpec.position + dataSpec.length - 1;
            }
            builder.header("Range", range);
        }
        transferInitializing(dataSpec);
        try {
            _response = _callFactory.newCall(builder.build()).execute();
            _stream = _response.body().byteStream();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        if (!_response.isSuccessful()) {
            Map<String, List<String>> headers = _response.headers().toMultimap();
            int code = _response.code();
            String message = _response.message();
            closeQuietly();
            throw new InvalidResponseCodeException(code, message, headers, dataSpec);
        }
        try {
            // A server that ignored the Range header sends the whole resource
            if (_response.code() == 200 && dataSpec.position != 0 && _stream.skip(dataSpec.position) != dataSpec.position) {
                throw new IOException("Could not skip to " + dataSpec.position);
            }
        } catch (IOException e) {
            closeQuietly();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        long contentLength = _response.body().contentLength();
        _opened = true;
        transferStarted(dataSpec);
        return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        try {
            // Reads continue until the stream ends, with no cap at dataSpec.length, whereas
            // ExoPlayer's class stops once the requested length has been read.
            int read = _stream.read(buffer, offset, readLength);
            if (read == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            bytesTransferred(read);
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public Uri getUri() {
        return _response == null ? null : Uri.parse(_response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _response == null ? Collections.emptyMap() : _response.headers().toMultimap();
    }

    @Override
    public int getResponseCode() {
        return _response == null ? -1 : _response.code();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        _requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        _requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        _requestProperties.clear();
    }

    @Override
    public void close() {
        if (_opened) {
            _opened = false;
            transferEnded();
        }
        closeQuietly();
    }

    private void closeQuietly() {
        if (_response != null) {
            _response.close();
            _response = null;
            _stream = null;
        }
    }
}
