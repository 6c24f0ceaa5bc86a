/*
 * Robolectric tests drive the Audio552638 screen through a ScreenRig, checking its toolbar title
 * and track rows, the expansion of its web list by the playlist manager, and the track-info dialog
 * for an asset, a live stream and an asset the app lacks. startServer starts a local HTTP server
 * fed from the pages map and fills the WebTrackArrays shadow; stopServer stops it and closes the
 * rig that open() set.
 */
package com.lantavel.katyperry;

import static com.lantavel.katyperry.ScreenRig.info;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The jobs of the screen Audio552638: its track list and its row menu's track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio552638JobsTest {
    /** What the stream server on 127.0.0.1 answers, by path. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private HttpServer server;
    private ScreenRig<Audio552638> rig;

    /**
     * For the tests run with WebTrackArrays, the screen's arrays hold, beside the two assets, a
     * live stream and a web list on the stream server, and an asset the app lacks.
     */
    @Before
    public void startServer() throws Exception {
        // Status line for the live stream; the info test expects 3 listeners (2 unique), peak 10,
        // maximum 100, 128 kbps and "Live Song".
        server = ScreenRig.webTrackSite(pages, "3,1,10,100,2,128,Live Song");
        String site = ScreenRig.address(server);
        // Five parallel arrays: Track 1 gets the description "A tone", the web list is row 3, and
        // missing.wav is row 4.
        ScreenRig.WebTrackArrays.put(Audio552638.class,
                new String[] {"track_1.wav", "track_2.wav", site + "/live", site + "/more.m3u", "missing.wav"},
                new String[] {"Track 1", "Track 2", "Live radio", "More songs", "Missing"},
                new String[] {"A tone", "", "On air", "", "Gone"},
                new String[] {"ASSET", "ASSET", "LIVE_STREAM", "PLAYLIST_URL", "ASSET"});
    }

    @After
    public void stopServer() {
        server.stop(0);
        rig.close();
    }

    private void open() {
        rig = new ScreenRig<>(Audio552638.class);
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aRecreatedScreenShowsTheInfoBeingGotAndKeepsItAfter() {
        open();
        // Row 0's info is being fetched when the screen is recreated.
        rig.recreatedWhileGettingInfo(0);
        assertEquals("Track 1", info(R.id.title_text));
        rig.recreate();
        rig.screen.showDialog(2); // as Android shows it again
        // After a second recreation and showing the dialog again, the info is still there.
        assertEquals("Track 1", info(R.id.title_text));
        // "A tone" comes from the shadowed arrays; without the shadow, the description reads "A
        // short placeholder tone".
        assertEquals("A tone", info(R.id.description_text));
    }

    @Test
    public void opensWithItsTitleAndItsTracksListed() {
        open();
        assertEquals("Playlist 5",
                String.valueOf(((Toolbar) rig.screen.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(Arrays.asList("Track 1", "Track 2"), rig.rowTitles());
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aWebListIsExpandedByThePlaylistManagerAndItsSavedListReadAfter() {
        open();
        // The web list's one entry, Song 3, takes the list's place, and Missing follows it.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3", "Missing"),
                rig.rowTitles());
        rig.close();

        // Within a day the manager reads the list it saved, without asking the web again.
        pages.remove("/more.m3u");
        // The reopened screen lists the same rows although the server no longer has the list.
        open();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3", "Missing"),
                rig.rowTitles());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        DataSource track1 = rig.assetSource("track_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lantavel");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        rig.pickRowMenu(0, 6);
        // Reset once the info dialog is built; the checks below read the dialog only.
        DataSource.reset();
        assertEquals("Track 1", info(R.id.title_text));
        assertEquals("Lantavel", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2020", info(R.id.year_text));
        // An asset shows no shoutcast text.
        assertEquals(null, info(R.id.shoutcast_text));
        assertEquals("A short placeholder tone", info(R.id.description_text));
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
    public void trackInfoThatCannotBeHadShowsTheTitleAloneOrTheToast() {
        open();
        // An asset that cannot be opened: its title and description alone.
        rig.pickRowMenu(4, 6);
        assertEquals("Missing", info(R.id.title_text));
        // The artist field has no text, since the asset could not be opened.
        assertEquals(null, info(R.id.artist_text));
        assertEquals("Gone", info(R.id.description_text));
        // The rest of the test expects the failure toast when info is fetched across a recreation.
        rig.recreatedInfoProgressToasts("Unable to get track info");
    }
}
