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

public class Audio552638_PlaylistManager extends IntentService {
	// The playlist
	private static Playlist currentPlaylist;
	// The loader, saver and expander
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	// To broadcast the status so that other components can react to changes of the status
	private LocalBroadcastManager broadcastManager;
	// Have we been cancelled?
	private volatile boolean cancelled;
	// Current Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Create Load Intent
	static Intent createLoadIntent(Context context, String filename) {
		// This action must match the string tested in onHandleIntent. Extra keys use a different
		// prefix, without Audio552638.
		Intent intent = new Intent("com.lantavel.katyperry.Audio552638.PlaylistManager.action.LOAD", null, context, Audio552638_PlaylistManager.class);
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 means the loaded playlist is never considered stale
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio552638_PlaylistManager() {
		super("Audio552638_PlaylistManager");
	}

	// Get the status from the last run
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// The file name must match the one in putStatus. The stored
		// status outlives this service, so it reflects the last run.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lantavel.katyperry.Audio552638.PlaylistManager", Context.MODE_PRIVATE);
		// Default the status to unknown
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		if (prefs != null) {
			// Retrieve the status
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	// Get Action Prefix
	public static String getActionPrefix() { return "com.lantavel.katyperry.Audio552638.PlaylistManager."; }

	// Set the current Playlist
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

	// Broadcast that the playlist was saved
	private void broadcastSaved(String filename) {
		// Create a broadcast Intent to indicate that the playlist was saved
		Intent intent = new Intent();
		// The broadcast should have a specific action, category and include the filename
		intent.setAction("com.lantavel.katyperry.Audio552638.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
		// Broadcast our playlist saved message
		broadcastManager.sendBroadcast(intent);
	}

	// Save the status
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.lantavel.katyperry.Audio552638.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Get the preference editor, and write the status to the preferences
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before the matching
				// broadcast is sent and static readers such as isBusy see it.
				edit.commit();
			}
		}
	}

