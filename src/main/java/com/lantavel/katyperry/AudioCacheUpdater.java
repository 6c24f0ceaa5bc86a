/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker. It finds the cache
 * map (the registered one, or else one loaded from its file into a new map, which stays empty when
 * there is no file), sets the item's available flag and DOWNLOADED state, and saves the whole map
 * back. A single cancel token serves both the load and the save, and onDestroy cancels it.
 */
package com.lantavel.katyperry;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one. For the action
 * SET_DOWNLOADED it marks the item KEY of the cache file AUDIO_CACHE_FILENAME as downloaded, taking
 * the map registered with AudioCacheService or else loading the file, and saves the file. It
 * answers with the local broadcast AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR carrying
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;
    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;
    // The cancel token
    private CancelToken cancelToken;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lantavel.katyperry.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lantavel.katyperry.extra.KEY");
        String result = "ERROR";
        // A wrong action, or a missing or empty filename or key, skips all the work and answers
        // ERROR.
        if ("com.lantavel.katyperry.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            CancelToken token = new CancelTokenImpl();
            cancelToken = token;
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null) {
                    // A map made here has the default size and no file listener, so when its load
                    // or update evicts items, their files are deleted without anyone being told.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        cacheMap.load(this, filename, token);
                    } catch (FileNotFoundException e) {
                        // the cache has no file yet; it is made by the save below
                    }
                }
                // The flag is set before the state, so a status listener that reads the item finds
                // it already available; both calls create the item if the key is new.
                cacheMap.setFlag(key, true);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Because the token is shared, a cancel during the load also makes this save
                // discard its temp file and leave the file as it was.
                cacheMap.save(this, filename, token);
                result = token.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                // Any load or save error leaves the result at ERROR.
                e.printStackTrace();
            }
        }
        Intent bIntent = new Intent("com.lantavel.katyperry.AudioCacheUpdater.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtras(intent);
        broadcastManager.sendBroadcast(bIntent);
    }
}
