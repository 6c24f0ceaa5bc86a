/*
 * Keeps an in-memory map of downloaded audio items, selected by a cache filename, and drives the
 * downloader, loader, saver and updater services through intents whose results come back as local
 * broadcasts to four inner receivers. Maps live in a static registry keyed by filename, so the
 * loader, the saver and later instances of the service can reach the same object. A download
 * raises a foreground counter and adds its URL to a pending set; each completion path removes the
 * URL, lowers the counter and, at zero, saves the current cache if it changed and removes the
 * notification. Only one file is tracked as saving and one as loading, and a queued filename is
 * loaded once the save in progress reports back. Every status change from a map passes through one
 * listener, which stamps the change time that decides whether a save is needed.
 */
package com.lantavel.katyperry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is reached both by binding, where onBind hands out a ServiceBinder around this
 * instance, and by started intents whose actions onStartCommand dispatches. The CacheHandle
 * getters all delegate to the current cache.
 */
@SuppressWarnings({"WeakerAccess","unused"})
public class AudioCacheService extends Service implements CacheHandle {

    // Capacity passed to every AudioCacheMap this service creates: in the constructor, in onCreate
    // and when switchCache has to make a new map.
    private static final int DEFAULT_CACHE_SIZE = 1024;

    // Filename of the current cache and its key in the registry. An empty value means the unnamed
    // default map from the constructor, which putCache never registers and startSaver never saves.
    private String currentFilename = "";
    // Filename to load after the running save finishes; each saver result starts it and clears it,
    // and startLoader or a matching LOADED broadcast also clears it.
    private String queuedFilename = "";
    // File the saver is writing now. It blocks a second save of the same name, and saver
    // broadcasts for any other name are ignored. It is null until onCreate sets it to "".
    private String savingFilename;
    // File the plain loader is reading now; merge loads never set it. It stops duplicate loads and
    // filters the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
    private String loadingFilename;
    // Map that all item getters and setters delegate to. It is null after onDestroy, so the public
    // getters then return their empty fallbacks and the setters do nothing.
    private AudioCacheMap currentCache;
    // Time of the last status change or completed load, compared with lastSaveTime by
    // hasChangedSinceSave.
    private long lastChangeTime;
    // Static so registered maps outlive a single service instance and can be found by filename. It
    // is created on the first putCache with a usable filename.
    private static Map<String,AudioCacheMap> cacheMaps;
    // Set only when the saver reports SAVED for savingFilename; it starts at 0, so any stamped
    // change counts as unsaved until the first save completes.
    private long lastSaveTime;

    // Obtained in onCreate; every broadcast method and receiver registration goes through it, so
    // none of them may run before onCreate.
    private LocalBroadcastManager broadcastManager;
    // Called after the local STATUS_CHANGE broadcast for each status change, when not null.
    private CacheHandle.Listener listener;
    // Each receiver is null until onCreate registers it and is set back to null in onDestroy, so
    // neither method registers or unregisters one twice.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Used to update the progress notification under the same id the foreground notification uses.
    private NotificationManager notificationManager;
    // Created once by getNotificationBuilder and reused, so progress updates change the one
    // ongoing notification instead of building new ones.
    private NotificationCompat.Builder notificationBuilder;

    // URLs with a download in flight. The set is replaced by null whenever it becomes empty, which
    // is why every reader checks for null first.
    private Set<String> pendingUrls;
    // Counts downloads holding the foreground notification; the receivers clamp it at zero before
    // stopping the foreground state.
    private int foregroundCount;

