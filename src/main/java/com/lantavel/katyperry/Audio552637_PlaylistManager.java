/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when too old and, on success, stores it as the static
 * current playlist. An expand builds a larger playlist from four string-array resources plus the
 * current playlist's metadata, and may then save it. A save writes the current playlist. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can query progress through the static helpers.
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

public class Audio552637_PlaylistManager extends IntentService
{
   public Audio552637_PlaylistManager()
   {
      // The name passed to the superclass labels the worker thread that runs onHandleIntent.
      super("Audio552637_PlaylistManager");
   }
   
   /**
    * The prefix matches the ACTION_ and BROADCAST_ constants below. The EXTRA_ keys use a shorter
    * prefix without the numbered segment.
    */
   public static String getActionPrefix()
   {
      return "com.lantavel.katyperry.Audio552637.PlaylistManager.";
   }

   public static final String ACTION_LOAD = "com.lantavel.katyperry.Audio552637.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.lantavel.katyperry.Audio552637.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "com.lantavel.katyperry.Audio552637.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.lantavel.katyperry.Audio552637.PlaylistManager.action.CANCEL";

   public static final String BROADCAST_ERROR ="com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.ERROR";
   public static final String BROADCAST_PLAYLIST_LOADED ="com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED ="com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED ="com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED ="com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_SAVED";
   
   public static final String EXTRA_FILENAME = "com.lantavel.katyperry.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_FILES_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_STATUS = "com.lantavel.katyperry.PlaylistManager.extra.STATUS";
   
