/*
 * Finds the user's coarse location through Google Play services and maps it to the nearest of four
 * radio station groups. The owner calls connect, and the client's onConnected callback then runs
 * getLocation. That method reports either a missing permission or a location to the listener; when
 * no last known location exists, it requests a single low-power reading, which arrives later
 * through onLocationChanged. getClosestStationIndex is a separate lookup over a fixed table of
 * coordinates, and disconnect stops pending updates.
 */
package com.quavaren.encouragingradio;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quavaren.encouragingradio.data.Constants;

import java.util.ArrayList;
import java.util.List;

class LocationDataManager
        implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, LocationListener {

    private final GoogleApiClient _googleApiClient;
    private final Context _context;
    private final LocationDataManagerListener _listener;

    /**
     * Callbacks to the owner. It receives the permission name to request when access is missing,
     * or a location once one is known, which comes either straight from getLocation or later from
     * onLocationChanged.
     */
    interface LocationDataManagerListener {
        void onLocationPermissionsNotGranted(String locationPermission);

        void onLocationRecieved(Location location);
    }

    // Connection callbacks
    @Override
    public void onConnected(Bundle bundle) {
        // The client has to be connected before getLastLocation or requestLocationUpdates can be
        // used, so the lookup starts here rather than in connect.
        getLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Nothing for now...
    }

    // Location listener
    @Override
    public void onLocationChanged(Location location) {
        // Only the request made in getLocation registers this listener, and that request asks for
        // one update.
        _listener.onLocationRecieved(location);
    }

    // Connection failed listener
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Nothing for now...
    }

    LocationDataManager(Context context, LocationDataManagerListener listener) {
        _context = context;
        _listener = listener;

        _googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    void connect() {
        _googleApiClient.connect();
    }

    void disconnect() {
        // Guarded, so calling this when not connected does nothing, for example before connect or
        // on a second call.
        if (_googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
            _googleApiClient.disconnect();
        }
    }

    void getLocation() {
        // Checks only the coarse permission. Without it the listener is asked to request the
        // permission and no location work is done; nothing here retries after a grant.
        if (ContextCompat.checkSelfPermission(_context, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            _listener.onLocationPermissionsNotGranted(ACCESS_COARSE_LOCATION);
        } else if (LocationServices.FusedLocationApi.getLastLocation(_googleApiClient) != null) {
            _listener.onLocationRecieved(LocationServices.FusedLocationApi.getLastLocation(_googleApiClient));
        } else {
            // No cached location, so ask for exactly one update at low power. The answer comes
            // back through onLocationChanged rather than as a return value.
            LocationRequest request = LocationRequest.create();
            request.setNumUpdates(1);
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);

            LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, request, this);
        }
    }

    int getClosestStationIndex(Location location) {
        // Each entry's provider string serves as a group tag, not a real provider. The table holds
        // five SPIRIT, five PER, four WCQR and five WALK points and is rebuilt on every call.
        List<Location> stationLocations = new ArrayList<>();

        Location location1 = new Location("SPIRIT");
        location1.setLatitude(36.68);
        location1.setLongitude(-79.86);
        stationLocations.add(location1);

        Location location2 = new Location("SPIRIT");
        location2.setLatitude(37.05);
        location2.setLongitude(-80.78);
        stationLocations.add(location2);

        Location location3 = new Location("SPIRIT");
        location3.setLatitude(37.27);
        location3.setLongitude(-79.94);
        stationLocations.add(location3);

        Location location4 = new Location("SPIRIT");
        location4.setLatitude(37.41);
        location4.setLongitude(-79.14);
        stationLocations.add(location4);

        Location location5 = new Location("SPIRIT");
        location5.setLatitude(38.02);
        location5.setLongitude(-78.48);
        stationLocations.add(location5);

        Location location6 = new Location("PER");
        location6.setLatitude(37.54);
        location6.setLongitude(-77.40);
        stationLocations.add(location6);

        Location location7 = new Location("PER");
        location7.setLatitude(38.30);
        location7.setLongitude(-77.46);
        stationLocations.add(location7);

        Location location8 = new Location("PER");
        location8.setLatitude(38.70);
        location8.setLongitude(-77.79);
        stationLocations.add(location8);

        Location location9 = new Location("PER");
        location9.setLatitude(39.11);
        location9.setLongitude(-77.55);
        stationLocations.add(location9);

        Location location10 = new Location("PER");
        location10.setLatitude(38.88);
        location10.setLongitude(-77.10);
        stationLocations.add(location10);

        Location location11 = new Location("WCQR");
        location11.setLatitude(36.32);
        location11.setLongitude(-82.33);
        stationLocations.add(location11);

        Location location12 = new Location("WCQR");
        location12.setLatitude(36.60);
        location12.setLongitude(-82.18);
        stationLocations.add(location12);

        Location location13 = new Location("WCQR");
        location13.setLatitude(36.55);
        location13.setLongitude(-82.56);
        stationLocations.add(location13);

        Location location14 = new Location("WCQR");
        location14.setLatitude(36.21);
        location14.setLongitude(-83.29);
        stationLocations.add(location14);

        Location location15 = new Location("WALK");
        location15.setLatitude(38.38);
        location15.setLongitude(-82.70);
        stationLocations.add(location15);

        Location location16 = new Location("WALK");
        location16.setLatitude(38.44);
        location16.setLongitude(-81.92);
        stationLocations.add(location16);

        Location location17 = new Location("WALK");
        location17.setLatitude(38.42);
        location17.setLongitude(-82.44);
        stationLocations.add(location17);

        Location location18 = new Location("WALK");
        location18.setLatitude(38.84);
        location18.setLongitude(-82.11);
        stationLocations.add(location18);

        Location location19 = new Location("WALK");
        location19.setLatitude(39.26);
        location19.setLongitude(-81.56);
        stationLocations.add(location19);

        // Seeded with the first entry, which the loop then compares again; the strict less-than
        // keeps the earlier entry on a tie. Example: a user at 37.27, -79.94 is 0 m from the third
        // entry, so SPIRIT wins and INDEX_SPIRIT_FM is returned.
        Location bestLocation = location1;
        float bestDistance = location.distanceTo(bestLocation);

        for (Location stationLocation : stationLocations) {
            float thisDistance = location.distanceTo(stationLocation);
            if (thisDistance < bestDistance) {
                bestDistance = thisDistance;
                bestLocation = stationLocation;
            }
        }

        // Maps the winning tag to a station index from Constants; any tag other than these four
        // gives -1.
        switch (bestLocation.getProvider()) {
            case "SPIRIT":
                return Constants.INDEX_SPIRIT_FM;
            case "WALK":
                return Constants.INDEX_WALK_FM;
            case "WCQR":
                return Constants.INDEX_WCQR;
            case "PER":
                return Constants.INDEX_PER_FM;
            default:
                return -1;
        }

    }


}
