/*
 * Robolectric tests drive the Audio552637 screen through a ScreenRig, covering the same jobs as
 * the other screens. For this screen they also check that the launcher lists it and that next and
 * previous only move the row highlight while the player holds another playlist. They check the
 * exact tint filters of the mode buttons, track info from a dialog whose hidden fields are GONE,
 * and the notification sound set after a write-settings grant. startServer starts a local HTTP
 * server fed from the pages map and fills the WebTrackArrays shadow. open() or a test's own
 * ScreenRig sets rig, which stopServer closes together with the server.
 */
package com.lantavel.katyperry;

import static com.lantavel.katyperry.ScreenRig.infoView;
import static com.lantavel.katyperry.ScreenRig.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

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

/** The jobs of the screen Audio552637, run with its services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class Audio552637JobsTest {
    /** What the stream server on 127.0.0.1 answers, by path. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Started anew for each test and stopped in stopServer.
     */
    private HttpServer server;
    /**
     * Base the array URLs and the expected download URL are built on.
     */
    private String site;
    /**
     * Must be set by every test, since stopServer closes it unconditionally.
     */
    private ScreenRig<Audio552637> rig;

    /**
     * For the tests run with WebTrackArrays, the screen's arrays hold, beside the two assets, a
     * live stream and a web list on the stream server, and an asset the build lacks.
     */
    @Before
    public void startServer() throws Exception {
        // Status line for the live stream; the info test expects 3 listeners (2 unique), peak 10,
        // maximum 100, 128 kbps and the song "Live Song".
        server = ScreenRig.webTrackSite(pages, "3,1,10,100,2,128,Live Song");
        site = ScreenRig.address(server);
        pages.put("/song_3.wav", "RIFF song 3");
        // Five parallel arrays: row 3 is an asset named gone.wav, and the PLAYLIST_URL entry
        // expands from row 4 on, so Song 3 is row 4 here.
        ScreenRig.WebTrackArrays.put(Audio552637.class,
                new String[] {"track_1.wav", "track_2.wav", site + "/live", "gone.wav", site + "/more.m3u"},
                new String[] {"Track 1", "Track 2", "Live radio", "Gone", "More songs"},
                new String[] {"", "", "On air", "Not built in", ""},
                new String[] {"ASSET", "ASSET", "LIVE_STREAM", "ASSET", "PLAYLIST_URL"});
    }

    @After
    public void stopServer() {
        server.stop(0);
        rig.close();
    }

    private void open() {
        rig = new ScreenRig<>(Audio552637.class);
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aRecreatedScreenShowsTheInfoBeingGotAndPlaysNoTrackAgain() {
        // Starts the screen as a notification tap would, with the intent from fromNotification.
        rig = new ScreenRig<>(Audio552637.class, ScreenRig.fromNotification(Audio552637.class));
        rig.stoppedThenRecreatedWhileGettingInfo();
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aNewCopyOfTheExpandedListKeepsThePlayingTrack() {
        // A two-song m3u with names relative to the list.
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n#EXTINF:5,Song 4\nsong_4.wav\n");
        open();
        // 4 is the row of Song 3, because Gone takes row 3.
        rig.keepsThePlayingTrackInANewCopy(pages, 4);
    }

    private String infoText(int id) {
        // Text of a view in the info dialog, as infoView finds it.
        return infoView(id).getText().toString();
    }

    private int infoVisibility(int id) {
        // The visibility is read from the latest dialog; fields with nothing to show are expected
        // to be GONE rather than empty.
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTitleAndTracks() {
        // The loop checks the label of the launcher entry whose activity name is this screen;
        // listed stays false if no entry matches.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        boolean listed = false;
        open();
        for (ResolveInfo info : rig.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(Audio552637.class.getName())) {
                listed = "Playlist 4".equals(info.loadLabel(rig.app.getPackageManager()).toString());
            }
        }
        assertTrue(listed);
        assertEquals("Playlist 4", ((Toolbar) rig.screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2"), rig.rowTitles());
        assertEquals("No track", rig.text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnThePlayer() {
        open();
        // playFirstTrack returns the service, now playing row 0.
        AudioService audio = rig.playFirstTrack();

        rig.pauseThenPlay(audio);
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.pause).getVisibility());
        rig.click(R.id.next);
        // The screen is idled 100 ms before reading, so the change of track has reached the views.
        ScreenRig.idleFor(100);
        assertEquals("Track 2", audio.getNowPlayingText());
        // The activated row is the highlighted one, and it follows the playing track.
        assertTrue(rig.row(1).isActivated());
        rig.click(R.id.prev);
        ScreenRig.idleFor(100);
        assertEquals("Track 1", rig.text(R.id.track_title));
        assertTrue(rig.row(0).isActivated());
    }

    @Test
    public void whileThePlayerHasAnotherPlaylistNextAndPreviousOnlyMoveTheHighlight() {
        open();
        Playlist other = new Playlist();
        other.id = "another screen";
        // The service is given a different playlist, so the screen's buttons no longer act on the
        // player.
        rig.audio.get().setPlaylist(other);
        rig.click(R.id.next);
        rig.click(R.id.next);
        // Two clicks of next leave row 1 highlighted, and prev brings the highlight back to row 0.
        assertTrue(rig.row(1).isActivated());
        rig.click(R.id.prev);
        assertTrue(rig.row(0).isActivated());
        // The service stays stopped and keeps the other playlist.
        assertTrue(rig.audio.get().isStopped());
        assertEquals(other, rig.audio.get().getPlaylist());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndAreKept() {
        open();
        ImageButton shuffle = (ImageButton) rig.screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) rig.screen.findViewById(R.id.indicator_repeat);
        int accent = rig.screen.getResources().getColor(R.color.accent);
        PorterDuffColorFilter on = new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN);
        // The off tint is the accent colour at half its alpha, by integer division, with the same
        // red, green and blue; for example, alpha 255 becomes 127. Shuffle starts off.
        PorterDuffColorFilter off = new PorterDuffColorFilter(Color.argb(Color.alpha(accent) / 2,
                Color.red(accent), Color.green(accent), Color.blue(accent)), PorterDuff.Mode.SRC_IN);
        assertEquals(off, shuffle.getColorFilter());

        rig.shuffleOnThenRepeatOne();
        rig.repeatAll();
        // With repeat on ALL_TRACKS, the repeat button has the full accent tint.
        assertEquals(on, repeat.getColorFilter());
        rig.close();

        open();
        // On a fresh screen the kept modes are played and then turned off, so the repeat button is
        // back to the off tint.
        rig.keptModesPlayThenTurnOff();
        assertEquals(off, ((ImageButton) rig.screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrThatItCannotGetThem() throws Exception {
        // Makes the screen's opening of the asset match the DataSource that assetSource builds, so
        // the tags below are found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        DataSource track1 = rig.assetSource("track_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lantavel");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        rig.pickRowMenu(0, 6);
        assertEquals("Track 1", infoText(R.id.title_text));
        assertEquals("Lantavel", infoText(R.id.artist_text));
        assertEquals("2024", infoText(R.id.year_text));
        // No album tag was registered, so the album field is hidden.
        assertEquals(View.GONE, infoVisibility(R.id.album_text));
        assertEquals("A short placeholder tone", infoText(R.id.description_text));
        // The transform is reset before the second half, which expects the failure toast.
        DataSource.reset();
        rig.recreatedInfoProgressToasts("Unable to get track info");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void trackInfoOfTheLiveStreamShowsItsServersStatusPage() {
        open();
        rig.pickRowMenu(2, 6);
        // The title adds the status page's current song after a blank line.
        assertEquals("Live radio\n\nLive Song", infoText(R.id.title_text));
        assertEquals("The server is online\nListeners: 3 (2 unique)\nPeak listeners: 10\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", infoText(R.id.shoutcast_text));
        assertEquals("On air", infoText(R.id.description_text));

        // A server without a status page leaves the title and description alone.
        pages.remove("/7.html");
        rig.close();
        open();
        rig.pickRowMenu(2, 6);
        assertEquals("Live radio", infoText(R.id.title_text));
        assertEquals(View.GONE, infoVisibility(R.id.shoutcast_text));
        assertEquals("On air", infoText(R.id.description_text));
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAndDescription() {
        open();
        rig.pickRowMenu(3, 6);
        // An asset that cannot be opened still gets the info dialog, with its artist hidden.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Gone", infoText(R.id.title_text));
        assertEquals(View.GONE, infoVisibility(R.id.artist_text));
        assertEquals("Not built in", infoText(R.id.description_text));
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void setAsRingtoneMakesItTheDefaultButNotForALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // setsRingtone sets row 1 as the default ringtone.
        rig.setsRingtone(1);

        // Item 3 on the live-stream row is refused with a toast, and no alarm sound is set.
        rig.pickRowMenu(2, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void afterTheWriteSettingsGrantTheNotificationSoundIsSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write settings is denied at first, so item 2 brings up a dialog instead of setting the
        // sound.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                rig.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rig.pickRowMenu(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Its positive button starts an activity for a result; the test reads that intent next.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenRig.idle();
        Intent asked = shadowOf(rig.screen).getNextStartedActivityForResult().intent;
        // The grant is allowed before the result is delivered, so the screen's check after
        // RESULT_OK finds write settings allowed.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                rig.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(rig.screen).receiveResult(asked, Activity.RESULT_OK, null);
        rig.run();
        // rig.run() has carried out the resumed job, and a notification sound is now set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheRowsTrack() {
        open();
        rig.tapThenShare(1, "Listening to Track 2");

        // Item 4 shares the track of the picked row, Track 1, even though Track 2 is playing.
        rig.pickRowMenu(0, 4);
        assertEquals("Listening to Track 1", shadowOf(rig.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void refreshShowsTheSpinnerAndListsTheExpandedTracks() {
        open();
        List<String> titles = Arrays.asList("Track 1", "Track 2", "Live radio", "Gone", "Song 3");
        // During the refresh the list holds Song 3 and the menu item shows a spinner; afterwards
        // Song 4 follows it.
        MenuItem refresh = rig.startRefresh(pages, titles);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        rig.endRefresh(refresh, Arrays.asList("Track 1", "Track 2", "Live radio", "Gone", "Song 3", "Song 4"));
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
        // Row 4 is Song 3, and this is its download URL.
        rig.removedDownloadIsOfferedAgain(4, site + "/song_3.wav");
    }

    @Test
    @Config(shadows = ScreenRig.WebTrackArrays.class)
    public void aDownloadedTrackPlaysFromItsFileAndIsDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Item 11 on row 4 downloads Song 3, and the screen is idled before the file is checked.
        rig.pickRowMenu(4, 11);
        ScreenRig.idleFor(100);
        String url = site + "/song_3.wav";
        File file = rig.downloaded(url, "RIFF song 3");
        // Checks that Song 3 then plays from the downloaded file.
        rig.playsDownload(file, "Song 3");

        // Deletes the download through row 4's menu.
        rig.deleteDownload(4, url, file);
    }
}
