/*
 * Robolectric tests that drive the Audio552604 screen through ScreenRig and check what the player,
 * the list rows, the info views and the toasts show. Before each test a local HTTP server is
 * started over the pages map, and four parallel arrays are registered for the WebTrackArrays
 * shadow. Only tests that name that shadow in @Config see those tracks; the others use the
 * screen's own two assets. Each test creates rig, through open() or directly, and the @After
 * method stops the server and closes rig. For that reason every test must assign rig, or the call
 * to close throws a NullPointerException.
 */
package com.lantavel.katyperry;

import static com.lantavel.katyperry.ScreenRig.infoView;
import static com.lantavel.katyperry.ScreenRig.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The jobs of the launcher screen Audio552604, run with its services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class Audio552604JobsTest {
    /** What the stream server on 127.0.0.1 answers, by path. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * The HTTP server is a new instance for each test and is stopped in stopServer.
     */
    private HttpServer server;
    /**
     * Base URL of the server; the stream, web-list and download URLs below are built by appending
     * a path to it.
     */
    private String site;
    /**
     * Opened screen and its joined services; closed after each test.
     */
    private ScreenRig<Audio552604> rig;

    /**
     * For the tests run with WebTrackArrays, the screen's arrays hold, beside the two assets, a
     * live stream and a web list on the stream server.
     */
    @Before
    public void startServer() throws Exception {
        // The status line given here is what the live stream's info page later shows: its values
        // reappear in the expected status text of the live-stream test.
        server = ScreenRig.webTrackSite(pages, "3,1,10,100,2,128,Live Song");
        site = ScreenRig.address(server);
        // Body served for the download tests; rig.downloaded compares the saved file with this
        // same text.
        pages.put("/song_3.wav", "RIFF song 3");
        // Entry i of each of the four arrays is one track, so row 2 is the live stream and row 3
        // is the web list on the server.
        ScreenRig.WebTrackArrays.put(Audio552604.class,
                new String[] {"track_1.wav", "track_2.wav", site + "/live", site + "/more.m3u"},
                new String[] {"Track 1", "Track 2", "Live radio", "More songs"}, new String[] {"", "", "On air", ""},
                new String[] {"ASSET", "ASSET", "LIVE_STREAM", "PLAYLIST_URL"});
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
        rig.close();
    }

    /**
     * Opens the screen with its default launch.
     */
    private void open() {
        rig = new ScreenRig<>(Audio552604.class);
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aRecreatedScreenShowsTheInfoBeingGotAndPlaysNoTrackAgain() {
        // Launching from the notification intent is what lets the recreated screen be checked
        // against a playing session.
        rig = new ScreenRig<>(Audio552604.class, ScreenRig.fromNotification(Audio552604.class));
        rig.stoppedThenRecreatedWhileGettingInfo();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnThePlayer() {
        open();
        // playFirstTrack hands back the joined service, which the control checks below query
        // directly.
        AudioService audio = rig.playFirstTrack();
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.pause).getVisibility());
        assertTrue(rig.row(0).isActivated());

        rig.pauseThenPlay(audio);

        rig.click(R.id.next);
        // Lets the player move to the next track before its text and the activated row are read.
        ScreenRig.idleFor(100);
        assertEquals("Track 2", audio.getNowPlayingText());
        assertTrue(rig.row(1).isActivated());
        // Only one row is activated at a time; the previous row loses the mark.
        assertFalse(rig.row(0).isActivated());
        rig.click(R.id.prev);
        ScreenRig.idleFor(100);
        assertEquals("Track 1", audio.getNowPlayingText());
        assertTrue(rig.row(0).isActivated());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndAreKept() {
        open();
        rig.shuffleOnThenRepeatOne();
        rig.clickMenu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, rig.repeatIcon());
        // Closing and reopening shows the modes survive a new screen rather than living only in
        // the old one.
        rig.close();

        open();
        rig.keptModesPlayThenTurnOff();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrThatItCannotGetThem() throws Exception {
        // Maps each asset's file descriptor to a key made from its offset, so metadata added for
        // assetSource matches what the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        DataSource track1 = rig.assetSource("track_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lantavel");
        rig.pickRowMenu(0, 6);
        // The title view joins the row title and "title - artist" with a blank line between them.
        assertEquals("Track 1\n\nTone - Lantavel", infoView(R.id.title_text).getText().toString());
        // With the mapping removed, the retriever finds no tags, which leads to the failure toast
        // checked next.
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
        // The description comes from the third array registered in startServer.
        assertEquals("On air", infoView(R.id.description_text).getText().toString());
    }

    @Test
    public void setAsRingtoneMakesItTheDefaultAndNeedsStorage() throws Exception {
        // A mounted state lets the ringtone file be written; the removed state below makes the
        // same menu entry toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        rig.setsRingtone(1);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rig.pickRowMenu(1, 1);
        assertEquals("Unable to set the ringtone: no external storage.", toast());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        rig.tapThenShare(1, "Listening to Track 2");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void refreshShowsTheSpinnerAndListsTheExpandedTracks() {
        open();
        // While the refresh runs, the list holds only the tracks known so far.
        MenuItem refresh = rig.startRefresh(pages, Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3"));
        // The spinner is the refresh item's action view while the web list is being fetched.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        List<String> expanded = Arrays.asList("Track 1", "Track 2", "Live radio", "Song 3", "Song 4");
        rig.endRefresh(refresh, expanded);

        // A web list that is gone stops the spinner and leaves the list as it was.
        pages.remove("/more.m3u");
        // With the list page gone, the second refresh fails.
        rig.clickMenu(R.id.refresh);
        // The action view is collapsed again after the failure, so the spinner does not keep
        // spinning.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expanded, rig.rowTitles());
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aNewCopyOfTheExpandedListKeepsThePlayingTrack() {
        // The list is served before the screen opens, so its two entries, resolved against the
        // list's URL, are there from the first load.
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n#EXTINF:5,Song 4\nsong_4.wav\n");
        open();
        // Row 3 is where the web list's first song lands after expansion.
        rig.keepsThePlayingTrackInANewCopy(pages, 3);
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
        // Downloads are saved to external storage, so it is mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        rig.removedDownloadIsOfferedAgain(3, site + "/song_3.wav");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aDownloadedTrackPlaysFromItsFileAndIsDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Menu entry 11 on row 3 is the one followed by rig.downloaded for the song_3 URL; the
        // idle lets the transfer finish.
        rig.pickRowMenu(3, 11);
        ScreenRig.idleFor(100);
        String url = site + "/song_3.wav";
        File file = rig.downloaded(url, "RIFF song 3");
        rig.playsDownload(file, "Song 3");

        // Deleting must remove the file and the cache entry for this URL.
        rig.deleteDownload(3, url, file);
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void theRowMenuOffersTheEntriesThatActOnTheRow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // A plain asset row lacks entries 11 and 12, which the web row in the next line offers.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), rig.rowMenuGroups(0));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), rig.rowMenuGroups(3));
        // Each pick changes which entries the same row offers, as the lists that follow show.
        rig.pickRowMenu(3, 12);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 18, 19), rig.rowMenuGroups(3));
        rig.pickRowMenu(3, 15);
        // Lets the work started by entry 15 finish before entries 16 and 17 appear.
        ScreenRig.idleFor(100);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 16, 17, 18, 19), rig.rowMenuGroups(3));
        rig.pickRowMenu(3, 16);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 17, 18, 19), rig.rowMenuGroups(3));
    }

    @Test
    public void withoutWriteSettingsTheRingtoneAsksForThemFirst() {
        open();
        // Denying WRITE_SETTINGS through AppOps makes the ringtone entry ask first instead of
        // writing.
        shadowOf((AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rig.pickRowMenu(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a track as a sound, allow this app to modify system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenRig.idle();
        // The positive button starts the settings screen for a result, so the screen can act when
        // the user comes back.
        Intent asked = shadowOf(rig.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        // The data URI names this app's package, so the settings screen opens on its own entry.
        assertEquals("package:com.lantavel.katyperry", asked.getDataString());
    }
}
