/*
 * Plays real bytes through MediaService. setUp routes the app's HTTP clients to a local server
 * whose dispatcher serves playlists, generated silent WAV audio with or without ICY metadata, and
 * album-art search answers, then builds a MediaServiceController on the service's session token.
 * Each test sets _streamTitles and _albumArt before calling play(), because the dispatcher reads
 * them on the server thread when requests arrive. Tests then poll the controller's playback state
 * and metadata with TestApp.waitFor, and read SongManager's history for the id they played.
 */
package com.quavaren.media.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.encouragingradio.TestApp;
import com.quavaren.media.Song;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MediaService playing a station's .m3u playlist whose stream carries ICY metadata, served by a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    /**
     * Audio bytes between ICY metadata blocks; at 8000 samples a second of 16-bit mono this is
     * exactly one second, so throttling by it releases one second of sound every 300 ms.
     */
    private static final int META_INTERVAL = 16000;
    /**
     * Passed to play() as the default image, and expected back as the art URI when the search
     * fails.
     */
    private static final String DEFAULT_ART = "android.resource://drawable/42";

    private MockWebServer _server;
    private String[] _streamTitles;
    private MockResponse _albumArt;
    private ServiceController<MediaService> _service;
    private MediaServiceController _controller;

    @Before
    public void setUp() throws Exception {
        _server = TestApp.serve(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Both the .m3u and the .pls answers point at /stream on this server, so playing a
                // playlist leads to a second request.
                if (request.getPath().equals("/station.m3u")) {
                    return new MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Station\n" + _server.url("/stream") + "\n");
                } else if (request.getPath().startsWith("/station.pls")) {
                    return new MockResponse().setBody("[playlist]\nFile1=" + _server.url("/stream") + "\nTitle1=Station\n");
                } else if (request.getPath().endsWith(".wav")) {
                    // /first.wav lasts one second so a queue moves past it quickly; any other WAV
                    // lasts eight.
                    int seconds = request.getPath().equals("/first.wav") ? 1 : 8;
                    return new MockResponse().setBody(new Buffer().write(wav(seconds)))
                            .throttleBody(META_INTERVAL, 300, TimeUnit.MILLISECONDS);
                } else if (request.getPath().equals("/stream") && "1".equals(request.getHeader("Icy-MetaData"))) {
                    return new MockResponse().setHeader("icy-metaint", META_INTERVAL)
                            .setBody(new Buffer().write(icyWav(_streamTitles)))
                            .throttleBody(META_INTERVAL, 300, TimeUnit.MILLISECONDS);
                } else if (request.getPath().startsWith("/search")) {
                    // Returns whatever the running test stored, either a result list or an error.
                    return _albumArt;
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        _service = TestApp.mediaService();
        // The service's binder is a LocalBinder carrying the session token that the controller
        // attaches to.
        _controller = new MediaServiceController(_service.get(),
                ((MediaService.LocalBinder) _service.get().onBind(new Intent())).getMediaToken());
    }

    @After
    public void tearDown() throws Exception {
        _service.destroy();
        _server.shutdown();
    }

    @Test
    public void playlistStreamPlaysAndItsIcyTitlesBecomeSongsWithAlbumArt() throws Exception {
        _streamTitles = new String[] {"Choir - Amazing Grace"};
        _albumArt = new MockResponse().setBody("{\"results\":[{\"artworkUrl100\":\"http://art.example/grace.jpg\"}]}");
        // Id 11 keys both the play command and the history read below.
        String url = play(11);

        // Compares with the playlist URL returned by play(), not with the /stream it resolves to.
        TestApp.waitFor(() -> isPlaying() && url.equals(_controller.getOriginalUri()));
        TestApp.waitFor(() -> _controller.getMetadata() != null
                && "Amazing Grace".equals(_controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        MediaMetadataCompat metadata = _controller.getMetadata();
        // The ICY title "Choir - Amazing Grace" must split at " - " into artist Choir and title
        // Amazing Grace, with the art taken from artworkUrl100 of the first search result.
        assertEquals("Choir", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("http://art.example/grace.jpg", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

        List<Song> history = SongManager.getInstance(_service.get()).getPlaylist(11);
        assertEquals(1, history.size());
        assertEquals("Amazing Grace", history.get(0).getTitle());
        NotificationManager notifications = (NotificationManager) _service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void breaksAreNoSongsARepeatIsKeptOnceAndMissingArtFallsBackToTheDefault() throws Exception {
        // Titles land one per metadata block, so BREAK and the song alternate, one each second of
        // audio.
        _streamTitles = new String[] {"BREAK - Sponsor", "Choir - Amazing Grace", "BREAK - Sponsor", "Choir - Amazing Grace"};
        _albumArt = new MockResponse().setResponseCode(500).setBody("{}");
        play(12);

        TestApp.waitFor(() -> _server.getRequestCount() == 4); // playlist, stream and one lookup a song
        TestApp.waitFor(() -> _controller.getMetadata() != null
                && "Amazing Grace".equals(_controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        // The search answered 500, so the art falls back to the default given in play().
        assertEquals(DEFAULT_ART, _controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        List<Song> history = SongManager.getInstance(_service.get()).getPlaylist(12);
        // Two plays of the same song with breaks between them leave a single history entry.
        assertEquals(1, history.size());
        assertEquals("Choir", history.get(0).getArtistName());
    }

    @Test
    public void stopErrorAndBecomingNoisyEndPlayback() throws Exception {
        _streamTitles = new String[0];
        play(13);
        TestApp.waitFor(this::isPlaying);
        _controller.getTransportControls().stop();
        TestApp.waitFor(() -> _controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED);

        // error() is the controller's own command; it must put the session in STATE_ERROR with
        // this text as the message.
        _controller.getTransportControls().error("Stream unavailable");
        TestApp.waitFor(() -> _controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        assertEquals("Stream unavailable", _controller.getPlaybackState().getErrorMessage().toString());

        play(13);
        TestApp.waitFor(this::isPlaying);
        // The service must react to the system's becoming-noisy broadcast, as when headphones are
        // unplugged, by leaving both the playing and the buffering states.
        _service.get().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestApp.waitFor(() -> !isPlaying());
        assertFalse(isPlaying());
    }

    @Test
    public void plsPlaylistWhoseAddressHasAQueryPlaysItsStream() throws Exception {
        _streamTitles = new String[0];
        play(14, "/station.pls?sid=14");
        // Waits for STATE_PLAYING itself, not buffering, so the stream behind the .pls must
        // actually start.
        TestApp.waitFor(() -> _controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void queueAdvancesToItsNextItemAndKeepsTheDeviceAwake() throws Exception {
        // Both items are WAV files from this server; first.wav holds one second of audio and
        // second.wav holds eight.
        _controller.getTransportControls().setQueue(0, Arrays.asList(
                new QueueItem(Uri.parse(_server.url("/first.wav").toString()), "First", null),
                new QueueItem(Uri.parse(_server.url("/second.wav").toString()), "Second", null)));
        _controller.getTransportControls().restart();

        // Position 1 while playing shows the service moved past the end of the one-second file on
        // its own.
        TestApp.waitFor(() -> _controller.getQueuePosition() == 1
                && _controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        // The latest wake lock taken must still be held while the second item plays.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void songHistoryCanBeReadWhileAWorkerAddsSongs() throws Exception {
        SongManager songs = SongManager.getInstance(_service.get());
        // Adds 2000 songs for id 15 on another thread while the loop below keeps iterating the
        // history, so any exception raised by reading during the writes fails the test.
        Thread worker = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                songs.add(new Song("Title " + i, "Artist", 15, "Test Station"));
            }
        });
        worker.start();
        while (worker.isAlive()) {
            for (Song song : songs.getPlaylist(15)) {
                song.getTitle();
            }
        }
        worker.join();
        // Newest songs come first: once the worker is done, index 0 holds Title 1999.
        assertEquals("Title 1999", songs.getPlaylist(15).get(0).getTitle());
    }

    private String play(int id) {
        return play(id, "/station.m3u");
    }

    /**
     * Returns the playlist URL so callers can compare it with getOriginalUri(); loadAlbumArt and
     * captureMetadata turn on the search and ICY paths that the first two tests check.
     */
    private String play(int id, String path) {
        String url = _server.url(path).toString();
        new MediaServiceController.PlayCommandBuilder(Uri.parse(url), "Test Station")
                .id(id)
                .defaultImageUrl(DEFAULT_ART)
                .loadAlbumArt(true)
                .captureMetadata(true)
                .execute(_controller.getTransportControls());
        return url;
    }

    private boolean isPlaying() {
        // State is null until the service publishes one; buffering counts as playing because the
        // stream may not have started yet.
        PlaybackStateCompat state = _controller.getPlaybackState();
        return state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
    }

    /**
     * Eight seconds of silence as WAV, with an ICY metadata block after every second.
     */
    private static byte[] icyWav(String[] titles) {
        // wav(8) is 44 header bytes plus 128000 bytes of silence, so the loop writes nine blocks,
        // eight of 16000 bytes and a last one of 44, each followed by a metadata block.
        byte[] audio = wav(8);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int block = 0; block * META_INTERVAL < audio.length; block++) {
            stream.write(audio, block * META_INTERVAL, Math.min(META_INTERVAL, audio.length - block * META_INTERVAL));
            // Block i carries titles[i]; blocks past the end of titles carry no metadata.
            byte[] metadata = block < titles.length
                    ? ("StreamTitle='" + titles[block] + "';").getBytes(StandardCharsets.UTF_8) : new byte[0];
            // The ICY length is one byte counting 16-byte units, rounded up: "StreamTitle='Choir -
            // Amazing Grace';" is 36 bytes, so (36+15)/16 = 3, and 12 zero bytes pad it to 48;
            // empty metadata writes just a 0.
            int length = (metadata.length + 15) / 16;
            stream.write(length);
            stream.write(metadata, 0, metadata.length);
            stream.write(new byte[length * 16 - metadata.length], 0, length * 16 - metadata.length);
        }
        return stream.toByteArray();
    }

    /**
     * Seconds of 8 kHz 16-bit mono silence as WAV.
     */
    private static byte[] wav(int seconds) {
        // Standard 44-byte little-endian PCM WAV header: RIFF size of 36 plus the data size, a
        // 16-byte fmt chunk, format 1, one channel, 8000 Hz, byte rate 16000, block align 2 and 16
        // bits.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + seconds * META_INTERVAL)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(seconds * META_INTERVAL);
        // The bytes after the header stay zero, which is silence for 16-bit PCM.
        byte[] audio = new byte[44 + seconds * META_INTERVAL];
        System.arraycopy(header.array(), 0, audio, 0, 44);
        return audio;
    }
}
