/*
 * Value holder for a stream's listener counts, bitrate and current song title, as a stats lookup
 * fills them in. The shared NONE instance has all counts zero and an empty title, and it marks an
 * absent result.
 */
package com.welvevex.newalbum;

/**
 * Listener figures of a live stream, as its server's stats page reports them. none() is the
 * one result that stands for "no stats" and is compared by identity.
 */
final class ListenerStats {
    /**
     * Callers test for this object by identity. Another instance with the same zeros does not
     * count as none().
     */
    private static final ListenerStats NONE = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    ListenerStats(int status, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title becomes empty, so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    String getSongTitle() {
        return songTitle;
    }

    static ListenerStats none() {
        return NONE;
    }
}
