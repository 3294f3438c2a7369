/*
 * Abstract base that holds one station's fixed settings, set once by a package-private
 * constructor. It declares how each subclass builds its banner, daily-verse and recently-played
 * requests from the service it is handed.
 */
package com.quavaren.encouragingradio.data;

import com.quavaren.encouragingradio.data.service.BannerService;
import com.quavaren.encouragingradio.data.service.DailyVerseService;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;

import retrofit2.Call;

public abstract class Station {

	private final int _stationIndex;
	private final int _logo;
	private final int _defaultAlbumArt;
	private final int _verseFeedName;
	private final String _streamName;
	private final String _streamUrl;
	private final String _facebookUrl;

	/**
	 * Only classes in this package can extend Station, because the constructor is package-private.
	 */
	Station(int stationIndex, int logo, int defaultAlbumArt,
			int verseFeedName, String streamName, String streamUrl, String facebookUrl) {
		_stationIndex = stationIndex;
		_logo = logo;
		_defaultAlbumArt = defaultAlbumArt;
		_verseFeedName = verseFeedName;
		_streamName = streamName;
		_streamUrl = streamUrl;
		_facebookUrl = facebookUrl;
	}

	public int getStationIndex() {
		return _stationIndex;
	}

	public int getLogo() {
		return _logo;
	}

	public int getDefaultAlbumArt() {
		return _defaultAlbumArt;
	}

	public int getVerseFeedName() {
		return _verseFeedName;
	}

	public String getStreamName() {
		return _streamName;
	}

	public String getStreamUrl() {
		return _streamUrl;
	}

	public String getFacebookUrl() {
		return _facebookUrl;
	}

	/**
	 * Each of these returns an unexecuted Retrofit Call, and nothing is fetched until the caller
	 * runs execute or enqueue on it.
	 */
	public abstract Call<BannerFeed> getBannerFeed(BannerService bannerService);
	public abstract Call<DailyVerseFeed> getDailyVerseFeed(DailyVerseService dailyVerseService);
	public abstract Call<RecentlyPlayedFeed> getRecentlyPlayed(RecentlyPlayedService recentlyPlayedService);
}
