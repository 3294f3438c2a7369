package com.quavaren.media.companion;

/**
 * Receives metadata that a {@link MetadataProvider} finds for the current stream.
 */
public interface MetadataListener {
    void onNewMetadata(String title, String subtitle, String imageUrl);
}
