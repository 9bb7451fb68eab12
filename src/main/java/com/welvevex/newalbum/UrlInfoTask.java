package com.welvevex.newalbum;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track at a URL; an unreachable or unreadable track gives
 * ListenerStats.none().
 */
final class UrlInfoTask extends MetadataTask<String> {

    UrlInfoTask(MetadataInterface.Callback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readStats(retriever);
        } catch (RuntimeException e) {
            return ListenerStats.none();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
