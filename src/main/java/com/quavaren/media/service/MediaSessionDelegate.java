package com.quavaren.media.service;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * An object that MediaService delegates to handle custom actions from the MediaSessionCompat.
 * Custom actions are used for functionality that is not included in transport controls.
 */
public abstract class MediaSessionDelegate {
    /**
     * The defaults do nothing and return false, so a subclass overrides only the callbacks its
     * extension supports.
     */
    public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
        return false;
    }

    public boolean onPlayFromSearch(String query, Bundle extras) {
        return false;
    }

    public void onCustomAction(String action, Bundle extras) {
    }

    /**
     * A subclass should override this to call PlaybackStateCompat.Builder#addCustomAction
     * to provide supplemental controls for the extension.
     *
     * @param stateBuilder The PlaybackStateCompat.Builder to be built
     */
    public void addCustomActions(PlaybackStateCompat.Builder stateBuilder) {
    }
}
