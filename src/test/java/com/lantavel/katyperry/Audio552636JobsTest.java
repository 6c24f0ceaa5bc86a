/*
 * Robolectric tests drive the Audio552636 screen through a ScreenRig: they tap rows, controls and
 * row-menu items, then check the views, the toasts, the AudioService reached through rig.audio,
 * the download cache in rig.cache and system settings such as the default ringtone. startServer
 * runs before each test and starts a local HTTP server whose answers come from the pages map,
 * keyed by path, which tests fill as they need. Each test then opens the screen, either with
 * open() or with its own ScreenRig. stopServer stops the server and closes rig, so every test must
 * assign rig before it ends. Tests without the WebTrackArrays shadow see only Track 1 and Track 2.
 */
package com.lantavel.katyperry;

import static com.lantavel.katyperry.ScreenRig.info;
import static com.lantavel.katyperry.ScreenRig.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the Audio552636 screen, run with its services as the app joins them. For the tests
 * run with WebTrackArrays, its arrays hold, beside the two assets, a live stream and a web list on
 * a server at 127.0.0.1, which makes its playlist expandable.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio552636JobsTest {
    /** What the server on 127.0.0.1 answers, by path. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Started anew for each test and stopped in stopServer with no delay.
     */
    private HttpServer server;
    /**
     * Base address of the server; the arrays, the expected download URLs and the removed-download
     * checks are all built on it, so they agree with each other.
     */
    private String site;
    /**
     * Set by open() or by a test's own ScreenRig constructor; stopServer closes it
     * unconditionally.
     */
    private ScreenRig<Audio552636> rig;

    @Before
    public void startServer() throws IOException {
        // Resets the playlist manager's current playlist, which is static state, before the screen
        // is built.
        Audio552636_PlaylistManager.setCurrentPlaylist(null);
        // The second argument is a comma-separated status line; the live-stream info test expects
        // 12 listeners (8 unique), peak 30, maximum 100, 128 kbps and the song "Now on air" from
        // it.
        server = ScreenRig.webTrackSite(pages, "12,1,30,100,8,128,Now on air");
        site = ScreenRig.address(server);
        // Body served for the web track; the download test checks that the saved file holds
        // exactly this text.
        pages.put("/song_3.wav", "RIFF song 3");
        // Four parallel arrays, read by index: source, title, description and kind. Row 2 is the
        // live stream. The PLAYLIST_URL entry is replaced by the songs its list expands to, so row
        // 3 becomes Song 3 and "More songs" never shows as a row.
        ScreenRig.WebTrackArrays.put(Audio552636.class,
                new String[] {"track_1.wav", "track_2.wav", site + "/live", site + "/more.m3u"},
                new String[] {"Track 1", "Track 2", "Live radio", "More songs"}, new String[] {"", "", "On air", ""},
                new String[] {"ASSET", "ASSET", "LIVE_STREAM", "PLAYLIST_URL"});
    }

    @After
    public void stopServer() {
        server.stop(0);
        rig.close();
    }

    private void open() {
        // Builds the rig with its default start for the screen.
        rig = new ScreenRig<>(Audio552636.class);
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aRecreatedScreenShowsTheInfoBeingGotAndPlaysNoTrackAgain() {
        // Opens the screen with the intent from fromNotification instead of open(), as a
        // notification tap would.
        rig = new ScreenRig<>(Audio552636.class, ScreenRig.fromNotification(Audio552636.class));
        rig.stoppedThenRecreatedWhileGettingInfo();
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aNewCopyOfTheExpandedListKeepsThePlayingTrack() {
        // Two EXTINF entries, five seconds each, with names relative to the list; the download
        // tests use site + "/song_3.wav" as row 3's URL, so such names are taken against the
        // list's server.
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n#EXTINF:5,Song 4\nsong_4.wav\n");
        open();
        // 3 is the row of Song 3, the first expanded song.
        rig.keepsThePlayingTrackInANewCopy(pages, 3);
    }

    @Test
    public void opensWithItsTitleAndItsTracksListed() {
        open();
        // The title "Playlist 3" comes from the screen itself, not from the arrays.
        assertEquals("Playlist 3", ((Toolbar) rig.screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2"), rig.rowTitles());
        // Before anything is tapped, the title field shows "No track".
        assertEquals("No track", rig.text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnTheService() {
        open();
        rig.row(0).performClick();
        // The tap's effects are read only after rig.run().
        rig.run();
        AudioService audio = rig.audio.get();
        assertTrue(audio.isPlaying());
        assertEquals("Track 1", rig.text(R.id.track_title));
        // The total time reads 0:05 for track_1.wav. After 2000 ms of idling, the current time
        // reads 0:02 and the seek bar is at least 2000, so its progress counts milliseconds.
        assertEquals("0:05", rig.text(R.id.time_total));
        ScreenRig.idleFor(2000);
        assertEquals("0:02", rig.text(R.id.time_current));
        assertTrue(((SeekBar) rig.screen.findViewById(R.id.seekbar)).getProgress() >= 2000);

        rig.pauseThenPlay(audio);
        // After pauseThenPlay the pause button is visible again, which is the playing state.
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.pause).getVisibility());
        rig.click(R.id.next);
        assertEquals("Track 2", rig.text(R.id.track_title));
        rig.click(R.id.prev);
        assertEquals("Track 1", rig.text(R.id.track_title));
        // Going back from Track 2 lands on Track 1 in both the view and the service's current
        // item.
        assertEquals("Track 1", audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndAreKept() {
        open();
        ImageView shuffle = (ImageView) rig.screen.findViewById(R.id.indicator_shuffle);
        // The tint before any click; after the click it must differ, which shows the icon changed.
        Object shuffleOff = shuffle.getColorFilter();
        rig.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.get().getShuffleMode());
        assertFalse(shuffleOff.equals(shuffle.getColorFilter()));
        rig.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, rig.repeatIcon());
        // Closing and reopening the rig checks that both modes and the repeat-one icon hold on a
        // new screen.
        rig.close();

        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, rig.repeatIcon());
    }

    @Test
    public void repeatCyclesFromOneTrackToAllTracksToOff() {
        open();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF: this first click gives ONE_TRACK, and
        // repeatAll moves on to ALL_TRACKS.
        rig.click(R.id.indicator_repeat);
        rig.repeatAll();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.get().getRepeatMode());
        rig.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.get().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        // ShadowMediaMetadataRetriever finds metadata by a DataSource key. The transform turns any
        // asset descriptor into "asset@" plus its offset, so the screen's own opening of
        // track_1.wav matches the key built below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        // The same asset opened here gives the screen's start offset and length, so the registered
        // tags reach the screen's lookup.
        try (AssetFileDescriptor asset = rig.app.getAssets().openFd("track_1.wav")) {
            DataSource track1 = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Katy");
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        }
        // In these tests, row-menu item 6 opens track info.
        rig.pickRowMenu(0, 6);
        assertEquals("Track 1", info(R.id.title_text));
        assertEquals("Katy", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2010", info(R.id.year_text));
        // The description comes from the track, not from the tags, since none was registered for
        // it.
        assertEquals("A short placeholder tone", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
        DataSource.reset();
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void trackInfoOfTheLiveStreamShowsItsServersStatusPage() {
        open();
        // For the live stream, the title joins the track title and the current song with a blank
        // line, and the shoutcast field spells out the status numbers given to webTrackSite.
        rig.showsLiveStatus("Live radio\n\nNow on air",
                "The server is online\nListeners: 12 (8 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", "On air");
        assertNull(info(R.id.artist_text));
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aLiveStreamWhoseStatusPageFailsShowsTitleAndDescriptionOnlyAndIsNotAskedAgain() {
        // The counter tallies requests to the status page, which fails on every request.
        AtomicInteger asked = ScreenRig.failingStatusPage(server);
        open();
        // Track info is picked twice, and both times only the title and description are shown.
        for (int i = 0; i < 2; i++) {
            rig.pickRowMenu(2, 6);
            assertEquals("Live radio", info(R.id.title_text));
            assertEquals("On air", info(R.id.description_text));
            assertNull(info(R.id.shoutcast_text));
        }
        // One request in all: the second pick never asks the server again.
        assertEquals(1, asked.get());
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void trackInfoOfAnAssetTheAppLacksShowsItsFailureToast() throws IOException {
        // An expandable playlist is read from the screen's saved file; this one, fresh, names an
        // asset that is not in the app.
        Playlist saved = new Playlist.PlaylistExpander("Audio552636/playlist_3", "Audio552636")
                .expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""},
                        new String[] {"ASSET"}).build();
        // Saved under the file the screen reads before open(), so the screen lists Missing instead
        // of its arrays.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(),
                "Audio552636_playlist.json");
        open();
        assertEquals(Arrays.asList("Missing"), rig.rowTitles());
        rig.pickRowMenu(0, 6);
        assertEquals("Unable to get track info", toast());
        // The progress dialog is gone (Robolectric's removeDialog forgets it without dismissing).
        assertNull(shadowOf(rig.screen).getDialogById(3));
    }

    @Test
    public void setsATrackAsRingtoneWithThePermissionsGranted() {
        // Storage is mounted before the screen opens; the write permission is granted afterwards,
        // before the menu item is picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rig.pickRowMenu(1, 1);
        // The default ringtone URI is queried for its title; "Track 2" shows that item 1 on row 1
        // set it.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = rig.app.getContentResolver().query(ringtone, new String[] {"title"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Track 2", row.getString(0));
        }
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aLiveStreamIsNotSetAsSoundAndWithoutAPhoneNoRingtoneIsOffered() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 3 on the live-stream row is refused with a toast, and no alarm sound is set.
        rig.pickRowMenu(2, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM));

        // Group 1 is offered by default. After the phone type is set to none, it is gone while
        // group 2 stays, and each call reads the groups again, so no reopen is needed.
        assertTrue(rig.rowMenuGroups(0).contains(1));
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rig.rowMenuGroups(0).contains(1));
        assertTrue(rig.rowMenuGroups(0).contains(2));
    }

    @Test
    public void sharesThePlayingTrack() {
        open();
        // Row 1 is Track 2, so the shared text names it.
        rig.tapThenShare(1, "Listening to Track 2");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void refreshShowsTheSpinnerAndListsTheExpandedTracks() {
        open();
        // While the refresh runs, the list shows Song 3 and the menu item shows a ProgressBar.
        // endRefresh then expects Song 4 to be added after it.
        MenuItem refresh = rig.startRefresh(pages, Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3"));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        rig.endRefresh(refresh, Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3", "Song 4"));
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void goToCurrentTrackScrollsTheListToItsRow() {
        open();
        rig.goesToCurrentTrack();
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aDownloadRemovedOutsideTheAppIsOfferedAgain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Row 3 is Song 3, and this is its download URL.
        rig.removedDownloadIsOfferedAgain(3, site + "/song_3.wav");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void downloadsAWebTrackFromTheRowMenuAndDeletesIt() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        String url = site + "/song_3.wav";
        // Item 11 on row 3 downloads that song.
        rig.pickRowMenu(3, 11);
        // The file holds the served body, and the cache reports the URL as ready.
        File file = rig.downloaded(url, "RIFF song 3");
        assertTrue(rig.cache.get().isReady(url));
        // After 100 ms the service is playing Song 3.
        ScreenRig.idleFor(100);
        assertTrue(rig.audio.get().isPlaying());
        assertEquals("Song 3", rig.text(R.id.track_title));

        // Deletes the download through row 3's menu and checks the file is gone.
        rig.deleteDownload(3, url, file);
    }
}