   private static final String PREFS_NAME = "com.lantavel.katyperry.Audio552637.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   
   /**
    * One day. It applies only when a load intent has no
    * max-age extra.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
   
   /**
    * Stores a max age of 0, which turns off the age check in loadPlaylist, so a file of any age is
    * accepted. Only a load intent without this extra falls back to the one-day default.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio552637_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Mirrors the persisted status for this instance. broadcastError and the not-loaded broadcast
    * read this field, not the preference.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a cancel request in onStartCommand. Nothing in this class clears it, so later load and
    * expand jobs handled by the same service instance are reported as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * The loader of the most recent load or save, and the expander of the most recent expand. They
    * are kept in fields so the main thread can cancel them while the worker thread is using them.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Shared by all callers through the static accessors. A load or an expand replaces it only when
    * it succeeds.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   static boolean isExpanding(ContextWrapper ctx)
   {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
 
   /**
    * Falls back to UNKNOWN when no status has been stored yet. A stored string must be the name of
    * a PlaylistStatus constant for valueOf to accept it.
    */
   static PlaylistStatus readStatus(ContextWrapper ctx)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (pref != null && pref.contains(PREF_STATUS))
      {
         status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      
      return status;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created here because onCreate runs before any intent reaches onHandleIntent, and every
      // broadcast method uses this manager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   /**
    * Loads, expands or saves the playlist on the service's worker thread.
    */
   @Override
   protected void onHandleIntent(Intent intent)
    {
      if (intent != null) 
      {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
          {
            this.updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // An empty or missing filename fails at once with ERROR_LOADING. The error broadcast
            // then carries the filename only when it is not null.
            if (filename == null || "".equals(filename))
            {
               this.updateStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
            else
            {
               Playlist newPlaylist = loadPlaylist(filename, maxAge);
               // Because the expander field persists, an earlier expand on this instance that was
               // cancelled also makes this load report CANCELLED_LOADING.
               if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
               {
                  this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
               else if (newPlaylist == null)
               {
                  // Reached when loadPlaylist returned null without a cancel. EXTRA_STATUS tells
                  // receivers the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
                  Intent playlistNotLoadedIntent = new Intent();
                  playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                  playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                  this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
               }
               else
               {
                  if (newPlaylist != null)
                  {
                     Intent playlistLoadedIntent = new Intent();
                     playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The current playlist is set before the broadcast, so receivers that call
                     // getCurrentPlaylist see the new playlist.
                     currentPlaylist = newPlaylist;
                     playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                     playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            this.updateStatus(PlaylistStatus.EXPANDING);

            Playlist basePlaylist = getCurrentPlaylist();
            // Expansion needs a playlist that was already loaded or set. Without one, the job
            // fails with ERROR_EXPANDING and the error broadcast carries neither a filename nor an
            // id.
            if (basePlaylist == null)
            {
               this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
            else
            {
               final String playlistId = basePlaylist.id;
               
               // The caller must pass all four resource ids. A missing extra gives 0, which
               // getStringArray cannot resolve.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Only an empty string turns saving off. With a null filename and the flag set to
               // true, saveAfter is true, and savePlaylist then reports ERROR_SAVING.
               final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               final String noFilename = null;
               // now expand
               Playlist extPlaylist = null;
               // Checked before the resources are read, so a cancel that arrived earlier skips the
               // expansion entirely.
               if (this.cancelled)
               {
                  this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(noFilename, basePlaylist.id);
                  return;
               }
               else if (basePlaylist != null)
               {
                  Resources res = this.getResources();
                  if (res != null)
                  {
                     this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                     if (this.expander != null)
                     {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(typesResId);
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        // Metadata comes from the base playlist, since expand only receives the
                        // track arrays.
                        currentExpander.subtitle = basePlaylist.subtitle;
                        currentExpander.description = basePlaylist.description;
                        currentExpander.title = basePlaylist.title;
                        currentExpander.category = basePlaylist.category;
                        currentExpander.ownerName = basePlaylist.ownerName;
                        extPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               
               // A cancel that arrives during the expansion shows up here through the expander,
               // because onStartCommand calls its cancel method.
               if (this.expander != null && this.expander.isCancelled())
               {
                  this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(noFilename, playlistId);
               }
               else if (extPlaylist == null)
               {
                  this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(noFilename, playlistId);
               }
               else
               {
                  // The audio service is told about the new playlist before the current playlist
                  // changes and before receivers get the expanded broadcast.
                  this.updateStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(extPlaylist);
                  if (extPlaylist != null)
                  {
                     Intent playlistExpandedIntent = new Intent();
                     playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = extPlaylist;
                     playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, extPlaylist.id);
                     this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                  }

                  // The save runs on the same worker thread right after the expansion, so the
                  // status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                  if (saveAfter)
                  {
                     savePlaylist(extPlaylist, filename);
                  }
               }
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again itself. It reports ERROR_SAVING when there is no
            // current playlist or when the filename is null or empty.
            this.updateStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
         }
      }
    }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         // Cancellation is handled here on the main thread because IntentService hands intents to
         // onHandleIntent one at a time, so a queued cancel would wait behind the job it is meant
         // to stop. The flag, the loader state and the expander are set directly so the running
         // job can notice them.
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            this.cancelled = true;
            if (this.loader != null)
            {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null)
            {
               this.expander.cancel();
            }
            this.stopSelf();
         }
      }
      // The superclass still queues the cancel intent, which later reaches onHandleIntent and does
      // nothing there.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING, the loader is left alone so the file write can finish.
      // Otherwise a loader that is still loading or saving is marked cancelled.
      if (this.status != PlaylistStatus.SAVING)
      {
         if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
         {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (this.expander != null && (this.expander.isRunning() || this.expander.isWaiting()))
      {
         this.expander.cancel();
      }
   
      super.onDestroy();
   }
   
   /**
    * Returns null for a stale, missing, cancelled or unreadable file. A cancel leaves the status
    * at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      // Each call creates a new loader that replaces any earlier one, so a later cancel reaches
      // only this load.
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (this.loader != null)
      {
         try
         {
            // Taken before the file is read. Example: with maxAge 86,400,000 and a save made
            // 90,000,000 ms ago, actualAge exceeds maxAge and the status becomes STALE.
            long curMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasError())
            {
               // a positive maxAge rejects playlists saved longer ago than that
               // (or with a save time in the future)
               long actualAge = curMillis - this.loader.timestamp;
               // A maxAge of 0 or less skips this check entirely, and createLoadIntent relies on
               // that.
               if (maxAge > 0 && (actualAge < 0 || actualAge > maxAge))
               {
                  this.updateStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = this.loader.getPlaylist(this);
                  this.updateStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (this.loader.hasError())
            {
               this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException fnfe)
         {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // report NOT_FOUND rather than ERROR_LOADING.
            this.updateStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void updateStatus(PlaylistStatus status)
   {
      // The field and the preference are written together so that this instance and the static
      // helpers agree.
      this.status = status;
      saveStatusPref(PREF_STATUS, this.status);
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // A successful save returns early. The ERROR_SAVING block at the end therefore runs only for
      // a null playlist, a null or empty filename, or an IOException.
      if (playlist != null && filename != null && !"".equals(filename))
      {
         this.updateStatus(PlaylistStatus.SAVING);
         // Replacing the loader lets a cancel or onDestroy during the write reach this save.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader != null)
         {
            try
            {
               this.loader.save(this, filename);
               this.updateStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(filename);
               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      this.updateStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status is taken from the field, so callers must update it before calling this method.
      errorIntent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null)
      {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      this.broadcastManager.sendBroadcast(errorIntent);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent savedIntent = new Intent();
      savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(savedIntent);
   }

   private void saveStatusPref(String key, PlaylistStatus status)
   {
      SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (pref != null)
      {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so a readStatus on another thread after this returns
            // sees the new value.
            editor.commit();
         }
      }
   }
}
