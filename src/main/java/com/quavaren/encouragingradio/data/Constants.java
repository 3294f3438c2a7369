/*
 * Gathers the app's fixed station data: display names and feed URLs for seven stations, and two
 * Station arrays that hold those same seven stations in different orders. Each Station entry is
 * built with its index, drawables, verse string, name, stream URL and Facebook URL. It also
 * overrides three methods that pick the matching Retrofit Call from a service passed in. Callers
 * choose a station by its index in one array, then ask it for its recently played, daily verse or
 * banner Call without branching on which station it is.
 */
package com.quavaren.encouragingradio.data;

import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.data.service.BannerService;
import com.quavaren.encouragingradio.data.service.DailyVerseService;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.util.RandomNumGenerator;

import retrofit2.Call;

public final class Constants {

    //Cannot instantiate
    private Constants() {
        // Throwing here, rather than only hiding the constructor, also stops an instance from
        // being made through reflection; the class exists only to hold static members.
        throw new UnsupportedOperationException("Instantiation of this class is not allowed.");
    }

    //Static Fields
    public static final int INDEX_SPIRIT_FM = 0;
    /**
     * Each INDEX value equals its station's position in STATION_ARRAY, so STATION_ARRAY[INDEX_X]
     * yields that station. For example, INDEX_JOY_FM = 3 picks the fourth entry, the one built
     * with JOY_STREAM_NAME. Reordering the array means renumbering these constants.
     */
    public static final int INDEX_WALK_FM = 1;
    public static final int INDEX_WCQR = 2;
    public static final int INDEX_JOY_FM = 3;
    public static final int INDEX_PER_FM = 4;
    public static final int INDEX_POSITIVE_GOLD = 5;
    public static final int INDEX_THEGIFT = 6;

    /**
     * SECONDARY_INDEX values follow the same rule for SECONDARY_STATION_ARRAY, but that array's
     * order differs, so one station has a different number in each scheme. The THEGIFT station,
     * for instance, is 6 in the primary scheme but 0 here, so an index from one scheme must not be
     * used on the other array.
     */
    public static final int SECONDARY_INDEX_THEGIFT = 0;
    public static final int SECONDARY_INDEX_PER_FM = 1;
    public static final int SECONDARY_INDEX_SPIRIT_FM = 2;
    public static final int SECONDARY_INDEX_WCQR = 3;
    public static final int SECONDARY_INDEX_WALK_FM = 4;
    public static final int SECONDARY_INDEX_POSITIVE_GOLD = 5;
    public static final int SECONDARY_INDEX_JOY_FM = 6;

    public static final String URL_STATIONS_YOU_ARE_LOVED = "https://www.parent-network.example/you-are-loved";

    public static final String THEGIFT_STREAM_NAME = "Station Seven";
    /**
     * The stream and Facebook URLs are private and reach other classes only through the Station
     * objects built below. The name, donate, banner, daily verse and recently played constants are
     * public.
     */
    private static final String URL_THEGIFT_STREAM = "http://stream-host.example/station-seven.m3u";
    private static final String URL_THEGIFT_FACEBOOK = "https://www.facebook.com/example-station-seven/";
    /**
     * THEGIFT has no daily verse URL of its own; both of its Station entries read the SPIRIT daily
     * verse feed instead.
     */
    public static final String URL_THEGIFT_DONATE = "https://network-hub.example/tgmobile/";
    public static final String URL_THEGIFT_BOTTOM_BANNER = "http://station-one.example/cmas_feed.xml";
    public static final String URL_THEGIFT_RECENTLY_PLAYED =
            "https://history-host.example/OD/xml/now_playing_history_seven.xml";

    /**
     * Each name constant is public and is also passed into both Station entries for that station,
     * so a display name is set in one place for both arrays.
     */
    public static final String SPIRT_STREAM_NAME = "Station One";
    private static final String URL_SPIRIT_STREAM = "http://stream-host.example/station-one.m3u";
    private static final String URL_SPIRIT_FACEBOOK = "https://www.facebook.com/example-station-one/";
    public static final String URL_SPIRIT_DAILY_VERSE = "http://www.station-one.example/feed/?post_type=daily_verse";
    public static final String URL_SPIRIT_DONATE = "https://www.station-one.example/app-giving";
    public static final String URL_SPIRIT_BOTTOM_BANNER = "https://www.station-one.example/app-feed.xml";
    public static final String URL_SPIRIT_RECENTLY_PLAYED =
            "https://history-host.example/OD/xml/now_playing_history_one.xml";

