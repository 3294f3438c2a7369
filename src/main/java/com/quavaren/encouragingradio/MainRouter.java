package com.quavaren.encouragingradio;

/**
 * Screen navigation called by presenters; showPlayer takes a station index from the station array.
 */
public interface MainRouter {

    void showPlayer(int stationIndex);

    void showStations();

    void showDonate();

    void showContactUs();

    void showAbout();

    void showSettings();

    void showRecentlyPlayed(int index);

    void showWebsite(String url);
}
