/*
 * Keeps, per audio URL, a record of its download (file name, state, progress, temp path, whether
 * the file is there) in a size-bounded map ordered by use, so going past the limit drops the least
 * recently used record and deletes its file through a FileDeleteTask. Every read and write of the
 * map goes through this object's lock, while the listeners are told outside it. The setters create
 * an item on demand through item(), and the getters never add one. load() and save() move the map
 * to and from an app-private file as a count followed by one fixed-format record per item, and
 * save() writes a temp file first and then renames it over the old one.
 */
package com.lantavel.katyperry;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: an item for each audio file, keyed by its URL. It holds at most maxSize
 * items; when a new one comes past that, the item used longest ago is dropped and its file is
 * deleted. The map is saved to and loaded from the app's private files. Its methods may be called
 * from the services' worker threads.
 */
public class AudioCacheMap {

    /**
     * Told whether the file of a dropped item was deleted.
     */
    public interface FileOperationListener {
        void onFileDeleted(@NonNull String key, @NonNull String path, boolean success);
    }

    /**
     * With maxSize 0, every item put into this map is dropped again at once, since
     * removeEldestEntry sees size 1 > 0, so it stays empty; it has no file listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * May be null; it is read anew for each deletion, so it can be set after construction.
     */
    public FileOperationListener fileOperationListener;
    /**
     * Told by setStatus only of real state changes; may be null.
     */
    public CacheHandle.Listener statusListener;

    /**
     * Guarded by this object's lock; in an access-ordered LinkedHashMap even get() reorders the
     * entries, so reads need the lock too.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, FileOperationListener fileOperationListener) {
        this.fileOperationListener = fileOperationListener;
        // In order of use, so the eldest entry is the one used longest ago.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after each insertion: with maxSize 3, a fourth put makes size 4 >
                // 3 and the least recently used entry goes. Its file is deleted only when the item
                // is marked available; an item not marked available loses just its record.
                boolean full = size() > maxSize;
                if (full && eldest.getValue().available) {
                    deleteFile(eldest.getKey(), new File(getDirectory(), eldest.getValue().filename).getPath());
                }
                return full;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // Only an existing file is handed to FileDeleteTask; a missing one is skipped without
        // telling the listener.
        if (new File(path).exists()) {
            (new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean deleted) {
                    // The listener field is read when the task reports, not when the deletion was
                    // started.
                    if (fileOperationListener != null) fileOperationListener.onFileDeleted(key, path, deleted);
                }
            })).execute(path);
        }
    }

    private CacheItem item(String key) {
        // Callers hold the lock; a new item is named by nameOf, and inserting it can evict another
        // item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(nameOf(key));
            items.put(key, item);
        }
        return item;
    }

    // The last segment of the URL's path after the URL's hash, so that each URL has a file of its
    // own, and a bare file name gives itself.
    private static String nameOf(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        String hash = Integer.toHexString(key.hashCode());
        // For a URL ending /a/song.mp3 the result is the key's hex hash, an underscore and
        // song.mp3. For the bare key song.mp3 the last segment equals the key, so it is kept as it
        // is. A URL with no path segment gets the hash alone.
        return name == null || name.length() == 0 ? hash : name.equals(key) ? name : hash + "_" + name;
    }

    /**
     * @return the folder that holds the downloaded files: the app's music folder on external storage
     */
    @NonNull
    public String getDirectory() {
        // Built anew on each call from the external storage root; the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lantavel.katyperry/files/Music").getPath();
    }

    /**
     * @return the item for the key, or an empty item if there is none
     */
    @NonNull
    public synchronized CacheItem getItem(@NonNull String key) {
        // Unlike item(), a missing key adds nothing, so a lookup never evicts; finding an item
        // still counts as a use and moves it to the newest end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(@NonNull String key) {
        // True for any recorded key, whatever its state; isReady also needs the available flag.
        return items.containsKey(key);
    }

