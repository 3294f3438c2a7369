package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Implemented by an {@link android.app.Application} that shares one Volley {@link RequestQueue}
 * and {@link ImageLoader} with its screens and with MediaService.
 */
public interface VolleyProvider {
    /**
     * The one queue the whole app shares, per this interface.
     */
    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
