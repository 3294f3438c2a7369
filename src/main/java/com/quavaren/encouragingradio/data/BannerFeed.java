/*
 * Holds one parsed banner XML feed. Simple XML fills the list with one Banner per inline panel
 * element, and callers read each banner's number, image, url and redirect through plain getters.
 */
package com.quavaren.encouragingradio.data;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class BannerFeed {
    @ElementList(name = "panel", inline = true)
    private List<Banner> _bannerFeed;

    public List<Banner> getBannerFeed() {
        return _bannerFeed;
    }

    @Root(name = "panel", strict = false)
    public static class Banner {
        @Element(name = "number", required = false)
        private int number;

        @Element(name = "image")
        private String image;

        @Element(name = "url")
        private String url;

        /**
         * number and redirect may be absent, in which case number stays 0 and redirect stays null.
         * A missing image or url makes parsing fail instead.
         */
        @Element(name = "redirect", required = false)
        private String redirect;

        public int getNumber() {
            return number;
        }

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }

        public String getRedirect() {
            return redirect;
        }
    }
}
