/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist file and accepts it
 * only if it is young enough. An expand builds a full playlist from the current one plus
 * string-array resources and can then save it. A save writes the current playlist. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static status
 * queries can answer from any Context, while the static current playlist is shared state that
 * successful loads and expands replace and a cancel intent is acted on from the main thread before
 * it reaches the queue.
 */
package com.lantavel.katyperry;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio552635_PlaylistManager extends IntentService {

    //------------------------------------------------------------------------------------------------
    // Class variables
    //------------------------------------------------------------------------------------------------

    private static final String ACTION_LOAD = "com.lantavel.katyperry.Audio552635.PlaylistManager.action.LOAD";
    /**
     * Saves whatever playlist is current when the request runs, not one carried in the intent.
     */
    private static final String ACTION_SAVE = "com.lantavel.katyperry.Audio552635.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand, so it takes effect while an earlier request is still running
     * instead of waiting its turn in the queue.
     */
    private static final String ACTION_CANCEL = "com.lantavel.katyperry.Audio552635.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.lantavel.katyperry.Audio552635.PlaylistManager.action.EXPAND";

    /**
     * The extra keys begin with a different prefix from the action and broadcast names, so
     * getPackagePrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.lantavel.katyperry.PlaylistManager.extra.FILENAME";
    /**
     * Carries a PlaylistStatus constant name, which receivers can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    protected static final String EXTRA_STATUS = "com.lantavel.katyperry.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds; zero or less accepts a stored playlist of any age, and an intent
     * without this extra gets a one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Private preferences file holding the last status, which readStatus reads back.
     */
    private static final String PREFS_NAME = "com.lantavel.katyperry.Audio552635.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Carries only the filename and playlist id; receivers reach the playlist itself through
     * getCurrentPlaylist, which is set just before sending.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a load ends without a playlist and without being cancelled; its status extra tells
     * why, such as STALE or NOT_FOUND.
     */
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Used for failures and cancellations alike; the status extra tells them apart.
     */
    private static final String BROADCAST_ERROR = "com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.ERROR";

    //------------------------------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------------------------------

    private volatile boolean cancelled;
    /**
     * Written only through setStatus so the field and the stored copy agree; volatile because
     * onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader was created last, for a load or a save; volatile because
     * onStartCommand and onDestroy change its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile for the same reason as loader: the main thread may cancel it while the worker
     * thread is expanding.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; the worker thread writes it in the send methods.
     */
    private static Playlist currentPlaylist;

    //------------------------------------------------------------------------------------------------
    // Public class constructors & methods
    //------------------------------------------------------------------------------------------------

    public Audio552635_PlaylistManager() {

        // IntentService gives this name to the worker thread on which onHandleIntent runs.
        super("Audio552635_PlaylistManager");
    }

    //------------------------------------------------------------------------------------------------
    // Protected class constructors & methods
    //------------------------------------------------------------------------------------------------

    /**
     * Gets an <code>Intent</code> to load a playlist
     *
     * @param context     a Context for creating the intent
     * @param filename    the filename of the playlist
     * @return an <code>Intent</code>
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio552635_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist accept the stored file however old it is, unlike
        // the one-day default used when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last persisted status rather than the live field, so it works with no running
     * service; an absent key gives UNKNOWN, and a stored name that is not a constant makes
     * PlaylistStatus.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        } // if
        return status;
    }

    public static String getPackagePrefix() {

        // The ACTION and BROADCAST names start with this string.
        return "com.lantavel.katyperry.Audio552635.PlaylistManager.";
    }

    /**
     * Sets the current <code>Playlist</code>
     *
     * @param playlist a <code>Playlist</code>
     */
    static void setCurrentPlaylist(Playlist playlist) {

        // The worker thread also replaces this value after each successful load or expand, so the
        // last writer wins.
        currentPlaylist = playlist;
    }

    //------------------------------------------------------------------------------------------------
    // Private instance constructors & methods
    //------------------------------------------------------------------------------------------------

    /**
     * Loads the <code>Playlist</code>
     *
     * @param filename    the filename of the playlist
     * @param maxAgeMillis the maximum age of the stored playlist; a value of zero or less accepts any age
     * @return the <code>Playlist</code> loaded or <code>null</code> if unsuccessful
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // A new loader replaces the previous one, so onStartCommand and onDestroy act on the load
        // that is now running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the request and a slow load does not make it look older.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If load was cancelled or failed, playlist stays null.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long loadedLastModified = loader.timestamp;
                    // Example: with the one-day limit of 86,400,000 ms and a timestamp three hours
                    // before now, ageMillis is 10,800,000 and the playlist is accepted as FRESH;
                    // at 25 hours it is 90,000,000 and the status becomes STALE.
                    long ageMillis = now - loadedLastModified;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // age checking is off.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before sendPlaylistLoaded makes the playlist
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    } // if
                } else if (loader.hasError()) {
                    // A cancelled load with no error leaves the status at LOADING here;
                    // onHandleIntent then sees the cancelled loader and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } // if
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // try
        } // if
        // Null for every outcome except an accepted file; the status field then tells the caller
        // why.
        return playlist;
    }

    /**
     * Saves the <code>Playlist</code>
     *
     * @param playlist the <code>Playlist</code> to save
     * @param filename       the filename of the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A missing playlist or a null or empty filename is rejected without touching storage;
        // with a null filename the error broadcast leaves out the filename extra.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the given playlist so the same class does both reading
            // and writing, and onStartCommand can still mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is committed before the broadcast, so receivers that call readStatus
                    // see the finished state.
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                } // try
            } // if
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } // if
    }

    //------------------------------------------------------------------------------------------------
    // Overriding methods
    //------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {

        // While the status is SAVING the loader's state is left alone, so a save in progress is
        // not marked cancelled when the service is destroyed, whereas a load is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } // if
        if (expander != null && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        } // if
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService calls this on its worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms and applies only when the extra is
                // absent; createLoadIntent supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L); // 1 day
                // LOADING has already been persisted at this point, so a rejected name still
                // passes through that state before ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a cancel can arrive on the main thread during
                    // the load; cancellation wins over any result, so a playlist that did load is
                    // neither broadcast nor made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist recorded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        sendPlaylistLoaded(filename, playlist);
                    } // if
                } // if
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the static current playlist, not on anything in the intent;
                // without one the request ends at ERROR_EXPANDING with no id.
                Playlist collapsedPlaylist = currentPlaylist;
                if (collapsedPlaylist != null) {
                    // Captured so the error broadcasts below can name the playlist.
                    String collapsedPlaylistId = collapsedPlaylist.id;
                    // Missing resource-id extras become 0 and are passed unchanged to
                    // getStringArray.
                    int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int audioTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty filename turns saving off here; savePlaylist still refuses a
                    // null name and reports ERROR_SAVING.
                    if (!"".equals(expandedFilename)) {
                       saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } // if

                    // A cancel that arrived before expansion began stops the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, collapsedPlaylist.id);
                        return;
                    } else if (collapsedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The id and name are kept, so the expanded playlist carries the same
                            // identity as the collapsed one.
                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
                            if (expander != null) {
                                // The four arrays are handed to expand in this fixed order, so
                                // their resource ids must match files, titles, descriptions and
                                // track types respectively.
                                String[] files = resources.getStringArray(audioFilesResId);
                                String[] titles = resources.getStringArray(audioTitlesResId);
                                String[] descriptions = resources.getStringArray(audioDescriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(audioTypesResId);
                                expander.description = collapsedPlaylist.description;
                                expander.title = collapsedPlaylist.title;
                                expander.subtitle = collapsedPlaylist.subtitle;
                                expander.category = collapsedPlaylist.category;
                                expander.ownerName = collapsedPlaylist.ownerName;
                                playlist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
                            } // if
                        } // if
                    } // if
                    // A cancel during expansion is reported as CANCELLED_EXPANDING even if a
                    // playlist was built; otherwise a missing playlist, for example when
                    // getResources returned null, becomes ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The broadcast that follows makes the expanded playlist current, and
                            // that one is what gets saved.
                            AudioService.onPlaylistExpanded(playlist);
                            sendPlaylistExpanded(playlist);
                            // The save runs on the same worker thread right after the broadcast,
                            // so its SAVED or error broadcast always follows PLAYLIST_EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, expandedFilename);
                            } // if
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, collapsedPlaylistId);
                        } // if
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, collapsedPlaylistId);
                    } // if
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor an id is known when there is no current playlist.
                    sendError(null, null);
                } // if
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This is whatever the static field holds when the intent reaches the front of the
                // queue, which may have been set by an earlier load or expand.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            } // if
        } // if
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a load or expand already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never cleared in this class, so every later load or expand handled by
            // this same instance also sees it.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } // if
            if (expander != null) {
                expander.cancel();
            } // if
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        } // if
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //---- PlaylistManager broadcast events --------------------------------------------------------------------------------

    /**
     * Makes the expanded <code>Playlist</code> current and broadcasts its id
     *
     * @param playlist a <code>Playlist</code>
     */
    private void sendPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        } // if
    }

    /**
     * Broadcasts the load of the playlist as an action name of {@value #BROADCAST_PLAYLIST_LOADED}.
     * The file name is included in the extended data with a key of {@value #EXTRA_FILENAME} and
     * the playlist id with a key of {@value #EXTRA_PLAYLIST_ID}
     *
     * @param filename the filename of the loaded playlist
     * @param playlist a <code>Playlist</code>
     */
    private void sendPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, for the same reason as in sendPlaylistExpanded.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        } // if
    }

    /**
     * Send a broadcast stating that playlist was successfully saved. The action name is
     * {@value #BROADCAST_PLAYLIST_SAVED} and the filename is {@value #EXTRA_FILENAME}
     *
     * @param filename the filename of the saved playlist
     */
    private void sendPlaylistSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send a broadcast stating that a playlist operation failed or was cancelled. The action name is
     * {@value #BROADCAST_ERROR} and the filename is {@value #EXTRA_FILENAME} and the
     * playlist id is {@value #EXTRA_PLAYLIST_ID} and status is {@value #EXTRA_STATUS}
     *
     * @param filename   the filename of the playlist
     * @param playlistId the id of the playlist
     */
    private void sendError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field at send time, so every caller sets the status
        // first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id means the extra is left out entirely rather than sent as null.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        } // if
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } // if
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the current <code>Playlist</code>.
     *
     * @return a <code>Playlist</code>
     */
    static Playlist getCurrentPlaylist() {

        // Returns the playlist from the last successful load or expand, or from
        // setCurrentPlaylist; null until one of them runs.
        return currentPlaylist;
    }

    private void setStatus(PlaylistStatus status) {

        // The field serves this instance's own checks, while the persisted copy serves readStatus
        // in other components.
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread goes on to broadcast.
                editor.commit();
            } // if
        } // if
    }

    static boolean isExpanding(ContextWrapper context) {

        // Like the other two queries, this reads the stored status, which keeps its last value
        // after the service stops.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // The save that can follow an expansion moves the status from EXPANDED to SAVING, so this
        // stays true across both phases but not between them.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
