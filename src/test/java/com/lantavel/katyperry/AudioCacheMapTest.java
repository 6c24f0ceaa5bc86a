/*
 * A Robolectric test fills an AudioCacheMap of capacity 2 with two downloaded files and uses one
 * of them. It then queues a third key and checks that the other entry is dropped, its file deleted
 * and its removal reported to the listener.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void aFullMapDropsTheItemUsedLongestAgoAndDeletesItsFile() throws Exception {
        // AsyncTasks run at once on the calling thread, so the deletion is done by the time the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> deleted = new ArrayList<>();
        // The listener records each removal as the key followed by its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"http://host/a.mp3", "http://host/b.mp3"}) {
            assertTrue(new File(map.getFilePath(key)).createNewFile());
            map.setFlag(key, true);
        }
        // Using a makes b the entry used longest ago.
        map.getItem("http://host/a.mp3");
        map.setStatus("http://host/c.mp3", CacheItem.CacheState.QUEUED);
        // Lets the main looper deliver the removal callback before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("http://host/b.mp3 true"), deleted);
        assertFalse(new File(map.getFilePath("http://host/b.mp3")).exists());
        assertFalse(map.isDownloaded("http://host/b.mp3"));
        assertTrue(map.isReady("http://host/a.mp3"));
    }
}
