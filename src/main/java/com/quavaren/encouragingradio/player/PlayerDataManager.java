/*
 * Contract for a station data loader that its owner starts, stops and points at a station; the
 * delays are in milliseconds.
 */
package com.quavaren.encouragingradio.player;

import com.quavaren.encouragingradio.data.Station;

public interface PlayerDataManager {
    long POST_DELAY_SHORT = 10000L; // 10 seconds
    long POST_DELAY_LONG = 60000L; // 60 seconds

    void start();

    void stop();

    void setStation(Station station);
}
