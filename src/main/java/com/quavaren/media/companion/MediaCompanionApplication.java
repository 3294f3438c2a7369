package com.quavaren.media.companion;

import android.content.Intent;

/**
 * An {@link android.app.Application} that has MediaService bind a companion service.
 */
public interface MediaCompanionApplication {
    Intent getMediaCompanionIntent();
}
