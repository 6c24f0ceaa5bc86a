/*
 * Background task that points a MediaMetadataRetriever at the bytes an AssetFileDescriptor covers
 * and returns what readTags, inherited from InfoLoadTask, builds from them.
 */
package com.lantavel.katyperry;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored as an (uncompressed) asset; the descriptor is closed after.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoHandler handler) {
        super(handler);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor covers a file that holds many assets, so the offset and length
            // pick out this asset's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that the retriever rejects yields the empty result instead of an exception
            // on the worker thread.
            return DownloadResult.empty();
        } finally {
            // Runs on success and on failure alike, so the retriever and the descriptor are both
            // released on every call.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more can be done with it.
            }
        }
    }
}
