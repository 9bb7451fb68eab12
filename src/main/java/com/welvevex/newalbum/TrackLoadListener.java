/*
 * Holder interface whose nested callback gets either loaded stats or a URL with an error code.
 */
package com.welvevex.newalbum;

/**
 * Receives the result of a track-info load.
 */
interface TrackLoadListener {

    interface TrackLoadCallback {
        void onTrackInfoLoaded(ListenerStats result);

        void onTrackLoadError(String url, int error);
    }
}
