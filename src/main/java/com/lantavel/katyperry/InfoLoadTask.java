/*
 * Supplies the shared tail of the info tasks. Subclasses do the lookup in doInBackground, and
 * onPostExecute passes the result to the handler on the main thread. readTags and release are
 * helpers for subclasses that use a MediaMetadataRetriever.
 */
package com.lantavel.katyperry;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Gets a track's info in the background and hands it to an InfoHandler on the main thread. A
 * task that finds nothing hands on DownloadResult.empty(); a cancelled task hands on nothing.
 */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, DownloadResult> {

    public interface InfoHandler {
        void onComplete(DownloadResult result);

        /** A lookup that failed: RemoteInfoTask hands on the stream's uri and -1 before empty(). */
        default void onError(String message, int code) {
        }
    }

    protected final InfoHandler handler;

    protected InfoLoadTask(InfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // Not called for a cancelled task, since AsyncTask calls onCancelled in its place.
        handler.onComplete(result);
    }

    /** The tags of the retriever's data source; empty() without any. */
    protected static DownloadResult readTags(MediaMetadataRetriever retriever) {
        DownloadResult result = new DownloadResult();
        result.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Example: a track tagged only with year "2001" gives the description "2001" and keeps its
        // result; a track with no tags gives the shared empty() instance.
        return result.getDescription().length() > 0 ? result : DownloadResult.empty();
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "" so that getDescription() skips it; values are trimmed of
        // surrounding spaces.
        return value != null ? value.trim() : "";
    }
}
