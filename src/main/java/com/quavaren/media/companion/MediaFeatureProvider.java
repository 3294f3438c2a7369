package com.quavaren.media.companion;

import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/**
 * An {@link android.app.Application} that hands MediaService its HTTP client, user agent and Picasso.
 * Any of them may be null, and MediaService then builds its own.
 */
public interface MediaFeatureProvider {
    OkHttpClient provideOkHttpClient();

    String provideUserAgent();

    Picasso providePicasso();
}
