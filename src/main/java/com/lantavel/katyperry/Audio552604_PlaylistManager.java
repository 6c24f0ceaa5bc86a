/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with string-array resources, and saving a playlist to a file. Each step
 * calls setStatus, which keeps the status in a field and also writes it to SharedPreferences, so
 * the static readStatus helpers can query progress without a reference to the service. Results go
 * out as local broadcasts carrying the status, the file name and the playlist id. The static
 * currentPlaylist passes data between jobs, so expand and save act on whatever the last load,
 * expansion or setCurrentPlaylist left there. Cancel requests arrive through onStartCommand on the
 * main thread and set volatile fields that the worker checks.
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
 * IntentService that loads, expands and saves playlists in the background
 * and reports the results with local broadcasts.
 */
public class Audio552604_PlaylistManager extends IntentService {
	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Audio552604_PlaylistManager() {
		super("Audio552604_PlaylistManager");
	}
	
	// Intent actions
	static final String ACTION_LOAD =
			"com.lantavel.katyperry.Audio552604.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
			"com.lantavel.katyperry.Audio552604.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
			"com.lantavel.katyperry.Audio552604.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
			"com.lantavel.katyperry.Audio552604.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	static final String ACTION_PLAYLIST_LOADED =
			"com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED =
			"com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED =
			"com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR =
			"com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.ERROR";
	
	// Intent extras
	static final String EXTRA_FILENAME =
			"com.lantavel.katyperry.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID =
			"com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras that are sent on broadcasts about playlist activities
	static final String EXTRA_STATUS =
			"com.lantavel.katyperry.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
			"com.lantavel.katyperry.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled; // Was the most recent task cancelled?
	/**
	 * Holds the loader of the current load or save so that onStartCommand and onDestroy can mark
	 * it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
	 * maxAgeMillis > 0; an intent without the extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio552604_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	/**
	 * Reads the current status from SharedPreferences
	 * 
	 * @return the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
		// if the stored string is not an enum name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must use the same preferences file and key as saveStatusPreference.
		SharedPreferences sp = context.getSharedPreferences(
				"com.lantavel.katyperry.Audio552604.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final String key = "STATUS";
			if (sp.contains(key)) {
				status = PlaylistStatus.valueOf(
						sp.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/*
	 * The common prefix of this manager's names
	 */
	public static String getPreferenceKeyPrefix() {
		return "com.lantavel.katyperry.Audio552604.PlaylistManager.";
	}

	/**
	 * Returns true if the current track list is being expanded (via the
	 * PlaylistManager), false otherwise.
	 * 
	 * @return true if the current track list is being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads SharedPreferences on every call, so the answer reflects the last committed
		// setStatus even when called from another component.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the current track list is being loaded or expanded (via
	 * the PlaylistManager), false otherwise
	 * 
	 * @return true if the current track list is being loaded or expanded, false
	 * otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the current track list is being saved or expanded (via
	 * the PlaylistManager), false otherwise
	 * 
	 * @return true if the current track list is being saved or expanded, false
	 * otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, and the IntentService lifecycle runs onCreate before
		// any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save that has already begun is left to finish; otherwise a loader that is still
		// loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning()
						|| playlistExpander.isWaiting())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// A null intent carries no action, so it is ignored.
		if (workIntent == null) return;
		String action = workIntent.getAction();
		String filename;
		if (ACTION_LOAD.equals(action)) {
			// The status is set before the extras are read so readers see LOADING as soon as the
			// work starts.
			setStatus(PlaylistStatus.LOADING);
			filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than one day count as stale.
			long maxAgeMillis =
					workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DateUtils.DAY_IN_MILLIS);
			// A null or empty name is reported as ERROR_LOADING without touching any file.
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any of three signals counts as cancellation: the service flag, the loader's own
				// state, or the expander's state.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null
								&& playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached on STALE, NOT_FOUND or ERROR_LOADING. Receivers tell these apart
						// by EXTRA_STATUS.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String originalPlaylistId = null;
			// Zero is the default for every resource id when the playlist is missing and the
			// method returns early.
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			boolean save;
			if (playlist != null) {
				originalPlaylistId = playlist.id;
				filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId =
						workIntent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId =
						workIntent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty name and the flag; a null name passes this test,
				// but savePlaylist then rejects it and reports ERROR_SAVING.
				save = ((!("".equals(filename)))
						&& workIntent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Checked before any resources are read, so a cancel received during an earlier job
			// stops the expansion at once.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander =
							new Playlist.PlaylistExpander(
									playlist.id,
									playlist.name);
					if (playlistExpander != null) {
						// Resources.getStringArray throws NotFoundException for an id that does
						// not exist, so callers must supply all four array ids.
						String[] fileList = resources
								.getStringArray(filesResId);
						String[] titleList = resources
								.getStringArray(titlesResId);
						String[] descriptionList = resources
								.getStringArray(descriptionsResId);
						String[] trackTypeList = resources
								.getStringArray(trackTypesResId);
						// These fields are copied onto the expander so that the built playlist
						// keeps the original playlist's metadata.
						playlistExpander.title = playlist.title;
						playlistExpander.description = playlist.description;
						playlistExpander.subtitle = playlist.subtitle;
						playlistExpander.category = playlist.category;
						playlistExpander.ownerName = playlist.ownerName;
						expandedPlaylist =
								playlistExpander.expand(fileList, titleList,
										descriptionList, trackTypeList)
										.build();
					}
				}
			}
			// A cancelled expander wins over any result, even if expand returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the new playlist before the shared field changes and
				// before receivers hear of it.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// savePlaylist moves the status on to SAVED or ERROR_SAVING, so after a save
				// EXPANDED is no longer the stored status.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this moment; a null playlist becomes
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			filename = workIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}
	
	/**
	 * On a cancel intent, stops the running load, save or expansion and
	 * stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with another job; the queued cancel intent then does nothing in
		// onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels any loader or expander that is
			// still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads the playlist from the given file. A positive maxAgeMillis makes
	 * an older (or future-dated) file count as stale.
	 * 
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Each load creates a fresh loader and replaces the one a cancel request would reach.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is read before loading, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the loader was cancelled without an error, the status stays LOADING and null
				// is returned; the caller's cancel check then reports it.
				if ((!playlistFile.isCancelled()) && (!playlistFile.hasError())) {
					long age = now - playlistFile.timestamp;
					// With maxAgeMillis of one day (86,400,000 ms) and a file saved two days ago,
					// age is 172,800,000, which is larger, so the result is STALE and null; a
					// timestamp in the future gives a negative age and is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasError()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as an error and never reaches the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to be written and is stored in the shared field so a
			// cancel can reach it during the save.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the new status in this service and saves it in SharedPreferences.
	 * 
	 * @param status the new status to save
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is written first so that a broadcast built right after this call carries the
		// new status.
		this.status = status;
		// Save in SharedPreferences so anyone can read it
		saveStatusPreference("STATUS", status);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus status) {
		// The file name and the key used here must match the ones readStatus reads.
		SharedPreferences sp = this.getSharedPreferences(
				"com.lantavel.katyperry.Audio552604.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so other components see the new status as soon as
				// this returns; its boolean result is ignored.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which kind of failure or cancellation occurred, because
		// all of them share this one action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
