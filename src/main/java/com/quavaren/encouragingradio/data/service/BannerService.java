/*
 * Retrofit interface with one banner-feed request per station. Each @GET holds an absolute URL, so
 * Retrofit uses it as it stands instead of joining it to a base URL.
 */
package com.quavaren.encouragingradio.data.service;

import com.quavaren.encouragingradio.data.BannerFeed;

import retrofit2.Call;
import retrofit2.http.GET;

public interface BannerService {

	@GET("https://www.spiritfm.com/app-feed.xml")
	Call<BannerFeed> getSpiritBannerFeed();

	@GET("http://spiritfm.com/cmas_feed.xml")
	Call<BannerFeed> getTheGiftBannerFeed();

	@GET("https://www.walkfm.org/app-feed.xml")
	Call<BannerFeed> getWalkBannerFeed();

	@GET("https://www.wcqr.org/app-feed.xml")
	Call<BannerFeed> getWcqrBannerFeed();

	@GET("https://www.joyfm.org/app-feed.xml")
	Call<BannerFeed> getJoyBannerFeed();

	@GET("https://wper.org/app-feed.xml")
	Call<BannerFeed> getPerBannerFeed();

	@GET("https://www.spiritfm.com/pg-app-feed.xml")
	Call<BannerFeed> getPositiveBannerFeed();

	/**
	 * Gives access to a BannerService without the caller building one.
	 */
	interface BannerServiceProvider {
		BannerService getBannerService();
	}
}
