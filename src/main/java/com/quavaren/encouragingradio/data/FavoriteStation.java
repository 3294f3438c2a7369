package com.quavaren.encouragingradio.data;

/**
 * A station as the favorite station picker lists it: its name and its index in Constants.STATION_ARRAY.
 */
public class FavoriteStation {

    private final String _name;
    private final int _stationIndex;

    public FavoriteStation(String name, int stationIndex) {
        _name = name;
        _stationIndex = stationIndex;
    }
}
