/*
 * Declares what callers may ask the cache about one key: its entry, whether the entry exists or
 * has its file, and where the file lies. Listener carries state changes for a key to whoever
 * registers one.
 */
package com.lantavel.katyperry;

import android.support.annotation.NonNull;

/**
 * Read access to the download cache, keyed by the URL of each audio file.
 */
public interface CacheHandle {

    /**
     * Told when the state of a cached item changes.
     */
    interface Listener {
        void onStatusChanged(@NonNull String key, @NonNull CacheItem.CacheState state);
    }

    @NonNull
    CacheItem getItem(@NonNull String key);

    /** @return true if the cache holds an item for the key, in whatever state */
    boolean isDownloaded(@NonNull String key);

    /** @return true if the item's file has been downloaded */
    boolean isReady(@NonNull String key);

    String getFilePath(@NonNull String key);

    String getFileName(@NonNull String key);
}
