/*
 * Maps a recently-played XML document onto a list of Entry objects through Simple XML annotations,
 * and trims that list to a fixed set of accepted category codes whenever it is read. Both public
 * getters run the filter. The filter removes items from the parsed list itself, so later reads
 * find nothing more to drop.
 */
package com.quavaren.encouragingradio.data;

import java.util.List;
import java.util.ListIterator;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class RecentlyPlayedFeed {

	private static final String FILTER_101 = "101";
	private static final String FILTER_102 = "102";
	private static final String FILTER_CCM = "CCM";
	private static final String FILTER_CHM = "CHM";
	private static final String FILTER_MUS = "MUS";
	private static final String FILTER_NMU = "NMU";
	private static final String FILTER_PGM = "PGM";
	private static final String FILTER_SPC = "SPC";
	private static final String FILTER_SPM = "SPM";
	private static final String FILTER_SPW = "SPW";
	private static final String FILTER_XMN = "XMN";

	@ElementList(inline = true, name = "Entry") private List<Entry> _recentlyPlayedFeed;

	public List<Entry> getRecentlyPlayedFeed() {
		// The filter edits the field itself, and that same list is what gets returned.
		filterRecentlyPlayedFeed(_recentlyPlayedFeed);
		return _recentlyPlayedFeed;
	}

	public Entry getLatestEntry() {
		List<Entry> entries = getRecentlyPlayedFeed();
		if (entries.size() > 0) {
			// Returns the last item after filtering: for categories [an unlisted code, SPM], the
			// first is dropped and the SPM entry is returned.
			return entries.get(entries.size() - 1);
		} else {
			return null;
		}
	}

	// Removes every entry whose category is not one of the accepted categories.
	private void filterRecentlyPlayedFeed(List<Entry> feed) {
		// Removing through the iterator avoids the ConcurrentModificationException that a list
		// remove inside this loop would raise.
		ListIterator<Entry> it = feed.listIterator();
		while (it.hasNext()) {
			Entry entry = it.next();
			String category = entry.getCategory();
			if (!category.equals(FILTER_SPM) && !category.equals(FILTER_101) &&
				!category.equals(FILTER_SPW) && !category.equals(FILTER_NMU) &&
				!category.equals(FILTER_MUS) && !category.equals(FILTER_CCM) &&
				!category.equals(FILTER_SPC) && !category.equals(FILTER_102) &&
				!category.equals(FILTER_XMN) && !category.equals(FILTER_PGM) &&
			    !category.equals(FILTER_CHM)) {
				it.remove();
			}
		}
	}

	/**
	 * Non-strict parsing skips XML attributes and elements not mapped here. Artist and Album may
	 * be absent, and then they stay null.
	 */
	@Root(name="Entry", strict = false)
	public static class Entry {
		@Attribute(name="Category") private String category;
		@Attribute(name="Title") private String title;
		@Attribute(name="Artist", required = false) private String artist;
		@Attribute(name="Album", required = false) private String album;
		@Attribute(name="Duration") private String duration;
		@Attribute(name="StartTime") private String startTime;

		String getCategory() {
			return category;
		}

		public String getTitle() {
			return title;
		}

		public String getArtist() {
			return artist;
		}

		public String getAlbum() {
			return album;
		}

		public String getDuration() {
			return duration;
		}

		public String getStartTime() {
			return startTime;
		}
	}
}
