package com.lantavel.katyperry;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;
    // The cancel token
    private CancelToken cancelToken;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel
        if (cancelToken != null) {
            // Destroying the service cancels a load still running so that it stops early.
            cancelToken.cancel();
            cancelToken = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Retrieve the filename from the intent
        String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
        // If the track loads OK, this will be non-null
        AudioCacheMap cacheMap;
        // Check that the filename is valid
        if (filename != null && filename.length() > 0) {
            // Cancel is possible
            CancelToken token = new CancelTokenImpl();
            cancelToken = token;
            // A new token is made per request, so a cancel only affects the load running at that
            // moment. The load reads its own token, since onDestroy clears the field.
            try {
                // Instantiate a new cache map
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Load the track data
                cacheMap.load(this, filename, token);
                // If cancelled when loading
                if (token.isCancelled()) {
                    // Create a broadcast Intent to indicate that the load was cancelled
                    Intent bIntent = new Intent();
                    // The broadcast should have a specific action and category
                    bIntent.setAction("com.lantavel.katyperry.AudioCacheLoader.broadcast.CANCELLED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // All request extras are copied so that receivers can match the broadcast
                        // to their own request.
                        bIntent.putExtras(intent.getExtras());
                    }
                    // The filename is the important data to be passed on
                    bIntent.putExtra("com.lantavel.katyperry.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bIntent);
                    // Cancel processed
                    return;
                }
                // Put the fully loaded cache map into the cache
                AudioCacheService.putCache(filename, cacheMap);
                // Create a broadcast Intent to indicate that the track was loaded
                Intent bIntent = new Intent();
                // The broadcast should have a specific action and category
                bIntent.setAction("com.lantavel.katyperry.AudioCacheLoader.broadcast.LOADED");
                // Only reached when the load finished and was not cancelled, so the cache never
                // holds a partly loaded map.
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bIntent.putExtras(intent.getExtras());
                }
                // Raise the broadcast
                broadcastManager.sendBroadcast(bIntent);
                // Cache load processed
                return;
            } catch (FileNotFoundException e) {
                // Create a broadcast Intent to indicate that the file was not found
                Intent bIntent = new Intent();
                // The broadcast should have a specific action and category
                bIntent.setAction("com.lantavel.katyperry.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                // This catch must stay before the IOException one because FileNotFoundException is
                // a subclass; otherwise a missing file would end in ERROR.
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bIntent.putExtras(intent.getExtras());
                }
                // Raise the broadcast
                broadcastManager.sendBroadcast(bIntent);
                // File not found processed
                return;
            } catch (IOException e) {
                // Could not create AudioCacheMap
                e.printStackTrace();
            }
        }
        // If we get here, there was an error loading the audio track
        // Create a broadcast Intent to indicate that the load failed
        Intent bIntent = new Intent();
        // The broadcast should have a specific action and category
        bIntent.setAction("com.lantavel.katyperry.AudioCacheLoader.broadcast.ERROR");
        // Reached for a missing or empty filename and for any IOException other than file not
        // found.
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bIntent.putExtras(intent.getExtras());
        }
        // Raise the broadcast
        broadcastManager.sendBroadcast(bIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel has come asynchronously outside the onHandleIntent method - so trigger the cancel token
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent takes one intent at
            // a time on a worker thread, so a running load would only see the cancel after it
            // finished. The CANCEL intent is still queued, and without a filename extra it ends at
            // the ERROR broadcast.
            if (action != null && action.equals("com.lantavel.katyperry.AudioCacheLoader.action.CANCEL")) {
                // Set the cancellation token
                if (cancelToken != null) {
                    cancelToken.cancel();
                }
                // Done processing
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
