/*
 * Shows a list of audio tracks with a control bar (play and pause, previous and next, a seek bar,
 * shuffle and repeat toggles). Playback runs through a bound AudioService, downloads through a
 * bound AudioCacheService, and playlist loading, expanding and saving through the
 * Audio552633_PlaylistManager service, whose results come back as local broadcasts. The playlist
 * is either built straight from resource arrays in onCreate or, when expandable, requested from
 * the manager and swapped in by PlaylistManagerReceiver. onStart binds both services and registers
 * four local receivers, and onStop undoes each of these, so the two methods must stay paired.
 * Shuffle and repeat modes persist in shared preferences and are pushed to both the activity's
 * playlist and the service's. Each row's context menu leads to downloads, playback, ringtone
 * assignment through a two-step permission flow, sharing, and a track-info dialog filled by
 * background tasks.
 */
package com.lantavel.katyperry;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio552633 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterSelectionListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * -1 means not yet resolved. onCreate replaces it with AppUtils.getDefaultColor, and it is
	 * passed to AppUtils.getAppName when share text falls back to the app's name.
	 */
	int themeColor = -1;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private Playlist playlist;
	private String statusText;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, or -1 when there is none.
	 * It is consumed by whichever of refreshPlaylistView or the service connection first has both
	 * a playlist and a service, and is then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, the first of refreshPlaylistView or the service connection that has both a
	 * playlist and a service plays track 0 and clears the flag. onCreate always starts it at
	 * false.
	 */
	private boolean autoPlayPending;
	/**
	 * pendingTrackIndex and pendingRequestCode carry a sound request (code 1 ringtone, 2
	 * notification, 3 alarm) across the rationale dialog, the system write-settings screen and the
	 * runtime permission prompt. -1 in either field means nothing is pending, and every end of the
	 * flow resets both.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestCode = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamType playerType = StreamType.STREAM;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * accentColor and tintColor share a fixed start value until applyThemeColors replaces them.
	 * The accent paints the transport controls and the active state of the indicators; the tint
	 * paints the indicators in their off state.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Set only by onToolbarSwatchReady when it receives a value other than -1, and used as the
	 * control bar's background.
	 */
	private int swatchColor;

	/**
	 * serviceBound and bindingInProgress together stop onStart from binding twice. onStart binds
	 * only when both are false, onServiceConnected sets serviceBound, and onStop unbinds when
	 * either is true and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private AudioService audioService;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean playlistExpandable;

	/**
	 * Non-null only between cacheConnection's onServiceConnected and onStop. Every use checks for
	 * null and otherwise falls back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheHandle cacheBinding;
	/**
	 * Started on each cache-service connection and cancelled in onStop, before audioCacheService
	 * is cleared, because the task reads that field.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	private static boolean sEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private boolean showShareAction = true;

	/**
	 * Flipped on each blink tick. It decides whether the next tick shows or hides the current-time
	 * view.
	 */
	private boolean blinkVisible = false;
	/**
	 * While playback is paused the timer makes the current time blink; each tick shows or hides
	 * it. The blink starts on the Paused state and is ended by stopTitleBlink, which also forces
	 * the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created while the activity is being constructed, so it posts to the main thread. Dialog work
	 * from the info-lookup callbacks goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The refresh menu item, or null when the menu is not built yet or refreshNeeded removed the
	 * item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was requested before refreshItem existed;
	 * onCreateOptionsMenu starts it once the item is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
	 * expandable and is kept across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Screen rotation captured in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so each key string
	 * must stay the same on both sides.
	 */
	private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_TITLE = "TrackInfoTitle";
	private static final String TRACK_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_ARTIST = "TrackInfoArtist";
	private static final String TRACK_YEAR = "TrackInfoYear";
	private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_SCROLLY = "TrackInfoScrollY";
	private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_PL_EXPANDABLE = "PlaylistIsExpandable";

	// state for track info/metadata:
	private View trackInfoView;
	/**
	 * True while the info dialog (id 2) is on screen. Its OK button and its cancel reset the flag,
	 * and onPrepareDialog refills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * A URL for which a remote stream lookup is skipped (see differsFromLastBadHtml). volatile
	 * makes a write on any thread visible to readers on other threads, and the value is kept
	 * across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Fields shown by the info dialog. A null or empty field hides its row, except the title,
	 * which shows a placeholder string instead.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	int trackInfoScrollY;// needed to restore scroll after rotation
	/**
	 * The AudioItem for which metadata is being sought, or null.
	 */
	AudioItem trackInfoItem;
	/** Background task for loading metadata information. */
	InfoLoadTask trackInfoTask;

	// playback position is measured in milliseconds
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second and reschedules itself only while playback
			// continues, so a pause or stop ends the polling. A position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int seek = audioService.getPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.format(seek));
					} else {
						seekBar.setProgress(seek);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the method either shows
	 * a rationale dialog whose OK asks for the permission under pendingRequestCode, or asks
	 * directly; the answer arrives in onRequestPermissionsResult. With it, it acts at once. For
	 * example, code 2 and pos 5 with the permission held calls setTrackAsSound(5,
	 * TYPE_NOTIFICATION) and then clears the pending pair.
	 */
	private void setSoundAfterPermission(int requestCode, int pos) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = pos;
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			boolean canShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (canShowRationale) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int result) {
						if (result == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Audio552633.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
						} else {
							// showConfirmDialog gives this listener to both buttons, so every
							// result other than BUTTON_POSITIVE, including Cancel, drops the
							// pending request.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 (M) the write-settings permission needs no runtime grant, so the result stays
	 * true. From M on the system is asked.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * SHUFFLE keeps the current drawable and paints it with the accent color. SEQUENTIAL and every
	 * other mode restore the shuffle icon in the tint color. Returns quietly when the layout has
	 * no shuffle toggle.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleToggle == null) {
			return;
		}
		switch (mode) {
			case SEQUENTIAL:
				shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleToggle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon
	 * and are told apart only by accent versus tint color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatToggle = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			switch (mode) {
				case OFF:
					repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatToggle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatToggle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist so both agree, then updates
	 * the icon and stores the enum name under "REPEAT_MODE", which loadSavedRepeatMode reads back.
	 * commit writes synchronously. A toast shows only for a non-empty msg, and the options-menu
	 * callers pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's copy, and shuffles each
	 * when switching to SHUFFLE. The service's list is shuffled on its own only when there is no
	 * activity playlist or hasSameOrder says the two orders differ. The enum name is stored under
	 * "PLAYLIST_MODE" for loadSavedShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
		if (audioList != null) {
			audioList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioList.hasSameOrder(playlist)) {
					// don't shuffle twice
					audioList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", modeName);
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * First step of the two-step flow for setting a sound. OK opens the system write-settings
	 * screen for this package with request code 50; onActivityResult then checks again and resumes
	 * with setSoundAfterPermission, which may still ask for storage permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int result) {
				switch (result) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lantavel.katyperry"));
						Audio552633.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Both buttons share onClickListener, so the listener must check which button was pressed.
	 * Back or an outside touch goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Codes 1 to 3 come from setSoundAfterPermission and use the track index it saved in
	 * pendingTrackIndex. An empty grantResults, as when the request is interrupted, counts as
	 * denied. The pending pair is cleared after every code, including those passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionArray, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissionArray, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only request 50, the write-settings screen, is handled here. Its result code is ignored and
	 * the permission is read again instead. When the permission is granted and both pending values
	 * are set, the flow resumes; when it is not, the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true when no TelephonyManager is available, and false only when it reports
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			int phoneType = manager.getPhoneType();
			hasService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasService;
	}

	/**
	 * Runs its checks in this order: storage mounted, playlist present, index valid, item not a
	 * live stream, and a phone service only for ringtones. It then hands the item, the playlist
	 * folder and the type to SetRingtoneService; SetRingtoneReceiver is registered for that
	 * service's result broadcasts. For example, a notification sound on a device without a phone
	 * passes, because only TYPE_RINGTONE needs one.
	 */
	private void setTrackAsSound(int position, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lantavel.katyperry.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Accepts only the three RingtoneManager types that setTrackAsSound is given, and throws for
	 * any other value.
	 */
	private String getSoundTypeName(int soundType) {
		int desc = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				desc = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				desc = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				desc = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(desc);
	}

	@Override
	public void onTrackSelected(final int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			String action = getEventKey();
			String activity = getActivityTitleForAnalytics();
		}
	}

	// context menu called from list
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The menu item id is the row position and the group id names the action;
		// onContextItemSelected reads both. A null item gives only a generic header and the sound
		// and share entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The download and playback entries, each offered where its action in
			// onContextItemSelected acts on this row.
			if (item != null) {
				// False whenever the cache service is not bound, so download entries can show for
				// a file that is already cached.
				boolean ready = audioCacheService != null && audioCacheService.isReady(item.uri);
				if (item.isDownloadable() && !item.type.isLiveStream() && !ready) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				// null when the cache service is not bound, which hides the cancel entry.
				CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.uri).state : null;
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (ready) {
					menu.add(15, position, 0, R.string.audio_context_menu_play_file);
				} else {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}
				// The short-circuit in isPlayingThisPlaylist makes sure audioService is non-null
				// in the checks that follow.
				boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
				if (current && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (current && !audioService.isStopped()) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				if (current || ready) {
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
				}
				if (ready) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means none arrived and the control bar keeps its background. textColor is
		// passed on, and a -1 there makes applyThemeColors fall back to the toolbar theme.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}

		}
		applyThemeColors(textColor);
	}

	/**
	 * A -1 argument takes the accent from the toolbar theme; when that theme is also missing,
	 * accentColor keeps its previous value. The tint is derived from the theme color and the
	 * accent with getIconColor, or equals the accent when there is no theme. Because the
	 * indicators are repainted in the tint here, the active shuffle or repeat state shows again
	 * only after updateShuffleIndicator or updateRepeatIndicator runs.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getThemeColor(this, theme);
				accentColor = primaryColor;
			}
		} else {
			accentColor = primaryColor;
		}

		tintColor = accentColor;
		int tintTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tintTheme != 0) {
			tintColor = ThemeUtils.getIconColor(ThemeUtils.getThemeColor(this, tintTheme), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// indicators use tint color
		ImageView shuffleToggle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null) {
			shuffleToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatToggle = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			repeatToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552633_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventKey() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static setter. That setter must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lantavel.katyperry.Audio552633.PlaylistManager.action.SAVE",
			null, this, Audio552633_PlaylistManager.class);
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", "Audio552633_playlist.json");
		Audio552633_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used for every local receiver registered in onStart and unregistered in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio552633_activity_title);

		// The stub is swapped for the music_controls layout. With NO_ID the inflated view keeps
		// the id its layout gives it, and the views looked up below come from that inflated
		// layout.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are kept in fields so that updatePlayPauseButtons can swap their visibility
		// without searching again.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null) {
			shuffleToggle.setOnClickListener(this);
		}

		ImageButton repeatToggle = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			repeatToggle.setOnClickListener(this);
		}

		// recyclerView is dereferenced here and by several later methods without a null check, so
		// the audio_main layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppUtils.getDefaultColor(this);
		}

		Intent activityIntent = getIntent();
		// A recreated screen gets the same launch intent; its track was played already.
		if (activityIntent != null && savedInstanceState == null) {
			boolean fromNotification = false;
			// -1 when the extra is missing, which leaves autoplay off.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		boolean showingInfo = false;
		// Restores the info-dialog fields and the status line. A non-null trackInfoItem means a
		// metadata lookup was still pending when the state was saved.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM);
			showingInfo = trackInfoItem != null;
			trackTitle = savedInstanceState.getString(TRACK_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PL_EXPANDABLE);
		}

		// With no load or expand in progress: an expandable playlist is requested from the manager
		// and arrives by broadcast, while a fixed one is built here from resource arrays and shown
		// at once. The default age limit is DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
		if (!Audio552633_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio552633_track_types,
				R.array.Audio552633_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long ageLimitMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || showingInfo) {
					// load regardless of age while track info is being shown or fetched
					ageLimitMillis = 0;
				}
				requestPlaylistLoad(ageLimitMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio552633/playlist_1";
				Playlist.PlaylistExpander withResources = expander.fromResources(this,
					R.array.Audio552633_track_files,
					R.array.Audio552633_track_titles,
					R.array.Audio552633_track_descriptions,
					R.array.Audio552633_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.ownerName = getClass().getName();
				playlist = withResources.build();
				refreshPlaylistView();
			}
		} else {
			// A load or expand is already running. Only a fresh start computes expandability
			// again; a recreated screen keeps the value from its saved state. The spinner restarts
			// if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio552633_track_types,
					R.array.Audio552633_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio552633_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// text color.
		applyThemeColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read again each time the screen becomes visible.
		playerType = PodcastPreferences.getStreamType(this);

		// Binds with the START action and player type 0. AudioService arrives later in
		// playbackConnection, so audioService is still null for the rest of this method.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent service = new Intent("com.lantavel.katyperry.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
			bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start and unbound on every stop, with no guard flag.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created only when its field is null. onStop unregisters it and nulls
		// the field, so every registration is matched by exactly one unregistration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lantavel.katyperry.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lantavel.katyperry.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lantavel.katyperry.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lantavel.katyperry.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lantavel.katyperry.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lantavel.katyperry.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lantavel.katyperry.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.lantavel.katyperry.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.lantavel.katyperry.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// The service is usually not connected yet, so this shows the disabled, reset state;
		// onServiceConnected calls it again once the service arrives.
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is revalidated. The manager's stored status decides the
		// step: EXPANDED expands again, SAVED reloads with a one-day age limit, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio552633_PlaylistManager.readStatus(this);
			switch (status) {
				case EXPANDED:
					expandPlaylist();
					break;
				case SAVED:
					// playlist has been saved, re-validate it:
					long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
					requestPlaylistLoad(maxAgeMillis);
					break;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the playlist only when the manager is neither saving nor expanding.
		if (playlistExpandable && !Audio552633_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelled before audioCacheService is cleared below, because the task's background loop
		// reads that field.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// releases resources when the UI isn't visible
		if (serviceBound || bindingInProgress) {
			// Unbinding with the flags reset lets the next onStart bind again, also while the
			// connection is still pending.
			unbindService(playbackConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		// Pairs with the unconditional bindService in onStart.
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cleared so that setTrackTitle and updateSeekBar look the views up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh item and clears progressWhenReady.
		stopRefreshAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the scroll position, the player state and the current index in the activity's own
		// preferences.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

	}

	@Override
	public void onDestroy() {
		// Stops any metadata lookup and drops the service reference. The service itself was
		// already unbound in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is kept across a configuration change; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the info dialog and id 3 the progress dialog shown during a metadata lookup.
		Dialog dialog;
		switch (id) {
			case 2:
				// Kept in a field so that updateTrackInfoViews and onSaveInstanceState can reach
				// the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the lookup. removeDialog discards
						// the dialog, so onCreateDialog builds a fresh one next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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

	/**
	 * Puts the track fields into the info dialog's views, if the dialog has been made; rows
	 * whose field is empty are hidden.
	 */
	void updateTrackInfoViews() {
		// Without a built dialog there is nothing to fill, and the fields stay as they are for the
		// next time.
		if (trackInfoView != null) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
					: getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The description row is the only one that restores the saved scroll position,
					// and the method returns once it has done so.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// restore the scroll position once the layout is done
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					return;
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			return;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Id 2 refills its views only while showingTrackInfo is set. Id 3 starts the lookup for
		// trackInfoItem.
		if (id == 2) {
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
		} else if (id == 3) {
			AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Live streams get a remote status lookup unless their URL equals lastBadHtml. In
				// that case the dialog opens at once with DownloadResult.empty(), which
				// setTrackInfo treats as having no stream status.
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						this.trackInfoItem = item;
						Audio552633StreamInfoHandler callback = new Audio552633StreamInfoHandler(this, item);
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				this.trackInfoItem = item;
				Audio552633FileInfoHandler callback = new Audio552633FileInfoHandler(this, item);
				// Assets are opened through the asset manager under the playlist folder; other
				// items are read by FileInfoTask from their uri. Each task reports to the handler
				// created just above.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String url = item.uri;
						// A recreated screen may not have its list yet: the top of the assets.
						String folder = playlist != null ? playlist.folder : null;
						// With a folder of "audio" and a uri of "song.mp3" the asset path becomes
						// "audio/song.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the pending state is cleared and a
						// fallback is posted, so the progress dialog is not left waiting for a
						// task that never runs.
						e.printStackTrace();
						trackInfoTask = null;
						this.trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio552633ItemInfoFallback(this, item));
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Reached when no item is pending, for example after it was cleared; the failure
			// handler is posted instead of a lookup.
			if (handler != null) {
				handler.post(new Audio552633TrackInfoFailure(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action stays on the action bar with its own icon, or is removed when
		// showShareAction is false.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested earlier
		// (progressWhenReady) starts now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// called when rendering options menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set checked state of shuffle and repeat submenu items:
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSub = shuffleMode.getSubMenu();
			if (shuffleSub != null) {
				// Both checks go through getShuffleMode and getRepeatMode, which prefer the saved
				// preferences, so the menu shows the stored modes.
				boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				int shuffleOption = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = shuffleSub.findItem(shuffleOption);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSub = repeatMode.getSubMenu();
			if (repeatSub != null) {
				int repeatOption = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						repeatOption = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatOption = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatOption = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = repeatSub.findItem(repeatOption);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// called when option item clicked
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
			// these items.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// Repeat changes need a playlist. Without one the item falls through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the expand replaces the list, so
				// refreshPlaylistView can restore it.
				saveListPosition();
				expandPlaylist();
				String action = getEventKey();
				String activity = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				Intent mySharingIntent = null;
				String prefix = "";
				// Share text uses the service's now-playing title, unless it is the "no track"
				// text, and adds the stream URL when the item allows sharing it. With a title of
				// "Song A" and a shareable URL, the text is the listening_to string for "Song A",
				// then a space and the uri.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						prefix = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl()) {
						if (prefix.length() > 0) {
							prefix += " ";
						}
						prefix += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					prefix = describeItem(playlist.getCurrentItem());
				}
				String shareText = prefix.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : prefix;
				mySharingIntent = new Intent(Intent.ACTION_SEND);
				mySharingIntent.setType("text/plain");
				mySharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(mySharingIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop goes to the service as an intent on its own stop action.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// getPrefs does not return null in practice, so this is the saved mode or SEQUENTIAL, and
		// the fallbacks below run only without preferences. An unknown stored name makes valueOf
		// throw IllegalArgumentException.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		// Same order as getShuffleMode: the saved name first, with OFF as the preference default.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call and only given the new playlist after that, so
		// the RecyclerView keeps one adapter.
		RecyclerView.Adapter current = recyclerView.getAdapter();
		if (current == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio552633));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay runs only when both playlist and service exist; otherwise the request waits for
		// onServiceConnected. For example, with AutoPlayTrack=3 and the service paused on another
		// playlist, track 3 plays; when it is paused on this playlist, nothing plays but the
		// request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only while the service is stopped, or while it is paused on
				// another playlist. A track already playing is never interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so there is no flag to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when no row is fully visible.
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}

			// getPreferences uses a file private to this activity, separate from the getPrefs file
			// that holds the shuffle and repeat modes.
			SharedPreferences mainPrefs = getPreferences(Activity.MODE_PRIVATE);
			if (mainPrefs != null) {
				SharedPreferences.Editor editor = mainPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences mainPrefs = getPreferences(Activity.MODE_PRIVATE);
		if (mainPrefs != null) {
			// Only the scroll index is read back. The player state and current track written next
			// to it are not used here.
			int listIndex = mainPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lantavel.katyperry.AudioActivity", Activity.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private void expandPlaylist() {
		// The manager receives an empty playlist that carries only its id, its modes and its owner
		// through the static setter, together with the ids of the resource arrays to expand from.
		// It saves the result after expanding and answers with PLAYLIST_EXPANDED, or ERROR with a
		// status.
		Intent intent = new Intent("com.lantavel.katyperry.Audio552633.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio552633_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio552633/playlist_1";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio552633_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552633_track_files);
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552633_track_titles);
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552633_track_descriptions);
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552633_track_types);
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", "Audio552633_playlist.json");
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stops on the EXPANDED broadcast, on ERROR_EXPANDING, or in onStop.
		startRefreshAnimation();
	}

	private void requestPlaylistLoad(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the playlist instead.
		Intent intent = new Intent("com.lantavel.katyperry.Audio552633.PlaylistManager.action.LOAD",
			null, this, Audio552633_PlaylistManager.class);
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", "Audio552633_playlist.json");
		intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position set in onCreateTrackContextMenu, and the group id
		// selects the action. Every handled group returns true, even when its checks let nothing
		// happen.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 11: {// download, then play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

							// after download, start playback of this track:
							int requestCode = IdGenerator.nextId();
							// This local playlist shadows the field.
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.lantavel.katyperry.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_MANAGER_PREFIX",
								Audio552633_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.lantavel.katyperry.extra.TITLE", title);
							}

							// The play intent carries a second PendingIntent that reloads the
							// playlist from its JSON file.
							Intent loadIntent = Audio552633_PlaylistManager.buildLoadIntent(this, "Audio552633_playlist.json");
							intent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

							// The prepared play intent is handed to the cache service to send once
							// the download finishes. When the service is not bound, the same
							// request goes out as a DOWNLOAD intent with AUTOPLAY set.
							if (playIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent(
										"com.lantavel.katyperry.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									downloadIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
								String action = getEventKey();
								String activity = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 6:// track information
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The item is stored first, because showDialog(3) leads to
							// onPrepareDialog, which starts the lookup for trackInfoItem.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 12:// download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// When not bound, the download goes to AudioCacheService as an intent
							// with AUTOPLAY false.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.lantavel.katyperry.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				case 13:// cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				// Both play entries take the same path; playTrack starts the track at this row
				// through the service.
				case 15:// play
					playTrack(trackIndex);
					String action = getEventKey();
					String activity = getActivityTitleForAnalytics();
					break;
				case 16:// pause
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
						// Pause and stop act only when the service holds this playlist and the
						// track is its current one. The service's error count is reset first.
						audioService.errorCount = 0;
						audioService.setLogging(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:// stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
						audioService.errorCount = 0;
						audioService.setLogging(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18: {// restart from the beginning
					// For the track the service is on, playback seeks to 0 and the stored progress
					// is cleared. For any other track only the stored progress is cleared, and
					// only when the cache service is bound. The list is redrawn only when
					// something changed.
					boolean needsRefresh = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							needsRefresh = true;
							audioService.errorCount = 0;
							audioService.setLogging(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
						} else if (audioCacheService != null) {
							needsRefresh = true;
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
					}
					if (needsRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 1:// ringtone
					// Write-settings permission comes first (request 50), then storage permission
					// inside setSoundAfterPermission. The same code, 1, 2 or 3, is used through
					// both steps.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundAfterPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:// notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundAfterPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:// alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundAfterPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:// share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								// describeItem returns an empty string when the item has neither a
								// title nor a uri, and then the app's name is shared instead.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
										AppUtils.getAppName(this, themeColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 19: {// delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// When not bound, the delete goes to AudioCacheService as an intent.
							if (audioCacheService == null) {
								Intent intent = new Intent(
									"com.lantavel.katyperry.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" with empty parts left out, then adds the uri when the
	 * item allows sharing it. For example, a title of "Song", an empty album, an artist of "Band"
	 * and a year of "1999" give "Song (Band, 1999)". Without a title the uri alone is used.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				text = title;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.shouldShareUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;// place URL to stream at end
				}
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Empty text stays empty, so the caller falls back to the app's name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	private void setTrackInfo(AudioItem item, DownloadResult status) {
		String shoutcastText;
		// DownloadResult.empty() is compared by reference, so only that exact object means "no
		// stream status".
		if (status != null && status != DownloadResult.empty()) {
			// With a stream status, the title is the item title plus two line separators plus the
			// stream title when that is non-empty. The status text has five lines: online or
			// offline (status.online != 0 means online), current and unique listeners, peak,
			// maximum and bitrate.
			String newline = System.getProperty("line.separator");
			trackTitle = status.title.length() > 0
				? item.title + newline + newline + status.title : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(status.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(status.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(status.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
				.toString();
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		// Artist, album and year are cleared, so updateTrackInfoViews hides those rows for this
		// dialog.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final DownloadResult status) {
		// The task and item are cleared at once. The dialog work is posted to the main-thread
		// handler: the progress dialog is removed, the fields are filled, and the info dialog
		// opens scrolled to the top.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/** Clears the track fields of the info dialog; new info opens scrolled to the top. */
	void resetTrackInfo() {
		trackTitle = trackAlbum = trackArtist = trackYear = trackShoutcast = trackDescription = null;
		trackInfoScrollY = 0;
	}

	/** Ends the lookup before its info dialog is shown, as showTrackInfo does. */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	private boolean differsFromLastBadHtml(String url) {
		// false for a null url.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String path) {
		// The path is resolved through the cache service, so the result is false whenever it is
		// not bound.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The service takes this playlist before play, replacing any list it held,
						// and the track index comes from the playlist, or 0 when there is none.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						String action = getEventKey();
						String activity = getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// Previous and next go to the service only when it holds this playlist.
					// Otherwise only the list's selection moves and the rows are redrawn, with
					// nothing played.
					if (isPlayingThisPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(prevIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between the two modes and shows a toast naming the new one.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// trackInfoItem is stored only while a lookup is pending, which lets onCreate tell that
		// state apart after recreation.
		if (trackInfoItem != null) {
			outState.putParcelable(TRACK_INFO_ITEM, trackInfoItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_TITLE, trackTitle);
		outState.putString(TRACK_ALBUM, trackAlbum);
		outState.putString(TRACK_ARTIST, trackArtist);
		outState.putString(TRACK_YEAR, trackYear);
		outState.putString(TRACK_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_DESCRIPTION, trackDescription);
		outState.putBoolean(KEY_START_PROGRESS, progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH, refreshNeeded);
		outState.putBoolean(KEY_PL_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// serviceRef.get() can return null, so each later step checks audioService.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Paused on this playlist: the time display starts blinking at once.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlayerState state = audioService.getPlayerState();
				if (state == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this playlist. When it already
				// holds the same playlist, the activity adopts the service's object, so the index
				// and state are shared by both.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setLogging(false);
				} else {
					if (playlist.isSameAs(audioPlaylist)) {
						// use the service's copy of this playlist
						playlist = audioPlaylist;
						audioService.errorCount = 0;
						audioService.setLogging(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				// Unlike refreshPlaylistView, the autoplay here does not check whether the service
				// is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// binder for AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Sets the cache file name, merges the older per-screen file into it, then starts a
			// sync of every row's cache state.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio552633_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio552633.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Cleared together with the bound flag.
			cacheBinding = null;
		}
	};

	// synchronizes the cache states of the playlist items in the background
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reaches the activity's playlist, services and views through this field, which
		 * the connection sets before execute.
		 */
		Audio552633 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			// For every item the cache has marked downloaded, the loop makes the available flag
			// match the file on disk: an available item whose file is missing loses the flag, and
			// a DOWNLOADED one gains it when the file exists or is set to READY when it does not.
			// With the audio service present it also resumes QUEUED downloads and resets stale
			// PLAYING or STREAMING states to STOPPED. It returns whether anything changed.
			boolean contentChanged = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageReadable = CachePolicy.isAllowed();
				boolean downloadAllowed = CachePolicy.isAllowed();
				if (activity.audioService != null) {

					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					int i;
					// The loop stops early once the task is cancelled, as onStop does.
					for (i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.available) {
									// the cached file may have been deleted
									boolean isFileReady = storageReadable && activity.isCachedFilePresent(cacheItem.filename);
									if (!isFileReady) {
										activity.audioCacheService.setItemFlag(url, false);
										contentChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isFileReady = storageReadable && activity.isCachedFilePresent(cacheItem.filename);
									if (isFileReady) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.READY);
									}
									contentChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										contentChanged = true;
									}
								}

							}
							// Only the track the service is on for this playlist gets a live
							// status: STREAMING or PLAYING while it plays, PAUSED while paused.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									contentChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									contentChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playback states are left
					// untouched.
					int size = activity.playlist.size();
					int i;
					for (i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.available) {
									// the cached file may have been deleted
									boolean isFileReady = storageReadable && activity.isCachedFilePresent(cacheItem.filename);
									if (!isFileReady) {
										activity.audioCacheService.setItemFlag(url, false);
										contentChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isFileReady = storageReadable && activity.isCachedFilePresent(cacheItem.filename);
									if (isFileReady) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.READY);
									}
									contentChanged = true;
								}
							}
						}
					}
				}
			}
			return contentChanged;
		}

		@Override
		protected void onPostExecute(Object object) {
			boolean contentChanged = (Boolean) object;
			// The list is redrawn only when the task was not cancelled, something changed, and the
			// view still exists.
			if (!isCancelled() && contentChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private void updateSeekBar() {
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean hasService = audioService != null;
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			// The bar is enabled only while the service holds this playlist; otherwise it is reset
			// and disabled, with "0:00" times and the "no track" title.
			if (hasService && isPlayingThisPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when there is no cached title view,
					// no status, or the status reads "no track". A status set since then, such as
					// an error message, is left as it is.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seek = audioService.getPosition();
					String text = "";
					if (seek != -1) {
						seekBar.setProgress(seek);
						text = TimeFormatter.format(seek);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					// A duration of -1 shows "0:00".
					text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(text);
					// Starts the one-second poller; progressUpdater keeps rescheduling itself
					// while playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek the service. Progress set from code moves
						// the bar without seeking.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set on the list before the adapter lookup, and the item is read back
			// through the adapter; nothing plays without an item.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			// The service takes this playlist and gets a PLAY intent for the index.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setLogging(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// When not bound, the play intent also serves to bind again; otherwise the seek bar is
			// refreshed at once.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
		// updateSeekBar can compare against it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void startRefreshAnimation() {
		boolean restart = false;
		// Without a refresh item, the request is remembered in progressWhenReady and
		// onCreateOptionsMenu starts it once the menu exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			// start once the refresh item exists
			restart = true;
		}
		progressWhenReady = restart;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only when the service holds this playlist. Exactly one of play and pause
		// is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopTitleBlink() {
		// The time view is forced visible so that a stop in the middle of a blink does not leave
		// it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (!isPlayingThisPlaylist()) {
				// don't care about changes from other playlists, since only one is active.
				return;
			}
			if ("com.lantavel.katyperry.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lantavel.katyperry.extra.STATE");
				int playerType = intent.getIntExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				// Playing refreshes the bar and shows pause. Paused shows play and starts the
				// blink. Stopped resets the time and clears the title to an empty string, unless
				// it already reads "no track". Preparing takes the title from the service. Every
				// state ends with a redraw of the list.
				switch (state) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lantavel.katyperry.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while the seek bar is held, and onStop clears it.
				if (seekBar != null) {
					int seek = intent.getIntExtra("com.lantavel.katyperry.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTimeText(TimeFormatter.format(seek));
				}
			} else if ("com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.lantavel.katyperry.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". While the service is stopped, new text is
				// replaced by an empty string unless the status already reads "no track", the same
				// rule as the Stopped branch above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlayerState state = audioService.getPlayerState();
						switch (state) {
							case Stopped:
								text = statusText != null && !statusText.equals(getString(R.string.no_track)) ? "" : text;
								break;
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.lantavel.katyperry.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lantavel.katyperry.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.lantavel.katyperry.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lantavel.katyperry.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one, or is true when the service has none. The modes are read
				// before the swap for the same reason, since getShuffleMode and getRepeatMode can
				// fall back to the current playlist.
				boolean playlistMatched = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list comes through the manager's static holder, not the intent. A
				// null result leaves the current playlist in place.
				Playlist result = Audio552633_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved again, and the seek bar and blink state are
					// refreshed.
					savePlaylist();
					if (playlistMatched) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlayerState state = audioService.getPlayerState();
						if (state == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from its sources.
				expandPlaylist();
			} else if ("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatched = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist result = Audio552633_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistMatched) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner stops even when no expanded list came back.
				stopRefreshAnimation();
			} else if ("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lantavel.katyperry.Audio552633.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING stops the spinner; other error statuses change nothing
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Hands the incoming playlist to the audio service, keeping the currently playing track selected.
		 */
		private void applyPlaylist(Playlist incomingPlaylist) {
			// Needs both a service and a list. When the service holds no list, the incoming one is
			// handed over directly with its own index.
			if (audioService != null && incomingPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.checkSync();
					// Both callers assign the activity's playlist field to incomingPlaylist just
					// before calling, so this compares the service's list with the incoming one.
					// When they are not the very same list and not even the same playlist, the
					// method returns here and the service keeps its own list untouched.
					if (!servicePlaylist.matches(playlist)) {
						if (!servicePlaylist.isSameAs(incomingPlaylist)) {
							return;
						}
						// find the position of the item the service is playing
						int servicePosition = servicePlaylist.getCurrentIndex();
						// Tries the service's own index first. If that index is -1 or the incoming
						// list holds another item there than the one the service reports as
						// current, it searches the incoming list by item and then by URL. Either
						// way the same track stays selected after the swap.
						if (servicePosition == -1
							|| !AudioItem.areSame(incomingPlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
							AudioItem serviceItem = audioService.getCurrentItem();
							if (serviceItem != null) {
								servicePosition = incomingPlaylist.indexOf(serviceItem);
								if (servicePosition == -1) {
									// fall back to matching by URL only
									servicePosition = incomingPlaylist.indexOfUri(serviceItem.uri);
								}
							} else {
								servicePosition = -1;
							}
						}
						// An index of -1 or one out of range keeps the incoming list's own
						// selection.
						if (incomingPlaylist.isValidIndex(servicePosition)) {
							incomingPlaylist.setCurrentIndex(servicePosition);
						}
					}
					// The incoming list takes the service's player state, so the rows show the
					// playback as it is.
					incomingPlaylist.playerState = audioService.getPlayerState();
				}
				// From here on the service plays from the activity's object. errorCount is reset
				// to 0 on every hand-over.
				audioService.setPlaylist(incomingPlaylist);
				audioService.errorCount = 0;
			}
		}
	}
}
