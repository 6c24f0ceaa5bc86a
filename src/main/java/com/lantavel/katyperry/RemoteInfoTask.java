/*
 * doInBackground works off the main thread: it derives the status page address from the stream
 * address, fetches a bounded amount of the page and parses its seven fields into a DownloadResult.
 * Every failure along the way becomes DownloadResult.empty(). onPostExecute then reports that
 * failure to the handler before handing the result on to InfoLoadTask. The uri field carries the
 * stream address from the first step to the second.
 */
package com.lantavel.katyperry;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status from the Shoutcast status page "/7.html" of the stream's
 * server. Its body is one line, "current listeners,stream status (1 = online),peak listeners,
 * max listeners,unique listeners,bitrate,song title", usually wrapped in HTML tags.
 */
public class RemoteInfoTask extends InfoLoadTask<String> {
    private static final int TIMEOUT_MS = 15000;
    /** The page is a single line; anything longer is not a status page. */
    private static final int MAX_PAGE_BYTES = 8192;
    /** The stream asked about. */
    private String uri;

    public RemoteInfoTask(InfoHandler handler) {
        super(handler);
    }

    /** Gets the status of the stream at urls[0]; empty() when it cannot be had. */
    @Override
    protected DownloadResult doInBackground(String... urls) {
        uri = urls[0];
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers give the page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return DownloadResult.empty();
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return DownloadResult.empty();
        }
    }

    /** Without a status page the handler's onError gets the stream's uri and -1 first. */
    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == DownloadResult.empty()) {
            handler.onError(uri, -1);
        }
        super.onPostExecute(result);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // The size cap is checked before each read, so up to MAX_PAGE_BYTES + 1023 bytes may be
        // kept; the loop also stops at end of stream.
        while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    private static DownloadResult parse(String page) {
        // Html.fromHtml strips the tags and decodes entities, and the limit of 7 keeps commas
        // inside the song title: "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length < 7) {
            return DownloadResult.empty();
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            // Kept as the raw number, 1 when online.
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return DownloadResult.empty();
        }
        result.title = fields[6].trim();
        return result;
    }
}
