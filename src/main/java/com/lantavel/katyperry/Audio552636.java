/*
 * An Android screen that lists an audio playlist and controls playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when it needs expanding, loaded or expanded by the
 * Audio552636_PlaylistManager service, which answers through local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers; onStop
 * saves the playlist, cancels the cache sync, unbinds and unregisters, so the two must stay
 * paired. Service broadcasts drive the seek bar, title, blinking time and play/pause buttons,
 * while per-row context menus start ringtone, share, download and playback actions. Shuffle and
 * repeat modes are stored in SharedPreferences and copied onto both the screen's playlist and the
 * service's.
 */
package com.lantavel.katyperry;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio552636 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterSelectionListener {

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getDefaultColor; it is passed to
	 * AppUtils.getAppName when share text falls back to the app's name.
	 */
	int defaultColor = -1;

	/**
	 * Builds the share text for one item. With a title, any non-empty artist, album and year
	 * follow in brackets. For example title "Song", artist "Ann", empty album and year "1999" give
	 * "Song (Ann, 1999)". Without a title, the URI alone is used.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Only the fields that are present go inside the brackets, in artist, album, year
				// order, joined by ", ". If all three are empty the title stands alone.
				if (haveArtist || haveAlbum || haveYear) {
					text = title + " (";
					if ( haveArtist) {
						text += artist;
						if (haveAlbum)
							text += (", " + album);
						if (haveYear)
							text += (", " + year);
					}
					else if (haveAlbum) {
						text += album;
						if (haveYear)
							text += (", " + year);
					}
					else if (haveYear)
						text += year;
					text += ")";
				} else
					text = title;

				// Items that ask for their URL to be shared get it appended after a space. In the
				// branch without a title the URI already is the whole text.
				if (item.shouldShareUrl()) {
					if (text.length() > 0)
						text += (" " + item.uri);
					else
						text = item.uri;
				}
			} else {
				// A missing or empty URI leaves text empty, so the item gives no description at
				// all.
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}

		// Non-empty text is wrapped in the listening_to format string; empty text stays empty, so
		// the caller falls back to the app's name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected boolean isDetailActivity() { return false; }
    @Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552636_activity_title);
	}

	/**
	 * Delegates to the shared checker with this activity as context.
	 */
	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Restored from and saved to the bundle under "LastBad7Html". isNewBadHtml compares a stream
	 * URI with it, and a live stream whose URI equals it gets the local fallback info instead of a
	 * remote lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list must be expanded by the playlist manager. It decides
	 * whether the list is loaded asynchronously, whether onStop saves it and whether onRestart
	 * reloads it; it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList and onServiceConnected start track 0 once both the playlist and the
	 * service exist. onCreate clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * Set when the activity hands over a retained instance for a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The menu category (MENU_RINGTONE, MENU_NOTIFICATION_SOUND or MENU_ALARM_SOUND) whose
	 * permission flow is running, with pendingItemId holding the row position. Both are -1 when
	 * nothing is pending and are always reset together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemId = -1;
	/**
	 * serviceBound becomes true only once the connection callback arrives, while bindRequested is
	 * set as soon as bindService is called. onStart binds only when neither is set, and onStop
	 * unbinds when either is, so a bind still in flight is also undone.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	// The playlist
	protected RecyclerView recyclerView;
	/**
	 * Kept so the scroll position can be read in saveListPosition and restored in
	 * restoreListPosition and for the go-to-current-track action.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Found in onCreateOptionsMenu only when the refresh action is kept; while it is null,
	 * showRefreshProgress records the request in startProgress instead of expanding the item.
	 */
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	// Track info stuff
	private boolean startProgress;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up. It is cleared by that dialog's OK or cancel, saved
	 * in the bundle, and checked in onPrepareDialog before the views are filled.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is read from the live view in onSaveInstanceState and
	 * applied after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what updateTrackInfoViews shows; each one survives recreation
	 * through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info the progress dialog is fetching. It is parcelled into the bundle, so
	 * after recreation onPrepareDialog starts the lookup again for it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	InfoLoadTask trackInfoTask;
	private CacheHandle cacheHandle;
	// Player related
	private StreamType playerType = StreamType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Palette colour given to onToolbarSwatchReady, used as the music controls' background.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is compared with
	 * the no_track string to decide whether service updates may overwrite the title, and it is
	 * saved across recreation.
	 */
	private String statusText;

	/**
	 * Made once in showToast and reused for every later message, with only its text replaced.
	 */
	private Toast toast = null;

	/**
	 * Both start as translucent white until applyThemeColors sets them from the theme or the
	 * toolbar swatch. accentColor tints the main controls and dimColor tints the shuffle and
	 * repeat indicators when inactive.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	/**
	 * Gates for the context-menu entries and the matching actions in onContextItemSelected; the
	 * ringtone entry also needs telephony.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	////////////////////////////////////

	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		// SHUFFLE only changes the tint to accentColor and keeps the drawable in place; SEQUENTIAL
		// resets the icon and dims it. Any other mode is dimmed and returns early. A layout
		// without the indicator is skipped.
		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			int color;
			switch (playlistMode) {
				case SEQUENTIAL:
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	////////////////////////////////////

	private boolean blinkState = false;
	/**
	 * Created with the activity on the thread that builds it, and used to post dialog changes from
	 * the track-info callbacks.
	 */
	private final Handler handler = new Handler();

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon and
		// ALL_TRACKS the plain icon, both tinted with accentColor by the filter applied after the
		// switch.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void stopTimeBlink() {
		// Makes the time visible again after stopping, since the blink may have left it invisible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		// The blink itself is done by blinkRunnable, toggling the current-time view.
		if (blinker != null)
			blinker.start();
	}

	////////////////////////////////////

	private int displayRotation = -1;

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	// Track to play once the playlist and the service are ready
	private int autoPlayIndex = -1;

	////////////////////////////////////

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses the action category as its group id and the row position as its item id,
		// which is how onContextItemSelected decodes them. Rows outside the playlist get no menu.
		final Playlist playlist = this.playlist;
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (allowRingtone && hasTelephony())
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (allowNotificationSound)
			menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if (allowAlarmSound)
			menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		if (allowShare)
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		// The download and playback entries, each offered where its action in
		// onContextItemSelected acts on this row.
		if (item != null) {
			// True when the cache service is bound and reports a usable file for this URI; with no
			// cache service every item counts as not ready.
			boolean ready = cacheService != null && cacheService.isReady(item.uri);
			// Download entries appear only for downloadable, non-live items that are not yet
			// ready.
			if (item.isDownloadable() && !item.type.isLiveStream() && !ready) {
				menu.add(MENU_CACHE + 1, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_CACHE + 2, position, 0, R.string.audio_context_menu_download);
			}
			CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.uri).state : null;
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
				menu.add(MENU_CACHE + 3, position, 0, R.string.audio_context_menu_cancel_download);
			// A ready item offers "play file" (MENU_CACHE + 5), otherwise "play" (MENU_CACHE + 4);
			// both lead to playTrack.
			menu.add(ready ? MENU_CACHE + 5 : MENU_CACHE + 4, position, 0,
					ready ? R.string.audio_context_menu_play_file : R.string.audio_context_menu_play);
			// Only the current index of a playlist the service is playing counts.
			// isPlayingCurrentPlaylist also ensures audioService is non-null before the next two
			// lines call it.
			boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
			if (current && audioService.isPlaying())
				menu.add(MENU_CACHE + 6, position, 0, R.string.audio_context_menu_pause);
			if (current && !audioService.isStopped())
				menu.add(MENU_CACHE + 7, position, 0, R.string.audio_context_menu_stop);
			// Restart is offered for the current row, or for a ready cached row while the audio
			// service is bound.
			if (current || (ready && audioService != null))
				menu.add(MENU_CACHE + 8, position, 0, R.string.audio_context_menu_restart);
			if (ready)
				menu.add(MENU_CACHE + 9, position, 0, R.string.audio_context_menu_delete_file);
		}
	}

	private void requestRingtonePermission(int category, final int itemId) {
		// The pending values are stored before any dialog, so the asynchronous permission
		// callbacks can pick them up.
		pendingPermissionRequest = category;
		pendingItemId = itemId;
		// Without storage permission the request is started and the method returns. The category
		// doubles as the request code: MENU_RINGTONE, MENU_NOTIFICATION_SOUND and MENU_ALARM_SOUND
		// are 1, 2 and 3, the same values as the PERMISSIONS_REQUEST constants
		// onRequestPermissionsResult switches on.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a dialog explains first. Only its OK button
			// requests the permission; cancel, any other button or dismissal clears the pending
			// values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio552636.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingItemId = -1;
										break;
									default:
										pendingPermissionRequest = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingItemId = -1;
							}
						});
			} else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						category);
			return;
		}
		// Permission is already held, so the action runs at once and the pending values are
		// cleared.
		switch (category) {
			case MENU_RINGTONE:
				setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION_SOUND:
				setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM_SOUND:
				setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingItemId = -1;
	}

	private void requestWriteSettingsPermission(final int category, final int itemId) {
		// Keeps the pending values while the user is in the system settings screen.
		// onActivityResult with request code 50 reads them and goes on to the storage step.
		pendingPermissionRequest = category;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												// Opens the write-settings page for this package and
												// waits for the result under request code 50.
												Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												intent.setData(Uri.parse("package:com.lantavel.katyperry"));
												startActivityForResult(intent, 50);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												pendingPermissionRequest = -1;
												pendingItemId = -1;
												break;
											default:
												pendingPermissionRequest = -1;
												pendingItemId = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingPermissionRequest = -1;
										pendingItemId = -1;
									}
								});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the playlist position and the group id is the action category, as set in
		// onCreateTrackContextMenu. An id of -1 means the item did not come from that menu.
		final int itemId = item.getItemId();
		// -1 is also what items built from menus without explicit ids report, and those go to the
		// base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int category = item.getGroupId();
		switch (category) {
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual lookup for pendingTrackInfoItem.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case MENU_RINGTONE:
				// Setting a system sound needs two grants in order: write-settings first, then
				// storage, which requestRingtonePermission checks.
				if (allowRingtone) {
					if (canWriteSettings())
						requestRingtonePermission(category, itemId);
					else
						requestWriteSettingsPermission(category, itemId);
				}
				break;
			case MENU_NOTIFICATION_SOUND:
				if (allowNotificationSound) {
					if (canWriteSettings())
						requestRingtonePermission(category, itemId);
					else
						requestWriteSettingsPermission(category, itemId);
				}
				break;
			case MENU_ALARM_SOUND:
				if (allowAlarmSound) {
					if (canWriteSettings())
						requestRingtonePermission(category, itemId);
					else
						requestWriteSettingsPermission(category, itemId);
				}
				break;
			// Sends plain text through a chooser-free ACTION_SEND. Empty descriptions fall back to
			// the listening_to text with the app's name, and a missing playlist or row only shows
			// a toast.
			case MENU_SHARE:
				if (allowShare) {
					Intent share;
					String shareBody;
					AudioItem playlistItem;

					share = null;
					if (playlist != null) {
						playlistItem = playlist.getItem(itemId);
						if (playlistItem != null) {
							shareBody = describeItem(playlistItem);
							if (shareBody.length() == 0)
								shareBody = getString(R.string.listening_to,
									AppUtils.getAppName(this, defaultColor));
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (share != null)
						startActivity(share);
				}
				break;
			// Download and play. A PendingIntent that plays this row in AudioService is handed to
			// the cache service, to fire once the download ends. A second PendingIntent inside it
			// lets the service load the saved playlist file first.
			case MENU_CACHE + 1:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep these PendingIntents from
						// matching earlier ones built from equal intents.
						final int requestId = IdGenerator.nextId();
						final Playlist currentPlaylist = this.playlist;
						final String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.lantavel.katyperry.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_MANAGER_PREFIX", Audio552636_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.lantavel.katyperry.extra.TITLE", trackTitle);
						// Lets the service load the saved playlist when it starts playing
						Intent loadIntent = Audio552636_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
						playIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingIntent != null) {
							// When the cache service is bound it is called directly; otherwise it
							// is started with a DOWNLOAD intent carrying the URI, the autoplay
							// flag and the play PendingIntent.
							if (cacheService != null)
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							else {
								Intent downloadIntent = new Intent("com.lantavel.katyperry.AudioCache.action.DOWNLOAD",
																	null,
																	getApplicationContext(),
																	AudioCacheService.class);
								downloadIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							String analyticsEvent = getAnalyticsEvent();
							String activityName = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: the same two paths as above, with autoplay false and no play intent.
			case MENU_CACHE + 2:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent intent;

						if (cacheService == null) {
							intent = new Intent("com.lantavel.katyperry.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
							intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", false);
							startService(intent);
						} else
							cacheService.downloadFile(audioItem.uri);
					}
				}
				break;
			// Cancelling needs the bound cache service; the menu only offers this entry while it
			// reports the item as queued or downloading.
			case MENU_CACHE + 3:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Deletes the cached file, directly when bound or through a DELETE intent to the cache
			// service.
			case MENU_CACHE + 9:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.lantavel.katyperry.AudioCache.action.DELETE",
														null,
														getApplicationContext(),
														AudioCacheService.class);
							intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else
							cacheService.deleteItem(audioItem.uri);
					}
				}
				break;
			// Both play entries go through playTrack, which uses the cached file or the stream as
			// the service decides.
			case MENU_CACHE + 4:
			case MENU_CACHE + 5: {
				playTrack(itemId);
				String analyticsEvent = getAnalyticsEvent();
				String activityName = getActivityTitleForAnalytics();
			}
				break;
			case MENU_CACHE + 6:
				// Checked again because playback may have moved on since the menu opened; only the
				// service's current track of this playlist is paused. The error count is reset and
				// logging turned off first.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.errorCount = 0;
					audioService.setLogging(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
													null,
													this,
													audioService.getClass());
					startService(pauseIntent);
				}
				break;
			// Stop follows the same check as pause, and sends the service's stop action.
			case MENU_CACHE + 7:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.errorCount = 0;
					audioService.setLogging(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
													null,
													this,
													audioService.getClass());
					startService(stopIntent);
				}
				break;
			case MENU_CACHE + 8: {
				// For the current track the service seeks to 0 and the cached progress is reset.
				// For any other row only the cached progress is reset, which needs the cache
				// service. The list is redrawn when something changed.
				boolean resetProgress = false;

				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.errorCount = 0;
						audioService.setLogging(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						resetProgress = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						resetProgress = true;
					}
					if (resetProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every category handled above reports the item as consumed.
		return true;
	}

	private static String getAnalyticsEvent() {

		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		// External storage must be mounted before a sound can be set.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setTrackTitle(String text) {
		// The text is recorded even when the view cannot be found. The view reference is looked up
		// lazily because onStop and playTrack clear it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void resetSeekBar() {
		// Resets the bar to the start and the shown time to "0:00"; the bar is looked up again if
		// onStop cleared it.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	////////////////////////////////////

	private void setAsRingtone(int itemId, int type) {
		// Checks run in this order: storage mounted, playlist present, valid row, not a live
		// stream, and telephony for ringtones only. Each failure shows its own toast. On success
		// SetRingtoneService gets the item, the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			String message;

			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId)? playlist.getItem(itemId) : null;

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent svc = new Intent(this, SetRingtoneService.class);
							svc.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_ITEM", item);
							svc.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svc.putExtra("com.lantavel.katyperry.SetRingtoneService.RINGTONE_TYPE", type);
							startService(svc);
						} else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						String typeText = getRingtoneTypeLabel(type);
						message = getString(R.string.unable_to_set_live_stream, typeText);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			String typeText = getRingtoneTypeLabel(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeText);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int type) {
		// Maps the three RingtoneManager types to their labels; any other type throws
		// IllegalArgumentException.
		int id;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. loadRepeatPref returns null only when getPrefs gives none;
		// then the playlist's mode is used, then the service's, and OFF last.
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private SharedPreferences getPrefs() {
		// Private preferences holding the shuffle and repeat modes, separate from the per-activity
		// preferences used for the list position.
		return getSharedPreferences("com.lantavel.katyperry.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing entry defaults to OFF. valueOf throws for a string that is not a
			// RepeatMode constant; setRepeatMode writes name(), so values it stored parse back.
			String enumVal = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(enumVal);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing entry defaults to SEQUENTIAL; an unknown name makes valueOf throw.
			String enumVal = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(enumVal);
		}
		return shuffleMode;
	}

	private static boolean enabled = true;

	/////////////////////////////////////

	// Save the index of the first visible item so we can restore the list display

	private void saveListPosition() {
		// When no row is completely visible the position is -1, and 0 is stored instead. The
		// player state and current track are stored along with it, and commit writes
		// synchronously.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Copied to a local so the check reads one reference.
		AudioService audioService = this.audioService;
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void restoreListPosition() {
		// The list scrolls back to the stored index, with 0 when nothing was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int paletteColor, int swatchColor) {
		if (paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchColor);
	}

	private void applyThemeColors(int swatchColor) {
		// With no swatch, accentColor comes from the toolbar theme style; an unresolved style
		// keeps the previous colour. dimColor starts equal to the accent and is then derived by
		// ThemeUtils.getIconColor from the theme colour and the accent.
		if (swatchColor == -1) {
			int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				accentColor = ThemeUtils.getThemeColor(this, toolbarStyleId);
			}
		} else
			accentColor = swatchColor;
		dimColor = accentColor;

		int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			dimColor = ThemeUtils.getIconColor(ThemeUtils.getThemeColor(this, toolbarStyleId), accentColor);
		}
		// The play, pause, previous and next buttons and both times and the title use accentColor;
		// the shuffle and repeat indicators use dimColor, which their update methods also use when
		// inactive.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(accentColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(accentColor);
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
			icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
			icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(accentColor);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must exist before onStart registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio552636_activity_title);

		// The controls layout is inflated from the stub before the buttons below are looked up,
		// because they live in that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout rather than
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout is expected to contain the list; the layout manager is kept for saving and
		// restoring the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = AppUtils.getDefaultColor(this);

		boolean isGettingTrackInfo = false;

		// Restores the state saved under the same keys in onSaveInstanceState. A restored status
		// text is shown at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			isGettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// A recreated screen gets the same launch intent; its track was played already.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

		// No automatic playback of track 0 at creation.
		pendingRefresh = false;
		// If the playlist manager is already loading or expanding, no new request is started and
		// its broadcast will deliver the list.
		if (!Audio552636_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
														R.array.Audio552636_track_types,
														R.array.Audio552636_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day, or a maximum age of 0 while track info is being shown or fetched.
				loadPlaylist(showingTrackInfo || isGettingTrackInfo? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A playlist that needs no expanding is built synchronously from the four resource
				// arrays, with the saved shuffle and repeat modes, and shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
									R.array.Audio552636_track_files,
									R.array.Audio552636_track_titles,
									R.array.Audio552636_track_descriptions,
									R.array.Audio552636_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			// A recreated screen got these flags from the bundle, so they are recomputed only on a
			// fresh start. The spinner is shown if an expansion is under way.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
															R.array.Audio552636_track_types,
															R.array.Audio552636_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio552636_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display rotation at creation is recorded in displayRotation.
		Display display = manager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// First colouring from the theme; onToolbarSwatchReady may recolour later.
		applyThemeColors(-1);
	}

	@Override
	public void onStart() {

		super.onStart();

		// The stream type is read again on every start so changed preferences take effect.
		playerType = PodcastPreferences.getStreamType(this);

		// The audio service is bound with a START action; BIND_AUTO_CREATE creates it if needed.
		// onServiceConnected then fills audioService.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.lantavel.katyperry.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a flag check, matching the
		// unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null. onStop unregisters and nulls
		// all four, so a start registers each exactly once.
		if (serviceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lantavel.katyperry.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lantavel.katyperry.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lantavel.katyperry.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lantavel.katyperry.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				localBroadcastManager.registerReceiver(serviceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lantavel.katyperry.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (cacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lantavel.katyperry.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lantavel.katyperry.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.lantavel.katyperry.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.lantavel.katyperry.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// The service may not be connected yet, in which case this shows the idle state;
		// onServiceConnected calls it again.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// For expandable lists, the manager's stored status decides: an expanded list is expanded
		// again, and a saved one is reloaded if it is at most a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio552636_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is parcelled only while a lookup is running, so onCreate can tell from its
		// presence that one was interrupted.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last known value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Saving on every pause gives refreshList a position to restore when the list is shown
		// again.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Saves unless the manager is already saving or expanding, which would write the list
		// anyway.
		if (playlistExpandable &&  !Audio552636_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stops the cache sync so it does not run on after the cache service is unbound below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Undoes both a finished and a still-pending bind, then clears both flags so onStart binds
		// again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache binding is always undone, and cacheService is nulled so later code takes the
		// intent-based paths.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		cacheService = null;

		if (serviceReceiver != null) {
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These view references are looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh spinner and clears startProgress.
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {

		// Stops a running info lookup and drops the pending item so nothing is shown for it later.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: the info dialog keeps its inflated view in trackInfoView for
		// updateTrackInfoViews and for reading the scroll offset. OK and cancel clear
		// showingTrackInfo so the dialog is not reopened after recreation.
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_PROGRESS: {
			// The progress dialog is indeterminate. Cancelling it stops the lookup, drops the
			// pending item and removes the dialog so the next showDialog creates it anew; with no
			// running task, cancelling does nothing here.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
			}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs every time a managed dialog is shown. The info dialog is filled only while
		// showingTrackInfo is true; the progress dialog starts the lookup for
		// pendingTrackInfoItem.
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo)
				updateTrackInfoViews();
			break;
		case DIALOG_PROGRESS:

			if (pendingTrackInfoItem != null) {
				final AudioItem audioItem = pendingTrackInfoItem;
				// A live stream whose URI differs from lastBadHtml is queried remotely. A stream
				// with the same URI, or with a null URI, gets the fallback handler posted instead.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						RemoteInfoTask infoTask = new RemoteInfoTask(new Audio552636StreamInfoHandler(this, audioItem));
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { audioItem.uri });
					} else
						handler.post(new Audio552636ItemInfoFallback(this, audioItem));
				} else {
					pendingTrackInfoItem = audioItem;
					InfoLoadTask.InfoHandler listener = new Audio552636FileInfoHandler(this, audioItem);
					// Local items read their tags from a file: asset items through an
					// AssetFileDescriptor opened here, other items from their URI.
					if (audioItem.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;
						try {
							String assetFilename = audioItem.uri;
							// A recreated screen may not have its list yet: the top of the assets.
							String assetFolder = playlist != null ? playlist.folder : null;

							// A non-empty folder is prefixed, so folder "music" and URI "a.mp3"
							// open "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)){
								assetFilename = assetFolder + "/" + assetFilename;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetFilename);
							infoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio552636TrackInfoFailure(this));
							}
						}
					}else {
						FileInfoTask infoTask = new FileInfoTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else if (handler != null) {
				// With nothing to look up, the progress dialog is removed in a posted step, after
				// the current prepare call returns.
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
			break;
		}
	}

	private boolean isNewBadHtml(String url) {
		// A null URL gives false, so such a stream takes the fallback path.
		return url != null && !url.equals(lastBadHtml);
	}

	/** Ends the track-info lookup, as its result is about to be shown. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** Puts the trackInfo fields into the info dialog's views, if it has been made. */
	void updateTrackInfoViews() {
		// Each optional field has a heading, a divider line and a text view. All three are shown
		// when the field is non-empty and hidden otherwise. A missing title shows
		// track_has_no_title.
		if (trackInfoView != null) {
			View v = trackInfoView;
			TextView text;

			text = (TextView) v.findViewById(R.id.title_text);
			if (text != null)
				text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
														trackInfoTitle :
														getString(R.string.track_has_no_title));
			View lineView;
			View headingView;
			TextView textView;
			headingView = v.findViewById(R.id.artist_heading);
			lineView = v.findViewById(R.id.artist_line);
			textView = (TextView) v.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = v.findViewById(R.id.album_heading);
			lineView = v.findViewById(R.id.album_line);
			textView = (TextView) v.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = v.findViewById(R.id.year_heading);
			lineView = v.findViewById(R.id.year_line);
			textView = (TextView) v.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = v.findViewById(R.id.shoutcast_heading);
			lineView = v.findViewById(R.id.shoutcast_line);
			textView = (TextView) v.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = v.findViewById(R.id.description_heading);
			lineView = v.findViewById(R.id.description_line);
			textView = (TextView) v.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a posted step, after the description
					// text has been set.
					final ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
	}

	/** New track info opens scrolled to the top. */
	void prepareTrackInfoDialog() {
		// Resets the scroll offset before new content is shown.
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem audioItem, final DownloadResult info) {
		// The lookup is over. The dialog swap runs on the handler so the callback's thread does
		// not touch the views.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String description = "";
					// With a result, the title gets the stream's description two line breaks
					// below, and the status block holds the online state, current and unique
					// listeners, peak, maximum and bitrate, one per line. Null or the empty result
					// leaves only the title and an empty status block.
					if (info != null && info != DownloadResult.empty()) {
						String newline = System.getProperty("line.separator");
						if (info.getDescription().length() > 0)
							trackInfoTitle = audioItem.title + newline + newline + info.getDescription();
						else
							trackInfoTitle = audioItem.title;
						description = getString(info.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
						description += newline;
						description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						description += newline;
						description += getString(R.string.metadata_peak_listeners, info.peakListeners);
						description += newline;
						description += getString(R.string.metadata_max_listeners, info.maxListeners);
						description += newline;
						description += getString(R.string.metadata_bitrate, info.bitrate);
					} else
						trackInfoTitle = audioItem.title;
					// Stream info fills only the title, status and description; artist, album and
					// year are set empty so their sections hide.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu categories passed by requestRingtonePermission. A
		// granted storage permission sets the sound for the pending row; a denial does nothing.
		// The pending values are cleared in every case.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingItemId = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and cancel share one listener, which tells them apart by the button code; dismissal
		// goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed, the flow goes on to the storage check with the saved category
		// and row; otherwise the pending values are dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemId != -1)
					requestRingtonePermission(pendingPermissionRequest, pendingItemId);
			} else {
				pendingPermissionRequest = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for writing system settings.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
	}

	/////////////////

	@Override
	public void onTrackSelected(int position) {

		// Adapter callback for a tapped row; negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);

		String analyticsEvent = getAnalyticsEvent();
		String activityName = getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		// Play hands the service this playlist and plays its current index, or 0 without a
		// playlist. Nothing happens until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				String analyticsEvent = getAnalyticsEvent();
				String activityName = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// While the service plays this list, previous and next go through the service.
			// Otherwise only the playlist's cursor moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private boolean hasTelephony() {
		// A null telephony manager also counts as having telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Only a device that reports no phone type counts as lacking telephony
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// handled starts true. The shuffle items and the repeat items without a playlist set it
		// false, so the base class also sees them.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else
					handled = false;
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else
					handled = false;
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else
					handled = false;
			}
			break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				String analyticsEvent = getAnalyticsEvent();
				String activityName = getActivityTitleForAnalytics();
				break;
			case R.id.share: {
				String shareBody = "";
				// Share prefers the service's now-playing text unless it is the no_track
				// placeholder, and appends the item URI when the item asks for it. Without a
				// service track, the playlist's current item is described; an empty result falls
				// back to the app's name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareBody = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShareUrl()) {
						if (shareBody.length() > 0)
							shareBody += " ";
						shareBody += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareBody = describeItem(playlist.getCurrentItem());
				}
				if (shareBody.length() == 0)
					shareBody = getString(R.string.listening_to,
											AppUtils.getAppName(this, defaultColor));
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(share);
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
													null,
													this,
													audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// Scrolls to the current track, or shows a toast when there is none.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// The base class is asked only about items this method left unhandled.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either forced into the toolbar with its icon or removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. A spinner requested before
		// the menu existed is started now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem;

		// Checks the submenu entries that match the current shuffle and repeat modes, using the
		// same preference-first lookup as the buttons.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu sub = menuItem.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				menuItem = sub.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu sub = menuItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = sub.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Applies the mode to the service, the playlist and the indicator, then stores it. The
		// menu path passes null and shows no toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Switching to SHUFFLE reshuffles the screen's playlist right away.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service's list is shuffled only when its order differs from ours. If the service
		// holds the same Playlist object, it was already shuffled above and is left alone.
		Playlist backingPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (backingPlaylist != null) {
			backingPlaylist.shuffleMode = shuffleMode;
			// Don't shuffle the same list twice
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !backingPlaylist.hasSameOrder(playlist)))
				backingPlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		// Stored so getShuffleMode returns it on the next start.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			Toast toast = this.toast;
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lantavel.katyperry.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Obtained in onCreate; every receiver here registers through it, so these broadcasts stay
	 * inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private void expandPlaylist() {
		// Asks the playlist manager to expand the resource list into a full playlist and save it
		// afterwards. The playlist carrying the id, owner and modes is handed over through the
		// manager's static slot before the service starts, because the intent carries only
		// resource ids. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		Intent loadIntent = new Intent("com.lantavel.katyperry.Audio552636.PlaylistManager.action.EXPAND",
										null,
										getApplicationContext(),
										Audio552636_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Playlist expandedPlaylist = expander.build();

		Audio552636_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552636_track_files);
		loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552636_track_titles);
		loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552636_track_descriptions);
		loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552636_track_types);
		loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);

		showRefreshProgress();
	}

	private void loadPlaylist(long maxAge) {
		// The manager loads the saved file if it is no older than maxAge milliseconds and
		// broadcasts PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the receiver expand instead.
		Intent loadIntent = new Intent("com.lantavel.katyperry.Audio552636.PlaylistManager.action.LOAD",
										null,
										this,
										Audio552636_PlaylistManager.class);
		loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static slot, set before the SAVE service
		// starts.
		Intent saveIntent = new Intent("com.lantavel.katyperry.Audio552636.PlaylistManager.action.SAVE",
										null,
										this,
										Audio552636_PlaylistManager.class);
		saveIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio552636_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list. The service's index is carried
		// over only when its list does not match ours but is the same list as the new one. For
		// example, a service playing item X at index 3 where the new list holds X at index 5
		// leaves the new list at index 5.
		AudioService service = audioService;
		if (service != null && newPlaylist != null) {
			Playlist backingPlaylist = service.getPlaylist();
			if (backingPlaylist != null) {
				Playlist.checkSync();
				if (!backingPlaylist.matches(playlist)) {
					if (!backingPlaylist.isSameAs(newPlaylist))
						return;
					int backingIndex = backingPlaylist.getCurrentIndex();
					// The service's own index is trusted only while the new list holds the item
					// the service is playing at that index. Otherwise the item is looked up in the new list,
					// first as an item and then by its URL.
					if (backingIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(backingIndex), service.getCurrentItem())) {
						AudioItem currentItem = service.getCurrentItem();
						if (currentItem != null) {
							backingIndex = newPlaylist.indexOf(currentItem);
							if (backingIndex == -1)
								backingIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else
							backingIndex = -1;
					}
					if (newPlaylist.isValidIndex(backingIndex))
						newPlaylist.setCurrentIndex(backingIndex);
				}
				// The new list takes the service's player state before it is handed over.
				newPlaylist.playerState = service.getPlayerState();
			}
			service.setPlaylist(newPlaylist);
			service.errorCount = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded list replaces ours, keeps the user's shuffle and repeat modes, is synced
			// into the service and the list view, and is saved again. The time blinks again if the
			// service is paused on it.
			if ("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, so it compares with the old list:
				// the service follows if it has no list or plays the same one.
				boolean playBackingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio552636_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playBackingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackUi();
					final AudioService service = audioService;
					if (service != null && isPlayingCurrentPlaylist() && service.getPlayerState() == AudioService.PlayerState.Paused)
						startTimeBlink();
				}
			} else if ("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// With no usable saved list, the playlist is built by expanding instead.
				expandPlaylist();
			} else if ("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// An expanded list is taken over the same way as a loaded one but not saved here,
				// since the expand request asked the manager to save after expanding; the spinner
				// is hidden afterwards.
				boolean playBackingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio552636_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playBackingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lantavel.katyperry.Audio552636.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must be a PlaylistStatus constant, or valueOf throws. Only
				// ERROR_EXPANDING changes the screen, by stopping the spinner.
				String statusString = intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	private void refreshList() {
		// The adapter is created on first use and later only gets the new playlist. The scroll
		// position is restored either way.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this,
														this,
														playlist,
														R.layout.audio_list_row_audio552636));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist == null || audioService == null)
			return;

		// Playback starts only when the service is stopped, or paused on another list; a service
		// paused on this list is left alone. autoPlayIndex is cleared even when nothing was
		// played, so the launch request runs at most once.
		if (autoPlayIndex >= 0) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				playTrack(autoPlayIndex);
			autoPlayIndex = -1;
		} else if (pendingRefresh) {
			// pendingRefresh is cleared only on this path, after it has been considered with both
			// the playlist and the service present.
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				playTrack(0);
		} else
			return;
		pendingRefresh = false;
	}

	/////////////////

	private void showRefreshProgress() {
		// Without the menu item yet, the request is kept in startProgress for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else
			startProgress = true;
	}

	private void hideRefreshProgress() {
		// Clears startProgress whether or not the menu item exists.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgress = false;
	}

	/////////////////

	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Shared by load, save, expand and the load intent inside download-and-play, so all of them
	 * use the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio552636_playlist.json";
	private static final String PLAYLIST_ID = "Audio552636/playlist_3";

	/**
	 * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Context-menu group ids. MENU_CACHE plus offsets 1 to 9 gives 11 to 19, clear of the other
	 * groups.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE = 10;

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Equal to MENU_RINGTONE, MENU_NOTIFICATION_SOUND and MENU_ALARM_SOUND, because the category
	 * is passed as the request code.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;

	/////////////////

	private void playTrack(int index) {
		// The playlist cursor moves even without a service. Playing needs the adapter's item at
		// that index and a bound service.
		final Playlist playlist = this.playlist;
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? adapter.getItem(index) : null;
		if (item != null) {
			AudioService audioService = this.audioService;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setLogging(false);
				// Hands the service this playlist and sends PLAY with the index. The title view is
				// dropped so it is looked up again. If the bind has not completed, the service is
				// bound with the same intent; otherwise the controls refresh now.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", index);
				startService(playIntent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else
					refreshPlaybackUi();
			}
		}
	}

	////////////////////////////////////

	private void refreshPlaybackUi() {
		// Looked up on every call; a layout without the seek bar leaves the controls untouched.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// Active only while the service plays this playlist. The bar spans the track's duration,
		// and -1 from the service shows as "0:00".
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached, nothing was shown, or
				// the no_track placeholder is shown; other text already shown is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				String posText;
				if (pos != -1) {
					seekBar.setProgress(pos);
					posText = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					posText = "0:00";
				}
				setCurrentTimeText(posText);
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				// Starts the once-per-second polling of progressRunnable while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			} else
				seekBar.setProgress(0);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this playlist; the shown time follows the
					// thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		// Idle state: the bar is disabled and reset, both times show "0:00", the title shows
		// no_track, the blink stops, and the list is redrawn.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTimeBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	////////////////////////////////////

	private AudioService audioService;
	/**
	 * audioService and cacheService are set from the binders in the connection callbacks.
	 * cacheService is nulled in onStop and audioService in onDestroy.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver serviceReceiver;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder is expected to be a ServiceBinder; the service comes from its serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The controls are refreshed first, and the time blinks if the service is paused on
			// this list.
			refreshPlaybackUi();

			// Blink the time while the current playlist is paused
			AudioService audioService = Audio552636.this.audioService;
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startTimeBlink();

			if (playlist != null && Audio552636.this.audioService != null) {
				final Playlist backingPlaylist = Audio552636.this.audioService.getPlaylist();
				// An empty or missing service list is replaced by ours. If the service already
				// plays the same list, the screen adopts the service's Playlist object so both
				// share one cursor and state.
				if (backingPlaylist == null || backingPlaylist.size() == 0) {
					Audio552636.this.audioService.setPlaylist(playlist);
					Audio552636.this.audioService.errorCount = 0;
					Audio552636.this.audioService.setLogging(false);
				} else if (playlist.isSameAs(backingPlaylist)) {
					playlist = backingPlaylist;
					Audio552636.this.audioService.errorCount = 0;
					Audio552636.this.audioService.setLogging(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(backingPlaylist);
				}
				// A launch request or pending refresh waiting for the service is played now and
				// cleared.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The cache service switches to the shared "audio_cache.dat" file and merges in the
			// screen's own cache file. A CacheSyncTask then reconciles every playlist item with
			// it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.mergeAndDelete("Audio552636_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio552636.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Only the cache flag and handle are cleared; cacheService itself is nulled in onStop.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;

	////////////////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart for the cache service's DOWNLOADED, DELETED, STATUS_CHANGE and
		 * ERROR broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this playlist.
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.lantavel.katyperry.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter;
				// The state name must be a PlayerState constant, or valueOf throws. Preparing
				// already shows the pause button and resets the time. Stopped resets the bar and
				// clears the title unless the no_track placeholder is shown. Paused starts the
				// blink, and Playing refreshes everything, which also restarts the progress
				// polling. The list is redrawn after every state.
				String stateStr = intent.getStringExtra("com.lantavel.katyperry.extra.STATE");
				intent.getIntExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;
						setTrackTitle("");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					default:
						break;
					}
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.lantavel.katyperry.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Moves the bar and time to the position the service reports, with 0 when the
					// extra is missing.
					int pos = intent.getIntExtra("com.lantavel.katyperry.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. While the service is stopped and a real title is
				// shown, the title is cleared instead.
				String text = intent.getStringExtra("com.lantavel.katyperry.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			} else if ("com.lantavel.katyperry.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lantavel.katyperry.broadcast.ERROR".equals(action)) {
				// Service errors replace the title with their message.
				String text = intent.getStringExtra("com.lantavel.katyperry.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	////////////////////////////////////

	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {

			// Reads the current service and bar each run, so a cleared bar ends the polling. It
			// reschedules itself every 1000 ms only while the service is playing.
			AudioService audioService = Audio552636.this.audioService;
			SeekBar seekBar = Audio552636.this.seekBar;

			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();

				String posText;
				if (pos != -1) {
					seekBar.setProgress(pos);
					posText = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(pos);
					posText = "0:00";
				}
				setCurrentTimeText(posText);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	private Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current-time view between visible and invisible; stopTimeBlink
			// makes it visible again.
			if (currentTimeView != null) {
				int blinkVisibility = blinkState? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(blinkVisibility);
				blinkState = !blinkState;
			}
		}
	};
	private BlinkTimer blinker = new BlinkTimer(blinkRunnable);

	////////////////////////////////////

	private void updatePlayPauseButtons(boolean playing) {

		// The pause button shows only while playing this playlist; otherwise the play button
		// shows.
		boolean playbackActive = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playbackActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playbackActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	////////////////////////////////////

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set before execute. doInBackground reconciles each playlist item's cache entry with the
		 * files on disk and the service's state, and returns whether anything changed.
		 * onPostExecute redraws the list only if so and the task was not cancelled.
		 */
		Audio552636 activity;

		@Override
		protected void onPostExecute(Object result) {
			if (!isCancelled()) {
				if (((Boolean) result).booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object... args) {
			boolean modified;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean allowCache = CachePolicy.isAllowed();
				boolean allowDownload = CachePolicy.isAllowed();
				modified = false;
				if (activity.audioService != null) {
					final boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item, so no row matches it.
					AudioItem currentItem = sameList? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem info = activity.cacheService.getItem(url);
								// An available entry whose file is gone loses its flag. When caching
								// is not allowed, the file counts as gone as well.
								if (info.available) {
									boolean fileExists = false;
									if (allowCache) {
										if (activity.cacheService != null) {
											if (info.filename != null && info.filename.length() > 0) {
												String path = activity.cacheService.getFilePath(info.filename);
												File file = new File(path);
												if (file.exists())
													fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(url, false);
										modified = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry not marked available gets its flag set when its file
									// exists. Otherwise its state falls back to READY. Either way
									// it counts as a change.
									boolean fileExists = false;
									if (allowCache) {
										if (activity.cacheService != null) {
											if (info.filename != null && info.filename.length() > 0) {
												String path = activity.cacheService.getFilePath(info.filename);
												File file = new File(path);
												if (file.exists())
													fileExists = true;
											}
										}
									}
									if (fileExists)
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.READY);
									modified = true;
								}
								CacheItem.CacheState state = info.state;
								// Queued entries restart their download when downloads are
								// allowed.
								if ((allowDownload && state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.downloadFile(item.uri);
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!sameList || !sameCurrentItem) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the service; any other state leaves it unchanged through
							// continue.
							if (sameList && sameCurrentItem) {
								AudioCacheService cacheService;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.cacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService = activity.cacheService;
									state = CacheItem.CacheState.PAUSED;
								} else
									continue;
								cacheService.setItemStatus(url, state);
								modified = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; no playback state is
					// copied.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						if (activity.cacheService.isDownloaded(url)) {
							CacheItem info = activity.cacheService.getItem(url);
							if (info.available) {
								boolean fileExists = false;
								if (allowCache) {
									if (activity.cacheService != null) {
										if (info.filename != null && info.filename.length() > 0) {
											String path = activity.cacheService.getFilePath(info.filename);
											File file = new File(path);
											if (file.exists())
												fileExists = true;
										}
									}
								}
								if (!fileExists) {
									activity.cacheService.setItemFlag(url, false);
									modified = true;
								}
							} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (allowCache) {
									if (activity.cacheService != null) {
										if (info.filename != null && info.filename.length() > 0) {
											String path = activity.cacheService.getFilePath(info.filename);
											File file = new File(path);
											if (file.exists())
												fileExists = true;
										}
									}
								}
								if (fileExists)
									activity.cacheService.setItemFlag(url, true);
								else
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.READY);
								modified = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				// Without a playlist or a cache service there is nothing to reconcile, and no
				// change is reported.
				modified = false;
			}
			return Boolean.valueOf(modified);
		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * Held so onStop can cancel it; a new task is made on every cache-service connection.
	 */
	private CacheSyncTask cacheSyncTask;

}
