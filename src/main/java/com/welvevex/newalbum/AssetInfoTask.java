/*
 * Points a metadata retriever at the region of an asset file that its descriptor marks, and
 * returns the stats that MetadataTask's readStats produces.
 */
package com.welvevex.newalbum;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset track; an unreadable asset gives ListenerStats.none().
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    AssetInfoTask(MetadataInterface.Callback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed is read.
        final AssetFileDescriptor file = files[0];
        try {
            return readStats(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } finally {
            // The descriptor is closed whether readStats returns or throws, and a failure to close
            // is ignored.
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
