/*
 * Lazily builds and caches the app's network services: three Retrofit clients that parse XML
 * responses, plus a Volley request queue and image loader, all exposed through provider interfaces
 * that other code reaches via the Application. Each service getter builds its client on first use.
 * All three share one OkHttpClient, which is created by whichever initializer runs first. Under
 * memory pressure the three services and the shared client are dropped, so the next getter call
 * rebuilds them, while the Volley queue and image loader stay cached.
 */
package com.quavaren.encouragingradio;

import android.app.Application;
import android.content.ComponentCallbacks2;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.encouragingradio.data.service.BannerService;
import com.quavaren.encouragingradio.data.service.DailyVerseService;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class EncouragingRadioApplication extends Application
        implements RecentlyPlayedService.RecentlyPlayedServiceProvider, DailyVerseService.DailyVerseServiceProvider, BannerService.BannerServiceProvider, VolleyProvider {

    public EncouragingRadioApplication() {}

    private DailyVerseService _dailyVerseService;
    private RecentlyPlayedService _recentlyPlayedService;
    private BannerService _bannerService;
    private OkHttpClient _okHttpClient;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    /**
     * Clears the same four references as the critical levels in onTrimMemory. Nulling the fields
     * is all the release done here, because each getter checks for null and rebuilds.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        _dailyVerseService = null;
        _recentlyPlayedService = null;

        _bannerService = null;
        _okHttpClient = null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the two most severe levels release the services. Every other trim level, including
        // the background ones, leaves everything cached.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                _dailyVerseService = null;
                _recentlyPlayedService = null;

                _bannerService = null;
                _okHttpClient = null;
                break;
            default:
                break;
        }
    }

    @Override
    public DailyVerseService getDailyVerseService() {
        // The field is null on first use and again after a memory callback; in both cases the
        // service is rebuilt before it is returned.
        if (_dailyVerseService == null) {
            initializeDailyVerseService();
        }
        return _dailyVerseService;
    }

    @Override
    public RecentlyPlayedService getRecentlyPlayedService() {
        if (_recentlyPlayedService == null) {
            initializeRecentlyPlayedService();
        }
        return _recentlyPlayedService;
    }

    @Override
    public BannerService getBannerService() {
        if (_bannerService == null) {
            initializeBannerService();
        }
        return _bannerService;
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Built once and never cleared by the memory callbacks, so every later caller gets the
        // same queue.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            // Goes through getRequestQueue so image loads share the one queue with other Volley
            // requests, and uses the shared image cache from QuavaRenVolley.
            _imageLoader = new ImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }
        return _imageLoader;
    }

    /**
     * Builds the recentlyPlayedService lazily, sharing the HTTP client with the other services.
     */
    private void initializeRecentlyPlayedService() {
        // Whichever of the three initializers runs first creates the client, and the others reuse
        // it. That way all services share its connection pool and logging interceptor.
        if (_okHttpClient == null) {
            _okHttpClient = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                    .build();
        }

        // Each initializer builds its own Retrofit with the same base URL, converter and client;
        // only the interface passed to create differs.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://radio.example/")
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .client(_okHttpClient)
                .build();
        _recentlyPlayedService = retrofit.create(RecentlyPlayedService.class);
    }

    /**
     * Same steps as initializeRecentlyPlayedService, producing the daily verse interface.
     */
    private void initializeDailyVerseService() {
        if (_okHttpClient == null) {
            _okHttpClient = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                    .build();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://radio.example/")
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .client(_okHttpClient)
                .build();
        _dailyVerseService = retrofit.create(DailyVerseService.class);
    }

    /**
     * Same steps again, producing the banner interface.
     */
    private void initializeBannerService() {
        if (_okHttpClient == null) {
            _okHttpClient = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                    .build();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://radio.example/")
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .client(_okHttpClient)
                .build();
        _bannerService = retrofit.create(BannerService.class);
    }
}
