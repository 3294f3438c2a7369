package com.quavaren.encouragingradio;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.quavaren.media.service.MediaService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

import retrofit2.Retrofit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the app, as Robolectric hosts it, to the local servers and the media service of a test.
 */
public final class TestApp {

    static {
        // Retrofit picks its platform once, from the VM's name: on Android (Dalvik) it calls back on the main thread
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Building one here makes Retrofit choose and keep its Android platform before the
        // property is put back.
        new Retrofit.Builder();
        // Put back so other code reading java.vm.name still sees the real VM.
        System.setProperty("java.vm.name", vmName);
    }

    private TestApp() {}

    public static EncouragingRadioApplication app() {
        return (EncouragingRadioApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a local server and sends the app's feed (Retrofit) and album art (Volley) requests to it, with their
     * path and query, the original host kept in the Host header.
     */
    public static MockWebServer serve(Dispatcher dispatcher) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start();
        HttpUrl local = server.url("/");
        // Every request of this client is rerouted, so the app's absolute feed URLs reach the
        // server unchanged.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            return chain.proceed(request.newBuilder()
                    .url(toLocal(request.url(), local))
                    .header("Host", request.url().host())
                    .build());
        }).build();
        // NoCache makes every art request reach the server.
        RequestQueue requestQueue = new RequestQueue(new NoCache(),
                new BasicNetwork(new HurlStack(url -> toLocal(HttpUrl.get(url), local).toString())));
        // Without start() the queued requests are never dispatched.
        requestQueue.start();
        set("_okHttpClient", client);
        set("_requestQueue", requestQueue);
        return server;
    }

    /**
     * Creates MediaService and hands its binder to the app's bindService() calls, as Android would.
     */
    public static ServiceController<MediaService> mediaService() {
        ServiceController<MediaService> controller = Robolectric.buildService(MediaService.class).create();
        // Only create() has run: the service is bound, not started.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MediaService.class), controller.get().onBind(new Intent()));
        return controller;
    }

    /**
     * Runs the main looper and the clock that the app's other loopers wait on until the condition holds;
     * fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in wall-clock time, not the looper's clock, which moves 10 ms each pass.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep lets player and network threads, which the looper clock does not
            // drive, make progress.
            Thread.sleep(10);
        }
        // Checks once more, so a condition met just at the deadline still passes.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Moves the main looper's clock on, running what falls due; true, to be joined to a condition of waitFor().
     */
    public static boolean later(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // Returns true so a call can lead a condition, as in later(d) && check.
        return true;
    }

    private static HttpUrl toLocal(HttpUrl url, HttpUrl local) {
        // Only the origin changes, and path and query stay. Plain http is forced because this
        // server has no TLS, so an https address would fail.
        return url.newBuilder().scheme("http").host(local.host()).port(local.port()).build();
    }

    private static void set(String field, Object value) throws Exception {
        // Throws NoSuchFieldException if the application's field is renamed; only requests made
        // after this call use the new value.
        Field f = EncouragingRadioApplication.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(app(), value);
    }
}
