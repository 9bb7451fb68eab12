/*
 * Mutable holder for a track's artist, album and year, each null until assigned.
 */
package com.welvevex.newalbum;

/**
 * A track's artist, album and year as its playlist gives them.
 */
final class PlaylistInfo {
    public String artist, album, year;
}
