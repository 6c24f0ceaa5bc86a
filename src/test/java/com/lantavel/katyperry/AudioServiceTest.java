/*
 * Drives AudioService under Robolectric, with ShadowMediaPlayer in place of real playback. Each
 * source is registered with a duration (1000, 2000 and 3000 ms for tracks 1 to 3) and a 10 ms
 * preparation delay, and one web address is set to throw. The service is reached through its
 * binder, given a three-track playlist and commanded by start intents. Time moves only when
 * idleFor advances the main looper, so prepare, completion and the next track happen at exact
 * times. Broadcasts are recorded as the action's last part plus one extra, and tests assert on
 * that list, on the service's getters and on the foreground notification.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String LK = "com.lantavel.katyperry.";
    /**
     * The class name the notification's content intent must open; it is set as the playlist's
     * owner.
     */
    private static final String OWNER = "com.lantavel.katyperry.Audio552604";
    /**
     * Neither address is fetched: the shadow player finds its registered info or exception by the
     * address string.
     */
    private static final String WEB_TRACK = "http://127.0.0.1:8080/track_3.mp3";
    private static final String BROKEN_TRACK = "http://127.0.0.1:8080/broken.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast heard: its action's last part and the extra it carries, if any. */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps what follows LK + "broadcast.", so heard holds entries such as "STATE_CHANGED
            // Playing".
            String action = intent.getAction().substring(LK.length() + "broadcast.".length());
            // The first non-null of state, now-playing text and error message is kept; a seek
            // position, when present, replaces it, giving for example "POSITION_CHANGED 1500".
            String extra = intent.getStringExtra(AudioService.EXTRA_STATE);
            if (extra == null) {
                extra = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            }
            if (extra == null) {
                extra = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            }
            if (intent.hasExtra(AudioService.EXTRA_SEEK_POSITION)) {
                extra = String.valueOf(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
            }
            heard.add(extra == null ? action : action + " " + extra);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // Assets are opened by file descriptor; the shadow tells them apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        addMedia(asset("track_1.wav"), 1000);
        addMedia(asset("track_2.wav"), 2000);
        addMedia(DataSource.toDataSource(WEB_TRACK), 3000);
        // Any attempt to play BROKEN_TRACK fails with this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN_TRACK), new IOException("refused"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Reached through its binder, as the screens reach it.
        Intent bind = new Intent("com.lantavel.katyperry.audio.action.START", null, app, AudioService.class);
        // The binder hands back the service through serviceRef.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceRef.get();
        // Two assets at indexes 0 and 1, and WEB_TRACK at index 2.
        playlist = playlist("track_1.wav", "track_2.wav", WEB_TRACK);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clears the file descriptor transform set in setUp.
        DataSource.reset();
    }

    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(name);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    private static void addMedia(DataSource source, int duration) {
        // The 10 is the shadow's preparation delay in milliseconds, which is why tests idle 10 ms
        // before expecting Playing.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 10));
    }

    /** A playlist of assets and web tracks, titled "Track 1" and on, owned by Audio552604. */
    private static Playlist playlist(String... uris) {
        // Titles are "Track 1", "Track 2" and so on by position; types are "URL" for http
        // addresses and "ASSET" otherwise; descriptions are all null.
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + (i + 1);
            types[i] = uris[i].startsWith("http") ? "URL" : "ASSET";
        }
        Playlist playlist = new Playlist.PlaylistExpander("Audio552604/playlist_0", "Audio552604")
                .expand(uris, titles, new String[uris.length], types).build();
        // The owner is set after build to the full class name that the notification opens.
        playlist.ownerName = OWNER;
        return playlist;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        // Goes through onStartCommand, as a start intent from a screen or a notification would.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void send(String action) {
        controller.withIntent(new Intent(action, null, app, AudioService.class)).startCommand(0, 1);
    }

    /**
     * Advances the main looper's clock, running whatever the shadow player has scheduled within
     * that time.
     */
    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void playsTrackTwoAndShowsItInTheNotification() {
        send(service.getPlayAction(), 1);
        // Play only starts preparing; the 10 ms delay must pass before the state is Playing.
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        idleFor(10);

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getNowPlayingText());
        // The text and the track change are sent before either state change.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Track 2", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), heard);
        // The duration comes from the media info registered for track_2.
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Track 2", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens the owner screen and asks it to auto-play index 1, marked
        // as coming from the notification.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesWhereItWasAndStopRemovesTheNotification() {
        send(service.getPlayAction(), 0);
        idleFor(400);
        send(service.getPauseAction());
        int position = service.getPosition();
        // 400 ms idled minus the 10 ms prepare leaves 390 ms of playback.
        assertEquals(390, position);
        idleFor(300);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        // The position does not move while paused.
        assertEquals(position, service.getPosition());

        send(service.getPlayAction(), 0);
        // Resuming needs no preparation, so the state is Playing without idling, at the same
        // position.
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(position, service.getPosition());

        send(service.getStopAction());
        idleFor(10);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("", service.getNowPlayingText());
        // Stop also leaves the foreground and removes every notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 1));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        idleFor(10);
        send(service.getNextAction());
        idleFor(10);
        assertEquals("Track 2", service.getNowPlayingText());
        send(service.getNextAction());
        idleFor(10);
        assertEquals(2, playlist.getCurrentIndex());
        // Index 2 is WEB_TRACK, so the service reports streaming.
        assertTrue(service.isStreaming());
        send(service.getPrevAction());
        idleFor(10);
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void atTheEndOfTheListRepeatOffStopsOneTrackReplaysAndAllTracksWraps() {
        // Track 3 lasts 3000 ms, so 3100 ms covers the 10 ms prepare, the whole track and the
        // start of a replay; the index stays 2 and TRACK_CHANGED is heard twice.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        idleFor(3100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, heard.stream().filter("TRACK_CHANGED"::equals).count());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Switched during the replay; when the replay ends, the list wraps to Track 1.
        idleFor(3000);
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the last track plays once and playback stops on index 2.
        send(service.getPlayAction(), 2);
        idleFor(3100);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffling with index 1 current, then playing index 1, makes Track 2 come first.
        playlist.shuffle();
        send(service.getPlayAction(), 1);
        // 10 s is more than all three durations together (6000 ms plus prepares), so the whole
        // list plays and ends.
        idleFor(10000);

        List<String> played = new ArrayList<>();
        for (String broadcast : heard) {
            // Keeps only track titles, so the count is the number of tracks started.
            if (broadcast.startsWith("NOW_PLAYING_TEXT_CHANGED Track")) {
                played.add(broadcast.substring("NOW_PLAYING_TEXT_CHANGED ".length()));
            }
        }
        assertEquals(3, played.size());
        assertEquals(new HashSet<>(Arrays.asList("Track 1", "Track 2", "Track 3")), new HashSet<>(played));
        assertEquals("Track 2", played.get(0));
        assertTrue(service.isStopped());
    }

    @Test
    public void seekToMovesThePosition() {
        send(service.getPlayAction(), 2);
        idleFor(100);
        // Seeks to 1500 ms of the 3000 ms web track; idleFor(0) runs the seek completion without
        // moving time.
        service.seekTo(1500);
        idleFor(0);
        assertEquals(1500, service.getPosition());
        assertTrue(heard.contains("POSITION_CHANGED 1500"));
    }

    @Test
    public void aSourceThatFailsSendsErrorAndTheNextTrackPlays() {
        playlist = playlist(BROKEN_TRACK, "track_2.wav");
        service.setPlaylist(playlist);
        // Reset so that a count left from earlier cannot stop playback on the first failure.
        service.errorCount = 0;
        send(service.getPlayAction(), 0);
        idleFor(10);

        assertTrue(heard.contains("ERROR Unable to play Track 1"));
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // A track that plays after the failure sets the count back to 0.
        assertEquals(0, service.errorCount);
    }

    @Test
    public void failuresInARowStopAfterOnePassOverTheList() {
        // Two broken tracks with repeat on: after two errors in a row, one per track, the service
        // stops instead of wrapping again.
        playlist = playlist(BROKEN_TRACK, BROKEN_TRACK);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        idleFor(10);

        assertEquals(2, heard.stream().filter(b -> b.startsWith("ERROR")).count());
        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void playWhileUnboundLoadsThePlaylistThroughItsManagerAndPlaysIt() throws IOException {
        // Saves the playlist where the manager's load will find it.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio552604_playlist.json");
        service.setPlaylist(null);
        Intent load = Audio552604_PlaylistManager.createLoadIntent(app, "Audio552604_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        // The service, holding no playlist, gets the id and a PendingIntent that starts the
        // manager's load.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // Nothing plays yet; the service has only fired the load intent.
        assertNull(service.getPlaylist());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Audio552604_PlaylistManager.ACTION_LOAD, started.getAction());
        // Runs the manager's load on the test thread; the service then takes the loaded playlist
        // and plays index 1.
        Robolectric.buildIntentService(Audio552604_PlaylistManager.class, started).create().get()
                .onHandleIntent(started);
        idleFor(10);

        assertEquals(playlist.id, service.getPlaylist().id);
        // The owner survives the save and the load.
        assertEquals(OWNER, service.getPlaylist().ownerName);
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
