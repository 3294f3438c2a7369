package com.quavaren.media.companion;

import com.quavaren.media.service.MediaService;

/**
 * A service bound by MediaService for as long as MediaService lives.
 */
public interface MediaCompanionService {

    void onBoundToMediaService(MediaService mediaService);

    void onMediaServiceDestroyed(MediaService mediaService);

    /**
     * Implemented by the binder that the companion service returns from onBind().
     */
    interface MediaCompanionBinder {
        MediaCompanionService getCompanionService();
    }
}
