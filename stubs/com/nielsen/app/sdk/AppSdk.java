// Stand-in for the Nielsen App SDK (com.nielsen.app.sdk), which no package registry serves.
// This app never passes Nielsen settings to MediaService, so the measurement calls only need to exist: they do nothing.
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

public class AppSdk {

    public AppSdk(Context context, JSONObject appInfo, Object notifier) {
    }

    public void play(JSONObject channelInfo) {
    }

    public void loadMetadata(String metadata) {
    }

    public void setPlayheadPosition(long position) {
    }

    public void stop() {
    }

    public void close() {
    }
}
