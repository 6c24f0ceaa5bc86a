/*
 * Runs each save request on the IntentService's worker thread, one at a time. It looks up the
 * registered map, writes it through AudioCacheMap.save with a fresh cancel token, and broadcasts
 * the outcome. onDestroy cancels the token of a save in progress, which makes save() drop its temp
 * file and the request answer CANCELLED.
 */
package com.lantavel.katyperry;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under the request's FILENAME to the app's
 * private file of that name, and answers with the local broadcast AudioCacheSaver.broadcast.SAVED,
 * CANCELLED or ERROR carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;
    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;
    // The cancel token
    private CancelToken cancelToken;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started as a foreground service, so it must show itself at once
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        // Destroying the service cancels a save still running, which then leaves the file as it was
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
        // null when no map is registered under the name, and the answer is then ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            CancelToken token = new CancelTokenImpl();
            // Kept in the field so that onDestroy, on the main thread, can cancel it.
            cancelToken = token;
            try {
                cacheMap.save(this, filename, token);
                // save() returns normally when cancelled, so the token is what tells CANCELLED
                // from SAVED.
                result = token.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bIntent = new Intent("com.lantavel.katyperry.AudioCacheSaver.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME included, let a receiver tell which save this answers.
        bIntent.putExtras(intent);
        broadcastManager.sendBroadcast(bIntent);
    }
}
