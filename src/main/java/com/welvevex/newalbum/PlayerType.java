/*
 * Playback mode enum; STREAM is its only value.
 */
package com.welvevex.newalbum;

/**
 * How tracks are played: STREAM plays them straight from their source.
 */
public enum PlayerType {
    STREAM
}
