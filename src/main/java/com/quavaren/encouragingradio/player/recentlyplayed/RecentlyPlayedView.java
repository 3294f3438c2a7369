/*
 * LCE view contract for the recently played screen, whose content is a list of feed entries.
 */
package com.quavaren.encouragingradio.player.recentlyplayed;

import com.hannesdorfmann.mosby.mvp.lce.MvpLceView;
import com.quavaren.encouragingradio.data.RecentlyPlayedFeed;

import java.util.List;

interface RecentlyPlayedView extends MvpLceView<List<RecentlyPlayedFeed.Entry>> {

}
