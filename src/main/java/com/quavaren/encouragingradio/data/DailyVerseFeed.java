/*
 * Parses an RSS document into the items of its channel and gives callers the first one, whose
 * title and CDATA description become a Verse.
 */
package com.quavaren.encouragingradio.data;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "rss", strict = false)
public class DailyVerseFeed {
    @Path("channel")
    @ElementList(inline = true, name = "item")
    private List<Verse> _dailyVerseList;

    public Verse getLatestVerse() {
        // Returns the first item in document order; an empty item list throws
        // IndexOutOfBoundsException here.
        return _dailyVerseList.get(0);
    }

    @Root(name = "item", strict = false)
    public static class Verse {
        @Element(name = "title")
        private String title;

        @Element(name = "description", data = true)
        private String body;

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
