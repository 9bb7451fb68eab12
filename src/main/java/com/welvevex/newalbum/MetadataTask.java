/*
 * Base for background lookups that produce ListenerStats. A subclass supplies doInBackground, and
 * its result or a cancellation goes to the one callback fixed at construction. readStats is a
 * helper for the worker thread: it reads a local or remote track through MediaMetadataRetriever.
 */
package com.welvevex.newalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A running track-info lookup. It works in the background and calls its callback once on the UI
 * thread: onDone with the result, or onCancelled after cancel(true).
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ListenerStats> {
    private final MetadataInterface.Callback callback;

    MetadataTask(MetadataInterface.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        callback.onDone(stats);
    }

    @Override
    protected void onCancelled(ListenerStats stats) {
        callback.onCancelled();
    }

    /** Points a retriever at the track. */
    interface DataSource {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * The title and bitrate (kbit/s) a retriever finds in the track; an unreadable track gives
     * ListenerStats.none().
     */
    static ListenerStats readStats(DataSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The retriever gives bits per second, so "128000" becomes 128. A missing bitrate
            // gives 0, and a non-numeric one throws NumberFormatException, which is caught below.
            return new ListenerStats(0, 0, 0, 0, 0, (bitrate != null) ? Integer.parseInt(bitrate) / 1000 : 0,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // Covers both a data source the retriever rejects and a bitrate that does not parse.
            return ListenerStats.none();
        } finally {
            try {
                // Runs on every path so the native retriever is released; its IOException is
                // ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