    /**
     * @return the default cache size
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private void startForegroundNotification(@NonNull Notification foregroundNotification ) {
        // Counts calls to startForeground. It rises once for each download handed to the
        // downloader. Every completion path lowers it, and at zero the cache is saved if changed
        // and the notification is removed.
        foregroundCount += 1;
        // The same notification id is used for every call, so repeated calls replace the one
        // notification; stopForeground(true) in the receivers removes it.
        startForeground(R.id.audio_download_notification, foregroundNotification);
    }

    /**
     * Associate a predefined cache with a filename for use later.
     * Passing a null cache will remove the association.
     *
     * @param filename unique filename or URL
     * @param cache predefined cache
     */
    public static void putCache(@Nullable String filename, @Nullable AudioCacheMap cache) {
        // Null or empty filenames are ignored, so flushing the unnamed default cache with
        // currentFilename "" registers nothing.
        if (filename!=null && filename.length()>0) {
            // The registry is created lazily; a concurrent map suits a static shared between
            // receivers and callers, and the guards above keep null keys out of it.
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    // A null cache removes the association instead of storing null, which
                    // ConcurrentHashMap would reject.
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Get a previously created cache
     *
     * @param filename unique filename or URL
     * @return cache if filename is associated or null if not
     */
    @Nullable
    public static AudioCacheMap getCache(@Nullable String filename) {
        // Returns null for a null or empty name and before any map has been registered.
        return (filename != null && filename.length()>0 && cacheMaps!=null)? cacheMaps.get(filename) : null;
    }

    /**
     * Write record to disk that audio cache file does not exist
     *
     * @param context matching this provides isolation
     * @param audioCacheFilename name of missing file
     */
    private static void markNotFound(@NonNull Context context, @Nullable String audioCacheFilename) {
        // Nothing is recorded for a null or empty name; the flag goes into the private preferences
        // file "AudioCacheService", and this class only ever sets it to true.
        if (audioCacheFilename!=null && audioCacheFilename.length()>0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // The key is the prefix plus the cache name, so a name "a.cache" is stored as
                    // "notfound_a.cache"; apply writes it asynchronously.
                    editor.putBoolean("notfound_" + audioCacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver service for the given cache unless that file is already being saved.
     */
    private void startSaver(@NonNull String filename, @NonNull AudioCacheMap audioCache) {
        // A request for the file already being saved is dropped, not queued, until a saver result
        // resets savingFilename.
        if (filename!=null && filename.length()>0 && audioCache!=null && !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts, so it can be
            // looked up by that name through getCache.
            putCache(filename, audioCache);
            serviceIntent.putExtra("com.lantavel.katyperry.extra.FILENAME", filename);
            // Set before starting the saver so a repeated call is rejected until the SAVED,
            // CANCELLED or ERROR broadcast clears it.
            savingFilename = filename;
            // Started as a foreground service, so on Android 8 and later it may start while the
            // app is in the background.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Makes the cache registered under the filename current, creating and loading it if needed.
     */
    private void switchCache(String audioCacheFilename, boolean flushCurrentToNew) {
        // When the name has no registered map, a fresh empty map takes its place and the loader is
        // started; the loader's LOADED broadcast later calls switchCache again with merge set, and
        // that call finds a registered map.
        AudioCacheMap nextCache = getCache(audioCacheFilename);

        if (nextCache == null) {
            // The fresh map gets the file operation listener through its constructor and the
            // status listener on the next line, so its changes reach broadcasts and
            // lastChangeTime.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), fileOperationListener);
            currentCache.statusListener = statusListener;
            putCache(audioCacheFilename, currentCache);
            startLoader(audioCacheFilename);
        } else {
            // Listeners are attached again because a map from the shared registry may have had
            // them cleared by the onDestroy of an earlier instance.
            nextCache.fileOperationListener = fileOperationListener;
            nextCache.statusListener = statusListener;
            // The old current map is passed to mergeFrom only when the caller asks for it and the
            // two are different objects; for example, moving from the unnamed default to the first
            // named cache, or completing a load.
            if (flushCurrentToNew && currentCache!=null && nextCache!=currentCache) {
                nextCache.mergeFrom(currentCache);
            }
            currentCache = nextCache;
        }
        // Updated in both branches, even while a load is still running, so downloads started from
        // now on are tagged with the new filename.
        currentFilename = audioCacheFilename;
    }

    // Reads the flag written by markNotFound; a null or empty name, or a missing key, gives false.
    private static boolean isMarkedNotFound(@NonNull Context context, @Nullable String filename) {
        boolean notFound = false;
        if (filename != null && filename.length()>0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences!=null) notFound = preferences.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Merges the loaded cache into the current one, then deletes its file and forgets it.
     */
    private boolean removeMergedCache(@NonNull String fromFilename) {
        // Works only for a name other than the current one that has a map in the registry;
        // otherwise it returns false and the LOADED handler sends no broadcast.
        boolean removed = false;
        if (fromFilename!=null && fromFilename.length()>0 && !fromFilename.equals(currentFilename)) {
            AudioCacheMap sourceMap = getCache(fromFilename);
            if (sourceMap != null) {
                    sourceMap.fileOperationListener = fileOperationListener;
                    sourceMap.statusListener = statusListener;
                    // mergeFrom is called on the loaded map with the current map, and the loaded
                    // map then becomes current and is registered under the current filename,
                    // replacing the previous current object.
                    if (sourceMap != currentCache && currentCache != null) {
                        sourceMap.mergeFrom(currentCache);
                    }
                    currentCache = sourceMap;
                    // When currentFilename is empty, putCache ignores this, so the merged map is
                    // held only in currentCache.
                    putCache(currentFilename, currentCache);

                // delete file
                File cacheFile = getFileStreamPath(fromFilename);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // ignore
                        }
                    })).execute(cacheFilePath);
                }

                // Marking the name as missing makes later mergeAndDelete calls for it return early
                // instead of starting the loader again.
                markNotFound(this, fromFilename);
                // The registry entry for the merged file is dropped, so the merged map is
                // reachable only under the current filename.
                if (fromFilename != null && fromFilename.length()>0 && cacheMaps!=null) cacheMaps.remove(fromFilename);
                removed = true;
            }
        }
        return removed;
    }

    // Starts a save only when a status change or load was stamped after the last completed save.
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    // Sent when a ready item's file already exists, so listeners get the path without any
    // download.
    private void broadcastAlreadyInCache(@Nullable String url, @NonNull String path) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.katyperry.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", url);
        intent.putExtra("com.lantavel.katyperry.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // putCache ignores an empty filename, and startSaver does too, so the unnamed default cache is
    // neither registered nor saved here.
    private void flushCurrentCache() {
        putCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    // For example, a change at time 1000 after a save at 900 gives true; with both still 0 the
    // result is false and nothing is saved.
    private boolean hasChangedSinceSave() { return lastChangeTime > lastSaveTime; }

    // The builder uses the "audio_cache" channel that onCreate creates on Android 8 and later; it
    // alerts once, is ongoing and hides the timestamp.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // The name only chooses the target file; the content saved is always the current map.
    private void saveCache(@Nullable String audioCacheFilename) {
        startSaver(audioCacheFilename, currentCache);
    }

    // The set is created on first use; adding a URL that is already pending has no effect.
    private void addPending(@NonNull String url) {
        if (pendingUrls==null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Starts the loader service for the given cache file unless it is already being loaded.
     */
    /* package */ final void startLoader(@Nullable String audioCacheFilename) {
        // A request for the file already loading is skipped, so repeated LOAD_CACHE intents start
        // the loader once until its result clears loadingFilename.
        if (audioCacheFilename!=null && audioCacheFilename.length()>0 && !audioCacheFilename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.lantavel.katyperry.extra.FILENAME", audioCacheFilename);
            loadingFilename = audioCacheFilename;
            // A plain started service, unlike the saver and updater, which are started as
            // foreground services.
            startService(serviceIntent);
            // The file is now loading, so it no longer needs to wait for a save to finish.
            if (audioCacheFilename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    // Like the other item setters, this does nothing while there is no current map, as after
    // onDestroy.
    public final void setItemProgress(@NonNull String key, int progress) {
        if (currentCache!=null) currentCache.setProgress(key, progress);
    }

    // Progress and state go to the map together in one call.
    public final void setItemProgressStatus(@NonNull String key, int progress,
                                      @NonNull CacheItem.CacheState state) {
        if (currentCache!=null) currentCache.setProgressStatus(key, progress, state);
    }

    public final void setItemStatus(@NonNull String key, @NonNull CacheItem.CacheState state) {
        if (currentCache!=null) currentCache.setStatus(key, state);
    }

    /* package */ final void broadcastDownloaded(@Nullable String url, @Nullable String path) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.katyperry.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", url);
        intent.putExtra("com.lantavel.katyperry.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // The flag is also set true on a completed download and false when deleteItem removes the
    // file.
    public final void setItemFlag(@NonNull String key, boolean available) {
        if (currentCache!=null)  currentCache.setFlag(key, available);
    }

    /**
     * Queues a download of the URL into the current cache.
     *
     * @return true if the URL is already pending, already cached or was queued
     */
    public final boolean startDownload(@Nullable String url, boolean overwrite, boolean autoplay,
                                           @Nullable PendingIntent autoplayIntent) {
        // Returns true when the URL is already pending, already cached with its file present, or
        // queued now; false when there is no current map, the URL is empty, or CachePolicy
        // refuses.
        boolean queued;
        if (isPending(url)) {
            queued = true;
        } else {
            queued = false;
            if (currentCache != null && url != null && url.length() > 0) {
                boolean inCacheNow = false;
                String outPath;
                // With overwrite set the ready check is skipped and the file is fetched again; a
                // ready item whose file is missing on disk also falls through to a new download.
                if (!overwrite && currentCache.isReady(url)) {
                    outPath = currentCache.getFilePath(url);
                    File outFile = new File(outPath);
                    inCacheNow = outFile.exists();
                    if (inCacheNow) {
                        // The status is reset to READY even if it already was, before
                        // ALREADY_IN_CACHE is broadcast.
                        currentCache.setStatus(url, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(url, outPath);
                        queued = true;
                    }
                }
                if (!inCacheNow) {
                    // When CachePolicy refuses, nothing is queued and false is returned.
                    if (CachePolicy.isAllowed()) {
                        // QUEUED is set before the downloader starts, which is the state
                        // cancelDownload accepts alongside DOWNLOADING.
                        currentCache.setStatus(url, CacheItem.CacheState.QUEUED);
                        File mediaDir = new File(currentCache.getDirectory());
                        // The result is ignored; the call only creates the directory when it is
                        // missing.
                        mediaDir.mkdirs();

                        // The temporary path is recorded in the map, while the downloader is sent
                        // the final file path as TO_PATH.
                        outPath = currentCache.getTempFilePath(url);
                        currentCache.setTempFilePath(url, outPath);
                        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloadIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", url);
                        downloadIntent.putExtra("com.lantavel.katyperry.extra.TO_PATH", currentCache.getFilePath(url));
                        downloadIntent.putExtra("com.lantavel.katyperry.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache it was started for;
                        // FileDownloaderReceiver compares this with currentFilename to decide
                        // whether to update the current map or hand the result to
                        // AudioCacheUpdater.
                        downloadIntent.putExtra("com.lantavel.katyperry.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloadIntent.putExtra("com.lantavel.katyperry.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY_INTENT", autoplayIntent);
                        downloadIntent.putExtra("com.lantavel.katyperry.extra.OVERWRITE", false);
                        // text/html is passed to the downloader as a MIME type it should not
                        // accept as the file.
                        ArrayList<String> mimeTypesToIgnore = new ArrayList<>();
                        mimeTypesToIgnore.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.lantavel.katyperry.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesToIgnore);
                        Notification foregroundNotification = getNotificationBuilder()
                                .setContentText("").build();
                        // The foreground count rises once per download handed over here, before
                        // the downloader starts, so an early completion broadcast finds the count
                        // already raised.
                        startForegroundNotification(foregroundNotification);
                        startService(downloadIntent);

                        // Once pending, repeated requests for the URL return true at the isPending
                        // check without starting another download.
                        addPending(url);
                        queued = true;
                    }
                }
            }
        }
        return queued;
    }

    /**
     * @return the directory of the current cache or an empty string if there is none
     */
    @NonNull
    public final String getCacheDirectory() {
        // Callers get "" after onDestroy instead of a null reference.
        return currentCache!=null? currentCache.getDirectory() : "";
    }

    /* package */ final void broadcastDeleted(@Nullable String url, @Nullable String path) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.katyperry.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", url);
        intent.putExtra("com.lantavel.katyperry.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.katyperry.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.katyperry.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads the given cache file to merge it into the current cache and delete it afterwards.
     */
    public final void mergeAndDelete(@NonNull String filename) {
        // Skipped for an empty name, a name already marked missing, or the current cache itself.
        // The loader's LOADED reply then goes to removeMergedCache, and FILE_NOT_FOUND marks the
        // name missing; loadingFilename is not set, so this can run alongside a normal load.
        if (filename.length()>0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.lantavel.katyperry.extra.FILENAME", filename);
            serviceIntent.putExtra("com.lantavel.katyperry.extra.MERGE_AND_DELETE", true);
            startService(serviceIntent);
        }
    }

    /* package */ final void broadcastErrorMessage(@Nullable String filename, @Nullable String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.katyperry.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.katyperry.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lantavel.katyperry.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the cache of the given file current.
     *
     * @param newFilename cache file to switch to
     */
    public final void setCurrentFilename(@NonNull String newFilename) {
        // Empty names are ignored. Example: with currentFilename "" and items in the default map,
        // switching to "a.cache" sets merge, so when a.cache is already registered switchCache
        // merges the default into it; otherwise a new map is made and the merge happens when the
        // loader's LOADED broadcast calls switchCache(filename, true).
        if (newFilename.length() > 0) {
            boolean merge = false;
            if (currentCache != null) {
                if (newFilename.equals(currentFilename)) {
                    // already loaded or loading
                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    // new first cache merged with previous default
                    merge = true;
                } else {
                    // for persistence of current in memory
                    flushCurrentCache();
                }
            }
            // When currentCache is null, as after onDestroy, the switch happens without merging or
            // flushing.
            switchCache(newFilename, merge);
        }
    }

    /* package */ final boolean isPending(@Nullable String key) {
        // False for a null key and while no download is pending.
        return pendingUrls!=null && key!=null && pendingUrls.contains(key);
    }

    // Handles saver results only for savingFilename. Each of SAVED, CANCELLED and ERROR frees
    // savingFilename and starts any queued load, but only SAVED advances lastSaveTime.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lantavel.katyperry.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    // Only success stamps the save time; after a cancel or error the change stays
                    // unsaved, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length()>0) {
                        // startLoader clears queuedFilename itself when it starts the file; the
                        // next line also clears it when startLoader skipped a file that was
                        // already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lantavel.katyperry.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    // No save time is recorded, so hasChangedSinceSave keeps its value.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lantavel.katyperry.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // LOADED with the merge flag goes to removeMergedCache; a plain LOADED is applied only when
    // its file is still current, so a load finishing after the user switched away changes nothing.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lantavel.katyperry.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
                if (filename != null && filename.length()>0) {
                    boolean mergeLoad = intent.getBooleanExtra("com.lantavel.katyperry.extra.MERGE_AND_DELETE", false);
                    if (mergeLoad) {
                        if (removeMergedCache(filename) ) {
                            // Only a merge that actually happened marks the cache changed and
                            // announces the load.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If the map now registered under the name is a different object from the
                        // current one, the current one is passed to mergeFrom before being
                        // replaced; if it is the same object, nothing is merged.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        // Stamping the change time after a load makes the next saveIfChanged write
                        // the cache back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.lantavel.katyperry.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
                // Only the file being loaded is announced as cancelled; merge loads never match
                // because they do not set loadingFilename.
                if (filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lantavel.katyperry.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
                boolean mergeLoad = intent.getBooleanExtra("com.lantavel.katyperry.extra.MERGE_AND_DELETE", false);
                if (mergeLoad) {
                    // A missing merge source is recorded so mergeAndDelete will not request it
                    // again; markNotFound ignores a null name.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lantavel.katyperry.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
                boolean mergeLoad = intent.getBooleanExtra("com.lantavel.katyperry.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are ignored without any broadcast.
                if (!mergeLoad && filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives results of the cache updater service for downloads made for other caches.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A SAVED for a pending URL does the same cleanup as a completed foreground download;
            // for a URL that is not pending only DOWNLOADED is broadcast, because the foreground
            // count was never raised for it here.
            if ("com.lantavel.katyperry.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.lantavel.katyperry.extra.KEY");
                if (url!=null && url.length()>0) {
                    String path = intent.getStringExtra("com.lantavel.katyperry.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.lantavel.katyperry.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // The autoplay PendingIntent is sent once the updater has recorded the
                        // file; a cancelled PendingIntent is ignored.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.katyperry.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    if (isPending(url)) {
                        // remove from set of pending downloads
                        if (pendingUrls != null) {
                            // Emptying the set replaces it with null, which isPending treats as
                            // nothing pending.
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        broadcastDownloaded(url, path);

                        // count downloads so service may stop when ALL are complete
                        foregroundCount -= 1;
                        // Clamped so extra completion broadcasts cannot drive the count negative;
                        // at zero the current cache is saved if changed and the notification is
                        // removed while the service keeps running.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.lantavel.katyperry.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.lantavel.katyperry.extra.KEY");
                // Only pending URLs are handled, so a cancel for a download already accounted for
                // does not lower the count twice.
                if (url!=null && url.length()>0 && isPending(url)) {
                    // remove from set of pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lantavel.katyperry.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.lantavel.katyperry.extra.KEY");
                // No error broadcast is sent here; only the pending set and the foreground count
                // are updated.
                if (url!=null && url.length()>0 && isPending(url)) {

                    // remove from set of pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    // count downloads so service may stop when ALL are complete
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the file downloader's broadcasts and updates the cache, notification and pending downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String filename;
            boolean foreground;
            boolean pending;
            String action = intent.getAction();
            filename = intent.getStringExtra("com.lantavel.katyperry.extra.AUDIO_CACHE_FILENAME");
            // A broadcast counts as foreground when its download was tagged with the current
            // filename. For example, a download started under "a.cache" after a switch to
            // "b.cache" is not foreground and is handled only when the current map's isDownloaded
            // returns true for the URL.
            foreground = filename!=null && filename.equals(currentFilename);

            if ("com.lantavel.katyperry.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.lantavel.katyperry.extra.FROM_URI");
                // Marks the item DOWNLOADING and adds the URL to the pending set again, which has
                // no effect for a URL already there; the foreground count is not raised here.
                if (url != null && url.length() > 0 && (foreground || currentCache.isDownloaded(url))) {
                    String path = intent.getStringExtra("com.lantavel.katyperry.extra.TO_PATH");
                    currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    addPending(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.lantavel.katyperry.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.lantavel.katyperry.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.lantavel.katyperry.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.lantavel.katyperry.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // The available flag is set before the DOWNLOADED status, so anything reacting
                    // to that status already sees the flag.
                    if (foreground || currentCache.isDownloaded(url)) {
                        String path = intent.getStringExtra("com.lantavel.katyperry.extra.TO_PATH");
                        currentCache.setFlag(url, true);
                        currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.lantavel.katyperry.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.katyperry.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Computed before the URL is removed from the pending set below, because
                        // afterwards isPending would always be false.
                        pending = foreground || isPending(url);

                        // remove from set of pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);

                        // Only foreground or pending downloads lower the count, matching the raise
                        // made when startDownload handed them to the downloader.
                        if (pending) {
                            // count downloads so service may stop when ALL are complete
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download made for another cache is passed to AudioCacheUpdater with the
                    // downloader's extras plus the cache name, key and path; its SAVED reply
                    // reaches AudioCacheUpdaterReceiver.
                    if (!foreground) {
                        // let the updater service record the download in the cache it was made for
                        String path = intent.getStringExtra("com.lantavel.katyperry.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.lantavel.katyperry.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying all extras passes the AUTOPLAY flag and AUTOPLAY_INTENT on
                            // to the updater.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.lantavel.katyperry.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.lantavel.katyperry.extra.KEY", url);
                            updateIntent.putExtra("com.lantavel.katyperry.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.lantavel.katyperry.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.lantavel.katyperry.extra.FROM_URI");
                if (url != null && url.length() > 0 && (foreground || currentCache.isDownloaded(url))) {
                    // Missing byte counts default to 0.
                    long bytes = intent.getLongExtra("com.lantavel.katyperry.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lantavel.katyperry.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.lantavel.katyperry.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Keeps only the last path segment for the notification text, trying '/'
                        // first and then '\'; for example, "/data/media/song.mp3" gives
                        // "song.mp3", and a path with no separator is shown whole.
                        int separatorIndex = path.lastIndexOf('/');
                        if (separatorIndex < 0) separatorIndex = path.lastIndexOf('\\');
                        fileName = separatorIndex >= 0 ? path.substring(separatorIndex + 1) : path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    // Uses the foreground notification's id, so the progress bar updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.lantavel.katyperry.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.lantavel.katyperry.extra.FROM_URI");
                if (url != null && url.length() > 0 && (foreground || currentCache.isDownloaded(url))) {
                    // No broadcast is sent for a cancel; listeners see only the status change.
                    currentCache.setStatus(url, CacheItem.CacheState.CANCELLED);

                    // Unlike DOWNLOADED, the URL leaves the pending set only inside the pending
                    // branch.
                    pending = foreground || isPending(url);
                    if (pending) {
                        // remove from set of pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lantavel.katyperry.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.lantavel.katyperry.extra.FROM_URI");
                if (url != null && url.length() > 0 && (foreground || currentCache.isDownloaded(url))) {
                    currentCache.setStatus(url, CacheItem.CacheState.ERROR);
                    // A non-empty message is sent in the FILE extra of the ERROR broadcast;
                    // otherwise broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.lantavel.katyperry.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lantavel.katyperry.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lantavel.katyperry.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    pending = foreground || isPending(url);
                    if (pending) {
                        // remove from set of pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set on the current and background caches to relay their status changes.
     */
    private CacheHandle.Listener statusListener = new CacheHandle.Listener() {

        @Override
        public void onStatusChanged(@NonNull String key, @NonNull CacheItem.CacheState state) {

            // Every status change stamps the time, which makes hasChangedSinceSave true until the
            // next completed save.
            lastChangeTime = System.currentTimeMillis();

            // inform receivers of change local to this object
            broadcastStatus(key, state);

            // inform the registered listener
            if (listener != null) listener.onStatusChanged(key, state);
        }
    };

    // The state is sent as its enum name, so receivers compare it by name.
    private void broadcastStatus(@Nullable String key, @NonNull CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.katyperry.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.katyperry.extra.STATUS", state.name());
        intent.putExtra("com.lantavel.katyperry.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Tells receivers that a cached file was deleted or could not be deleted.
     */
    private AudioCacheMap.FileOperationListener fileOperationListener = new AudioCacheMap.FileOperationListener() {

        @Override
        public void onFileDeleted(@NonNull String key, @NonNull String path, boolean success) {
            // A failed removal is reported as an error message containing the path instead of a
            // DELETED broadcast.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Constructor.
     */
    public AudioCacheService() {
        super();
        // Instance field initializers run before this constructor body, so fileOperationListener
        // is already set; the status listener is attached in onCreate.
        currentCache = new AudioCacheMap(getDefaultCacheSize(), fileOperationListener);
    }

    // Sent only after the saver confirms the file matching savingFilename.
    private void broadcastSaved(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.katyperry.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.katyperry.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /* package */ final void broadcastLoaded(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.katyperry.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.katyperry.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastCancelled(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.katyperry.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.katyperry.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Downloads without overwriting, without autoplay and without an autoplay intent.
    public final boolean downloadFile(@Nullable String url) { return startDownload(url, false, false, null); }

    /**
     * Asks the file downloader to cancel a queued or running download.
     */
    public final void cancelDownload(@Nullable String url) {
        // Only QUEUED or DOWNLOADING items are cancelled; the status changes later, when the
        // downloader broadcasts CANCELLED.
        if (currentCache!=null && url!=null && url.length()>0) {
            CacheItem.CacheState state = currentCache.getStatus(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.lantavel.katyperry.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", url);
                intent.putExtra("com.lantavel.katyperry.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lantavel.katyperry.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file of a ready item and resets the item.
     *
     * @return true if the item was ready in the cache
     */
    public final boolean deleteItem(@Nullable String url) {
        // Requires CachePolicy to allow it and the item to be ready. It returns true as soon as
        // the item qualifies; the result of the file removal arrives later through the callback.
        boolean deleted;
        if (currentCache!=null && url!=null && url.length()>0
                && CachePolicy.isAllowed() && currentCache.isReady(url)) {
            deleted = true;

            String path = currentCache.getFilePath(url);
            if (path!=null && path.length()>0) {
                File file = new File(path);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // On success the item is reset to not available but READY and DELETED
                            // is broadcast; on failure an error message with the path is sent.
                            if (deleted) {
                                currentCache.setFlag(url, false);
                                currentCache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path); // only if actually deleted
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                } else {
                    // The file is already gone, so the item is reset at once without a DELETED
                    // broadcast.
                    currentCache.setFlag(url, false);
                    currentCache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
        } else {
            deleted = false;
        }
        return deleted;
    }

    @Override
    @NonNull
    public final CacheItem getItem(@NonNull String key) {
        // After onDestroy there is no current map, so an empty item is returned instead of null.
        return (currentCache!=null? currentCache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final boolean isDownloaded(@NonNull String key) {
        // False when there is no current map.
        return (currentCache!=null? currentCache.isDownloaded(key) : false);
    }

    @Override
    public final boolean isReady(@NonNull String key) {
        // False when there is no current map.
        return (currentCache!=null? currentCache.isReady(key) : false);
    }

    @Override
    public final String getFilePath(@NonNull String key) {
        // "" when there is no current map.
        return (currentCache!=null? currentCache.getFilePath(key) : "");
    }

    @Override
    public final String getFileName(@NonNull String key) {
        // "" when there is no current map.
        return (currentCache!=null? currentCache.getFileName(key) : "");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later require a channel before notifications can be posted; this one is
        // low importance, hidden on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, then attaches the
        // status listener that the constructor could not.
        if (currentCache==null || currentCache==AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileOperationListener);
        currentCache.statusListener = statusListener;

        // The null checks keep each receiver from being registered twice; each filter lists
        // exactly the actions its receiver handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.katyperry.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lantavel.katyperry.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lantavel.katyperry.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lantavel.katyperry.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.katyperry.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.katyperry.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lantavel.katyperry.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lantavel.katyperry.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the saving name so no stale save blocks startSaver.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.katyperry.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lantavel.katyperry.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lantavel.katyperry.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.katyperry.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the loading name so no stale load blocks startLoader.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.katyperry.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lantavel.katyperry.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lantavel.katyperry.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    // Returning true makes Android call onRebind, instead of onBind again, when a client binds
    // later.
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast can reach them after currentCache is
        // set to null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves before currentCache is cleared, because startSaver reads the current map.
        saveIfChanged();

        // remove references to this object remaining after this object is destroyed
        if (currentCache != null) {
            // The map may stay in the static registry, so its listeners are cleared to drop their
            // references to this destroyed service.
            currentCache.statusListener = null;
            currentCache.fileOperationListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Dispatches on the intent's action; START and SET_ITEM do nothing beyond starting the
    // service.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lantavel.katyperry.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.lantavel.katyperry.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current filename, if any; with
            // ONLY_IF_CHANGED set, the save happens only when hasChangedSinceSave is true.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lantavel.katyperry.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) saveCache(filename);
        } else if (action.equals("com.lantavel.katyperry.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lantavel.katyperry.extra.FILENAME");
            // The same fallback to the current filename applies; startLoader ignores an empty name
            // and a file already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.lantavel.katyperry.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.lantavel.katyperry.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.lantavel.katyperry.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lantavel.katyperry.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lantavel.katyperry.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.katyperry.extra.AUTOPLAY_INTENT");
            // Missing extras default to no overwrite, no autoplay and a null autoplay intent.
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lantavel.katyperry.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.lantavel.katyperry.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY tells Android not to restart the service after it is killed unless a
        // new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