    public static final String WALK_STREAM_NAME = "Station Two";
    private static final String URL_WALK_STREAM = "http://stream-host.example/station-two.m3u";
    private static final String URL_WALK_FACEBOOK = "https://www.facebook.com/example-station-two/?fref=ts";
    public static final String URL_WALK_DAILY_VERSE = "http://www.station-two.example/feed/?post_type=daily_verse";
    public static final String URL_WALK_DONATE = "https://www.station-two.example/app-giving";
    public static final String URL_WALK_BOTTOM_BANNER = "https://www.station-two.example/app-feed.xml";
    public static final String URL_WALK_RECENTLY_PLAYED =
            "https://history-host.example/OD/xml/now_playing_history_two.xml";

    public static final String WCQR_STREAM_NAME = "Station Three";
    private static final String URL_WCQR_STREAM = "http://stream-host.example/station-three.m3u";
    private static final String URL_WCQR_FACEBOOK = "https://www.facebook.com/example-station-three/";
    public static final String URL_WCQR_DAILY_VERSE = "http://www.station-three.example/feed/?post_type=daily_verse";
    public static final String URL_WCQR_DONATE = "https://www.station-three.example/app-giving";
    public static final String URL_WCQR_BOTTOM_BANNER = "https://www.station-three.example/app-feed.xml";
    public static final String URL_WCQR_RECENTLY_PLAYED =
            "https://history-host.example/OD/xml/now_playing_history_three.xml";

    public static final String PER_STREAM_NAME = "Station Five";
    private static final String URL_PER_STREAM = "http://stream-host.example/station-five.m3u";
    private static final String URL_PER_FACEBOOK = "https://www.facebook.com/example-station-five";
    public static final String URL_PER_DAILY_VERSE = "https://station-five.example/feed/?post_type=daily_verse";
    public static final String URL_PER_DONATE = "https://www.station-five.example/app-giving";
    public static final String URL_PER_BOTTOM_BANNER = "https://station-five.example/app-feed.xml";
    public static final String URL_PER_RECENTLY_PLAYED =
            "https://history-host.example/OD/xml/now_playing_history_five.xml";

    public static final String POSITIVE_STREAM_NAME = "Station Six";
    private static final String URL_POSITIVE_GOLD_STREAM = "http://stream-host.example/station-six.m3u";
    private static final String URL_POSITIVE_GOLD_FACEBOOK = "https://www.facebook.com/example-station-six/";
    /**
     * The POSITIVE daily verse and banner URLs use the same host as the SPIRIT ones, told apart
     * only by their post_type value and file name.
     */
    public static final String URL_POSITIVE_DAILY_VERSE = "https://www.station-one.example/feed/?post_type=pg_daily_verse";
    public static final String URL_POSITIVE_DONATE = "https://network-hub.example/pgmobile/";
    public static final String URL_POSITIVE_BOTTOM_BANNER = "https://www.station-one.example/pg-app-feed.xml";
    public static final String URL_POSITIVE_RECENTLY_PLAYED =
            "https://history-host.example/OD/xml/now_playing_history_six.xml ";

    public static final String JOY_STREAM_NAME = "Station Four";
    private static final String URL_JOY_STREAM = "http://stream-host.example/station-four.m3u";
    private static final String URL_JOY_FACEBOOK = "https://www.facebook.com/example-station-four/";
    public static final String URL_JOY_DAILY_VERSE = "https://www.station-four.example/feed/?post_type=daily_verse";
    public static final String URL_JOY_DONATE = "https://www.station-four.example/app-giving";
    public static final String URL_JOY_BOTTOM_BANNER = "https://www.station-four.example/app-feed.xml";
    public static final String URL_JOY_RECENTLY_PLAYED =
            "https://history-host.example/OD/xml/now_playing_history_four.xml";

