package com.quavaren.media.exo;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast/Icecast stream that was asked for with "Icy-MetaData: 1": removes the metadata
 * block that follows every {@code icy-metaint} bytes of audio and reports its StreamTitle.
 */
public class IcyInputStream extends FilterInputStream {
    private static final Pattern METADATA_PATTERN = Pattern.compile("(\\w+)='(.*?)';");
    private static final String KEY_STREAM_TITLE = "StreamTitle";

    public interface IcyMetadataListener {
        void onMetadataReceived(String streamTitle, Map<String, String> metadata);
    }

    private final int _metadataInterval;
    private final IcyMetadataListener _listener;
    private int _bytesUntilMetadata;

    /**
     * @param in               The stream with metadata
     * @param metadataInterval The icy-metaint response header: audio bytes between metadata blocks
     * @param listener         Told of each metadata block that has a StreamTitle
     */
    public IcyInputStream(InputStream in, int metadataInterval, IcyMetadataListener listener) {
        super(in);
        _metadataInterval = metadataInterval;
        _bytesUntilMetadata = metadataInterval;
        _listener = listener;
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        return read(buffer, 0, 1) == -1 ? -1 : buffer[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (_bytesUntilMetadata == 0 && !readMetadata()) {
            return -1;
        }
        int read = in.read(buffer, offset, Math.min(length, _bytesUntilMetadata));
        if (read > 0) {
            _bytesUntilMetadata -= read;
        }
        return read;
    }

    /**
     * Reads the length byte and the metadata block that follows it.
     *
     * @return false at the end of the stream
     */
    private boolean readMetadata() throws IOException {
        int lengthByte = in.read();
        if (lengthByte == -1) {
            return false;
        }
        byte[] block = new byte[lengthByte * 16];
        int position = 0;
        while (position < block.length) {
            int read = in.read(block, position, block.length - position);
            if (read == -1) {
                return false;
            }
            position += read;
        }
        _bytesUntilMetadata = _metadataInterval;

        if (block.length > 0) {
            Map<String, String> metadata = new HashMap<>();
            Matcher matcher = METADATA_PATTERN.matcher(new String(block, StandardCharsets.UTF_8).trim());
            while (matcher.find()) {
                metadata.put(matcher.group(1), matcher.group(2));
            }
            if (metadata.containsKey(KEY_STREAM_TITLE)) {
                _listener.onMetadataReceived(metadata.get(KEY_STREAM_TITLE), metadata);
            }
        }
        return true;
    }
}
