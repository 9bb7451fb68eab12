/*
 * Callback contract between a background track-info lookup and the code that started it.
 */
package com.welvevex.newalbum;

/**
 * How a track-info lookup reports back: once, with its result or that it was cancelled.
 */
interface MetadataInterface {

    interface Callback {
        void onDone(ListenerStats stats);

        void onCancelled();
    }
}