    /**
     * Each entry is an anonymous Station subclass. Its constructor gets, in this order, the index
     * constant, two drawable ids, a verse string id, the display name, the stream URL and the
     * Facebook URL. The overrides only build Retrofit Call objects; no request is sent until a
     * caller executes or enqueues the returned Call.
     */
    public static final Station[] STATION_ARRAY = {
            new Station(
                    Constants.INDEX_SPIRIT_FM,
                    R.drawable.ic_spirit_fm,
                    R.drawable.album_art_spirit_fm,
                    R.string.player_spirit_verse,
                    SPIRT_STREAM_NAME,
                    URL_SPIRIT_STREAM,
                    URL_SPIRIT_FACEBOOK
            ) {
                // The service is passed in by the caller, so these overrides keep no network state
                // and the same Station can be asked for feeds with any service instance.
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getSpiritRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    // A Retrofit Call can run only once, so a caller that wants fresh data must
                    // ask the Station for a new Call or clone the old one.
                    return dailyVerseService.getSpiritDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    // The seven entries here share this three-method shape. They differ in their
                    // constructor arguments and in which service method each override calls.
                    return service.getSpiritBannerFeed();
                }
            }, new Station(
                    Constants.INDEX_WALK_FM,
                    R.drawable.walkfm_header,
                    R.drawable.album_art_walkfm,
                    R.string.player_walk_verse,
                    WALK_STREAM_NAME,
                    URL_WALK_STREAM,
                    URL_WALK_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getWalkRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getWalkDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getWalkBannerFeed();
                }
            }, new Station(
                    Constants.INDEX_WCQR,
                    R.drawable.wcqr_updated_0821,
                    R.drawable.wcqr_album_art_0821,
                    R.string.player_wcqr_verse,
                    WCQR_STREAM_NAME,
                    URL_WCQR_STREAM,
                    URL_WCQR_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getWcqrRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getWcqrDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getWcqrBannerFeed();
                }
            }, new Station(
                    Constants.INDEX_JOY_FM,
                    R.drawable.ic_joy_fm,
                    R.drawable.album_art_joy_fm,
                    R.string.player_joy_verse,
                    JOY_STREAM_NAME,
                    URL_JOY_STREAM,
                    URL_JOY_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getJoyRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getJoyDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getJoyBannerFeed();
                }
            }, new Station(
                    Constants.INDEX_PER_FM,
                    R.drawable.wper_logo,
                    R.drawable.wper_album_art,
                    R.string.player_per_verse,
                    PER_STREAM_NAME,
                    URL_PER_STREAM,
                    URL_PER_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getPerRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getPerDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getPerBannerFeed();
                }
            }, new Station(
                    Constants.INDEX_POSITIVE_GOLD,
                    R.drawable.pg_logo_solid,
                    R.drawable.pg_album,
                    R.string.player_positive_verse,
                    POSITIVE_STREAM_NAME,
                    URL_POSITIVE_GOLD_STREAM,
                    URL_POSITIVE_GOLD_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    // Unlike most entries, this one passes an argument to its recently played
                    // call. It is a new random number from RandomNumGenerator, turned into a
                    // String on every call, so two requests for the same feed carry different
                    // values.
                    return recentlyPlayedService.getPositiveRecentlyPlayed(String.valueOf(RandomNumGenerator.randNum()));
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getPositiveDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getPositiveBannerFeed();
                }
            }, new Station(
                    Constants.INDEX_THEGIFT,
                    R.drawable.thegift_home_img,
                    R.drawable.the_gift_logo,
                    R.string.player_positive_verse,
                    THEGIFT_STREAM_NAME,
                    URL_THEGIFT_STREAM,
                    URL_THEGIFT_FACEBOOK
            ) {
                // This entry has no verse source of its own: it is built with the POSITIVE verse
                // string above and calls the SPIRIT verse feed below. Editing either of those also
                // affects this station.
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    // Uses the same random-number argument as the POSITIVE entry, drawn anew each
                    // time getRecentlyPlayed is called.
                    return recentlyPlayedService.getTheGiftRecentlyPlayed(String.valueOf(RandomNumGenerator.randNum()));
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getSpiritDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getTheGiftBannerFeed();
                }
            }
    };

    /**
     * Rebuilds all seven stations as separate objects in SECONDARY_INDEX order. Nothing links
     * these to the STATION_ARRAY copies, so a station changed in one array must also be changed
     * here by hand.
     */
    public static final Station[] SECONDARY_STATION_ARRAY = {
            new Station(
                    Constants.SECONDARY_INDEX_THEGIFT,
                    R.drawable.thegift_home_img,
                    R.drawable.the_gift_logo,
                    R.string.player_positive_verse,
                    THEGIFT_STREAM_NAME,
                    URL_THEGIFT_STREAM,
                    URL_THEGIFT_FACEBOOK
            ) {
                // Mirrors the THEGIFT entry of STATION_ARRAY, including the shared SPIRIT verse
                // feed and the random recently played argument.
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getTheGiftRecentlyPlayed(String.valueOf(RandomNumGenerator.randNum()));
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getSpiritDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getTheGiftBannerFeed();
                }
            }, new Station(
                    Constants.SECONDARY_INDEX_PER_FM,
                    R.drawable.wper_logo,
                    R.drawable.wper_album_art,
                    R.string.player_per_verse,
                    PER_STREAM_NAME,
                    URL_PER_STREAM,
                    URL_PER_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getPerRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getPerDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getPerBannerFeed();
                }
            }, new Station(
                    Constants.SECONDARY_INDEX_SPIRIT_FM,
                    R.drawable.ic_spirit_fm,
                    R.drawable.album_art_spirit_fm,
                    R.string.player_spirit_verse,
                    SPIRT_STREAM_NAME,
                    URL_SPIRIT_STREAM,
                    URL_SPIRIT_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getSpiritRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getSpiritDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getSpiritBannerFeed();
                }
            }, new Station(
                    Constants.SECONDARY_INDEX_WCQR,
                    R.drawable.wcqr_updated_0821,
                    R.drawable.wcqr_album_art_0821,
                    R.string.player_wcqr_verse,
                    WCQR_STREAM_NAME,
                    URL_WCQR_STREAM,
                    URL_WCQR_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getWcqrRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getWcqrDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getWcqrBannerFeed();
                }
            }, new Station(
                    Constants.SECONDARY_INDEX_WALK_FM,
                    R.drawable.ic_walk_fm,
                    R.drawable.album_art_walk_fm,
                    R.string.player_walk_verse,
                    WALK_STREAM_NAME,
                    URL_WALK_STREAM,
                    URL_WALK_FACEBOOK
            ) {
                // Unlike its STATION_ARRAY counterpart, the WALK entry here is built with
                // ic_walk_fm and album_art_walk_fm rather than walkfm_header and album_art_walkfm.
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getWalkRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getWalkDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getWalkBannerFeed();
                }
            }, new Station(
                    Constants.SECONDARY_INDEX_POSITIVE_GOLD,
                    R.drawable.pg_logo_solid,
                    R.drawable.pg_album,
                    R.string.player_positive_verse,
                    POSITIVE_STREAM_NAME,
                    URL_POSITIVE_GOLD_STREAM,
                    URL_POSITIVE_GOLD_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    // As in the primary array, POSITIVE and THEGIFT are the only two entries whose
                    // recently played call takes the random argument.
                    return recentlyPlayedService.getPositiveRecentlyPlayed(String.valueOf(RandomNumGenerator.randNum()));
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getPositiveDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    return service.getPositiveBannerFeed();
                }
            }, new Station(
                    Constants.SECONDARY_INDEX_JOY_FM,
                    R.drawable.ic_joy_fm,
                    R.drawable.album_art_joy_fm,
                    R.string.player_joy_verse,
                    JOY_STREAM_NAME,
                    URL_JOY_STREAM,
                    URL_JOY_FACEBOOK
            ) {
                @Override
                public Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService) {
                    return recentlyPlayedService.getJoyRecentlyPlayed();
                }

                @Override
                public Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService) {
                    return dailyVerseService.getJoyDailyVerseFeed();
                }

                @Override
                public Call<BannerFeed> getBannerFeed(BannerService service) {
                    // This last entry sits at position 6, matching SECONDARY_INDEX_JOY_FM, so
                    // appending a station means adding a new SECONDARY_INDEX constant after it.
                    return service.getJoyBannerFeed();
                }
            }
    };
}
