/*
 * Runs download requests one at a time on the IntentService worker thread. Cancel requests are
 * recorded on the main thread in a concurrent map, and the worker polls that map after every
 * buffer it writes. A request streams the response into a .part file and broadcasts DOWNLOADING
 * once the status and content type pass, and PROGRESS about every 64 KiB. It then renames the file
 * and sends DOWNLOADED, or deletes the part file and sends CANCELLED or ERROR.
 */
package com.lantavel.katyperry;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP, one after another, for AudioCacheService. A request carries the URL
 * (FROM_URI), the file to write (TO_PATH), the Accept header and the MIME types to refuse. Each
 * answer is a local broadcast FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR with the request's extras. The action CANCEL cancels the downloads of its URL
 * that were asked for no later than its TIMESTAMP, whether running or still queued.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    // For each URL, the time of the last cancel asked for it
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, since the worker thread is busy with the running download
        if (intent != null && "com.lantavel.katyperry.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.lantavel.katyperry.extra.FROM_URI");
            // A cancel without TIMESTAMP stores Long.MAX_VALUE, which is at or after every
            // request's timestamp, so it matches every download of that URL, including ones asked
            // for later; a newer cancel replaces an older one.
            if (url != null) cancelTimes.put(url, intent.getLongExtra("com.lantavel.katyperry.extra.TIMESTAMP", Long.MAX_VALUE));
        }
        // The CANCEL intent is still passed on and queued, so onHandleIntent receives it too and
        // skips it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a cancel stored at 1000 cancels requests stamped 900 or 1000 but not 1100; with no
     * cancel stored for the URL, nothing is cancelled.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent answer(Intent request, String result) {
        Intent bIntent = new Intent("com.lantavel.katyperry.FileDownloader.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match each answer to its request by
        // FROM_URI, TO_PATH and TIMESTAMP.
        bIntent.putExtras(request);
        return bIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL request has no more to do here
        if (intent == null || intent.getAction() != null) return;
        String url = intent.getStringExtra("com.lantavel.katyperry.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.lantavel.katyperry.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any cancel recorded for its URL applies to
        // it.
        long timestamp = intent.getLongExtra("com.lantavel.katyperry.extra.TIMESTAMP", 0);
        if (url == null || toPath == null) {
            broadcastManager.sendBroadcast(answer(intent, "ERROR")
                    .putExtra("com.lantavel.katyperry.extra.ERROR_MESSAGE", "No URL or path to download"));
            return;
        }
        // The file is written beside its final path and moved there once complete, so that a
        // failed or cancelled download leaves no file behind.
        File partFile = new File(toPath + ".part");
        // Checked before connecting, so a request cancelled while it was still queued opens no
        // connection and goes straight to CANCELLED.
        boolean cancelled = isCancelled(url, timestamp);
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                String accept = intent.getStringExtra("com.lantavel.katyperry.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                // Only 200 passes; any other status, such as 206 or 404, becomes an ERROR
                // broadcast through the catch below.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + responseCode + " for " + url);
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lantavel.katyperry.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg"
                // before the lookup, so the entries in the list must be lower case.
                if (contentType != null && unacceptable != null
                        && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + contentType + " for " + url);
                }
                // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
                long total = connection.getContentLength();
                broadcastManager.sendBroadcast(answer(intent, "DOWNLOADING"));

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long reportedBytes = 0;
                    int count;
                    // The cancel flag is tested before each read, so a recorded cancel stops the
                    // copy at the next turn of the loop.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // A report goes out once at least 64 KiB have arrived since the last one:
                        // with full 8 KiB reads, at 65536 bytes, then 131072, and so on, so a file
                        // under 64 KiB sends no PROGRESS.
                        if (bytes - reportedBytes >= 65536) {
                            reportedBytes = bytes;
                            broadcastManager.sendBroadcast(answer(intent, "PROGRESS")
                                    .putExtra("com.lantavel.katyperry.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.lantavel.katyperry.extra.TOTAL_BYTES", total));
                        }
                        cancelled = isCancelled(url, timestamp);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            // A cancel noticed during the copy leaves the loop early, and the partial file is
            // dropped rather than moved.
            if (cancelled) {
                partFile.delete();
                broadcastManager.sendBroadcast(answer(intent, "CANCELLED"));
            } else {
                File toFile = new File(toPath);
                // Any earlier file at the final path is removed first; if the rename still fails,
                // the catch deletes the part file and reports ERROR.
                toFile.delete();
                if (!partFile.renameTo(toFile)) throw new IOException("Unable to move the download to " + toPath);
                broadcastManager.sendBroadcast(answer(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            partFile.delete();
            broadcastManager.sendBroadcast(answer(intent, "ERROR")
                    .putExtra("com.lantavel.katyperry.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            // Runs on every path, including cancel and error; connection is still null when the
            // request was cancelled before connecting.
            if (connection != null) connection.disconnect();
        }
    }
}
