/*
 * Gates cache use on the external storage state alone. Read-only, unmounted and removed media all
 * count as not allowed.
 */
package com.lantavel.katyperry;

import android.os.Environment;

/**
 * Decides whether the download cache may be used.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * @return true if external storage, which holds the cache folder, is mounted and writable
     */
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
