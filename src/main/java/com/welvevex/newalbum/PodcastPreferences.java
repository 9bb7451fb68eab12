/*
 * Playback settings lookup. getPlayerType ignores its context and always returns STREAM, the only
 * PlayerType.
 */
package com.welvevex.newalbum;

import android.content.Context;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app has no setting for the player type: tracks are always streamed from their source.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
