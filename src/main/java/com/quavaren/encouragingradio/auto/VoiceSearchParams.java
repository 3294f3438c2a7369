package com.quavaren.encouragingradio.auto;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * What a voice search ("play ... on Encouraging Radio") asks for. An empty query asks for anything.
 */
class VoiceSearchParams {

    final String query;
    final boolean isAny;

    VoiceSearchParams(String query, Bundle extras) {
        this.query = query;
        isAny = TextUtils.isEmpty(query);
    }

    @NonNull
    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny;
    }
}
