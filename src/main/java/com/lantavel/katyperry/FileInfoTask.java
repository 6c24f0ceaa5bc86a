/*
 * Feeds one path or URL to a MediaMetadataRetriever on the AsyncTask thread, and InfoLoadTask
 * hands the tags to the handler. Every failure ends as DownloadResult.empty().
 */
package com.lantavel.katyperry;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
public class FileInfoTask extends InfoLoadTask<String> {

    public FileInfoTask(InfoHandler handler) {
        super(handler);
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                // The two-argument form takes request headers and is the one used for network
                // sources; the empty map sends none.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Bad or unreachable sources show up as runtime exceptions such as
            // IllegalArgumentException, and all of them end here as empty().
            return DownloadResult.empty();
        } finally {
            release(retriever);
        }
    }
}
