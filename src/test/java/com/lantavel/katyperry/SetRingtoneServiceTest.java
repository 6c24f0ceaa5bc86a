/*
 * Runs the ringtone-setting service under Robolectric and checks its outcome through its local
 * broadcasts and the system's default sound settings. Before each test, setUp registers a receiver
 * for the success and error actions, and tearDown removes it afterwards. The helper setAsSound
 * calls onHandleIntent directly on the test thread and then drains the main looper, so the queued
 * broadcasts reach the receiver before the asserts run. One test checks that a packaged asset is
 * copied into the media store and made the default ringtone. The other checks that a live stream,
 * and a track saved while storage is unmounted, both end in an error and change no default.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the action suffix of each broadcast in the order it arrives, for example
     * "RINGTONE_SET" or "ERROR".
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cuts the action by the length of the prefix without checking that the action starts
            // with it, so the asserts compare bare names.
            heard.add(intent.getAction().substring("com.lantavel.katyperry.SetRingtoneService.".length()));
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent with no categories still matches this filter, because only the intent's own
        // categories must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // getInstance returns a shared manager, so the receiver is removed to keep it from hearing
        // broadcasts after its test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Starts the service as the screens do: the track, its playlist's folder and the sound type. */
    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        // The cast picks the String overload of putExtra, so the service receives an explicitly
        // null folder.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) null);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // create() runs the service's onCreate, and onHandleIntent is then called synchronously
        // here rather than on the service's worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so heard stays empty until
        // this idle runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheTrackAndMakesItTheDefaultRingtone() throws IOException {
        // Storage must be mounted, because the second test shows that removed storage turns the
        // same asset into an error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setAsSound(new AudioItem("track_1.wav", "Track 1", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must point at a media-store row filed under the ringtones
        // directory, flagged as a ringtone and titled with the item's title rather than its file
        // name.
        try (Cursor row = app.getContentResolver().query(ringtone, new String[] {"relative_path", "is_ringtone", "title"},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals("Track 1", row.getString(2));
        }
        try (InputStream asset = app.getAssets().open("track_1.wav");
                InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            // The stored copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Exactly one success broadcast must arrive, with no error beside it.
        assertEquals(Arrays.asList("RINGTONE_SET"), heard);
    }

    @Test
    public void aLiveStreamOrUnmountedStorageAnswersError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A live stream fails even while storage is mounted.
        setAsSound(new AudioItem("http://127.0.0.1:8080/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_ALARM);
        // With storage removed, the same asset that succeeds in the other test must now fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setAsSound(new AudioItem("track_1.wav", "Track 1", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(Arrays.asList("ERROR", "ERROR"), heard);
        // Neither failed request may leave a default behind for its sound type.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
