/*
 * Acts as a MockWebServer dispatcher for tests. put() registers a response under a fragment of
 * host and path. dispatch() answers each request with a response whose key is contained in the
 * request's host plus path, or with 404 if none is, and records every request so tests can count
 * them. The static helpers build the bodies that tests serve: a recently played XML list, an RSS
 * verse feed, a banner panel list and an album art search result.
 */
package com.quavaren.encouragingradio;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Serves made-up station feeds: the response of the first key that the request's host and path contain.
 */
final class Feeds extends Dispatcher {
    /**
     * Start times for feed entries, one in the past and one far in the future, so a test can place
     * a song before or after now.
     */
    static final String LONG_AGO = "Mon Jan 06 08:00:00 2020";
    static final String FAR_AHEAD = "Thu Jan 01 08:00:00 2099";

    /**
     * Concurrent collections, because the server dispatches on its own threads while the test
     * thread puts responses and counts requests. ConcurrentHashMap keeps no insertion order, so a
     * request that contains two keys may get either response.
     */
    private final Map<String, MockResponse> _responses = new ConcurrentHashMap<>();
    private final List<String> _requested = new CopyOnWriteArrayList<>();

    Feeds put(String hostAndPath, String body) {
        return put(hostAndPath, new MockResponse().setBody(body));
    }

    Feeds put(String hostAndPath, MockResponse response) {
        // Putting an existing key replaces its response, which lets a test switch a feed partway
        // through a test.
        _responses.put(hostAndPath, response);
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The Host header includes the port, so a test matches on a fragment such as history_wxri
        // rather than on the whole address.
        String where = request.getHeader("Host") + request.getPath();
        _requested.add(where);
        for (Map.Entry<String, MockResponse> response : _responses.entrySet()) {
            if (where.contains(response.getKey())) {
                return response.getValue();
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * @return true if a request's host and path contained the text
     */
    boolean requested(String hostAndPath) {
        return requests(hostAndPath) > 0;
    }

    /**
     * @return how many requests' host and path contained the text
     */
    int requests(String hostAndPath) {
        int count = 0;
        for (String where : _requested) {
            if (where.contains(hostAndPath)) {
                count++;
            }
        }
        return count;
    }

    static String recentlyPlayed(String... entries) {
        return "<NowPlaying>" + String.join("", entries) + "</NowPlaying>";
    }

    static String entry(String category, String title, String artist, String startTime) {
        return "<Entry Category=\"" + category + "\" Title=\"" + title + "\" Artist=\"" + artist
                + "\" Album=\"\" Duration=\"240000\" StartTime=\"" + startTime + "\"/>";
    }

    static String verses(String title, String html) {
        return "<rss><channel><title>Verses</title><item><title>" + title + "</title><description><![CDATA["
                + html + "]]></description></item><item><title>Older</title><description>Old</description></item>"
                + "</channel></rss>";
    }

    static String banners(String... imageAndUrl) {
        StringBuilder xml = new StringBuilder("<panels>");
        // Takes image and link pairs, so it needs an even count of arguments. Panels are numbered
        // from 1, so four arguments give panels 1 and 2.
        for (int i = 0; i < imageAndUrl.length; i += 2) {
            xml.append("<panel><number>").append(i / 2 + 1).append("</number><image>").append(imageAndUrl[i])
                    .append("</image><url>").append(imageAndUrl[i + 1]).append("</url></panel>");
        }
        return xml.append("</panels>").toString();
    }

    static String albumArt(String link) {
        // A null link gives an empty result list, and any other link gives one result with that
        // artwork URL.
        return link == null ? "{\"resultCount\":0,\"results\":[]}"
                : "{\"resultCount\":1,\"results\":[{\"artworkUrl100\":\"" + link + "\"}]}";
    }
}
