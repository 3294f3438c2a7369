/*
 * Retrofit interface declaring one daily-verse feed request per station, each parsed into a
 * DailyVerseFeed. Because every @GET carries a full URL, a Retrofit base URL has no effect on
 * these calls.
 */
package com.quavaren.encouragingradio.data.service;

import com.quavaren.encouragingradio.data.DailyVerseFeed;

import retrofit2.Call;
import retrofit2.http.GET;

public interface DailyVerseService {

	@GET("http://www.spiritfm.com/feed/?post_type=daily_verse")
	Call<DailyVerseFeed> getSpiritDailyVerseFeed();

	@GET("https://www.spiritfm.com/feed/?post_type=pg_daily_verse")
	Call<DailyVerseFeed> getTheGiftDailyVerseFeed();

	@GET("http://www.walkfm.org/feed/?post_type=daily_verse")
	Call<DailyVerseFeed> getWalkDailyVerseFeed();

	@GET("http://www.wcqr.org/feed/?post_type=daily_verse")
	Call<DailyVerseFeed> getWcqrDailyVerseFeed();

	@GET("https://www.joyfm.org/feed/?post_type=daily_verse")
	Call<DailyVerseFeed> getJoyDailyVerseFeed();

	@GET("https://wper.org/feed/?post_type=daily_verse")
	Call<DailyVerseFeed> getPerDailyVerseFeed();

	@GET("https://www.spiritfm.com/feed/?post_type=pg_daily_verse")
	Call<DailyVerseFeed> getPositiveDailyVerseFeed();

	/**
	 * Implementers supply a DailyVerseService, the argument type that Station.getDailyVerseFeed
	 * expects.
	 */
	interface DailyVerseServiceProvider {
		DailyVerseService getDailyVerseService();
	}
}
