/*
 * Retrofit interface for per-station recently-played history, with each response parsed into a
 * RecentlyPlayedFeed. The full URLs in @GET bypass any base URL.
 */
package com.quavaren.encouragingradio.data.service;

import com.quavaren.encouragingradio.data.RecentlyPlayedFeed;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RecentlyPlayedService {

	@GET("https://parfm-od.streamguys1.com/OD/xml/now_playing_history_wrxt.xml")
	Call<RecentlyPlayedFeed> getSpiritRecentlyPlayed();

	@GET("https://parfm-od.streamguys1.com/OD/xml/now_playing_history_gift.xml")
	Call<RecentlyPlayedFeed> getTheGiftRecentlyPlayed(@Query("random") String random);

	@GET("https://parfm-od.streamguys1.com/OD/xml/now_playing_history_wkao.xml")
	Call<RecentlyPlayedFeed> getWalkRecentlyPlayed();

	@GET("https://parfm-od.streamguys1.com/OD/xml/now_playing_history_wcqr.xml")
	Call<RecentlyPlayedFeed> getWcqrRecentlyPlayed();

	@GET("https://parfm-od.streamguys1.com/OD/xml/now_playing_history_wxri.xml")
	Call<RecentlyPlayedFeed> getJoyRecentlyPlayed();

	@GET("https://parfm-od.streamguys1.com/OD/xml/now_playing_history_wper.xml")
	Call<RecentlyPlayedFeed> getPerRecentlyPlayed();

	@GET("https://parfm-od.streamguys1.com/OD/xml/now_playing_history_pg.xml ")
	Call<RecentlyPlayedFeed> getPositiveRecentlyPlayed(@Query("random") String random);

	/**
	 * Supplies a RecentlyPlayedService for callers of Station.getRecentlyPlayed.
	 */
	interface RecentlyPlayedServiceProvider {
		RecentlyPlayedService getRecentlyPlayedService();
	}
}
