package com.quavaren.media.companion;

/**
 * A {@link MediaCompanionService} that supplies the session's metadata.
 */
public interface MetadataProvider {
    void setMetadataListener(MetadataListener listener);
}
