/*
 * Background task that points the inherited stats reader at the first URL with an empty header map
 * and returns whatever that reader produces.
 */
package com.welvevex.newalbum;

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
    protected ListenerStats doInBackground(final String... uris) {
        return readStats(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }
}
