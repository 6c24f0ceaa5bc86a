/*
 * Runs the same jobs against every PlaylistManager class listed in managers(). Each class is an
 * IntentService found by name and started with prefixed action intents whose extras name resource
 * arrays, a file name or an age limit. run() creates the service, queues the start, idles its
 * worker looper so onHandleIntent runs there, destroys it, then idles the main looper so local
 * broadcasts arrive, and returns what was heard. The managers keep their current playlist, status
 * and busy flags in static methods, which call() reaches by reflection using the per-manager query
 * names from the parameters.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of each PlaylistManager, started by intents as Android starts them: onCreate, then
 * onStartCommand, with the work done on the service's own worker thread.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerJobsTest {
    /**
     * Extra keys share this prefix across managers, whereas actions use a per-manager prefix.
     */
    private static final String EXTRA = "com.lantavel.katyperry.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Status, loading and saving query names for the managers that use these names;
        // isExpanding has the same name in every manager.
        String[] plain = {"readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"};
        // Each row gives the manager name, the screen whose track arrays feed EXPAND and whose
        // class becomes the owner, and the three query names.
        return Arrays.asList(new Object[][] {
                {"Audio552604", "Audio552604", plain},
                {"Audio552633", "Audio552633", plain},
                {"Audio552635", "Audio552635", plain},
                {"Audio552636", "Audio552636", plain},
                {"Audio552637", "Audio552637", plain},
                // No screen of the first commit starts these two; they get another screen's arrays.
                {"Audio552638", "Audio552637", new String[] {"getStatus", "isLoading", "isBusy"}},
                {"Audioplayer_1599027208_3e6fc5b4f1", "Audio552604",
                        new String[] {"getStatus", "isLoading", "isSaving"}},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String screen;
    private final String file;
    private final String playlistId;
    private final String[] queries;

    @SuppressWarnings("unchecked")
    public PlaylistManagerJobsTest(String name, String screen, String[] queries) throws Exception {
        // The class is name + "_PlaylistManager"; the file becomes for example
        // "Audio552604_playlist.json" and the playlist id "Audio552604/playlist_0".
        manager = (Class<? extends IntentService>)
                Class.forName("com.lantavel.katyperry." + name + "_PlaylistManager");
        prefix = "com.lantavel.katyperry." + name + ".PlaylistManager.";
        this.screen = screen;
        file = name + "_playlist.json";
        playlistId = name + "/playlist_0";
        this.queries = queries;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR"}) {
            // Only this manager's own broadcasts match, since the prefix carries its name.
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandsTheScreensArraysSavesThemAndLoadsThemBack() throws Exception {
        Playlist registered = new Playlist.PlaylistExpander(playlistId, null).build();
        registered.ownerName = "com.lantavel.katyperry." + screen;
        call("setCurrentPlaylist", registered);
        // EXPAND without saving sends only PLAYLIST_EXPANDED, carrying the playlist's id.
        Intent expanded = only("PLAYLIST_EXPANDED", run(expand(false)));
        assertEquals(playlistId, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, call(queries[0], app));
        assertEquals(screenTracks(), tracks((Playlist) call("getCurrentPlaylist")));
        // The expanded list keeps its screen, which the player's notification opens.
        assertEquals(registered.ownerName, ((Playlist) call("getCurrentPlaylist")).ownerName);

        // Saving after expanding adds PLAYLIST_SAVED, with the file name, after EXPANDED.
        List<Intent> sent = run(expand(true));
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED"), actions(sent));
        assertEquals(file, sent.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(file).isFile());

        // With no current playlist, the track assertion below can only pass through the load.
        call("setCurrentPlaylist", (Playlist) null);
        Intent loaded = only("PLAYLIST_LOADED", run(load(file)));
        assertEquals(playlistId, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(screenTracks(), tracks((Playlist) call("getCurrentPlaylist")));
        // A load from a file within its age limit reports FRESH and leaves no busy flag set.
        assertEquals(PlaylistStatus.FRESH, call(queries[0], app));
        assertQueries(false, false, false);
    }

    @Test
    public void staleMissingAndCorruptFilesAreNotLoaded() throws Exception {
        call("setCurrentPlaylist", new Playlist.PlaylistExpander(playlistId, null).build());
        run(expand(true));
        // Sleeping 5 ms makes the file older than the 1 ms limit given below, so it is STALE.
        Thread.sleep(5);
        Intent stale = only("PLAYLIST_NOT_LOADED",
                run(load(file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = only("PLAYLIST_NOT_LOADED", run(load("missing.json")));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist ends the load, so the screen opened next loads again.
        Files.write(app.getFileStreamPath(file).toPath(), "not a playlist".getBytes("UTF-8"));
        Intent corrupt = only("PLAYLIST_NOT_LOADED", run(load(file)));
        assertEquals("ERROR_LOADING", corrupt.getStringExtra(EXTRA + "STATUS"));
        assertQueries(false, false, false);
    }

    @Test
    public void savingWithoutAPlaylistOrAFileNameFails() throws Exception {
        call("setCurrentPlaylist", (Playlist) null);
        // No current playlist and an empty file name both fail as ERROR with ERROR_SAVING, and no
        // file is written.
        Intent noPlaylist = only("ERROR", run(intent("SAVE").putExtra(EXTRA + "FILENAME", file)));
        assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(EXTRA + "STATUS"));

        call("setCurrentPlaylist", new Playlist.PlaylistExpander(playlistId, null).build());
        Intent noName = only("ERROR", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "")));
        assertEquals("ERROR_SAVING", noName.getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath(file).exists());
    }

    @Test
    public void cancelStopsALoadThatIsRunning() throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(playlistId, null).build())
                .save(app, "saved.json");
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("saved.json").toPath());
        // A named pipe holds the load in its open() until the test writes the saved playlist.
        File pipe = app.getFileStreamPath(file);
        // Opening a named pipe for reading blocks until a writer opens it, so the load stays in
        // progress; this needs mkfifo on the host and fails if it exits nonzero.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(manager, load(file)).create().startCommand(0, 1);
        // Polls every millisecond, for up to 10 s, until the worker reports LOADING.
        for (long end = System.currentTimeMillis() + 10000;
                call(queries[0], app) != PlaylistStatus.LOADING; Thread.sleep(1)) {
            assertTrue("the load never started", System.currentTimeMillis() < end);
        }
        assertQueries(true, false, false);

        // CANCEL arrives as a second start, with id 2, while the load is still blocked.
        controller.withIntent(intent("CANCEL")).startCommand(0, 2);
        // Destroying an IntentService quits its worker looper, so nothing queued runs after the
        // current load.
        controller.destroy(); // as stopSelf() does on a device
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(saved);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A daemon thread, so a writer blocked on a pipe that no one reads cannot keep the JVM
        // alive.
        writer.setDaemon(true);
        writer.start();
        // Waits up to 10 s for the worker thread to finish the cancelled load.
        worker(controller).getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("CANCELLED_LOADING",
                only("ERROR", broadcasts).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, call(queries[0], app));
        assertQueries(false, false, false);
    }

    @Test
    public void anExpandQueuedBehindACancelEndsCancelledOnce() throws Exception {
        call("setCurrentPlaylist", new Playlist.PlaylistExpander(playlistId, null).build());
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(manager, expand(false)).create().startCommand(0, 1);
        // CANCEL is queued behind EXPAND before the worker runs either one, so the expand meets
        // the cancel when it starts.
        controller.withIntent(intent("CANCEL")).startCommand(0, 2);
        // Idling the worker runs both intents in order; only one ERROR broadcast results, not one
        // per intent.
        shadowOf(worker(controller)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING",
                only("ERROR", broadcasts).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(queries[0], app));
    }

    private List<Intent> run(Intent intent) {
        // Cleared first, so the result holds only this intent's broadcasts.
        broadcasts.clear();
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        // onStartCommand only queues the intent; it runs here on the worker looper.
        shadowOf(worker(controller)).idle();
        controller.destroy();
        // Local broadcasts reach the receiver through the main looper, so it is idled before the
        // copy is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(broadcasts);
    }

    private static Looper worker(ServiceController<? extends IntentService> controller) {
        // IntentService keeps its worker looper in the private field mServiceLooper.
        return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(boolean save) {
        // EXPAND names four resource arrays by id, plus the file to save to and whether to save.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private int array(String kind) {
        // Resolves the array "<screen>_track_<kind>", for example "Audio552637_track_files" for
        // both Audio552637 and Audio552638; getIdentifier gives 0 if there is no such array.
        return app.getResources().getIdentifier(
                screen + "_track_" + kind, "array", app.getPackageName());
    }

    private List<String> screenTracks() {
        Resources resources = app.getResources();
        String[] files = resources.getStringArray(array("files"));
        String[] titles = resources.getStringArray(array("titles"));
        String[] descriptions = resources.getStringArray(array("descriptions"));
        String[] types = resources.getStringArray(array("types"));
        List<String> tracks = new ArrayList<>();
        // Each index of the four arrays becomes one "file|title|description|type" string.
        for (int i = 0; i < files.length; i++) {
            tracks.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|" + types[i]);
        }
        return tracks;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            // Uses the same format as screenTracks, so the two lists compare entry by entry.
            tracks.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        return tracks;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent only(String action, List<Intent> sent) {
        // Fails unless exactly one broadcast was sent and it has this action.
        assertEquals(Arrays.asList(prefix + "broadcast." + action), actions(sent));
        return sent.get(0);
    }

    private void assertQueries(boolean loading, boolean expanding, boolean saving)
            throws Exception {
        assertEquals(loading, call(queries[1], app));
        assertEquals(expanding, call("isExpanding", app));
        assertEquals(saving, call(queries[2], app));
    }

    /** Calls one of the manager's static methods, which the screens call from this package. */
    private Object call(String name, Object argument) throws Exception {
        // A Playlist or null argument selects a Playlist parameter; anything else, such as the
        // Application, selects ContextWrapper, since getDeclaredMethod needs the exact declared
        // type.
        Class<?> type = argument instanceof Playlist || argument == null
                ? Playlist.class : ContextWrapper.class;
        Method method = manager.getDeclaredMethod(name, type);
        // The methods need not be public; setAccessible lets reflection call them.
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    private Object call(String name) throws Exception {
        Method method = manager.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }
}
