/*
 * Checks which screen MainActivity shows once it connects to the media service. It covers the
 * station already playing, the favourite when autoplay is on, the stations list otherwise, and the
 * station nearest a location fix. It also checks how presets are seeded. launch builds a new
 * activity and idles its looper. The media session and stored preferences carry over between
 * launches in one test. playerStation reads the station index from the PlayerFragment arguments,
 * so it throws if another fragment is showing.
 */
package com.quavaren.encouragingradio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.player.PlayerFragment;
import com.quavaren.encouragingradio.stations.StationsFragment;
import com.quavaren.media.service.MediaServiceController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station MainActivity opens when the media service connects.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupStationTest {

    private MediaServiceController _mediaController;
    private PreferencesManager _preferences;

    @Before
    public void setUp() throws Exception {
        // A controller on the service's session. Play commands sent through it are what a later
        // launched activity finds on connecting.
        _mediaController = new MediaServiceController(TestApp.app(), TestApp.mediaService().get().getMediaToken());
        _preferences = new PreferencesManager(TestApp.app());
    }

    @Test
    public void aPlayingStreamOpensItsStationsPlayer() {
        // A stream is started before launch; the activity maps its URL back to the station index.
        new MediaServiceController.PlayCommandBuilder(
                Uri.parse(Constants.STATION_ARRAY[Constants.INDEX_PER_FM].getStreamUrl()), "Station Five")
                .execute(_mediaController.getTransportControls());

        assertEquals(Constants.INDEX_PER_FM, playerStation(launch().get()));
    }

    @Test
    public void withAutoplayTheFavoriteStationOpens() {
        // A favourite is set, but with autoplay off the stations list opens instead.
        _preferences.setFavoriteStation(Constants.INDEX_WCQR);
        _preferences.setAutoplayPreference(false);
        assertTrue(MainActivityTest.content(launch().get()) instanceof StationsFragment);

        _preferences.setAutoplayPreference(true);
        assertEquals(Constants.INDEX_WCQR, playerStation(launch().get()));
    }

    @Test
    public void locationIsAskedForAndItsNearestStationOpensEvenAfterAPause() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Calling onConnected directly triggers the location permission request; no connection
        // hint bundle is passed.
        new LocationDataManager(activity, activity).onConnected(null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the permission denied, the stations list stays on screen.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(MainActivityTest.content(activity) instanceof StationsFragment);

        // The activity is paused, has its state saved and is stopped. A fix arriving now must not
        // switch screens until it is started and resumed again.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Per the assertions, this fix gives INDEX_PER_FM and the later one gives INDEX_SPIRIT_FM,
        // so a new fix moves an open player.
        activity.onLocationRecieved(location(37.55, -77.45));
        assertTrue(MainActivityTest.content(activity) instanceof StationsFragment);
        controller.start().resume();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Constants.INDEX_PER_FM, playerStation(activity));

        activity.onLocationRecieved(location(36.70, -79.90));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Constants.INDEX_SPIRIT_FM, playerStation(activity));
    }

    @Test
    public void presetsAreSeededOnFirstLaunchAndTheGiftIsAddedToAnOlderList() {
        // A first launch with nothing stored seeds all seven presets, checked, with stationIndex 0
        // to 6 in order.
        launch();
        assertEquals("[{\"_stationName\":\"Station Seven\",\"_isSelected\":true,\"stationIndex\":0},"
                + "{\"_stationName\":\"Station Five\",\"_isSelected\":true,\"stationIndex\":1},"
                + "{\"_stationName\":\"Station One\",\"_isSelected\":true,\"stationIndex\":2},"
                + "{\"_stationName\":\"Station Three\",\"_isSelected\":true,\"stationIndex\":3},"
                + "{\"_stationName\":\"Station Two\",\"_isSelected\":true,\"stationIndex\":4},"
                + "{\"_stationName\":\"Station Six\",\"_isSelected\":true,\"stationIndex\":5},"
                + "{\"_stationName\":\"Station Four\",\"_isSelected\":true,\"stationIndex\":6}]",
                _preferences.getPresetStations());

        // An older list without entry 0 keeps its own entries first, unchecked state included, and
        // gets Station Seven appended as checked.
        _preferences.setPresetStations("[{\"_stationName\":\"Station Five\",\"_isSelected\":false,\"stationIndex\":1}]");
        launch();
        assertEquals("[{\"_stationName\":\"Station Five\",\"_isSelected\":false,\"stationIndex\":1},"
                + "{\"_stationName\":\"Station Seven\",\"_isSelected\":true,\"stationIndex\":0}]",
                _preferences.getPresetStations());
    }

    private static ActivityController<MainActivity> launch() {
        // setup takes the activity through creation to resume. The idle then runs the connection
        // work queued after it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get().getMainLooper()).idle();
        return controller;
    }

    private static int playerStation(MainActivity activity) {
        return ((PlayerFragment) MainActivityTest.content(activity)).getArguments().getInt(PlayerFragment.EXTRA_STATION_INDEX);
    }

    private static Location location(double latitude, double longitude) {
        // The provider name only labels the fix; the coordinates alone choose the station.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