	// Broadcast that there was an error
	private void broadcastError(String filename, String id) {
		// Create a broadcast Intent to indicate that there was an error
		Intent intent = new Intent();
		// The broadcast should have a specific action, category and include the status
		intent.setAction("com.lantavel.katyperry.Audio552638.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers whether this was a cancel or an error, and in which
		// phase.
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		// Broadcast our error message
		broadcastManager.sendBroadcast(intent);
	}

	// Expand the playlist
	private void expand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlistToExpand = currentPlaylist;
		// Something to expand?
		Playlist newPlaylist = null;
		if (playlistToExpand != null) {
			// Remember the playlist ID as we are changing the current reference to the new expanded one (to reduce memory)
			String id = playlistToExpand.id;
			// All four resource ids default to 0 when absent and are read with getStringArray, so
			// the caller must supply valid string-array ids.
			int filesResourceId = intent.getIntExtra("com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra("com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra("com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra("com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			// Do we have a filename and should we save after expanding?
			String filename = intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME");
			// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is not empty;
			// savePlaylist checks the filename again.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			// Check for cancellation now
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				if (playlistToExpand != null) {
					// Get the resources from this application
					Resources resources = getResources();
					// Found resources?
					if (resources != null) {
						// Get the Playlist expander and expand the playlist
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (playlistExpander != null) {
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] files = resources.getStringArray(filesResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							// Copy the attributes over
							playlistExpander.title = playlistToExpand.title;
							playlistExpander.category = playlistToExpand.category;
							playlistExpander.ownerName = playlistToExpand.ownerName;
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.subtitle = playlistToExpand.subtitle;
							// Set the tracks, then retrieve an expanded copy
							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Have we been cancelled?
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// The expander's own flag is checked after build() because a cancel may arrive
				// while expansion runs; it takes precedence over a non-null result.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			}
			// Valid playlist?
			else if (newPlaylist != null) {
				// Indicate that playlist was expanded
				setStatus(PlaylistStatus.EXPANDED);
				// Let the audio service know about the expanded playlist
				AudioService.onPlaylistExpanded(newPlaylist);
				// Broadcast the expanded playlist
				if (newPlaylist != null) {
					// Create a broadcast intent to indicate that the playlist was expanded
					Intent bIntent = new Intent();
					// The broadcast should have a specific action, category and include the ID of the playlist
					bIntent.setAction("com.lantavel.katyperry.Audio552638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					// currentPlaylist is replaced before the broadcast goes out, so receivers
					// calling getCurrentPlaylist get the expanded playlist.
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set the new expanded playlist in the playlist manager
					Audio552638_PlaylistManager.currentPlaylist = newPlaylist;
					// Currently, we are not passing the filename in here
					bIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					// Broadcast our playlist expanded message
					broadcastManager.sendBroadcast(bIntent);
				}
				// Save?
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				// Reached when resources are missing or build() returned null without a cancel.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else {
			// There is no current playlist to expand, so the error broadcast carries neither a
			// filename nor an id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	// Get the current Playlist
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// Save a given playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// Ensure all the parameters are present
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				// On IOException the status becomes ERROR_SAVING and the error broadcast carries
				// the filename.
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Is the Playlist busy?
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// LOADING does not count as busy here, while isLoading treats EXPANDING as loading.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Is Playlist Loading?
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Are we expanding?
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lantavel.katyperry.Audio552638.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get the filename first as we want to use this in case of errors etc.
				String filename = intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME");
				// Get the time in milliseconds for which the previously loaded playlist must be considered fresh
				long maxAgeMilliSecs = intent.getLongExtra("com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// If we have been cancelled, return straight away.  If there is a loader or expander and it has been cancelled, return straight away
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// The check follows loadPlaylist because a cancel can arrive while load()
						// runs. The loader's own state is checked too, since onStartCommand marks
						// it CANCELLED directly.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Was a playlist loaded successfully?
					if (playlist != null) {
						// Loaded the playlist OK
						if (playlist != null) {
							// Create a broadcast Intent to indicate that the playlist was loaded
							Intent bIntent = new Intent();
							// The broadcast should have a specific action, category and include the ID of the Playlist
							bIntent.setAction("com.lantavel.katyperry.Audio552638.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the loaded playlist in the playlist manager
							currentPlaylist = playlist;
							// currentPlaylist is set before the broadcast so that receivers
							// calling getCurrentPlaylist see the new playlist.
							bIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
							bIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							// Broadcast our playlist loaded message
							broadcastManager.sendBroadcast(bIntent);
						}
					} else {
						// Create a broadcast Intent to indicate that the playlist was not loaded
						Intent bIntent = new Intent();
						// The broadcast should have a specific action, category and include the status and filename
						bIntent.setAction("com.lantavel.katyperry.Audio552638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so that receivers can tell why nothing was loaded.
						bIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.STATUS", status.name());
						bIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(bIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.lantavel.katyperry.Audio552638.PlaylistManager.action.EXPAND".equals(action)) {
				expand(intent);
			} else if ("com.lantavel.katyperry.Audio552638.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; a missing filename or current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME"));
			} else if ("com.lantavel.katyperry.Audio552638.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing - just absorb the intent
			}
		}
	}

	// Get the Playlist loaded from filename
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// Get the current time
				long currentTimeMilliSecs = System.currentTimeMillis();
				// Load the playlist
				playlistLoader.load(this, filename);
				// If we have been cancelled or there is an error, exit now
				if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
					if (playlistLoader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Check whether the previously loaded playlist is fresh or stale
				long diffMilliSecs = currentTimeMilliSecs - playlistLoader.timestamp;
				// Stale? (a negative difference also counts as stale)
				if (maxAgeMilliSecs > 0L && (diffMilliSecs < 0L || diffMilliSecs > maxAgeMilliSecs)) {
					// Freshness is checked only when maxAgeMilliSecs > 0. With the one-day default
					// (86,400,000 ms) a playlist saved 25 hours ago is stale, and so is one whose
					// timestamp is later than now.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Convert the loaded playlist data into a playlist and set status
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Let the audio service know about the fresh Playlist
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first
			// for NOT_FOUND to be reported.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Could not load playlist
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel request obtained asynchronously?
		if (intent != null && "com.lantavel.katyperry.Audio552638.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// CANCEL is caught here on the main thread because onHandleIntent runs queued intents
			// one at a time on a worker thread, and waiting for it would leave a running load or
			// expand untouched. The flag is only ever set to true, so every later LOAD or EXPAND
			// handled by this instance reports a cancel.
			cancelled = true;
			// Cancel request obtained asynchronously
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf ends the service, so onDestroy also cancels the loader and expander;
			// intents still queued behind the current one are not handled.
			stopSelf();
		}
		// otherwise the onHandleIntent method will handle it
		return super.onStartCommand(intent, flags, startId);
	}

	// Set the status
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		// Remember the status
		putStatus("STATUS", value);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader if the current status is not saving and the loader's still active
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			// A save in progress is left running; only a loader that is still running or pending
			// is marked CANCELLED.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel expanding if running
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isWaiting())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
