package com.welvevex.newalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readStats(retriever);
        } catch (RuntimeException e) {
            return ListenerStats.none();
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
