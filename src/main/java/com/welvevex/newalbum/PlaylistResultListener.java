/*
 * Single-method callback that delivers a PlaylistInfo or null.
 */
package com.welvevex.newalbum;

/**
 * Receives a track's playlist details, or null when there are none.
 */
interface PlaylistResultListener {
    void onPlaylistResult(PlaylistInfo pls);
}
