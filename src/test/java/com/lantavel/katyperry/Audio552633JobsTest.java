/*
 * Robolectric tests for the Audio552633 screen, run through the shared ScreenRig steps and checked
 * on its player, rows, info views and downloads. Before each test a local HTTP server is started
 * over the pages map, and five parallel arrays are registered. The fifth entry is an asset that
 * cannot be opened, which the info test relies on. Only tests that declare WebTrackArrays in
 * @Config see those arrays; the rest list the screen's own two tracks. Each test sets rig, and the
 * @After method stops the server and then closes rig without a null check.
 */
package com.lantavel.katyperry;

import static com.lantavel.katyperry.ScreenRig.infoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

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
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The jobs of the screen Audio552633, run with its services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class Audio552633JobsTest {
    /** What the stream server on 127.0.0.1 answers, by path. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Started anew for each test in startServer.
     */
    private HttpServer server;
    /**
     * Base URL that the live, list and download paths hang from.
     */
    private String site;
    /**
     * Must be set by every test, since stopServer closes it unconditionally.
     */
    private ScreenRig<Audio552633> rig;

    /**
     * For the tests run with WebTrackArrays, the screen's arrays hold, beside the two assets, a
     * live stream, a web list on the stream server and an asset the app lacks.
     */
    @Before
    public void startServer() throws Exception {
        // The status values in this line are what the live-stream info test expects back.
        server = ScreenRig.webTrackSite(pages, "3,1,10,100,2,128,Live Song");
        site = ScreenRig.address(server);
        // Served for the download; the test compares the saved file against this text.
        pages.put("/song_3.wav", "RIFF song 3");
        // Rows follow the array order, so row 2 is live, row 3 the web list and row 4 the missing
        // asset.
        ScreenRig.WebTrackArrays.put(Audio552633.class,
                new String[] {"track_1.wav", "track_2.wav", site + "/live", site + "/more.m3u", "gone.wav"},
                new String[] {"Track 1", "Track 2", "Live radio", "More songs", "Gone"},
                new String[] {"", "", "On air", "", "Not shipped"},
                new String[] {"ASSET", "ASSET", "LIVE_STREAM", "PLAYLIST_URL", "ASSET"});
    }

    @After
    public void stopServer() {
        // Stops the server at once, so the port is freed before the next test starts.
        server.stop(0);
        rig.close();
    }

    /**
     * Opens the screen as a plain launch.
     */
    private void open() {
        rig = new ScreenRig<>(Audio552633.class);
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aRecreatedScreenShowsTheInfoBeingGotAndPlaysNoTrackAgain() {
        // A notification launch is the case in which the screen is recreated while the track info
        // is still being fetched.
        rig = new ScreenRig<>(Audio552633.class, ScreenRig.fromNotification(Audio552633.class));
        rig.stoppedThenRecreatedWhileGettingInfo();
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aNewCopyOfTheExpandedListKeepsThePlayingTrack() {
        // Served before opening, so the expanded list already holds Song 3 and Song 4.
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n#EXTINF:5,Song 4\nsong_4.wav\n");
        open();
        rig.keepsThePlayingTrackInANewCopy(pages, 3);
    }

    @Test
    public void opensWithItsTitleAndItsTracksListed() {
        open();
        assertEquals("Playlist 1", ((Toolbar) rig.screen.findViewById(R.id.toolbar)).getTitle());
        // Without the shadow, only the screen's own two assets are listed.
        assertEquals(Arrays.asList("Track 1", "Track 2"), rig.rowTitles());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnThePlayer() {
        open();
        AudioService audio = rig.playFirstTrack();

        rig.pauseThenPlay(audio);
        // The pause control is visible while the player is playing.
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.pause).getVisibility());
        rig.nextThenPrev(audio);
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndAreKept() {
        open();
        rig.shuffleOnThenRepeatOne();
        // Sets repeat to all before the screen is closed, so the kept modes are checked on
        // reopening.
        rig.repeatAll();
        rig.close();

        open();
        rig.keptModesPlayThenTurnOff();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrTellsItHasNone() throws Exception {
        // Keys each asset descriptor by its offset, so the metadata below is found for
        // track_2.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        DataSource track2 = rig.assetSource("track_2.wav");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lantavel");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        rig.pickRowMenu(1, 6);
        // Unlike Audio552604, this screen shows the title alone, with the tags in their own views.
        assertEquals("Track 2", infoView(R.id.title_text).getText().toString());
        assertEquals("Lantavel", infoView(R.id.artist_text).getText().toString());
        assertEquals("2020", infoView(R.id.year_text).getText().toString());
        // No album tag was added, so its view is hidden rather than left empty.
        assertEquals(View.GONE, infoView(R.id.album_text).getVisibility());
        // Removing the mapping makes the tag lookup fail, which produces the toast checked next.
        DataSource.reset();
        rig.recreatedInfoProgressToasts("Unable to get track info");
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
        // Row 4 is gone.wav, which the app lacks, so only its title and description can be shown.
        rig.pickRowMenu(4, 6);
        assertEquals("Gone", infoView(R.id.title_text).getText().toString());
        assertEquals("Not shipped", infoView(R.id.description_text).getText().toString());
        // Tag views stay hidden when the asset cannot be read.
        assertEquals(View.GONE, infoView(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneMakesItTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        rig.setsRingtone(1);
    }

    @Test
    public void shareSendsTheTrackThatIsPlaying() {
        open();
        rig.tapThenShare(1, "Listening to Track 2");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void refreshShowsTheSpinnerAndListsTheExpandedTracks() {
        open();
        // Songs from the list appear while refreshing, before the list is complete.
        MenuItem refresh = rig.startRefresh(pages, Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3", "Gone"));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // After the refresh both songs from the list sit between the live stream and the missing
        // asset.
        rig.endRefresh(refresh, Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3", "Song 4", "Gone"));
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
        // Row 3's first song is fetched from this URL.
        rig.removedDownloadIsOfferedAgain(3, site + "/song_3.wav");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aTrackIsDownloadedFromTheRowMenuAndDeletedAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // On this screen entry 12 starts the download.
        rig.pickRowMenu(3, 12);
        String url = site + "/song_3.wav";
        File file = rig.downloaded(url, "RIFF song 3");
        // The cache counts the URL as ready once the file is complete.
        assertTrue(rig.cache.get().isReady(url));

        // Deletion removes both the file and the ready state.
        rig.deleteDownload(3, url, file);
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void theTrackALaunchAsksForPlaysWhenItsListArrivesWhileThePlayerIsStopped() {
        // The web list makes the playlist arrive from the manager after the player is joined.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Audio552633.class).putExtra("AutoPlayTrack", 1);
        rig = new ScreenRig<>(Audio552633.class, launch);
        // The player is playing by the end of construction, so the track was started once the list
        // arrived.
        assertTrue(rig.audio.get().isPlaying());
        assertEquals("Track 2", rig.text(R.id.track_title));
    }
}
