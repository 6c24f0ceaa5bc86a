/*
 * Holds one cached track's changeable state as public fields that callers read and write directly.
 * The fields are its download or playback state, whether the file exists, its file name, a
 * playback position and a temporary download path.
 */
package com.lantavel.katyperry;

/**
 * One entry of the download cache.
 */
public class CacheItem {

    // The last four tell how the player is using the item's track.
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
            PLAYING, STREAMING, STOPPED, PAUSED }

    public CacheState state = CacheState.READY;
    // Whether the file has been downloaded into the cache folder.
    public boolean available;
    // Name of the file in the cache folder.
    public String filename;
    // Playback position in the file.
    public int progress;
    // Where a download in progress writes; not saved with the cache.
    public String tempFilePath;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    /**
     * @return a new item that is in no cache
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
