package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The jobs of the launcher screen Audio552604, run with its services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class Audio552604JobsTest {
    /** What the stream server on 127.0.0.1 answers, by path. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private HttpServer server;
    private String site;
    private ScreenRig<Audio552604> rig;

    /**
     * For the tests run with WebTrackArrays, the screen's arrays hold, beside the two assets, a
     * live stream and a web list on the stream server.
     */
    @Before
    public void startServer() throws Exception {
        server = ScreenRig.site(pages);
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n");
        pages.put("/song_3.wav", "RIFF song 3");
        pages.put("/7.html", "<html><body>3,1,10,100,2,128,Live Song</body></html>");
        Map<Integer, String[]> arrays = ScreenRig.WebTrackArrays.ARRAYS;
        arrays.put(R.array.Audio552604_track_files,
                new String[] {"track_1.wav", "track_2.wav", site + "/live", site + "/more.m3u"});
        arrays.put(R.array.Audio552604_track_titles, new String[] {"Track 1", "Track 2", "Live radio", "More songs"});
        arrays.put(R.array.Audio552604_track_descriptions, new String[] {"", "", "On air", ""});
        arrays.put(R.array.Audio552604_track_types, new String[] {"ASSET", "ASSET", "LIVE_STREAM", "PLAYLIST_URL"});
    }

    @After
    public void stopServer() {
        server.stop(0);
        rig.close();
    }

    private void open() {
        rig = new ScreenRig<>(Audio552604.class);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private TextView infoView(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnThePlayer() {
        open();
        rig.row(0).performClick();
        rig.run();
        ScreenRig.idleFor(2100);
        AudioService audio = rig.audio.get();
        assertTrue(audio.isPlaying());
        assertEquals("Track 1", rig.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) rig.screen.findViewById(R.id.seekbar);
        assertEquals(ScreenRig.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", rig.text(R.id.time_current));
        assertEquals("0:05", rig.text(R.id.time_total));
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.pause).getVisibility());
        assertTrue(rig.row(0).isActivated());

        rig.click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.play).getVisibility());
        rig.click(R.id.play);
        assertTrue(audio.isPlaying());

        rig.click(R.id.next);
        ScreenRig.idleFor(100);
        assertEquals("Track 2", audio.getNowPlayingText());
        assertTrue(rig.row(1).isActivated());
        assertFalse(rig.row(0).isActivated());
        rig.click(R.id.prev);
        ScreenRig.idleFor(100);
        assertEquals("Track 1", audio.getNowPlayingText());
        assertTrue(rig.row(0).isActivated());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndAreKept() {
        open();
        ImageButton shuffle = (ImageButton) rig.screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) rig.screen.findViewById(R.id.indicator_repeat);
        PorterDuffColorFilter accent = new PorterDuffColorFilter(
                rig.screen.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);

        rig.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(accent, shuffle.getColorFilter());
        rig.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        rig.clickMenu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        rig.close();

        open();
        shuffle = (ImageButton) rig.screen.findViewById(R.id.indicator_shuffle);
        assertEquals(accent, shuffle.getColorFilter());
        assertEquals(accent, ((ImageButton) rig.screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        rig.row(0).performClick();
        rig.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.get().getRepeatMode());
        rig.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        rig.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrThatItCannotGetThem() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        AssetFileDescriptor asset = rig.app.getAssets().openFd("track_1.wav");
        DataSource track1 = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lantavel");
        rig.pickRowMenu(0, 6);
        assertEquals("Track 1\n\nTone - Lantavel", infoView(R.id.title_text).getText().toString());
        DataSource.reset();

        // Android shows the progress dialog again in a screen recreated while it was up; the
        // fetch it stood for is gone then.
        rig.screen.showDialog(3);
        ScreenRig.idle();
        assertEquals("Unable to get track info", toast());
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void trackInfoOfTheLiveStreamShowsItsServersStatusPage() {
        open();
        rig.pickRowMenu(2, 6);
        assertEquals("Live radio\n\nLive Song", infoView(R.id.title_text).getText().toString());
        assertEquals("The server is online\nListeners: 3 (2 unique)\nPeak listeners: 10\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", infoView(R.id.shoutcast_text).getText().toString());
        assertEquals("On air", infoView(R.id.description_text).getText().toString());
    }

    @Test
    public void setAsRingtoneMakesItTheDefaultAndNeedsStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rig.pickRowMenu(1, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_RINGTONE));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rig.pickRowMenu(1, 1);
        assertEquals("Unable to set the ringtone: no external storage.", toast());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        rig.row(1).performClick();
        rig.run();
        rig.clickMenu(R.id.share);
        Intent sent = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void refreshShowsTheSpinnerAndListsTheExpandedTracks() {
        open();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3"), rig.rowTitles());
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n#EXTINF:5,Song 4\nsong_4.wav\n");
        shadowOf(rig.screen).clickMenuItem(R.id.refresh);
        ScreenRig.idle();
        MenuItem refresh = ((Toolbar) rig.screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        rig.run();
        assertFalse(refresh.isActionViewExpanded());
        List<String> expanded = Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3", "Song 4");
        assertEquals(expanded, rig.rowTitles());

        // A web list that is gone stops the spinner and leaves the list as it was.
        pages.remove("/more.m3u");
        rig.clickMenu(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expanded, rig.rowTitles());
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aDownloadedTrackPlaysFromItsFileAndIsDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        rig.pickRowMenu(3, 11);
        ScreenRig.idleFor(100);
        String url = site + "/song_3.wav";
        File file = new File(rig.cache.get().getFilePath(url));
        assertEquals("RIFF song 3", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(rig.audio.get().isPlaying());
        MediaPlayer player = ReflectionHelpers.getField(rig.audio.get(), "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
        assertEquals("Song 3", rig.text(R.id.track_title));

        rig.pickRowMenu(3, 19);
        assertFalse(file.exists());
        assertFalse(rig.cache.get().isReady(url));
    }

    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenu menu = rig.rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void theRowMenuOffersTheEntriesThatActOnTheRow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), groups(0));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), groups(3));
        rig.pickRowMenu(3, 12);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 18, 19), groups(3));
        rig.pickRowMenu(3, 15);
        ScreenRig.idleFor(100);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 16, 17, 18, 19), groups(3));
        rig.pickRowMenu(3, 16);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 17, 18, 19), groups(3));
    }

    @Test
    public void withoutWriteSettingsTheRingtoneAsksForThemFirst() {
        open();
        shadowOf((AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rig.pickRowMenu(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a track as a sound, allow this app to modify system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenRig.idle();
        Intent asked = shadowOf(rig.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:com.lantavel.katyperry", asked.getDataString());
    }
}
