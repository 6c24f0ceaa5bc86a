/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, records each
 * step's status in shared preferences and reports outcomes by local broadcasts. onHandleIntent
 * dispatches on the action: LOAD reads a file through a PlaylistLoader and stores the result in a
 * static current playlist, EXPAND builds a new playlist from four string-array resources and may
 * then save it, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand on the
 * main thread, which sets a volatile flag and cancels the loader and expander that the worker
 * thread is using. Static helpers let other components read the persisted status.
 */
package com.lantavel.katyperry;

import static com.lantavel.katyperry.PlaylistStatus.*;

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

public class Audio552633_PlaylistManager extends IntentService {
  /**
   * Volatile because the worker thread replaces it while onStartCommand and onDestroy cancel it
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, so once CANCEL arrives, later LOAD and EXPAND intents handled by this
   * instance take their cancelled branches.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives any one service instance; replaced by a successful LOAD or EXPAND and
   * by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the persisted status, read for the STATUS extra in broadcasts and by
   * onDestroy.
   */
  private volatile PlaylistStatus status = UNKNOWN;

  public Audio552633_PlaylistManager() {
    super("Audio552633_PlaylistManager");
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
   * gets a one-day limit in onHandleIntent.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getPrefix()+"action.LOAD", null, context, Audio552633_PlaylistManager.class);
    intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the loader ends without cancel or error and its timestamp is
   * within maxAgeMillis, e.g. max 86,400,000 ms with a file saved two days earlier gives age
   * 172,800,000 and STALE. A cancelled load without error returns null and leaves the status at
   * LOADING.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
    // Stored in the field before loading so a CANCEL arriving mid-load can reach it.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // Taken before the load, so age is measured from the start of this call.
        long now = System.currentTimeMillis();
        loader.load(this, playlistFilename);
        if (!loader.isCancelled() && !loader.hasError()) {
          // A timestamp in the future gives a negative age, which counts as stale unless the
          // maximum is non-positive.
          long age = now - loader.timestamp;
          // a non-positive maximum age accepts a playlist of any age
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            playlist = loader.getPlaylist(this);
            setStatus(FRESH);
            // AudioService hears of the playlist before onHandleIntent sends the PLAYLIST_LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(STALE);
          }
        }
        else if (loader.hasError()) {
          setStatus(ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e) {
        setStatus(NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = UNKNOWN;
    // The preferences file is named by the prefix without its trailing dot, the same name
    // writeStatus uses.
    SharedPreferences sp = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
    if (sp != null  &&  sp.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored string is not a constant name.
      status = PlaylistStatus.valueOf(sp.getString("STATUS", UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Used for action names, broadcast actions and the preferences name; extras use their own
   * separate key prefix.
   */
  public static String getPrefix() {
    return "com.lantavel.katyperry.Audio552633.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast; success ends in SAVED and PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
      setStatus(SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates both copies so static readers in other components see the same value as this instance.
   */
  private void setStatus(PlaylistStatus newValue) {
    status = newValue;
    writeStatus("STATUS", newValue);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(getPrefix()+"broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void writeStatus(String name, PlaylistStatus status) {
    SharedPreferences sp = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(name, status.name());
        // commit writes synchronously, so the status is stored before the caller sends its
        // broadcast.
        ed.commit();
      }
    }
  }

  /**
   * Carries the current status so receivers can tell which step failed; each caller sets the
   * status first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getPrefix()+"broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted value, which keeps the last status written until the next
   * setStatus, even across service instances.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == LOADING || status == EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == SAVING || status == EXPANDING;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the single worker thread, one intent at a time in arrival order.
    if (intent != null) {
      final String action = intent.getAction();
      if ((getPrefix()+"action.LOAD").equals(action)) {
        setStatus(LOADING);
        final String filename = intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME");
        final long maxAgeMillis = intent.getLongExtra("com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename != null  &&  !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancellation wins over the result, so even a loaded playlist is reported as
          // CANCELLED_LOADING; the expander checked here may be left from an earlier EXPAND.
          if (!cancelled  &&  (loader == null  ||  !loader.isCancelled()) && (expander == null  ||  !expander.isCancelled())) { 
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getPrefix()+"broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              return;
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING or
            // LOADING.
            broadcastIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached when the filename extra is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      else if ((getPrefix()+"action.EXPAND").equals(action)) {
        setStatus(EXPANDING);
        // Expands whatever a prior LOAD, EXPAND or setCurrentPlaylist stored; with none it falls
        // through to ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // All four IDs go to getStringArray, so the caller must supply each one; a missing extra
          // leaves 0, which is not a valid resource ID.
          int filesResId = intent.getIntExtra("com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, so the flag is read and savePlaylist then reports
          // ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
          Playlist expanded = null;
          if (cancelled) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field so onStartCommand and onDestroy can cancel it while expand
              // runs.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                 String[] filenames = res.getStringArray(filesResId);
                 String[] titles = res.getStringArray(titlesResId);
                 String[] descriptions = res.getStringArray(descriptionsResId);
                 String[] trackTypes = res.getStringArray(trackTypesResId);
                 // The metadata is copied from the source playlist; the tracks come only from the
                 // four arrays.
                 expander.description = playlist.description;
                 expander.title = playlist.title;
                 expander.subtitle = playlist.subtitle;
                 expander.category = playlist.category;
                 expander.ownerName = playlist.ownerName;
                 expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after building, so a cancel during expand or build takes precedence over a
          // built playlist.
          if (expander != null  &&  expander.isCancelled()) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          else if (expanded != null) {
            setStatus(EXPANDED);
            // AudioService gets the expanded playlist before it replaces currentPlaylist and is
            // broadcast.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getPrefix()+"broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcastIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save sends its own SAVED or error broadcast after PLAYLIST_EXPANDED.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
            return;
          }
          setStatus(ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // Reached when there is no current playlist to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      else if ((getPrefix()+"action.SAVE").equals(action)) {
        // savePlaylist sets SAVING again only when its inputs are valid.
        setStatus(SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME"));
        return;
      }
      else if ((getPrefix()+"action.CANCEL").equals(action)) {
        // cancelling is handled in onStartCommand
        ;
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // IntentService calls onCreate before any onHandleIntent, so the manager exists before any
    // broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader still loading or saving is marked cancelled, except while the status is SAVING, so
    // an ongoing save is left to finish.
    if (status != SAVING  &&  loader != null  &&  (loader.isLoading()  ||  loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null  &&  (expander.isRunning()  ||  expander.isWaiting())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, so CANCEL acts at once instead of waiting
    // behind the current job; the intent is still queued by super and does nothing in
    // onHandleIntent.
    if (intent != null  &&  (getPrefix()+"action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service also runs onDestroy, which repeats the cancellation checks.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
