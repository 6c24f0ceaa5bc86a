package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The jobs of the screen Audio552633, run with its services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class Audio552633JobsTest {
    /** What the stream server on 127.0.0.1 answers, by path. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private HttpServer server;
    private String site;
    private ScreenRig<Audio552633> rig;

    /**
     * For the tests run with WebTrackArrays, the screen's arrays hold, beside the two assets, a
     * live stream, a web list on the stream server and an asset the app lacks.
     */
    @Before
    public void startServer() throws Exception {
        server = ScreenRig.site(pages);
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n");
        pages.put("/song_3.wav", "RIFF song 3");
        pages.put("/7.html", "<html><body>3,1,10,100,2,128,Live Song</body></html>");
        Map<Integer, String[]> arrays = ScreenRig.WebTrackArrays.ARRAYS;
        arrays.put(R.array.Audio552633_track_files,
                new String[] {"track_1.wav", "track_2.wav", site + "/live", site + "/more.m3u", "gone.wav"});
        arrays.put(R.array.Audio552633_track_titles,
                new String[] {"Track 1", "Track 2", "Live radio", "More songs", "Gone"});
        arrays.put(R.array.Audio552633_track_descriptions, new String[] {"", "", "On air", "", "Not shipped"});
        arrays.put(R.array.Audio552633_track_types,
                new String[] {"ASSET", "ASSET", "LIVE_STREAM", "PLAYLIST_URL", "ASSET"});
    }

    @After
    public void stopServer() {
        server.stop(0);
        rig.close();
    }

    private void open() {
        rig = new ScreenRig<>(Audio552633.class);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private TextView infoView(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void opensWithItsTitleAndItsTracksListed() {
        open();
        assertEquals("Playlist 1", ((Toolbar) rig.screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Track 1", "Track 2"), rig.rowTitles());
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

        rig.click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.play).getVisibility());
        rig.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.pause).getVisibility());
        rig.click(R.id.next);
        ScreenRig.idleFor(100);
        assertEquals("Track 2", rig.text(R.id.track_title));
        assertTrue(rig.row(1).isActivated());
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
        rig.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        rig.close();

        open();
        assertEquals(accent, ((ImageButton) rig.screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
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
    public void trackInfoShowsAnAssetsTagsOrTellsItHasNone() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        AssetFileDescriptor asset = rig.app.getAssets().openFd("track_2.wav");
        DataSource track2 = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lantavel");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        rig.pickRowMenu(1, 6);
        assertEquals("Track 2", infoView(R.id.title_text).getText().toString());
        assertEquals("Lantavel", infoView(R.id.artist_text).getText().toString());
        assertEquals("2020", infoView(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoView(R.id.album_text).getVisibility());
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
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAndDescription() {
        open();
        rig.pickRowMenu(4, 6);
        assertEquals("Gone", infoView(R.id.title_text).getText().toString());
        assertEquals("Not shipped", infoView(R.id.description_text).getText().toString());
        assertEquals(View.GONE, infoView(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneMakesItTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rig.pickRowMenu(1, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackThatIsPlaying() {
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
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3", "Gone"), rig.rowTitles());
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n#EXTINF:5,Song 4\nsong_4.wav\n");
        shadowOf(rig.screen).clickMenuItem(R.id.refresh);
        ScreenRig.idle();
        MenuItem refresh = ((Toolbar) rig.screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        rig.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3", "Song 4", "Gone"), rig.rowTitles());
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aTrackIsDownloadedFromTheRowMenuAndDeletedAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        rig.pickRowMenu(3, 12);
        String url = site + "/song_3.wav";
        File file = new File(rig.cache.get().getFilePath(url));
        assertEquals("RIFF song 3", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(rig.cache.get().isReady(url));

        rig.pickRowMenu(3, 19);
        assertFalse(file.exists());
        assertFalse(rig.cache.get().isReady(url));
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void theTrackALaunchAsksForPlaysWhenItsListArrivesWhileThePlayerIsStopped() {
        // The web list makes the playlist arrive from the manager after the player is joined.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Audio552633.class).putExtra("AutoPlayTrack", 1);
        rig = new ScreenRig<>(Audio552633.class, launch);
        assertTrue(rig.audio.get().isPlaying());
        assertEquals("Track 2", rig.text(R.id.track_title));
    }
}
