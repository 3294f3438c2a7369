package com.quavaren.media.companion;

import com.squareup.picasso.Picasso;

/**
 * An {@link android.app.Application} that hands MediaService the Picasso for its notification art.
 */
public interface MediaPicassoProvider {
    Picasso providePicasso();
}
