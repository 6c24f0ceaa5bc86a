/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. The load, expand and save handlers move a
 * PlaylistStatus through setStatus. setStatus keeps the status in a field and commits it to shared
 * preferences, so the static getStatus and is* helpers can read it from any context. A loaded or
 * expanded playlist is published in a static field that expand and save work from, so a load or a
 * setCurrentPlaylist call must come before either. Cancel requests act on the main thread in
 * onStartCommand by flagging the service and the running loader or expander, and the load and
 * expand paths check those flags.
 */
package com.lantavel.katyperry;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1599027208_3e6fc5b4f1_PlaylistManager extends IntentService {
    /**
     * This and the other volatile fields are written on the worker thread and read or changed from
     * the main thread in onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader behind the latest load or save. Each one replaces it, so cancel and
     * onDestroy reach only the most recent.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Holds the last status passed to setStatus. Broadcasts report its name, so a path must set it
     * before calling broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors. A
     * fresh load or a successful expand replaces it.
     */
    private static Playlist currentPlaylist;
    private static final String PREFS_KEY = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.action.CANCEL";
    private static final String BC_PLAYLIST_SAVED = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BC_PLAYLIST_LOADED = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_EXPANDED = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_NOT_LOADED = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_ERROR = "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a prefix different from the action and broadcast names, so
     * getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.lantavel.katyperry.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lantavel.katyperry.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID";

    public Audioplayer_1599027208_3e6fc5b4f1_PlaylistManager() {
        super("Audioplayer_1599027208_3e6fc5b4f1_PlaylistManager");
    }

    /**
     * Returns the prefix shared by the ACTION_ and BC_ names, which lets a caller match any of
     * them by prefix.
     */
    public static String getActionPrefix() {
        return "com.lantavel.katyperry.Audioplayer_1599027208_3e6fc5b4f1.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so a file of any age
     * loads. An intent without this extra would instead default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599027208_3e6fc5b4f1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, because every handler path can
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so a load, expand
     * and save never overlap. An expand queued behind a load sees the playlist that load
     * published.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the extra absent, a file saved 25 hours ago exceeds DAY_IN_MILLIS
                // (86,400,000 ms) and is reported STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing name fails before any loader is created, with ERROR_LOADING
                // in the error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel from any of three sources wins over a result: the service flag, the
                    // loader's state, or an expander left from an earlier expand. Even a loaded
                    // playlist is then dropped, and CANCELLED_LOADING is broadcast.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BC_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist. The status stays FRESH
                                // as set in loadPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            // The status extra tells why nothing was returned: NOT_FOUND, STALE
                            // or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so a setCurrentPlaylist call from another
                // thread during expansion cannot change which playlist is expanded or whose id is
                // reported.
                final Playlist currentPlaylist = Audioplayer_1599027208_3e6fc5b4f1_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // In practice all four array ids must be supplied: a missing one defaults to
                    // 0, which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test because "".equals(null) is false.
                    // savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding, so a concurrent cancel or
                            // onDestroy can stop it. The new playlist keeps the current id and
                            // name and copies the five metadata fields below.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.subtitle = currentPlaylist.subtitle;
                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.ownerName = currentPlaylist.ownerName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expand() wins even if a
                    // playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static field is replaced and the
                        // broadcast sent. Only after that does the optional save run, moving the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1599027208_3e6fc5b4f1_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when resources were null or expansion produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set yet, so there is nothing to expand, and
                    // neither an id nor a file name is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. If none was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * takes effect while an earlier request is still running on the worker, instead of waiting its
     * turn. The cancel intent itself still goes to super and is queued, and onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Leaves a save in progress to finish when the status is SAVING. In any other status it marks
     * cancelled a loader that is still loading or saving. Any expander that is waiting or running
     * is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isWaiting() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the file is missing, stale, unreadable, failed or cancelled. The last
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // The new loader is stored in the field before load, so cancel and onDestroy can reach it
        // while it reads.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so a slow read does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    long age = now - playlistStore.timestamp;
                    // A max of 0 or less accepts any age; otherwise the age must lie in [0, max],
                    // so a timestamp later than now counts as stale. Example: a max of 86,400,000
                    // with a file written 90,000,000 ms ago gives STALE.
                    if (maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation and publishes it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty inputs fail before any loader is created. From ACTION_SAVE this happens
        // when no current playlist exists.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field with a loader wrapping the playlist, so a cancel request can still
        // mark it cancelled. onDestroy spares it while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value agree. commit
     * writes synchronously on the worker thread, so the value is stored before any following
     * broadcast is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by the status extra, which is why callers set the status
     * first. The file name and id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status last committed by any instance, or UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Publishes a playlist that a later ACTION_SAVE or ACTION_EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1599027208_3e6fc5b4f1_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
