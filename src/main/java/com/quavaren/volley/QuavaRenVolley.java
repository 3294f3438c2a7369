/*
 * Gives the app started Volley request queues and one image cache for the whole process. Both
 * public factories go through the private newRequestQueue, which pairs a disk cache in the app's
 * cache directory with the given network and starts the queue, so callers can add requests at
 * once. The OkHttp variant plugs in OkHttpStack, which turns each Volley request into an OkHttp
 * call and the response back into Volley's HttpResponse. getSharedImageCache builds a URL-keyed
 * memory cache on its first call and returns that same instance afterwards.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds started Volley {@link RequestQueue}s with a disk cache, and holds the image cache that
 * every {@link ImageLoader} of the process shares.
 */
public final class QuavaRenVolley {
    private static final String CACHE_DIRECTORY = "volley";
    /**
     * The LRU cache below measures entries in bitmap bytes, so this caps decoded images at 4 MiB.
     * For example, four 512 by 512 bitmaps at 4 bytes a pixel take 1 MiB each and fill it.
     */
    private static final int IMAGE_CACHE_SIZE = 4 * 1024 * 1024; // bytes
    // HTTP methods by Volley's Request.Method codes
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    /**
     * Null until the first call. It is read and written only inside the synchronized getter.
     */
    private static ImageLoader.ImageCache __sharedImageCache;

    private QuavaRenVolley() {}

    /**
     * A queue whose requests go through {@link java.net.HttpURLConnection}.
     */
    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, new BasicNetwork(new HurlStack()));
    }

    /**
     * A queue whose requests go through OkHttp.
     */
    public static RequestQueue newOkHttpRequestQueue(Context context) {
        return newRequestQueue(context, new BasicNetwork(new OkHttpStack(new OkHttpClient())));
    }

    /**
     * synchronized so that two threads asking at the same moment still share one cache.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (__sharedImageCache == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(IMAGE_CACHE_SIZE) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Without this override LruCache counts entries, and the limit would mean
                    // about four million bitmaps rather than four million bytes.
                    return bitmap.getByteCount();
                }
            };
            __sharedImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return __sharedImageCache;
    }

    private static RequestQueue newRequestQueue(Context context, Network network) {
        // Both queue kinds use this same directory for their disk caches.
        File cacheDirectory = new File(context.getCacheDir(), CACHE_DIRECTORY);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDirectory), network);
        // start() launches the queue's cache and network dispatcher threads. A queue that is never
        // started holds its requests without running them.
        queue.start();
        return queue;
    }

    private static class OkHttpStack extends BaseHttpStack {
        private final OkHttpClient _client;

        OkHttpStack(OkHttpClient client) {
            _client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            // Request headers go in first and additionalHeaders second. header() replaces any
            // earlier value, so on a name clash the additional value wins.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            // DEPRECATED_GET_OR_POST becomes POST when there is a body and GET otherwise. Any
            // other code indexes METHODS, so Method.PUT, which is 2, gives PUT.
            String method = request.getMethod() == Request.Method.DEPRECATED_GET_OR_POST
                    ? (body != null ? "POST" : "GET") : METHODS[request.getMethod()];
            // As in Volley's HurlStack, only POST, PUT and PATCH send a body
            builder.method(method, method.startsWith("P")
                    ? RequestBody.create(MediaType.parse(request.getBodyContentType()), body != null ? body : new byte[0])
                    : null);
            // The call runs synchronously on the calling thread, which for Volley is a network
            // dispatcher thread.
            Response response = _client.newCall(builder.build()).execute();
            List<Header> headers = new ArrayList<>();
            // Copies headers by index, so a repeated name such as Set-Cookie stays as separate
            // entries.
            for (int i = 0; i < response.headers().size(); i++) {
                headers.add(new Header(response.headers().name(i), response.headers().value(i)));
            }
            // contentLength is -1 when the length is unknown, and the int cast passes that -1
            // through.
            return new HttpResponse(response.code(), headers, (int) response.body().contentLength(),
                    response.body().byteStream());
        }
    }
}
