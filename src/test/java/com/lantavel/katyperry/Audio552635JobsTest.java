/*
 * Robolectric tests for the Audio552635 screen, driven through ScreenRig. Before each test a local
 * HTTP server is started over the pages map, and four tracks are registered for the WebTrackArrays
 * shadow. The second of them is an asset the app does not have. Unlike the sibling tests,
 * stopServer checks rig for null, so a test may end without opening the screen. Other tests reach
 * past the rig: they query the package manager, build a second instance of the screen, or hand the
 * player a list of their own to show how the screen follows the shared service.
 */
package com.lantavel.katyperry;

import static com.lantavel.katyperry.ScreenRig.info;
import static com.lantavel.katyperry.ScreenRig.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the screen Audio552635, run with its services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class Audio552635JobsTest {
    /** What the stream server on 127.0.0.1 answers, by path. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Replaced each test; failingStatusPage changes its live handler.
     */
    private HttpServer server;
    /**
     * Prefix for every server URL used below.
     */
    private String site;
    /**
     * Can remain null, which stopServer allows.
     */
    private ScreenRig<Audio552635> rig;

    /**
     * For the tests run with WebTrackArrays, the screen's arrays hold, beside the two assets, a
     * live stream and a web list on the stream server.
     */
    @Before
    public void startServer() throws Exception {
        // Supplies the status values later expected on the live info page.
        server = ScreenRig.webTrackSite(pages, "3,1,10,100,2,128,Live Song");
        site = ScreenRig.address(server);
        // The download tests expect the saved file to hold exactly this body.
        pages.put("/song_3.wav", "RIFF song 3");
        // Row 1 becomes missing.wav, so tests using this shadow have no playable second asset.
        ScreenRig.WebTrackArrays.put(Audio552635.class,
                new String[] {"track_1.wav", "missing.wav", site + "/live", site + "/more.m3u"},
                new String[] {"Track 1", "Missing", "Live radio", "More songs"},
                new String[] {"", "Not in the app", "On air", ""},
                new String[] {"ASSET", "ASSET", "LIVE_STREAM", "PLAYLIST_URL"});
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Only close a rig that was opened; a test that throws before opening leaves rig null.
        if (rig != null) {
            rig.close();
        }
    }

    private void open() {
        // Plain launch with no extras.
        rig = new ScreenRig<>(Audio552635.class);
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aRecreatedScreenShowsTheInfoBeingGotAndPlaysNoTrackAgain() {
        // Starts as if tapped from the notification so the recreated screen has a session to
        // check.
        rig = new ScreenRig<>(Audio552635.class, ScreenRig.fromNotification(Audio552635.class));
        rig.stoppedThenRecreatedWhileGettingInfo();
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aNewCopyOfTheExpandedListKeepsThePlayingTrack() {
        // Served before opening, so row 3 holds Song 3 from the start.
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n#EXTINF:5,Song 4\nsong_4.wav\n");
        open();
        rig.keepsThePlayingTrackInANewCopy(pages, 3);
    }

    @Test
    public void opensWithItsTitleAndItsTracksListed() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        boolean listed = false;
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            // The |= keeps listed true once any launcher entry matches both this class and the
            // label.
            listed |= entry.activityInfo.name.equals(Audio552635.class.getName())
                    && "Playlist 2".equals(entry.activityInfo.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()));
        }
        // The screen is listed in the launcher under the same label it shows as its title.
        assertTrue(listed);
        open();
        assertEquals("Playlist 2", ((Toolbar) rig.screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Track 1", "Track 2"), rig.rowTitles());
        // Before anything plays, the title reads "No track".
        assertEquals("No track", rig.text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnThePlayer() {
        open();
        AudioService audio = rig.playFirstTrack();
        // Tapping makes that row the activated one.
        assertTrue(rig.row(0).isActivated());

        rig.pauseThenPlay(audio);
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.pause).getVisibility());
        rig.nextThenPrev(audio);
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndAreKept() {
        open();
        rig.shuffleOnThenRepeatOne();
        rig.repeatAll();
        rig.close();

        open();
        // After the reopen, the mode indicators are lit and the service still holds the modes set
        // before the close.
        rig.modesLit();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.get().getRepeatMode());
        // One click turns repeat from all tracks to off.
        rig.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        rig.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndAFailureItsToast() throws Exception {
        // Maps asset descriptors to an offset key so the metadata below is matched.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        DataSource track1 = rig.assetSource("track_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lantavel");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        rig.pickRowMenu(0, 6);
        assertEquals("Track 1", info(R.id.title_text));
        assertEquals("Lantavel", info(R.id.artist_text));
        // No album tag was registered, so nothing is shown for the album.
        assertNull(info(R.id.album_text));
        assertEquals("2018", info(R.id.year_text));
        // The description comes from the screen's own arrays, since this test runs without the
        // shadow.
        assertEquals("A short placeholder tone", info(R.id.description_text));
        DataSource.reset();
        // With the mapping reset, the info cannot be got and the toast names the failure.
        rig.recreatedInfoProgressToasts("Unable to get track info");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void trackInfoOfTheLiveStreamShowsItsServersStatusPage() {
        open();
        rig.showsLiveStatus("Live radio\n\nLive Song",
                "The server is online\nListeners: 3 (2 unique)\nPeak listeners: 10\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", "On air");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aLiveStreamWhoseStatusPageFailsToastsItAndIsNotAskedAgain() {
        // The counter records how often the status page was asked for.
        AtomicInteger asked = ScreenRig.failingStatusPage(server);
        open();
        rig.pickRowMenu(2, 6);
        // The failure toast shows the stream's URL.
        assertEquals(site + "/live", toast());
        assertEquals("Live radio", info(R.id.title_text));
        rig.pickRowMenu(2, 6);
        // The second open still shows the description from the arrays.
        assertEquals("On air", info(R.id.description_text));
        // One request in all shows the failure is remembered and not retried on the second info
        // pick.
        assertEquals(1, asked.get());
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() {
        open();
        // Row 1 is missing.wav, which the app does not ship.
        rig.pickRowMenu(1, 6);
        assertEquals("Missing", info(R.id.title_text));
        // An asset has no status page, so that field stays empty.
        assertNull(info(R.id.shoutcast_text));
        assertEquals("Not in the app", info(R.id.description_text));
    }

    @Test
    public void setAsRingtoneMakesItTheDefaultSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        rig.setsRingtone(1);
    }

    @Test
    public void shareSendsThePlayingTrack() {
        open();
        rig.tapThenShare(1, "Listening to Track 2");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void refreshShowsTheSpinnerAndListsTheExpandedTracks() {
        open();
        // Mid-refresh the list shows only part of the web list's songs.
        MenuItem refresh = rig.startRefresh(pages, Arrays.asList("Track 1", "Missing", "Live radio", "Song 3"));
        rig.endRefresh(refresh, Arrays.asList("Track 1", "Missing", "Live radio", "Song 3", "Song 4"));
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
        rig.removedDownloadIsOfferedAgain(3, site + "/song_3.wav");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aTrackIsDownloadedFromTheRowMenuAndDeletedAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        rig.pickRowMenu(3, 12);
        String url = site + "/song_3.wav";
        File file = rig.downloaded(url, "RIFF song 3");
        assertTrue(rig.cache.get().isReady(url));

        rig.deleteDownload(3, url, file);
    }

    @Test
    public void aScreenOpenedAgainShowsTheTrackThatItsListPlays() {
        open();
        rig.row(1).performClick();
        // Runs the pending work so the tap has reached the player before a second screen is built.
        rig.run();
        // A fresh instance of the same screen, separate from the rig, must pick up the playing
        // track from the shared service.
        ActivityController<Audio552635> again = Robolectric.buildActivity(Audio552635.class).setup();
        ScreenRig.idle();
        assertEquals("Track 2", ((TextView) again.get().findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.pause).getVisibility());
        // Finishes the extra instance's lifecycle so it does not outlive the test.
        again.pause().stop().destroy();
    }

    @Test
    public void prevAndNextOnlyMoveTheSelectionWhileThePlayerPlaysAnotherList() {
        open();
        // A one-track list of its own, built from the same four parallel arrays as the screen
        // uses.
        Playlist other = new Playlist.PlaylistExpander("Other/playlist", null)
                .expand(new String[] {"track_2.wav"}, new String[] {"Other"}, new String[] {""},
                        new String[] {"ASSET"}).build();
        // The player now holds another list, so this screen's controls should not start playback.
        rig.audio.get().setPlaylist(other);
        rig.click(R.id.next);
        assertTrue(rig.row(0).isActivated());
        rig.click(R.id.next);
        assertTrue(rig.row(1).isActivated());
        rig.click(R.id.prev);
        assertTrue(rig.row(0).isActivated());
        // No track was loaded, so next and prev moved only the activated row.
        assertFalse(rig.audio.get().hasTrack());
    }
}