    public synchronized boolean isReady(@NonNull String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    public CacheItem.CacheState getStatus(@NonNull String key) {
        // Not synchronized itself; getItem takes the lock.
        return getItem(key).state;
    }

    /**
     * Sets the item's state, adding the item if there is none, and tells the status listener if the
     * state changed.
     */
    public void setStatus(@NonNull String key, @NonNull CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            // The item is changed under the lock, but the listener is called after the lock is
            // released, from a single read of the field, so other threads aren't held up while it
            // runs.
            CacheItem item = item(key);
            // Setting the state it already has is not reported.
            changed = item.state != state;
            item.state = state;
        }
        CacheHandle.Listener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized void setProgress(@NonNull String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressStatus(@NonNull String key, int progress, @NonNull CacheItem.CacheState state) {
        // Progress goes in first, so a status listener that reads the item sees the new value; the
        // two steps take the lock separately.
        setProgress(key, progress);
        setStatus(key, state);
    }

    /**
     * Sets whether the item's file has been downloaded.
     */
    public synchronized void setFlag(@NonNull String key, boolean available) {
        // Only available items get their file deleted on eviction, and only they count for
        // isReady.
        item(key).available = available;
    }

    /**
     * @param key a URL or the name of a file in the cache folder
     */
    public synchronized String getFileName(@NonNull String key) {
        CacheItem item = items.get(key);
        // An unknown key gets its computed name without an item being added.
        return item != null ? item.filename : nameOf(key);
    }

    /**
     * @param key a URL or the name of a file in the cache folder
     */
    public String getFilePath(@NonNull String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    public synchronized String getTempFilePath(@NonNull String key) {
        CacheItem item = items.get(key);
        // Without a stored path, this is the final file's path plus .part; save() doesn't write
        // tempFilePath, so after a load this default is what comes back.
        return item != null && item.tempFilePath != null ? item.tempFilePath : getFilePath(key) + ".part";
    }

    public synchronized void setTempFilePath(@NonNull String key, String path) {
        item(key).tempFilePath = path;
    }

    /**
     * Copies the other map's items into this one; they replace any of this map's items with the
     * same keys.
     */
    public void mergeFrom(@NonNull AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock and then put under this one's, and the two
        // locks are never held together, so two maps merging into each other at once can't
        // deadlock.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes in the other map's use order, so its most recently used item becomes
            // newest here; going past maxSize evicts, and deletes files, as put does.
            items.putAll(otherItems);
        }
    }

    /**
     * Adds the items saved in a private file of the app.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    public void load(@NonNull Context context, @NonNull String filename, @NonNull CancelToken cancelToken) throws IOException {
        // Opened before the try, so a missing file throws FileNotFoundException straight to the
        // caller.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            synchronized (this) {
                // Reads the records in the order save() wrote them; a cancel stops early and keeps
                // the items read so far. Each put counts as a use, so the first record (the least
                // recently used when saved) ends up eldest again.
                for (int count = in.readInt(); count > 0 && !cancelToken.isCancelled(); count--) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem(in.readUTF());
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.available = in.readBoolean();
                    item.progress = in.readInt();
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            // valueOf rejects a name that is not in CacheState; rethrowing it as IOException
            // leaves callers one exception type to handle.
            throw new IOException("Bad state in " + filename, e);
        } finally {
            in.close();
        }
    }

    /**
     * Saves the items to a private file of the app. The file is replaced only when all items were
     * written; when cancelled, it is left as it was.
     */
    public synchronized void save(@NonNull Context context, @NonNull String filename, @NonNull CancelToken cancelToken) throws IOException {
        // Writing to filename.tmp leaves the old file whole until the rename.
        String tempName = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            // The count goes out first; a cancelled save never keeps this file, so a count larger
            // than the records written is never read back.
            out.writeInt(items.size());
            // Iterating the entries doesn't reorder the map, and the lock keeps other threads from
            // changing it meanwhile; the entries go out least recently used first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (cancelToken.isCancelled()) break;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.available);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        File tempFile = context.getFileStreamPath(tempName);
        // Checked after the stream is closed, so a cancel during the last record still discards
        // the temp file.
        if (cancelToken.isCancelled()) {
            tempFile.delete();
        } else if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
            // A failed rename throws, so AudioCacheSaver answers ERROR rather than SAVED.
            throw new IOException("Unable to replace " + filename);
        }
    }
}
