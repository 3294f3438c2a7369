/*
 * Plays audio streams and files in an Android service and publishes their state through a
 * MediaSessionCompat. Start intents, session callbacks and bound clients all lead into play,
 * pause, stop, seek and queue methods that drive one ExoPlayer instance. updatePlaybackState turns
 * the player's state into session actions, extras and the notification. ICY metadata from the data
 * source becomes a Song, which may pass through an album art request and a two-step TuneGenie
 * lookup on Volley before updateMetadata publishes it. For LIVE and TRITON streams a Nielsen
 * AppSdk is started and stopped with playback, and a background thread feeds it a clock-based
 * playhead. onCreate must run first, because it builds the HTTP client, data source factories,
 * session and notification manager that later calls rely on.
 */
package com.quavaren.media.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.media.session.MediaButtonReceiver;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.exomediaservice.R;
import com.quavaren.media.Song;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.media.companion.MediaPicassoProvider;
import com.quavaren.media.companion.MetadataListener;
import com.quavaren.media.companion.MetadataProvider;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.nielsen.app.sdk.AppSdk;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for playing and managing audio playback.
 * <p/>
 * This service also defines a bound service that Activities and clients may use to interface with it.
 * <p/>
 * If an {@link android.app.Application} implements {@link MediaCompanionApplication}, the value returned by the
 * implementation of {@link MediaCompanionApplication#getMediaCompanionIntent() getMediaCompanionIntent})
 * will be used to bind a "companion" Service, which is notified when it is bound to and when this
 * MediaService is destroyed.
 */
public class MediaService
        extends Service
        implements Response.Listener<String>, Response.ErrorListener,
                   IcyInputStream.IcyMetadataListener, Player.EventListener, MetadataListener {

    /**
     * SOURCE retention means this annotation is only checked by lint against the three STREAM_TYPE
     * constants below and leaves nothing in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STREAM_TYPE_LIVE, STREAM_TYPE_FILE, STREAM_TYPE_TRITON})
    public @interface StreamType {}
    /**
     * Only FILE streams report a real position, pause instead of stopping, and are tagged as
     * speech audio. LIVE and TRITON are the two types that start and stop Nielsen measurement.
     */
    public static final int STREAM_TYPE_LIVE = 0;
    public static final int STREAM_TYPE_FILE = 1;
    public static final int STREAM_TYPE_TRITON = 2;
    public static final long PLAYBACK_DURATION_UNKNOWN = C.TIME_UNSET;
    /**
     * Marks _queueCurrentPosition when no queue is loaded. The navigation methods check it before
     * indexing _queueItems, and it is sent as is to clients in the playback state extras.
     */
    public static final int QUEUE_NOT_SET = -1;

    private static final String TAG = "MediaService";
    /**
     * Handled in onStartCommand. The static stop() helper sends it through safeStart, so a caller
     * can halt playback with a plain start request.
     */
    private static final String ACTION_STOP = "com.quavaren.media.service.ACTION_STOP";
    /**
     * safeStart adds this extra only when it falls back to startForegroundService, so that
     * onStartCommand knows it must post the notification.
     */
    private static final String EXTRA_FORCE_FOREGROUND = "com.quavaren.media.service.FORCE_FOREGROUND";

    /**
     * Bundle extra that carries the AudioStreamInfo settings alongside an ACTION_VIEW data URI.
     */
    static final String EXTRA_AUDIO_STREAM_INFO = "com.quavaren.media.AUDIO_STREAM_INFO";

    /**
     * Static, so one bandwidth estimate is shared by every factory built with useBandwidthMeter
     * true, across streams and service instances in the same process.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * A metadata string containing any of these markers is blanked in onMetadataReceived. A blank
     * string then restores the generic stream metadata.
     */
    private static final Pattern META_IGNORE_PATTERN = Pattern.compile("BREAK -|TARGETED -|ENDBREAK -|TARGETSPOT -|NORMAL -");
    /**
     * A tilde-delimited metadata string is rejoined from its first two pieces around META_EMPTY.
     * META_EMPTY on its own also counts as blank metadata.
     */
    private static final String META_PARSE_CHAR = "~";
    private static final String META_EMPTY = " - ";
    /**
     * Process-wide cookie store for the fallback OkHttp client. ACCEPT_ORIGINAL_SERVER keeps only
     * cookies whose domain matches the host that sent them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
    static {
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
    /**
     * Milliseconds PlayerPositionUpdaterThread sleeps between playhead reports.
     */
    private static final long NIELSEN_UPDATE_INTERVAL = 2000;

    /**
     * This preferences file holds only the auto-advance flag, so the setting outlives the service.
     */
    private static final String PREFS_NAME = MediaService.class.getName();
    private static final String PREFS_QUEUE_AUTO_ADVANCE = "queue_auto_advance";

    private final LocalBinder _binder = new LocalBinder();
    /**
     * Created in onCreate on the main thread. It posts the notification start and the delayed
     * stopSelf, and it is handed to IcyHttpDataSourceFactory.
     */
    private Handler _handler;
    private MediaSessionCompat _mediaSession;
    private MediaSessionDelegate _mediaSessionDelegate;
    private MediaNotificationManager _mediaNotificationManager;
    private SongManager _songManager;
    private RequestQueue _requestQueue;
    /**
     * At most one TuneGenie lookup is tracked. getTuneGenieInfo replaces it, cancelRequests
     * cancels and clears it, and the request's own finish() clears it when done.
     */
    private TuneGenieRequest _tuneGenieRequest;
    private WakeLockManager _wakeLockManager;

    private SimpleExoPlayer _exoPlayer;
    private OkHttpClient _okHttpClient;
    private DataSource.Factory _mediaDataSourceFactory;
    private DataSource.Factory _playlistDataSourceFactory;
    private DataSource.Factory _noMetadataDataSourceFactory;
    private String _userAgent;
    /**
     * Non-null while an album art lookup is pending. onResponse reads the Song back from this
     * object, so it has to be assigned before the request is queued.
     */
    private AlbumArtLinkRequest _albumArtLinkRequest;
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection _companionServiceConnection;
    private MediaCompanionService _mediaCompanionService;

    /**
     * Loaded from preferences in onCreate and rewritten by setQueueAutoAdvance. The STATE_ENDED
     * handler reads it to decide whether to play the next queue item.
     */
    private boolean _queueAutoAdvance;

    /**
     * Changes together with _queueCurrentPosition: setQueue sets both, and clearQueue resets both.
     * A position other than QUEUE_NOT_SET therefore comes with a non-null list.
     */
    private List<QueueItem> _queueItems;
    private int _queueCurrentPosition = QUEUE_NOT_SET;

    /**
     * The stream currently loaded, null until the first play. updatePlaybackState and the Nielsen
     * helpers treat null as nothing to report. buildGenericMetadata and the metadata callbacks
     * dereference it without a check, so they depend on play having run.
     */
    private AudioStreamInfo _audioStreamInfo;
    private PlayerPositionUpdaterThread _playerPositionUpdaterThread;
    /**
     * Volatile because PlayerPositionUpdaterThread reads it on its own thread in each loop and
     * exits once it sees null.
     */
    private volatile AppSdk _nielsen;
    @SuppressWarnings("FieldCanBeLocal")
    private String _nielsenAppInfo;

    /**
     * Both receivers are registered in onCreate and unregistered only in onDestroy, so their
     * lifetime matches the service's.
     */
    private final NoisyAudioStreamReceiver _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
    private final ConnectivityActionBroadcastReceiver _connectivityActionBroadcastReceiver = new ConnectivityActionBroadcastReceiver();


    /**
     * Safely starts the service regardless of its state.  If starting the service fails with an
     * IllegalStateException on API 26 or later, it is started as a foreground service instead.
     *
     * @param context  Context to call startService().
     */
    @SuppressWarnings("unused")
    public static void safeStart(Context context) {
        safeStart(context, new Intent(context, MediaService.class));
    }

    /**
     * Sends a stop command to the Service.
     *
     * @param context Context to call startService().
     */
    @SuppressWarnings("unused")
    public static void stop(Context context) {
        // The action is set on an explicit intent, so only this service receives it, and
        // onStartCommand matches it against ACTION_STOP.
        Intent intent = new Intent(ACTION_STOP, null, context, MediaService.class);
        safeStart(context, intent);
    }


    /**
     * A start request that throws IllegalStateException is retried as a foreground start, but only
     * on API 26 and later. On older versions the exception is rethrown to the caller.
     */
    static void safeStart(Context context, Intent intent) {
        try {
            context.startService(intent);
            Log.d(TAG, "safeStart service started normal");
        } catch (IllegalStateException e) {
            // Starting service failed. Try to start it as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The same intent is reused with the extra added, so onStartCommand still handles
                // its action and data after showing the notification.
                context.startForegroundService(intent.putExtra(EXTRA_FORCE_FOREGROUND, true));
                Log.d(TAG, "safeStart service started as foreground");
            } else {
                throw e;
            }
        }
    }

    /**
     * Service-related initialization.
     *
     * Creates the HTTP client, data source factories, {@link RequestQueue}, {@link MediaSessionCompat},
     * {@link SongManager} and {@link MediaNotificationManager}, and registers the broadcast receivers.
     */
    @Override
    public void onCreate() {
        // The steps below run in order: the client and user agent come first because the data
        // source factories capture them, and the session must exist before the notification
        // manager is built.
        super.onCreate();

        // Main thread handler
        _handler = new Handler();

        // Wake lock and Wifi lock initialization
        _wakeLockManager = new WakeLockManager();

        // Build OkHttpClient with Java Cookie manager
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));

        // Restrict to HTTP/1.1 if configured
        if (getResources().getBoolean(R.bool.com_quavaren_media_service_only_http_1_1)) {
            okHttpClientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }

        // Override OkHttpClient if client provides one.
        // Also, get user agent if included in provider.
        if (getApplication() instanceof MediaFeatureProvider) {
            // A client supplied by the application replaces the builder entirely. The timeout,
            // cookie jar and HTTP/1.1 restriction above therefore apply only to the fallback
            // client.
            MediaFeatureProvider mediaFeatureProvider = (MediaFeatureProvider) getApplication();
            _okHttpClient = mediaFeatureProvider.provideOkHttpClient();
            _userAgent = mediaFeatureProvider.provideUserAgent();
        }
        if (_okHttpClient == null) {
            _okHttpClient = okHttpClientBuilder.build();
        }
        // _okHttpClient and _userAgent are both non-null after this point, which
        // buildDataSourceFactory and buildNoMetadataDataSourceFactory need when they create their
        // HTTP factories.
        if (_userAgent == null) {
            _userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        }
        Log.d(TAG, "onCreate: " + _userAgent); // Useful debugging info

        // Create data source factory
        buildDataSourceFactory(true);

        // Volley and accompanying objects
        initializeVolley();

        // Create the media session
        createMediaSession();

        // Initialize the song manager
        _songManager = SongManager.getInstance(this);

        // If Picasso is available from the application, use that
        Picasso picasso = null;
        // Picasso is chosen in this order: MediaFeatureProvider first, then MediaPicassoProvider
        // if the first returned null or is not implemented, then a new instance on this service's
        // OkHttp client.
        if (getApplication() instanceof MediaFeatureProvider) {
            picasso = ((MediaFeatureProvider) getApplication()).providePicasso();
        }
        if (picasso == null && getApplication() instanceof MediaPicassoProvider) {
            picasso = ((MediaPicassoProvider) getApplication()).providePicasso();
        }
        // If not, just create a new standard Picasso
        if (picasso == null) {
            // The fallback Picasso downloads through _okHttpClient, so artwork uses the same
            // client as audio, whichever client was chosen.
            picasso = new Picasso.Builder(this)
                    .downloader(new OkHttp3Downloader(_okHttpClient))
                    .build();
        }

        // Notification manager needs to be created AFTER the media session
        _mediaNotificationManager = new MediaNotificationManager(this, picasso);

        // Register noisy audio stream receiver
        registerReceiver(_noisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // Register connectivity action receiver
        registerReceiver(_connectivityActionBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Restore queue state
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to true when the flag was never written, so queues advance automatically until
        // a client turns this off.
        _queueAutoAdvance = prefs.getBoolean(PREFS_QUEUE_AUTO_ADVANCE, true);

        // Bind the media companion service
        if (getApplication() instanceof MediaCompanionApplication) {
            // Binding is asynchronous. _mediaCompanionService stays null until onServiceConnected
            // runs, so code that uses it checks for null.
            initializeCompanionService((MediaCompanionApplication) getApplication());
        }
    }

    /**
     * When the task is removed, clean up and stop the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // cleanup releases the session, player, locks and Nielsen here. The delayed stopSelf leads
        // to onDestroy, which calls cleanup a second time.
        Log.d(TAG, "onTaskRemoved");
        // Leave the foreground state and remove the notification
        stopForeground(true);

        // Cleanly stop the service
        cleanup();

        // Stop the service after a short delay
        _handler.postDelayed(this::stopSelf, 500);
    }


    /**
     * When destroying the service, release all resources.
     */
    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws, so this is the only place the
        // two receivers are removed.
        Log.d(TAG, "onDestroy");
        unregisterReceiver(_noisyAudioStreamReceiver);
        unregisterReceiver(_connectivityActionBroadcastReceiver);
        cleanup();
        super.onDestroy();
    }

    /**
     * Handles media button intents, ACTION_VIEW intents with a stream URI and ACTION_STOP intents.
     *
     * @param startIntent   The intent passed to startService()
     * @param flags         Not used
     * @param startId       Not used
     * @return              START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // The result of handleIntent is ignored, so the checks below run for every intent, whether
        // or not it carried a media button.
        MediaButtonReceiver.handleIntent(_mediaSession, startIntent);

        if (startIntent != null) {
            // Started as a foreground service, so the notification must be shown
            if (startIntent.getBooleanExtra(EXTRA_FORCE_FOREGROUND, false)) {
                // Posted to the handler instead of called directly, so the notification starts
                // after onStartCommand has returned.
                _handler.post(() -> _mediaNotificationManager.startNotification());
            }
            // Check for external calls to this MediaService
            if (Intent.ACTION_VIEW.equals(startIntent.getAction())) {
                // An ACTION_VIEW intent without data is ignored. Unlike onPlayFromUri, this path
                // leaves any existing queue in place.
                if (startIntent.getData() != null) {
                    play(new AudioStreamInfo(startIntent.getData(), startIntent.getBundleExtra(EXTRA_AUDIO_STREAM_INFO)));
                }
            } else if (ACTION_STOP.equals(startIntent.getAction())) {
                stop();
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // playback does not resume by itself.
        return START_NOT_STICKY;
    }

    /**
     * Returns the local binder after refreshing the playback state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The session state is refreshed first so that a newly bound client reads current values
        // through the token.
        updatePlaybackState();
        return _binder;
    }

    /**
     * Called when an Activity or other client binds to the service after onUnbind() event.
     * Checks current playback state.
     */
    @Override
    public void onRebind(Intent intent) {
        updatePlaybackState();
    }

    /**
     * Called when all clients have disconnected from the service.
     * If there is nothing playing, the notification is removed.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // The notification is kept only while the player is ready or buffering with playWhenReady
        // true. An idle, ended or paused player loses it once all clients have unbound.
        Log.d(TAG, "onUnbind isPlaying = " + isPlaying() + ", isPaused = " + isPaused());
        // Remove the notification unless playback is active
        if (!isPlaying() || isPaused()) {
            _mediaNotificationManager.stopNotification();
        }

        // Return true so onRebind is called when clients reconnect
        return true;
    }

// Volley callback methods
    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed album art lookup goes down the same path as a response without a link, so the
        // song is still published with the default image or sent to TuneGenie.
        Log.w(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    @Override
    public void onResponse(String artLink) {

        // The song is taken back from the request, then the field is cleared so a later
        // cancelRequests does not cancel a request that has already finished.
        Song song = _albumArtLinkRequest.getSong();
        _albumArtLinkRequest = null;

        // Get other data from TuneGenie if info URL is defined
        if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
            // With a TuneGenie URL, the link is set only when one was found. An empty image link
            // lets TuneGenie's second request fetch artwork for the song.
            if (!TextUtils.isEmpty(artLink)) {
                song.setImageLink(artLink);
            }
            getTuneGenieInfo(song);
        } else {
            // Fall back to the default image URL if no link was found
            artLink = TextUtils.isEmpty(artLink) ? _audioStreamInfo.defaultImageUrl : artLink;
            // Without TuneGenie the song is final here: a missing link becomes defaultImageUrl,
            // then the song is recorded and published.
            song.setImageLink(artLink);
            _songManager.add(song);
            updateMetadata(song);
        }
    }

    /**
     * Handles ICY in-band metadata of the format ARTIST - SONG TITLE.
     */
    @Override
    public void onMetadataReceived(String metadataString, Map<String, String> metadata) {
        // If the metadata has a custom tilde delimiter, replace it with the expected space-hyphen-space
        String[] meta = metadataString.split(META_PARSE_CHAR);
        // Example: "Artist~Title~Extra" splits into three pieces and becomes "Artist - Title",
        // dropping the third piece. A string with no tilde gives one piece and stays unchanged.
        if (meta.length > 1) {
            metadataString = meta[0] + META_EMPTY + meta[1];
        }
        // A string with any ignore marker becomes blank. Any other string is URL-decoded, so
        // "Some+Artist - A%20Song" becomes "Some Artist - A Song", and a malformed escape such as
        // a lone "%" leaves the raw text.
        Matcher matcher = META_IGNORE_PATTERN.matcher(metadataString);
        if (!matcher.find()) {
            try {
                metadataString = URLDecoder.decode(metadataString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                metadataString = "";
            } catch (IllegalArgumentException e) {
                // use encoded string
            }
        } else {
            metadataString = "";
        }

        // Sometimes we may receive an "empty" metadata string.
        if (metadataString.length() > 0 && !META_EMPTY.equals(metadataString)) {
            // Only report new songs while playing
            if (isPlaying()) {
                // New songs are reported only while the player is ready or buffering, and they are
                // parsed using the stream's delimiter and artist-first settings.
                onNewSong(Song.createFromMetadata(metadataString, _audioStreamInfo.id, _audioStreamInfo.name,
                        _audioStreamInfo.metadataDelimiter, _audioStreamInfo.isArtistFirstInMetadata));
            }
        } else {
            // A blank or ignored string cancels pending lookups and restores generic metadata,
            // whether or not the player is playing.
            onNewSong(null);
        }
    }

    /**
     * Metadata supplied by the companion service.
     */
    @Override
    public void onNewMetadata(String title, String subtitle, String imageUrl) {
        // The companion's metadata replaces the session metadata outright, so a duration written
        // earlier by setMetadataDuration is not carried over. A null subtitle falls back to the
        // app label.
        String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle != null ? subtitle : appName);

        // A supplied image is stored under ALBUM_ART_URI. The fallback default image goes under
        // ART_URI, the same key that buildGenericMetadata uses.
        if (imageUrl != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl);
        } else if (_audioStreamInfo != null && !TextUtils.isEmpty(_audioStreamInfo.defaultImageUrl)) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _audioStreamInfo.defaultImageUrl);
        }
        
        if (_audioStreamInfo != null && !TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
        }
        _mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Called when the player state changes.
     *
     * @param playWhenReady If the player will play as soon as data is loaded.
     * @param playbackState The playback status code. One of:
     *                      - {@link Player#STATE_IDLE}
     *                      - {@link Player#STATE_BUFFERING}
     *                      - {@link Player#STATE_READY}
     *                      - {@link Player#STATE_ENDED}
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Each state change ends in updatePlaybackState below, so the session state, Nielsen and
        // the notification follow the player.
        Log.d(TAG, "onPlayerStateChanged: " + playbackState + ", duration = " + _exoPlayer.getDuration());
        switch (playbackState) {
            // IDLE means no media is loaded, so any pending album art or TuneGenie lookup is
            // dropped.
            case Player.STATE_IDLE:
                cancelRequests();
                break;
            case Player.STATE_BUFFERING:
                break;
            case Player.STATE_READY:
                // Only files get their duration written when ready. onTracksChanged writes it for
                // every stream type.
                if (_audioStreamInfo.type == STREAM_TYPE_FILE) {
                    setMetadataDuration(_exoPlayer.getDuration());
                }
                break;
            case Player.STATE_ENDED:
                // With auto-advance on, playNextInQueue starts the next item and returns true,
                // which skips the release. Example: in a queue of 3 at position 2, next is 3,
                // which is not below 3, so it returns false and lookups, Nielsen and the locks are
                // released.
                if (!_queueAutoAdvance || !playNextInQueue()) {
                    cancelRequests();
                    stopNielsen();
                    _wakeLockManager.release();
                }
                break;
        }
        // Runs even after playNextInQueue, whose play call has already published the new item's
        // state once.
        updatePlaybackState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Releases the wake and Wi-Fi locks and pauses Nielsen. The player object, queue and
        // pending lookups are not touched here.
        Log.d(TAG, "onPlayerError: " + error.getMessage(), error);
        _wakeLockManager.release();
        stopNielsen();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // The duration is merged into the current metadata for every stream type, keeping the
        // title and art already set.
        setMetadataDuration(_exoPlayer.getDuration());
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // The published speed comes from the player's parameters, so a speed change is
        // republished.
        updatePlaybackState();
    }

    /**
     * These player events do not change anything this service publishes, so their bodies are
     * empty.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    // Getters
    public MediaSessionCompat.Token getMediaToken() {
        // Null until onCreate has created the session.
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    /**
     * Only runs below API 21, where artwork reaches the lock screen through RemoteControlClient.
     * On later versions the call does nothing.
     */
    void newMetadataBitmap(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Object rcc = _mediaSession.getRemoteControlClient();
            if (rcc != null) {
                // The artwork is copied as an immutable bitmap (isMutable false) before being
                // handed to the metadata editor.
                Bitmap copiedBitmap = bitmap.copy(bitmap.getConfig(), false);
                ((RemoteControlClient) rcc).editMetadata(false)
                        .putBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, copiedBitmap)
                        .apply();
            }
        }
    }

    /**
     * Returned from onBind to in-process clients. It exposes the session token and takes the
     * delegate that handles media-ID, search and custom actions and adds custom actions to the
     * playback state.
     */
    public class LocalBinder extends Binder {

        public MediaSessionCompat.Token getMediaToken() {
            return _mediaSession != null ? _mediaSession.getSessionToken() : null;
        }

        /**
         * A new delegate takes effect on the next updatePlaybackState. Passing null turns off
         * delegated callbacks and custom actions.
         */
        public void setMediaSessionDelegate(MediaSessionDelegate mediaSessionDelegate) {
            _mediaSessionDelegate = mediaSessionDelegate;
        }

    }


    /**
     * The wake and Wi-Fi locks are taken first on both paths. If the same stream is already ready
     * or buffering, it only sets playWhenReady. Otherwise it loads the new stream from scratch,
     * relying on AudioStreamInfo.equals to tell the two cases apart.
     */
    private void play(AudioStreamInfo info) {
        _wakeLockManager.acquire();
        if (isPlaying() && info.equals(_audioStreamInfo)) {
            _exoPlayer.setPlayWhenReady(true);
        } else {
            // Assigned before initializeNielsen and buildGenericMetadata, because both read
            // _audioStreamInfo.
            _audioStreamInfo = info;
            initializeNielsen();
            _mediaSession.setMetadata(buildGenericMetadata());
            if (!_mediaSession.isActive()) {
                _mediaSession.setActive(true);
            }
            // initializePlayer creates the player on first use and stops it, so the previous
            // source is dropped before prepare.
            initializePlayer();
            _exoPlayer.setPlayWhenReady(true);
            // Pitch stays at 1, so only the tempo follows initialPlaybackSpeed.
            _exoPlayer.setPlaybackParameters(new PlaybackParameters(info.initialPlaybackSpeed, 1));
            // Files are tagged as speech and streams as music. Passing true to setAudioAttributes
            // lets the player request and handle audio focus itself.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(info.type == STREAM_TYPE_FILE ? C.CONTENT_TYPE_SPEECH : C.CONTENT_TYPE_MUSIC)
                    .build();
            _exoPlayer.setAudioAttributes(audioAttributes, true);
            MediaSource mediaSource = buildMediaSource(info.getUri(), info.shouldCaptureMetadata);
            _exoPlayer.prepare(mediaSource);
        }
        updatePlaybackState();
    }

    /**
     * Unlike pause, this stops the player and releases the locks, so the stream has to be prepared
     * again before it can play.
     */
    private void stop() {
        cancelRequests();
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
            _exoPlayer.stop();
        }
        updatePlaybackState();
        stopNielsen();
        _wakeLockManager.release();
    }

    /**
     * Keeps the player prepared and the locks held, so resume continues from the same position.
     */
    private void pause() {
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
        }
        updatePlaybackState();
        stopNielsen();
    }

    /**
     * Only a paused player is restarted. startNielsen is still called on every path, and it does
     * nothing unless a LIVE or TRITON stream has an SDK.
     */
    private void resume() {
        if (isPaused()) {
            _exoPlayer.setPlayWhenReady(true);
        }
        updatePlaybackState();
        startNielsen();
    }

    /**
     * Before seeking, the session briefly reports the direction of the seek, keeping its speed and
     * update time. Example: last reported 30000 ms, seek to 10000 ms gives STATE_REWINDING. The
     * seek itself happens even when the session has no state.
     */
    private void seekTo(long position) {
        if (_exoPlayer != null) {
            PlaybackStateCompat playbackState = _mediaSession.getController().getPlaybackState();
            if (playbackState != null) {
                int state = position < playbackState.getPosition()
                        ? PlaybackStateCompat.STATE_REWINDING
                        : PlaybackStateCompat.STATE_FAST_FORWARDING;
                _mediaSession.setPlaybackState(new PlaybackStateCompat.Builder(playbackState)
                        .setState(state, position, playbackState.getPlaybackSpeed(),
                                playbackState.getLastPositionUpdateTime())
                        .build());
            }
            _exoPlayer.seekTo(position);
        }

    }

    /**
     * Stops playback first and does not start anything. Items are numbered 0, 1, 2 in list order,
     * so session queue ids equal list indexes, which onSkipToQueueItem relies on. currentIndex is
     * stored without a range check, and a null list clears the queue.
     */
    private void setQueue(int currentIndex, List<QueueItem> queueItems, String queueTitle) {
        if (isPlaying()) {
            stop();
        }
        if (queueItems == null) {
            clearQueue();
        } else {
            long id = 0;
            List<MediaSessionCompat.QueueItem> mediaQueue = new ArrayList<>(queueItems.size());
            for (QueueItem queueItem : queueItems) {
                mediaQueue.add(queueItem.toMediaQueueItem(id++));
            }
            _mediaSession.setQueueTitle(queueTitle);
            _mediaSession.setQueue(mediaQueue);
            _queueCurrentPosition = currentIndex;
            _queueItems = queueItems;
        }
    }

    /**
     * apply() writes the preference asynchronously, while the in-memory flag changes at once.
     */
    private void setQueueAutoAdvance(boolean queueAutoAdvance) {
        _queueAutoAdvance = queueAutoAdvance;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(PREFS_QUEUE_AUTO_ADVANCE, queueAutoAdvance).apply();
        // Make sure queueAutoAdvance status is sent if a connected activity has a chance to receive it
        if (_audioStreamInfo != null) {
            updatePlaybackState();
        }
    }

    private void setQueueTitle(String queueTitle) {
        _mediaSession.setQueueTitle(queueTitle);
    }

    /**
     * Clearing the position to QUEUE_NOT_SET removes the skip actions from the next published
     * playback state.
     */
    private void clearQueue() {
        _mediaSession.setQueue(null);
        _queueCurrentPosition = QUEUE_NOT_SET;
        _queueItems = null;
    }

    /**
     * Returns true only after moving to and starting the next item. At the last item, or with no
     * queue, nothing changes and it returns false.
     */
    private boolean playNextInQueue() {
        if (_queueCurrentPosition != QUEUE_NOT_SET) {
            int next = _queueCurrentPosition + 1;
            if (next < _queueItems.size()) {
                _queueCurrentPosition = next;
                restart();
                return true;
            }
        }
        return false;
    }

    /**
     * At position 0 the previous index is -1, so nothing happens and there is no wrap-around.
     */
    private void playPreviousInQueue() {
        if (_queueCurrentPosition != QUEUE_NOT_SET) {
            int previous = _queueCurrentPosition - 1;
            if (previous >= 0) {
                if (_queueItems.size() > 0) {
                    _queueCurrentPosition = previous;
                    restart();
                }
            }
        }
    }

    /**
     * Requires an existing queue. An index of -1 or size() is ignored. The session's queue title
     * becomes part of the new AudioStreamInfo.
     */
    private void playQueueItem(int index) {
        if (_queueCurrentPosition != QUEUE_NOT_SET && index >= 0 && index < _queueItems.size()) {
            CharSequence queueTitle = _mediaSession.getController().getQueueTitle();
            _queueCurrentPosition = index;
            play(new AudioStreamInfo(_queueItems.get(index),
                    queueTitle != null ? queueTitle.toString() : null));
        }
    }

    /**
     * Error pauses a file or stops a stream and updates the playbackState to be the error state.
     * @param errorMessage  The string to be set as the playbackState error.
     */
    private void error(String errorMessage) {
        // Files are paused so their position survives, and other streams are stopped. The error
        // state is set afterwards, so it replaces the state those calls just published.
        if (_audioStreamInfo != null && _audioStreamInfo.type == STREAM_TYPE_FILE) {
            pause();
        } else {
            stop();
        }
        setErrorPlaybackState(errorMessage);
        stopNielsen();
    }

    /**
     * With a queue, the current item is rebuilt into a new AudioStreamInfo. Otherwise the last
     * stream is replayed, and with neither there is nothing to play.
     */
    private void restart() {
        AudioStreamInfo info;
        if (_queueCurrentPosition != QUEUE_NOT_SET) {
            CharSequence queueTitle = _mediaSession.getController().getQueueTitle();
            info = new AudioStreamInfo(_queueItems.get(_queueCurrentPosition),
                    queueTitle != null ? queueTitle.toString() : null);
        } else if (_audioStreamInfo != null) {
            info = _audioStreamInfo;
            // Clearing the field makes play's equality check fail, so the same stream is prepared
            // again instead of only setting playWhenReady.
            _audioStreamInfo = null;
        } else {
            return;
        }
        play(info);
    }

    private boolean isBuffering() {
        return _exoPlayer != null && _exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING;
    }

    /**
     * Counts ready or buffering regardless of playWhenReady, so a paused player also counts as
     * playing here.
     */
    private boolean isPlaying() {
        return _exoPlayer != null &&
                (_exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY ||
                        _exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING);
    }

    /**
     * The same state test as isPlaying, narrowed to playWhenReady false.
     */
    private boolean isPaused() {
        return _exoPlayer != null &&
                (_exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY ||
                        _exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING)
                && !_exoPlayer.getPlayWhenReady();
    }

    /**
     * A real position is reported only for files, or before any stream is set. Other streams
     * report PLAYBACK_POSITION_UNKNOWN.
     */
    private long getPosition() {
        return _exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == STREAM_TYPE_FILE)
                ? _exoPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    }

    /**
     * Returns 0 unless the player is actively playing, so clients that extrapolate position from
     * speed see it frozen while paused or stopped.
     */
    private float getPlaybackSpeed() {
        return _exoPlayer != null &&
                (_exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY ||
                _exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING) &&
                _exoPlayer.getPlayWhenReady()
                ? _exoPlayer.getPlaybackParameters().speed
                : 0;
    }

    /**
     * Pitch is fixed at 1.0. The new speed reaches the session through
     * onPlaybackParametersChanged.
     */
    private void setPlaybackSpeed(float playbackSpeed) {
        if (_exoPlayer != null) {
            _exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1.0f));
        }
    }

    /**
     * Checks the {@link Song} for the existence of an album art link.
     * If it does not have one, requests it; otherwise queries TuneGenie if configured.
     * @param song The song to be parsed
     */
    private void onNewSong(Song song) {
        // Pending lookups for the previous song are cancelled first, so a late response does not
        // overwrite the newer song. The order is album art, then TuneGenie from onResponse, then
        // publish.
        cancelRequests();
        if (song != null) {
            // Album art is requested only when the stream asks for it and the parsed song has no
            // image link yet.
            if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                _albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _requestQueue.add(_albumArtLinkRequest);
            } else {
                // Get other data from TuneGenie if info URL is defined
                if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                    getTuneGenieInfo(song);
                } else {
                    // No album art or TuneGenie, just add the song to list and update metadata
                    _songManager.add(song);
                    updateMetadata(song);
                }
            }
        } else {
            updateMetadata(null);
        }
    }

    /**
     * The previous lookup is cancelled before being replaced. add() queues the request, or
     * publishes the song at once if no URL is configured.
     */
    private void getTuneGenieInfo(Song song) {
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    /**
     *  Repackages the {@link Song}, adds MEDIA_ID from the AudioStreamInfo if present,
     *  and updates the metadata contained in the {@link MediaSessionCompat}.
     *  @param song The song to be parsed
     */
    private void updateMetadata(Song song) {
        // Download status comes from the stream URI's scheme: "file" counts as downloaded,
        // anything else as not downloaded. A null song restores generic metadata and drops the
        // last song's title.
        if (song != null) {
            MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder(song.toMediaMetadata())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                            "file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme())
                                    ? MediaDescriptionCompat.STATUS_DOWNLOADED
                                    : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
            // Add media id if defined
            if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
                metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId)
                        .build();
            }
            _mediaSession.setMetadata(metaBuilder.build());
        } else {
            // In this case create generic metadata as the last one is still in place.
            _mediaSession.setMetadata(buildGenericMetadata());
        }
    }

    /**
     * Retrieves the current metadata and replaces just the DURATION with the
     * new value.
     * @param duration The duration in milliseconds.
     */
    private void setMetadataDuration(long duration) {
        // Builds on the controller's current metadata so title and art survive. With no metadata
        // yet, generic metadata is used instead, which needs _audioStreamInfo to be set.
        MediaControllerCompat controller = _mediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata == null) {
            metadata = buildGenericMetadata();
        }
        MediaMetadataCompat newMetadata = new MediaMetadataCompat.Builder(metadata)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build();
        _mediaSession.setMetadata(newMetadata);
    }

    /**
     * Needs _audioStreamInfo and its name to be non-null. Download status, title, subtitle,
     * default art and media id all come from the stream info and the app label.
     */
    private MediaMetadataCompat buildGenericMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                "file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme())
                        ? MediaDescriptionCompat.STATUS_DOWNLOADED
                        : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);

        // Put the app label in as title unless we have a name defined.  An app label subtitle will be used
        // if subtitle otherwise is not defined.
        String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        // Example: if the name equals the app label, the title is the label and a subtitle is set
        // only when one is given. If the name is "Morning Show", the title is "Morning Show" and
        // the subtitle is the given subtitle or else the app label.
        if (_audioStreamInfo.name.equals(appName)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, appName);
            if (_audioStreamInfo.subtitle != null) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle);
            }
        } else {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _audioStreamInfo.name);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName);
        }
        if (!TextUtils.isEmpty(_audioStreamInfo.defaultImageUrl)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _audioStreamInfo.defaultImageUrl);
        }

        // Add mediaID if we have one.
        if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
        }
        return builder.build();
    }


    /**
     * Updates the PlaybackState for the MediaSessionCompat
     */
    private void updatePlaybackState() {
        // Nothing is published before the first stream. The extras give MediaServiceController
        // clients the auto-advance flag, queue position, both URLs and whether the URI is remote.
        if (_audioStreamInfo == null) {
            return;
        }

        // Capacity 5 matches the five extras put below.
        Bundle extras = new Bundle(5);
        extras.putBoolean(MediaServiceController.PLAYBACK_STATE_EXTRA_QUEUE_AUTO_ADVANCE, _queueAutoAdvance);
        extras.putInt(MediaServiceController.PLAYBACK_STATE_EXTRA_QUEUE_POSITION, _queueCurrentPosition);
        extras.putString(MediaServiceController.PLAYBACK_STATE_EXTRA_ORIGINAL_URI, _audioStreamInfo.initialUrl);
        extras.putString(MediaServiceController.PLAYBACK_STATE_EXTRA_REMOTE_URI, _audioStreamInfo.remoteUrl);
        extras.putBoolean(MediaServiceController.PLAYBACK_STATE_EXTRA_IS_STREAMING,
                !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()));

        // Start building state with Actions
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setExtras(extras);
        // Set the activeQueueItemID if a queue exists
        if (_queueCurrentPosition != QUEUE_NOT_SET) {
            // Later branches OR their actions onto builder.build().getActions(), so the skip
            // actions set here are kept.
            builder.setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            builder.setActiveQueueItemId(_queueCurrentPosition);
        } else {
            builder.setActions(0);
        }

        // Nielsen is started or stopped on each publish, so measurement follows the state reported
        // to the session.
        if (isPlaying() && _exoPlayer.getPlayWhenReady()) {
            startNielsen();
            // Files offer PAUSE and streams STOP. Example: a live stream playing with a queue gets
            // STOP, PLAY_FROM_URI, SKIP_TO_NEXT, SKIP_TO_QUEUE_ITEM and SKIP_TO_PREVIOUS.
            builder.setActions((_audioStreamInfo.type == STREAM_TYPE_FILE
                    ? PlaybackStateCompat.ACTION_PAUSE
                    : PlaybackStateCompat.ACTION_STOP) |
                    PlaybackStateCompat.ACTION_PLAY_FROM_URI |
                    builder.build().getActions());
            builder.setState(isBuffering() ? PlaybackStateCompat.STATE_BUFFERING
                            : PlaybackStateCompat.STATE_PLAYING,
                    getPosition(),
                    getPlaybackSpeed());
        } else {
            // Covers paused, idle and ended. All of them offer PLAY along with any queue actions.
            stopNielsen();
            // Show the play action,
            builder.setActions(PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PLAY_FROM_URI |
                    builder.build().getActions());
            // Below API 21 a stopped player is reported as paused.
            builder.setState(isPaused() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                            ? PlaybackStateCompat.STATE_PAUSED
                            : PlaybackStateCompat.STATE_STOPPED,
                    getPosition(),
                    getPlaybackSpeed());
        }
        if (_exoPlayer != null) {
            builder.setBufferedPosition(_exoPlayer.getBufferedPosition());
        }

        // Let the delegate add any custom actions
        if (_mediaSessionDelegate != null) {
            // The delegate sees the builder last, so it can add custom actions after the service's
            // own.
            _mediaSessionDelegate.addCustomActions(builder);
        }

        PlaybackStateCompat playbackState = builder.build();
        _mediaSession.setPlaybackState(playbackState);

        // Show the notification if playing, buffering or paused. This needs to be done after the playbackState is set
        switch (playbackState.getState()) {
            // STOPPED, NONE and ERROR leave the notification as it is. It is removed only in
            // onUnbind and cleanup.
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_PAUSED:
                // startNotification() does nothing if it has already been started
                _mediaNotificationManager.startNotification();
                break;
        }
    }

    /**
     * Builds a new state instead of editing the current one. It carries no remote URI, no buffered
     * position and no delegate actions.
     */
    private void setErrorPlaybackState(String errorMessage) {
        // Start building state with Actions
        Bundle extras = new Bundle(1);
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions(PlaybackStateCompat.ACTION_PLAY);

        extras.putBoolean(MediaServiceController.PLAYBACK_STATE_EXTRA_QUEUE_AUTO_ADVANCE, _queueAutoAdvance);
        extras.putInt(MediaServiceController.PLAYBACK_STATE_EXTRA_QUEUE_POSITION, _queueCurrentPosition);
        if (_audioStreamInfo != null) {
            extras.putString(MediaServiceController.PLAYBACK_STATE_EXTRA_ORIGINAL_URI, _audioStreamInfo.initialUrl);
            extras.putBoolean(MediaServiceController.PLAYBACK_STATE_EXTRA_IS_STREAMING,
                    !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()));
        }

        // Set the activeQueueItemID if a queue exists
        if (_queueCurrentPosition != QUEUE_NOT_SET) {
            builder.setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    builder.build().getActions());
            builder.setActiveQueueItemId(_queueCurrentPosition);
        }
        builder.setActions(PlaybackStateCompat.ACTION_PLAY_FROM_URI |
                builder.build().getActions());

        // After error() has paused or stopped the player, getPlaybackSpeed returns 0, and the
        // position is reported as unknown.
        builder.setState(PlaybackStateCompat.STATE_ERROR,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                getPlaybackSpeed())
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage)
                .setExtras(extras);
        _mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Cancelling through Volley stops the responses from being delivered, and nulling both fields
     * lets the next song start new lookups.
     */
    private void cancelRequests() {
        // Cancel any pending Volley album art requests
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
            _albumArtLinkRequest = null;
        }
        // Cancel any pending Volley TuneGenie requests
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
            _tuneGenieRequest = null;
        }
    }

    /**
     * The companion is told first, while the session and player still exist, and then unbound. The
     * session, player, locks, Nielsen and notification are released after that.
     */
    private void cleanup() {
        cancelRequests();
        if (_mediaCompanionService != null) {
            _mediaCompanionService.onMediaServiceDestroyed(this);
            _mediaCompanionService = null;
        }
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
            _companionServiceConnection = null;
        }

        // Release the media session
        _mediaSession.release();

        // Free ExoPlayer
        releasePlayer();

        // Release any wake locks
        _wakeLockManager.release();

        // Release the Nielsen SDK
        stopNielsen();
        // The SDK is closed on its own thread. Nulling the field also ends
        // PlayerPositionUpdaterThread's loop if it is still running.
        if (_nielsen != null) {
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }

        // Stop the notification (if it has not already been removed)
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
    }

    /**
     * Only LIVE and TRITON streams with an SDK are reported. Each call sends play and metadata
     * again, but at most one updater thread is started.
     */
    private void startNielsen() {
        // Nielsen is used for "live" streams only
        if (_audioStreamInfo != null
                && (_audioStreamInfo.type == STREAM_TYPE_LIVE || _audioStreamInfo.type == STREAM_TYPE_TRITON)
                && _nielsen != null) {
            Log.d(TAG, "startNielsen channelName = " + _audioStreamInfo.nielsenChannel);
            try {
                _nielsen.play(new JSONObject().put("channelName", _audioStreamInfo.nielsenChannel));
                _nielsen.loadMetadata(_audioStreamInfo.nielsenMetadata);
                // The field check keeps repeated calls from updatePlaybackState from starting
                // extra threads.
                if (_playerPositionUpdaterThread == null) {
                    _playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
                    _playerPositionUpdaterThread.start();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating channel info object: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The updater thread is interrupted for every stream type, while the SDK stop applies only to
     * LIVE and TRITON.
     */
    private void stopNielsen() {
        if (_playerPositionUpdaterThread != null) {
            _playerPositionUpdaterThread.interrupt();
            _playerPositionUpdaterThread = null;
        }
        // Nielsen is used for "live" streams only
        if (_audioStreamInfo != null
                && (_audioStreamInfo.type == STREAM_TYPE_LIVE || _audioStreamInfo.type == STREAM_TYPE_TRITON)
                && _nielsen != null) {
            Log.d(TAG, "stopNielsen");
            // Signals the Nielsen SDK to cease tracking
             _nielsen.stop();
        }
    }

    /**
     * The SDK is kept while the app info string is unchanged. A first or changed config creates a
     * new AppSdk, and missing app info or metadata clears it.
     */
    private void initializeNielsen() {
        // If there is Nielsen data in the stream info, populate the Nielsen object
        if (_audioStreamInfo == null
                || _audioStreamInfo.nielsenAppInfo == null
                || _audioStreamInfo.nielsenMetadata == null) {
            clearNielsen();
        } else {
            try {
                // Create new SDK if no prior SDK, or config has changed
                if (_nielsen == null || !_audioStreamInfo.nielsenAppInfo.equals(_nielsenAppInfo)) {
                    // Clean up old AppSdk before creating a new AppSdk
                    if (_nielsen != null) {
                        // The old SDK is stopped and closed on a separate thread before the new
                        // one is created.
                        stopNielsen();
                        new NielsenCloserThread(_nielsen).start();
                    }
                    Log.d(TAG, "initializeNielsen");
                    _nielsenAppInfo = _audioStreamInfo.nielsenAppInfo;
                    _nielsen = new AppSdk(this, new JSONObject(_nielsenAppInfo), null);
                }
            } catch (JSONException e) {
                // On a parse failure any existing SDK is stopped and closed, so no measurement
                // runs for this stream.
                Log.e(TAG, "JSONException creating Nielsen app info: " + e.getMessage(), e);
                if (_nielsen != null) {
                    // If this is thrown, clean up and unset Nielsen
                    stopNielsen();
                    new NielsenCloserThread(_nielsen).start();
                    _nielsen = null;
                }
            }
        }
    }

    /**
     * Clears the remembered config too, so the next stream with Nielsen data always creates a
     * fresh SDK.
     */
    private void clearNielsen() {
        _nielsenAppInfo = null;
        if (_nielsen != null) {
            stopNielsen();
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }
    }

    /**
     * The session callback routes transport controls and commands into this service.
     */
    private void createMediaSession() {
        _mediaSession = new MediaSessionCompat(this, TAG);
        _mediaSession.setCallback(new ServiceMediaSessionCallback());

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
            // reuses an existing instance of the launcher activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(),
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * The player is created once and kept across streams, with this service registered as its
     * listener.
     */
    private void initializePlayer() {
        if (_exoPlayer == null) {
            ExoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector =
                    new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            _exoPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                    .setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();
            _exoPlayer.addListener(this);
        }
        // Stopping on each call, even for a fresh player, leaves it idle and ready for a new
        // prepare.
        _exoPlayer.stop();
    }

    private void releasePlayer() {
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
    }

    /**
     * The factory depends on the URI's last path segment: playlist names use the playlist factory,
     * and otherwise ICY capture or plain OkHttp is used depending on shouldCaptureMetadata.
     */
    private MediaSource buildMediaSource(Uri uri, boolean shouldCaptureMetadata) {
        String uriPath = uri.getLastPathSegment();
        DataSource.Factory dataSourceFactory;
        if (PlaylistHttpDataSource.inferIsPlaylist(uriPath)) {
            dataSourceFactory = _playlistDataSourceFactory;
        } else if (shouldCaptureMetadata) {
            dataSourceFactory = _mediaDataSourceFactory;
        } else {
            // Built on first use and reused afterwards.
            buildNoMetadataDataSourceFactory(true);
            dataSourceFactory = _noMetadataDataSourceFactory;
        }
        // Example: a segment "stream.m3u8" is inferred as HLS, while any other name, or a URI with
        // no path segment, falls to the progressive source.
        int type = uriPath != null ? Util.inferContentType(uriPath) : C.TYPE_OTHER;
        switch (type) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
            default:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                        .createMediaSource(uri);
        }
    }

    /**
     * One ICY-aware HTTP factory, with this service as its metadata listener, backs the media
     * factory and is also passed into the playlist factory. The handler and bandwidth meter go to
     * it as well.
     */
    private void buildDataSourceFactory(boolean useBandwidthMeter) {
        IcyHttpDataSourceFactory dataSourceFactory = new IcyHttpDataSourceFactory(
                _okHttpClient, _userAgent, useBandwidthMeter ? BANDWIDTH_METER : null, _handler, this);
        _mediaDataSourceFactory = new DefaultDataSourceFactory(this,
                useBandwidthMeter ? BANDWIDTH_METER : null, dataSourceFactory);
        _playlistDataSourceFactory =
                new DefaultDataSourceFactory(this, useBandwidthMeter ? BANDWIDTH_METER : null,
                        new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent, dataSourceFactory));
    }

    private void buildNoMetadataDataSourceFactory(boolean useBandwidthMeter) {
        // The null check means the useBandwidthMeter argument only matters on the first call.
        if (_noMetadataDataSourceFactory == null) {
            _noMetadataDataSourceFactory = new DefaultDataSourceFactory(this,
                    useBandwidthMeter ? BANDWIDTH_METER : null,
                    useBandwidthMeter
                            ? new OkHttpDataSourceFactory(_okHttpClient, _userAgent, BANDWIDTH_METER)
                            : new OkHttpDataSourceFactory(_okHttpClient, _userAgent));
        }
    }

    /**
     * BIND_AUTO_CREATE creates the companion if it is not running. Its binder must be a
     * MediaCompanionBinder or the cast throws.
     */
    private void initializeCompanionService(MediaCompanionApplication application) {
        _companionServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected mediaCompanionService");
                // If the companion is also a MetadataProvider, its metadata reaches the session
                // through onNewMetadata.
                _mediaCompanionService = ((MediaCompanionService.MediaCompanionBinder)service).getCompanionService();
                if (_mediaCompanionService instanceof MetadataProvider) {
                    ((MetadataProvider)_mediaCompanionService).setMetadataListener(MediaService.this);
                }
                _mediaCompanionService.onBoundToMediaService(MediaService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected mediaCompanionService");
                // The listener is detached before the reference is dropped, so a lost companion no
                // longer reports metadata to this service.
                if (_mediaCompanionService instanceof MetadataProvider) {
                    ((MetadataProvider)_mediaCompanionService).setMetadataListener(null);
                }
                _mediaCompanionService = null;
            }
        };
        bindService(application.getMediaCompanionIntent(), _companionServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * An application that provides a RequestQueue shares it, and otherwise a new OkHttp-backed
     * queue is created.
     */
    private void initializeVolley() {
        // Use the application's RequestQueue if it provides one
        if (_requestQueue == null) {
            if (getApplication() instanceof VolleyProvider) {
                _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
            } else {
                _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
            }
        }
    }

    /**
     * Pairs a partial CPU wake lock with a full Wi-Fi lock so streaming continues with the screen
     * off.
     */
    private class WakeLockManager {

        private final PowerManager.WakeLock _powerLock;
        private final WifiManager.WifiLock _wifiLock;

        WakeLockManager() {
            Context appContext = getApplicationContext();
            _powerLock = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            _wifiLock = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }

        /**
         * These locks are reference counted by default, so the isHeld checks keep repeated play
         * calls from stacking acquires that a single release would not undo.
         */
        void acquire() {
            if (!_powerLock.isHeld()) {
                _powerLock.acquire();
            }
            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }

        void release() {
            if (_powerLock.isHeld()) {
                _powerLock.release();
            }
            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    /**
     * Makes up to two requests: the first fetches track info from tuneGenieUrl, and if it matches
     * the song and art is still needed, a second fetches artwork. Error, parse failure and the end
     * of the response handling all reach finish(), which publishes the song.
     */
    private class TuneGenieRequest
            implements Response.Listener<JSONObject>, Response.ErrorListener {

        private final Song _song;
        private JsonObjectRequest _request;
        private boolean _isFirstRequest = true;

        TuneGenieRequest(Song song) {
            _song = song;
            // A null request makes add() publish the song at once.
            if (TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                _request = null;
            } else {
                _request = new JsonObjectRequest(Request.Method.GET,
                        _audioStreamInfo.tuneGenieUrl, null, this, this);
            }
        }

        /**
         * A request with no URL finishes synchronously, so the song is published before add
         * returns.
         */
        void add() {
            if (_request == null) {
                finish();
            } else {
                _requestQueue.add(_request);
            }
        }

        void cancel() {
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
            finish();
        }

        @Override
        public void onResponse(JSONObject response) {
            // The _isFirstRequest flag lets the same listener tell the track-info response from
            // the artwork response.
            try {
                if (_isFirstRequest) {
                    _isFirstRequest = false;

                    // If artist and song don't match (or are close) don't use Tune Genie data
                    String baseUrl = response.getJSONObject("meta").getString("base_url");
                    // Use the first result
                    JSONObject resp = response.getJSONArray("response").getJSONObject(0);
                    String artist = resp.getString("artist").toLowerCase(Locale.US);
                    String song = resp.getString("song").toLowerCase(Locale.US);
                    // The match is loose: either the returned artist contains the song's artist or
                    // the returned title contains the song's title, ignoring case. Example: "the
                    // artists" contains "artists".
                    if (artist.contains(_song.getArtistName().toLowerCase(Locale.US)) ||
                            song.contains(_song.getTitle().toLowerCase(Locale.US))) {
                        // Build the info link from the base url, "/mx" and the song link
                        _song.setInfoLink(baseUrl + "/mx" + resp.getString("songlink"));

                        // Make another request for artwork if we should load album art
                        // but the song has none yet
                        if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {

                            // The second request keeps tuneGenieUrl's query string and adds the
                            // sslg and aslg values from the first result.
                            Uri dataUri = Uri.parse(_audioStreamInfo.tuneGenieUrl);
                            Uri uri = Uri.parse("http://api.tunegenie.com/v1/music/track/").buildUpon()
                                    .encodedQuery(dataUri.getEncodedQuery())
                                    .appendQueryParameter("sslg", resp.getString("sslg"))
                                    .appendQueryParameter("aslg", resp.getString("aslg"))
                                    .build();

                            // Reassigning _request points cancel() at this second request.
                            // Returning skips finish() until it answers.
                            _request = new JsonObjectRequest(Request.Method.GET, uri.toString(), null, this, this);
                            _requestQueue.add(_request);
                            return;
                        }
                    }
                } else {
                    // Second time, we are looking just for album art.
                    String albumArt = response.getJSONObject("response").getString("artwork");
                    // Only values starting with "http" are taken as image links.
                    if (albumArt.startsWith("http")) {
                        _song.setImageLink(albumArt);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
            }
            finish();
        }

        /**
         * Clearing the service's reference lets a later getTuneGenieInfo start fresh without
         * cancelling a finished request.
         */
        private void finish() {
            _songManager.add(_song);
            updateMetadata(_song);
            _tuneGenieRequest = null;
        }
    }

    /**
     * Only logs connectivity changes and each intent extra. It never changes playback.
     */
    private class ConnectivityActionBroadcastReceiver extends BroadcastReceiver {

        private ConnectivityManager _connectivityManager;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (_connectivityManager != null) {
                NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
                Log.w(TAG, "CONNECTIVITY ACTION - " + (networkInfo != null && networkInfo.isConnected() ? "connected" : "disconnected"));
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Log.w(TAG, "key [" + key + "]: " + extras.get(key));
                    }
                } else {
                    Log.w(TAG, "no extras");
                }
            }
        }
    }

    /**
     * Runs while it is not interrupted and an SDK exists. The SDK is read into a local once per
     * loop, so the field becoming null between the check and the call does not matter.
     */
    private class PlayerPositionUpdaterThread extends Thread {

        PlayerPositionUpdaterThread() {
            super("PlayerPositionUpdater");
        }

        @Override
        public void run() {
            AppSdk nielsen;
            while (!isInterrupted() && (nielsen = _nielsen) != null) {
                // The playhead is wall-clock time, not player position: 123456789 ms becomes
                // 123456 seconds.
                long playerPositionInSeconds = new Date().getTime() / 1000;
                nielsen.setPlayheadPosition(playerPositionInSeconds);
                try {
                    sleep(NIELSEN_UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Static and holding its own reference, so it closes the given SDK even after the service has
     * replaced the field or set it to null.
     */
    private static class NielsenCloserThread extends Thread {

        private final AppSdk _nielsen;

        NielsenCloserThread(AppSdk nielsen) {
            super("NielsenCloserThread");
            _nielsen = nielsen;
            Log.d(TAG, "NielsenCloserThread created");
        }

        @Override
        public void run() {
            Log.d(TAG, "NielsenCloserThread started");
            _nielsen.close(); // Closes the SDK off the main thread
            Log.d(TAG, "NielsenCloserThread ended");
        }
    }

    /**
     * Audio becoming noisy while playing stops streams and pauses files, so a file can resume from
     * the same position.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                if (_audioStreamInfo == null || _audioStreamInfo.type != STREAM_TYPE_FILE) {
                    stop();
                } else {
                    pause();
                }
            }
        }
    }

    // Media session callbacks. See onCommand for the supported commands.
    private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            // A paused player resumes in place. Otherwise restart replays the current queue item
            // or the last stream.
            if (isPaused()) {
                resume();
            } else {
                restart();
            }
        }

        @Override
        public void onPause() {
            // For anything other than a file, including before any stream is set, a pause request
            // stops playback.
            if (_audioStreamInfo != null && _audioStreamInfo.type == STREAM_TYPE_FILE) {
                pause();
            } else {
                stop();
            }
        }

        @Override
        public void onStop() {
            // Stop is handled exactly like pause, so a file is paused rather than stopped.
            onPause();
        }

        @Override
        public void onSeekTo(long position) {
            seekTo(position);
        }

        @Override
        public void onSkipToNext() {
            playNextInQueue();
        }

        @Override
        public void onSkipToPrevious() {
            playPreviousInQueue();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            // Queue ids are the list indexes assigned in setQueue, so the cast picks the matching
            // item.
            playQueueItem((int) id);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Without a delegate, media-ID and search requests are ignored.
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            // Playing a URI directly drops any queue, so skip actions are no longer offered.
            clearQueue();
            play(new AudioStreamInfo(uri, extras));
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            // Unknown commands are ignored. Several branches read extras without a null check, so
            // callers must send a Bundle.
            switch (command) {
                case MediaServiceController.COMMAND_RESTART:
                    restart();
                    break;
                // Queue auto advance calls
                case MediaServiceController.COMMAND_QUEUE_AUTO_ADVANCE_ON:
                    setQueueAutoAdvance(true);
                    break;
                case MediaServiceController.COMMAND_QUEUE_AUTO_ADVANCE_OFF:
                    setQueueAutoAdvance(false);
                    break;
                // Extras should contain full list of QueueItems.
                case MediaServiceController.COMMAND_SET_QUEUE:
                    try {
                        // Classloader must be set here for the arrayList be properly unparceled!
                        extras.setClassLoader(QueueItem.class.getClassLoader());
                        List<QueueItem> queueItems = extras.getParcelableArrayList(MediaServiceController.SET_QUEUE_EXTRA_QUEUE);
                        setQueue(extras.getInt(MediaServiceController.SET_QUEUE_EXTRA_CURRENT_INDEX),
                                queueItems,
                                extras.getString(MediaServiceController.SET_QUEUE_EXTRA_QUEUE_TITLE));
                    } catch (BadParcelableException bpe) {
                        Log.w(TAG, "badParcelableException for set queue", bpe);
                        // The exception is logged and rethrown, so it reaches the caller of the
                        // command.
                        throw bpe;
                    }
                    break;
                case MediaServiceController.COMMAND_SET_QUEUE_TITLE:
                    setQueueTitle(extras.getString(MediaServiceController.SET_QUEUE_EXTRA_QUEUE_TITLE));
                    break;
                // String extra should contain the error message
                case MediaServiceController.COMMAND_ERROR:
                    // A missing Bundle produces a null error message, not an exception.
                    error(extras != null ? extras.getString(MediaServiceController.ERROR_EXTRA_MESSAGE) : null);
                    break;
                case MediaServiceController.COMMAND_PLAYBACK_SPEED:
                    // A missing speed extra defaults to 1.0.
                    setPlaybackSpeed(extras.getFloat(MediaServiceController.PLAY_EXTRA_PLAYBACK_SPEED, 1.0f));
                    break;
            }
        }

        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            // Custom actions added by the delegate in updatePlaybackState come back here to the
            // same delegate.
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onCustomAction(action, extras);
            }
        }
    }

}
