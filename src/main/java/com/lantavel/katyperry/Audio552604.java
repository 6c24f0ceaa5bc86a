/*
 * Runs a track-list screen that plays audio through a bound playback service and keeps per-track
 * download state through a bound cache service. onCreate gets the list in one of two ways:
 * directly from resource arrays, or by asking the playlist manager service to load or expand it
 * and waiting for its local broadcast. onStart binds both services and registers four local
 * receivers. onStop saves the list, unbinds and unregisters them. Buttons, menus and row context
 * menus become service intents or direct calls on the bound services, while receivers and a
 * one-second updater keep the seek bar, title and play/pause buttons in step. The shared state is
 * the playlist, audioService and audioCacheService fields, and most handlers check them for null
 * first.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v7.app.AlertDialog;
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

/**
 * The screen is its own row-tap and row-context-menu listener. PlaylistAdapter calls back into
 * onTrackSelected and onCreateTrackContextMenu, so a row's position is the index used everywhere
 * below.
 */
public class Audio552604 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.AdapterListener,
        PlaylistAdapter.AdapterSelectionListener {

    /**
     * One static helper is shared by every instance of this screen. isParentReachable asks it
     * whether the "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * Inflated the first time the track-info dialog is created and null before that.
     * onPrepareDialog and onSaveInstanceState both look up views through it, so each checks it for
     * null first.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description. onSaveInstanceState reads it from
     * the live view, onPrepareDialog restores it, and showTrackInfo resets it to 0 for a new
     * track.
     */
    int trackInfoScrollY;
    /**
     * These text fields feed the info dialog's sections and survive recreation through the saved
     * bundle. A null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. A non-null value means a fetch is under way. It is
     * saved in the bundle, and on recreation onCreate loads the list with a maximum age of 0
     * instead of a day.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    InfoLoadTask infoTask;
    /**
     * Compared by hasNewInfoHtml with a live stream's URI. An equal value skips the remote fetch.
     * It is volatile because fetch callbacks may read it off the UI thread.
     */
    volatile String lastInfoHtml;

    /**
     * Holds -1 until onCreate reads the display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Builds the text "audio_event": "Audio" lower-cased, then "_event". The callers in this class
     * do not keep the result.
     */
    private static String getEventName() {
        String lcName = "Audio".toLowerCase();
        StringBuilder taskEvent = new StringBuilder(128);
        return taskEvent.append(lcName)
                .append("_event")
                .toString();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set by onToolbarSwatchReady whenever it gets a colour other than -1, and then used as the
     * music controls' background.
     */
    private int toolbarColor;
    /**
     * -1 means not read yet, so onCreate fetches it once from AppUtils. The share actions pass it
     * to AppUtils.getAppName for their fallback text.
     */
    int defaultColor = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability depends on the shared static helper and the "material" key, not on any state of
     * this instance.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The class names of possible parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Analytics use the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio552604_activity_title);
    }

    /**
     * The pair permissionRequestCode and pendingItemId holds a pending "set as sound" request
     * while the settings screen or a permission prompt is open. -1 in either means none. Dialog
     * cancels and permission results reset both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * These codes double as permission request codes, so onRequestPermissionsResult gets them back
     * and maps each to a RingtoneManager sound type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Managed-dialog ids passed to showDialog and removeDialog. They live apart from the
     * permission codes, so sharing the value 2 with NOTIFICATION_PERMISSION_REQUEST_CODE does not
     * collide.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    /**
     * Each receiver is created and registered in onStart, then unregistered and set to null in
     * onStop. The null checks in onStart keep a second start from registering a receiver twice.
     */
    private PlaylistManagerReceiver  playlistManagerReceiver;
    private SetRingtoneReceiver      setRingtoneReceiver;
    private AudioServiceReceiver     audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set when the cache service connects, and cancelled and cleared in onStop.
     */
    private CacheSyncTask            cacheTask;
    /**
     * A single Toast is reused by showToast, so a quick series of mode changes replaces the text
     * on one toast.
     */
    private Toast toast       = null;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;

    private int autoPlayTrack = -1;
    /**
     * When true, refreshList or onServiceConnected start track 0 and then clear it. onCreate
     * always starts it as false.
     */
    private boolean refreshPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs first and calls setContentView(), so the findViewById
        // lookups below see this screen's layout.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552604_activity_title);

        // The controls are inflated from a stub when one is present. NO_ID keeps the id declared
        // by the inflated layout's root, instead of replacing it with the stub's own.
        ViewStub controller = (ViewStub) findViewById(R.id.music_controls);
        if (controller != null) {
            controller.setLayoutResource(R.layout.music_controls);
            controller.setInflatedId(ViewStub.NO_ID);
            View inflated = controller.inflate();
            if (inflated == null) {
                controller.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and kept in fields. updatePlayPauseButtons repeats the same
        // lookup in case the first one found nothing.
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

        // prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list view is assumed to exist in audio_main. Fixed size tells RecyclerView that
        // adapter changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved bundle held a pending info fetch. It then forces a fresh
        // playlist load below.
        boolean wasGettingTrackInfo = false;

        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        // Restores only what onSaveInstanceState wrote. A first launch has no bundle and keeps the
        // field defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO,
                    false);
            lastInfoHtml     = savedInstanceState.getString(SAVED_LAST_INFO_HTML);

            pendingTrack = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle       = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum       = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist      = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear        = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast   = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            // The restored status text is written straight back to the title view. setTrackTitle
            // also stores it in statusText again.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshInProgress asks onCreateOptionsMenu to start the refresh spinner once the
            // menu exists. needRefresh decides whether the refresh item is kept at all.
            refreshInProgress = savedInstanceState.getBoolean(SAVED_REFRESH_IN_PROGRESS, false);
            needRefresh       = savedInstanceState.getBoolean(SAVED_NEED_REFRESH, false);

            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, false);
        }

        Intent newIntent = getIntent();

        // The launch intent is read only on a fresh start, so a recreated screen does not repeat
        // the auto-play request.
        if (newIntent != null && savedInstanceState == null) {
            // Holds -1 when the extra is absent. The index is consumed once, by refreshList or by
            // onServiceConnected; a recreated screen does not play it again.
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the playlist manager is not busy with this list, the screen decides here how to
        // obtain it. When the manager is busy, the list arrives later by broadcast to
        // PlaylistManagerReceiver.
        if (!Audio552604_PlaylistManager.isLoadingOrExpanding(this)) {
            // The list counts as expandable according to Playlist.isExpandable applied to the
            // track-type and track-file arrays. That choice selects the manager path over the
            // direct build.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio552604_track_types,
                    R.array.Audio552604_track_files
            );

            if (playlistExpandable) {
                needRefresh = true;

                // A day in milliseconds, 86,400,000, is passed as the maximum age of the saved
                // list. It drops to 0 while an info dialog is shown or being fetched.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || wasGettingTrackInfo) {
                    maxAge = 0L;
                }

                // Loading is asynchronous. The playlist stays null until PLAYLIST_LOADED or
                // PLAYLIST_EXPANDED arrives, and handlers check for null meanwhile.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built at once from the four resource arrays. Its id
                // matches the one expandPlaylist uses, so isSameAs can compare lists built either
                // way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio552604/playlist_0";
                expander = expander.fromResources(
                        this,
                        R.array.Audio552604_track_files,
                        R.array.Audio552604_track_titles,
                        R.array.Audio552604_track_descriptions,
                        R.array.Audio552604_track_types
                );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                // The saved shuffle and repeat preferences are applied to the new list before it
                // is built.
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerName = this.getClass().getName();

                this.playlist = expander.build();

                // With the list ready now, the adapter is attached and any pending auto-play is
                // handled right away.
                refreshList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start. After recreation it came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio552604_track_types,
                        R.array.Audio552604_track_files
                );

                needRefresh = playlistExpandable;
            }

            // If the manager is expanding, the spinner is requested now. Without a menu yet,
            // startRefreshProgress only sets refreshInProgress for onCreateOptionsMenu.
            if (Audio552604_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout. onDelayedAdLoad repeats the same call later.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // We need to know the last screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        // Called from the base class's setup to supply this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read before binding so the current preference is in place whenever the service connects.
        playerType = PodcastPreferences.getStreamType(this);

        // Binding to the playback service happens only when neither bound nor waiting for a
        // connection. playbackConnection sets serviceBound once the service connects.
        if (!serviceBound && !serviceBinding) {
            // Bind to AudioService
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.lantavel.katyperry.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 travels with the bind intent. onClick and the download-and-play intent
            // send the same value.
            serviceIntent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard. onStop unbinds it without a
        // guard too, so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The playback service reports state, now-playing text, position, track and error
            // through these local broadcast actions.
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
            // SetRingtoneService reports success or failure with these two actions.
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lantavel.katyperry.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager announces loaded, not loaded, saved, expanded and error with
            // these actions.
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // The cache service reports status changes, downloads, deletions and errors with these
            // actions.
            IntentFilter intentFilter = new IntentFilter("com.lantavel.katyperry.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lantavel.katyperry.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lantavel.katyperry.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lantavel.katyperry.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // On a first start audioService is still null, so this shows the no-track state.
        // onServiceConnected calls it again once the service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Runs only when the screen comes back from being stopped, not on the first start.
        super.onRestart();

        // Only a manager-backed list is re-synced here. A list built from resources does not
        // change while the screen is stopped.
        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED triggers a fresh expansion. SAVED reloads the saved file with a one-day age
            // limit. Any other status does nothing here.
            PlaylistStatus playlistStatus = Audio552604_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The OK button and a cancel both clear showingTrackInfo, so a
                                // later onSaveInstanceState does not record the dialog as open.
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

            case GET_TRACK_INFO_DIALOG_ID:
                // Indeterminate progress shown while track info is fetched. removeDialog in
                // showTrackInfo takes it down when the result arrives.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops and forgets the fetch. If the task has already
                        // finished, infoTask is null and the cancel does nothing here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                // Content is filled only while the info dialog is meant to be open and its view
                // has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = null;
                        // A null or empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View trackInfoHeading;
                    View trackInfoLine;
                    TextView trackInfoText;

                    // The five sections below (artist, album, year, server status, description)
                    // share one rule. Each has a heading, a line and a text, all shown when the
                    // value is non-empty and all GONE otherwise.
                    int empty = View.GONE;
                    int nonEmpty = View.VISIBLE;

                    trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(nonEmpty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(nonEmpty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(nonEmpty);
                        }
                    } else { // Don't have any artist text
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(empty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(empty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(empty);
                        }
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(nonEmpty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(nonEmpty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(nonEmpty);
                        }
                    } else { // Don't have any album text
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(empty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(empty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(empty);
                        }
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(nonEmpty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(nonEmpty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(nonEmpty);
                        }
                    } else { // Don't have any year text
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(empty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(empty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(empty);
                        }
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(nonEmpty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(nonEmpty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(nonEmpty);
                        }
                    } else { // Don't have any shoutcast text
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(empty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(empty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(empty);
                        }
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(nonEmpty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(nonEmpty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(nonEmpty);

                            // The saved offset is restored through post, so it runs after this
                            // prepare call returns, with the description text already set.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else { // Don't have any description text
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(empty);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(empty);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(empty);
                        }
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                // The pending track is copied into a final local, so the callbacks below keep the
                // item even after showTrackInfo sets pendingTrack to null.
                final AudioItem pt = pendingTrack;
                if (pt != null) {

                    if (pt.type.isLiveStream()) { // Live stream: read the server's metadata

                        // A remote fetch runs only when the URI is non-null and differs from
                        // lastInfoHtml. Otherwise the dialog opens with an empty result, and
                        // showTrackInfo then uses just the title.
                        if (hasNewInfoHtml(pt.uri)) {
                            pendingTrack = pt;

                            InfoLoadTask.InfoHandler handler = new InfoLoadTask.InfoHandler() {
                                @Override
                                public void onComplete(DownloadResult info) {
                                    showTrackInfo(pt, info);
                                }
                            };
                            // The task takes the stream URI. Its result reaches showTrackInfo
                            // through the handler, and infoTask keeps a reference for cancelling.
                            RemoteInfoTask task = new RemoteInfoTask(handler);
                            infoTask = task;
                            task.execute(pt.uri);
                        } else {
                            showTrackInfo(pt, DownloadResult.empty());
                        }
                    } else { // Asset or file: read the track's own tags
                        pendingTrack = pt;

                        InfoLoadTask.InfoHandler handler = new InfoLoadTask.InfoHandler() {
                            @Override
                            public void onComplete(DownloadResult info) {
                                showTrackInfo(pt, info);
                            }
                        };
                        // Bundled assets are read through an AssetFileDescriptor handed to the
                        // task. Other tracks are read from their uri by FileInfoTask.
                        if (pt.isAsset()) {
                            AssetInfoTask innerTask = new AssetInfoTask(handler);
                            infoTask = innerTask;
                            try {
                                String path = null;
                                String fileName = pt.uri;
                                // Assets sit under the playlist folder when one is set. For
                                // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                // A recreated screen may not have its list yet: the top of the assets.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + fileName;
                                } else {
                                    path = fileName;
                                }
                                AssetManager assetManager = getAssets();
                                // openFd throws IOException when no asset exists at the path, for
                                // example a wrong folder. The catch below then shows the dialog
                                // without fetched info.
                                AssetFileDescriptor afd = assetManager.openFd(path);
                                innerTask.execute(afd);
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                Handler ourHandler = uiHandler;
                                if (ourHandler != null) {
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pt, DownloadResult.empty());
                                        }
                                    };
                                    ourHandler.post(r);
                                }
                            }
                        } else { // Not an asset
                            FileInfoTask innerTask = new FileInfoTask(handler);
                            infoTask = innerTask;
                            innerTask.execute(pt.uri);
                        }
                    }
                } else { // pt was null
                    // Without a pending track there is nothing to fetch, and the user is told so.
                    // The removal is posted, so it runs after this prepare call has returned.
                    Handler ourHandler = uiHandler;
                    if (ourHandler != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Audio552604.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        };
                        ourHandler.post(r);
                    }
                }
                break;
         }
    }

    @Override
    public void onPause() {
        // The list position and current track are stored on every pause, so restoreListPosition
        // can scroll back after the screen returns.
        super.onPause();
        saveListPosition();

        // The flag is cleared again here after onRetainCustomNonConfigurationInstance set it
        // during a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a manager-backed list is saved back to its file. A list built from resources can be
        // rebuilt at any time.
        if (playlistExpandable) {
            // Only save the playlist if we aren't in the process of saving
            // or expanding it.
            if (!Audio552604_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync works on this screen's fields, so it is cancelled before the services it
        // reads are released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection is undone too, and both flags are reset so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // Pairs with the unguarded bind in onStart. Afterwards audioCacheService is null, and
        // handlers fall back to service intents.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Both views are looked up again after the next start. Clearing seekBar also ends the
        // progressUpdater loop, which checks it for null.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears refreshInProgress, so a stopped screen does
        // not ask to show the spinner later.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // A fetch still running when the activity is destroyed is cancelled, so its callback does
        // not post a dialog for a finished screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;

        // The service reference is dropped. The binding itself was already undone in onStop.
        audioService = null;

        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The key is written only when a fetch is pending, so on restore its presence alone marks
        // a fetch that was under way.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrack);
        }

        savedInstanceState.putString(SAVED_LAST_INFO_HTML, lastInfoHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll position is taken from the open dialog and also kept in
        // trackInfoScrollY.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_REFRESH_IN_PROGRESS, refreshInProgress);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its share icon when enabled, and removed
        // from the menu otherwise.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for a manager-backed list. Its reference is saved so
        // startRefreshProgress and stopRefreshProgress can expand and collapse its action view.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now that refreshItem is set.
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // This modifies one of the menus already created
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // This modifies one of the menus already created
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int itemId;
                // OFF, ONE_TRACK and ALL_TRACKS each map to their own submenu entry. Any other
                // value checks "off".
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED rebuilds the adapter.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_off:
                // A repeat entry changes the mode, and counts as handled, only when a playlist
                // exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                }
                break;

            case R.id.stop:
                // Stop goes to the service as an intent with its stop action. The item counts as
                // handled even when no service is bound.
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // The share text is built from the bound service's track when it has one,
                // otherwise from the list's current item, and otherwise from the app's name.
                StringBuilder sb = new StringBuilder(256);
                String text = null;
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is left out. For example, text
                    // "Song" with a shareable URI "u" gives the listening_to text for "Song", a
                    // space, then "u".
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        sb.append(getString(R.string.listening_to, text));
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.shouldShareUrl()) {
                        String url = trackInfo.uri;
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(url);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                    if (text != null) {
                        sb.append(text);
                    }
                }

                text = sb.toString();
                // Nothing to share falls back to listening_to with the app's name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this,
                            defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls the list to the current track, or tells the user there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service takes this playlist and has its error count reset before the
                    // play intent is sent.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // The index sent is the list's current index, or 0 when there is no list.
                    // getCurrentIndex may return -1, and it is passed on unchanged.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track. Otherwise only the local
                // current index moves, and the rows are redrawn to show it.
                if (isServiceOnThisPlaylist()) {
                    String action = audioService.getPrevAction();
                    Intent prevIntent = new Intent(action, null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // A two-state toggle. SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }

            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If writing is now allowed and a request is
        // pending, it moves on to the storage permission. If not, the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemId != -1) {
                    requestStorageThenSet(permissionRequestCode, pendingItemId);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // The base class always receives the result, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Each request code selects a sound type for the item in pendingItemId.
        // RINGTONE_PERMISSION_REQUEST_CODE sets the ringtone, NOTIFICATION_PERMISSION_REQUEST_CODE
        // the notification sound, and ALARM_PERMISSION_REQUEST_CODE the alarm sound.
        switch (requestCode) {

            // Only the first result is checked, since each request asks for one permission. Denied
            // or cancelled requests set nothing.
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Request codes not used by this screen go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear any pending events
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Tints the player controls. -1 takes the accent from the toolbar theme's colour. Any other
     * value becomes accentColor as given.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Use the theme's accent color
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme resource (id 0), accentColor keeps its previous value, which
            // starts as the field's initial value.
            if (themeResId != 0) {
                color = ThemeUtils.getThemeColor(this, themeResId);
                color = ThemeUtils.getAccentColor(color);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // We might use this to tint icons depending which theme we are using
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarPrimary = ThemeUtils.getThemeColor(this, toolbarTheme);
            iconColor = ThemeUtils.getIconColor(toolbarPrimary, accentColor);
        }

        int finalColor = accentColor;

        // Play, pause, prev, next, the title and both time texts take the accent colour. The
        // shuffle and repeat indicators take iconColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(finalColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(finalColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN);
        }

        finalColor = iconColor;

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN);
        }

        finalColor = accentColor;

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(finalColor);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int selection = item.getItemId();
        AudioItem trackItem = null;

        if (selection != -1) {
            switch (groupId) {
                // Download then play: the cache service gets a PendingIntent that starts playback
                // of this index once the file is ready, along with what is needed to reload this
                // playlist first.
                case 11: // Download track and play it when done
                    if (playlist != null) {
                        trackItem = playlist.getItem(selection);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.nextId. Two PendingIntents with the same code and an
                            // equal intent would be treated as one, even if their extras differ.
                            int intentRequestCode = IdGenerator.nextId();

                            Playlist myPlaylist = playlist;
                            String displayName = trackItem.title;
                            Intent autoPlayIntent = new Intent("com.lantavel.katyperry.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", selection);
                            autoPlayIntent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
                            if (myPlaylist != null) {
                                String playlistId = myPlaylist.id;
                                autoPlayIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_ID", playlistId);
                            }
                            // The manager's key prefix and a nested load intent for the playlist
                            // file travel with the play intent, so the playback service can find
                            // or reload this list.
                            String keyPrefix = Audio552604_PlaylistManager.getPreferenceKeyPrefix();
                            autoPlayIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_MANAGER_PREFIX",
                                    keyPrefix);
                            if (displayName != null && !displayName.isEmpty()) {
                                autoPlayIntent.putExtra("com.lantavel.katyperry.extra.TITLE", displayName);
                            }

                            Intent playlistLoadIntent = Audio552604_PlaylistManager.createLoadIntent(this,
                                    "Audio552604_playlist.json");

                            autoPlayIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                            playlistLoadIntent, 0));

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    intentRequestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download, with autoplay on, is requested through a service
                                // intent.
                                if (audioCacheService != null) {
                                    String uri = trackItem.uri;
                                    audioCacheService.startDownload(uri, false, true, autoPlayPendingIntent);
                                } else { // Use a service intent
                                    Intent downloadIntent = new Intent(
                                            "com.lantavel.katyperry.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    String uri = trackItem.uri;
                                    downloadIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", uri);
                                    downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Save this track
                    // A plain download with autoplay off. It goes through the bound service or a
                    // DOWNLOAD intent, and only for a downloadable, non-live track.
                    if (playlist != null) {
                        trackItem = playlist.getItem(selection);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                String uri = trackItem.uri;
                                audioCacheService.downloadFile(uri);
                            } else { // Use a service intent
                                Intent saveIntent = new Intent("com.lantavel.katyperry.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String uri = trackItem.uri;
                                saveIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", uri);
                                saveIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", false);
                                startService(saveIntent);
                            }
                        }
                    }
                    break;

                case 13: // Remove this track from storage
                    // Cancelling needs the bound cache service. Without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(selection);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                    break;

                case 6: // Track info
                    // Opens the progress dialog. onPrepareDialog then starts the fetch for the
                    // pendingTrack set here.
                    if (playlist != null) {
                        trackItem = playlist.getItem(selection);
                        if (trackItem != null) {
                            pendingTrack = trackItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case 1: // Set ringtone
                    // Setting a sound first needs permission to write system settings (API 23 and
                    // up), then storage permission. requestWriteSettings resumes through
                    // onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(RINGTONE_PERMISSION_REQUEST_CODE, selection);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, selection);
                        }
                    }
                    break;

                case 2: // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(NOTIFICATION_PERMISSION_REQUEST_CODE, selection);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, selection);
                        }
                    }
                    break;

                case 3: // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(ALARM_PERMISSION_REQUEST_CODE, selection);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, selection);
                        }
                    }
                    break;

                case 4: // Share
                    // Shares the formatted text for this row. formatNowPlaying returns "" only
                    // when the item has neither a title nor a URI, and then the app's name is
                    // used.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(selection);
                            if (trackItem != null) {
                                String text = formatNowPlaying(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Both entries play the row. Group 15 is the one offered when the file is already
                // cached.
                case 14: // Play this selected track
                case 15:
                    playTrack(selection);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause playback
                    // Pause takes effect only when the service plays this list and this row is its
                    // current track. Logging is switched off first.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.errorCount = 0;
                        audioService.setLogging(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17: // Stop playback
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.errorCount = 0;
                        audioService.setLogging(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18: // Rewind to the start
                    // For the service's current track, playback seeks to 0 and any saved cache
                    // progress is reset. For another row only the cache progress is reset, which
                    // needs the cache service. The rows are redrawn either way.
                    boolean updateAdapter = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                            audioService.errorCount = 0;
                            audioService.setLogging(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(selection);
                                audioCacheService.setItemProgress(uri, 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(selection);
                            audioCacheService.setItemProgress(uri, 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete the downloaded file
                    // Deleting goes to the bound cache service, or to a DELETE service intent when
                    // it is not bound.
                    if (playlist != null) {
                        trackItem = playlist.getItem(selection);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                            } else { // Use a service intent
                                Intent deleteIntent = new Intent("com.lantavel.katyperry.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu cm, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            cm.setHeaderTitle(item.title);

            cm.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            cm.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, as reported by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            cm.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            cm.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            cm.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            cm.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The download and playback entries, each offered where its action in
        // onContextItemSelected acts on this row.
        if (item != null) {
            // ready means the cache service is bound and reports this URI as ready.
            boolean ready = audioCacheService != null && audioCacheService.isReady(item.uri);
            if (item.isDownloadable() && !item.type.isLiveStream() && !ready) {
                cm.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                cm.add(12, position, 0, R.string.audio_context_menu_download);
            }
            CacheItem.CacheState state = audioCacheService != null
                    ? audioCacheService.getItem(item.uri).state : null;
            // The cancel entry appears only for a queued or downloading item. With no cache
            // service the state is null and the entry is not offered.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                cm.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (ready) {
                cm.add(15, position, 0, R.string.audio_context_menu_play_file);
            } else {
                cm.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // current means the service is bound, plays this playlist, and has this row as its
            // current index.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            if (current && audioService.isPlaying()) {
                cm.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                cm.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart is offered for the current track or any cached file, the two cases that
            // group 18 handles.
            if (current || ready) {
                cm.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (ready) {
                cm.add(19, position, 0, R.string.audio_context_menu_delete_file);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starting accent colour, used until applyThemeColors assigns one from the theme or the
     * toolbar swatch.
     */
    private int accentColor = -536870913;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private int iconColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop clears both, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate which "set as" entries the context menu offers and which of those actions
     * run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * True while the info dialog should be on screen. It is saved in the bundle so the dialog's
     * content is rebuilt after recreation.
     */
    boolean showingTrackInfo;

    protected LinearLayoutManager layoutManager;

    // Name the key that stores the playlist position index
    private static final String DEFAULT_LIST_INDEX_KEY = "listIndex";

    /**
     * shareEnabled gates the row menu's share entry, and shareActionEnabled the toolbar share
     * action.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Mirrors the text last written to the title view, including while the view is missing. It is
     * saved across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private TextView titleView;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the ringtone service's success and error actions. Both return without changing
         * the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.lantavel.katyperry.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    private AudioService audioService;

    /**
     * The view is looked up on first use and cached. Calls before the controls exist change
     * nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each time BlinkTimer runs this, the current-time text flips between visible and invisible.
     * blinkVisible starts false, so the first run hides it, the next shows it, and so on.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            int visibility = View.INVISIBLE;

            if (currentTimeView != null) {
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent ) {
            String intentAction = intent.getAction();
            String errorMessage;
            boolean forThisPlaylist = isServiceOnThisPlaylist();

            if (!forThisPlaylist) {
                return;
            }

            if ("com.lantavel.katyperry.broadcast.STATE_CHANGED".equals(intentAction)) {

                String playerStateString = intent.getStringExtra("com.lantavel.katyperry.extra.STATE");
                intent.getIntExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlayerState constant. valueOf throws for
                // any other string or for null.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
                switch (playerState) {
                    case Preparing:
                        // Preparing shows the pause button, stops blinking, and resets the
                        // position to 0:00 under the new title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped resets the seek bar and time and shows play. It blanks the title
                        // unless it is already the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole control area. updatePlaybackUi also restarts
                        // the one-second progress updater.
                        isLoggingPlayback();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows show per-track playing state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.katyperry.broadcast.POSITION_CHANGED".equals(intentAction)) {

                // The position is applied only when the seek bar has been found. Otherwise the
                // broadcast is dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.lantavel.katyperry.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String positionString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(positionString);
                    return;
                }
                isLoggingSeekBar();
            } else if ("com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                isLoggingNowPlaying();
                String text = intent.getStringExtra("com.lantavel.katyperry.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text is
                // blanked, the same as in the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.lantavel.katyperry.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to update

            } else if ("com.lantavel.katyperry.broadcast.ERROR".equals(intentAction)) {
                errorMessage = intent.getStringExtra("com.lantavel.katyperry.extra.ERROR_MESSAGE");

                // A service error message replaces the title. A null message leaves the title as
                // it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the seek bar, time texts, title and buttons into line with the bound service. It runs
     * on start, on connection, on Playing and after a playlist load.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) { // We have a seek bar
            // Without a service on this playlist everything shows the idle state: a disabled seek
            // bar, 0:00 for both times, no_track as title and the play button.
            if (audioService == null || !isServiceOnThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else { // We do have an audioService
                seekBar.setEnabled(true);
                // With a track, the seek bar's range is the duration. A title the user already
                // sees is kept unless it is missing or the no_track placeholder.
                if (audioService.hasTrack()) { // We're already playing something
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } // Else leave non-default current text as-is

                    int position = audioService.getPosition();
                    String position_string;
                    // -1 means the service has no position yet, so the bar and text show 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        position_string = TimeFormatter.format(position);
                    } else { // Seek bar progress hasn't been updated yet
                        seekBar.setProgress(0);
                        position_string = "0:00";
                    }

                    setCurrentTimeText(position_string);
                    int audioDuration = audioService.getDuration();
                    String duration_string;
                    if (audioDuration != -1) {
                        duration_string = TimeFormatter.format(audioDuration);
                    } else { // Seek bar duration hasn't been updated yet
                        duration_string = "0:00";
                    }

                    setTotalTimeText(duration_string);

                    // The one-second updater starts only while playing. It reposts itself until
                    // playback stops.
                    if (audioService != null &&
                            audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh. A drag seeks the service only
                // while it plays this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBarLocal, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String positionString = TimeFormatter.format(progress);
                            setCurrentTimeText(positionString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarLocal) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarLocal) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // Pause is shown only when requested and the service plays this list. Exactly one of play
        // and pause is visible.
        boolean showPause = show && isServiceOnThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list isSameAs this
     * one. Most service commands and broadcasts are gated on it.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads the position once a second while playing. It stops rescheduling when playback stops,
     * and returns early once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String positionString = "0:00";

                    // For example, a position of 65000 sets the bar to 65000 and shows
                    // TimeFormatter's text for it. -1 keeps the "0:00" text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else { // Seek bar progress hasn't been updated yet
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(positionString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isLoggingSeekBar();
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * info-fetch callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The service instance is taken from the binder's serviceRef. Its cache file is set
            // before the old per-screen file is merged into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio552604_cache.dat");

            // After each connection a CacheSyncTask reconciles every playlist entry with the
            // cache, then redraws the list if anything changed.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio552604.this;
            cacheTask.execute();

            isLoggingCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the session are cleared here. audioCacheService itself is cleared
            // in onStop.
            cacheBound = false;
            playlistSession = null;
            isLoggingCache();
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isLoggingCache();
        }
    }

    /**
     * Walks the playlist on a worker thread and corrects cache entries. Downloaded entries whose
     * file is gone lose their flag, queued ones are started, and play states are matched to the
     * service. It returns whether anything changed, as a Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio552604 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean hadChange = false ;
            Boolean retval = false;

            // Without a list or a cache service there is nothing to compare, and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return retval;
            }

            // With the cache not allowed, hasFile is always false. Every available entry then becomes
            // unavailable, and every DOWNLOADED entry that is not available is reset to READY.
            boolean syncItems = CachePolicy.isAllowed();
            boolean syncQueue = CachePolicy.isAllowed();

            if (activity.audioService != null) {
                // The service's current item is used only when it plays this list. Otherwise an
                // empty item stands in, and no row matches it.
                boolean wantCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = wantCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems; i++) {
                    // A cancel from onStop ends the walk at the next item.
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.available) {
                                boolean hasFile = syncItems && activity.isCachedFilePresent(cacheItem.filename);

                                if (!hasFile) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    hadChange = true;
                                }
                            } else {
                                // An entry still DOWNLOADED but not available is marked available
                                // again if its file exists, or reset to READY if it does not.
                                boolean stillDownloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                if (stillDownloaded) {
                                    boolean hasFile = syncItems && activity.isCachedFilePresent(cacheItem.filename);

                                    if (hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    hadChange = true;
                                }
                            }

                            // A queued entry starts downloading only when the cache is allowed and
                            // the item is a downloadable, non-live track.
                            boolean isQueued = syncQueue && cacheItem.state == CacheItem.CacheState.QUEUED;
                            if (isQueued) {
                                boolean isDownloadable = item.isDownloadable();
                                if (isDownloadable) {
                                    boolean isCacheable = !item.type.isLiveStream();
                                    if (isCacheable) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                            } else {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track on this list is set to STOPPED.
                                boolean isPlaying = cacheItem.state == CacheItem.CacheState.PLAYING ||
                                        cacheItem.state == CacheItem.CacheState.STREAMING;
                                if (isPlaying) {
                                    if (!wantCurrent || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        hadChange = true;
                                    }
                                }
                            }
                        }

                        // Outside the downloaded check, the current track's entry follows the
                        // service: STREAMING or PLAYING while playing, PAUSED while paused.
                        if (wantCurrent && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                hadChange = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                hadChange = true;
                            }
                        }
                    }
                }
            } else { // No audio service
                // With no playback service only the file checks run. Queue starts and play states
                // wait for a later sync.
                int numItems = activity.playlist.size();
                for (int i =0; i < numItems; i++) {
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.available) {
                                boolean hasFile = syncItems && activity.isCachedFilePresent(cacheItem.filename);

                                if (hasFile) {
                                    // We're good
                                } else {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    hadChange = true;
                                }
                            } else {
                                boolean stillDownloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                if (stillDownloaded)  {
                                    boolean hasFile = syncItems && activity.isCachedFilePresent(cacheItem.filename);

                                    if (hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    hadChange = true;
                                }
                            }
                        }
                    }
                }
            }

            return hadChange;
        }
        @Override
        protected void onPostExecute(Object argObject) {
            // The result is always a Boolean from doInBackground. The list is redrawn only when
            // the task was not cancelled and something changed.
            Boolean hadChangeObject = (Boolean) argObject;

            if (!isCancelled() && hadChangeObject && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved file exists. For
     * example, a name like "a.mp3" is turned into a full path by getFilePath, then checked with
     * File.exists.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void restoreListPosition() {
        // Scrolls to the index stored by saveListPosition, and to 0 when nothing is stored.
        int listIndex = 0;

        SharedPreferences options = getPreferences(MODE_PRIVATE);
        if (options != null) {
            listIndex = options.getInt(DEFAULT_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Makes a row the current track and, when a service is bound, tells it to play that index.
     * Without a service or an adapter item, only the list's current index changes.
     */
    private void playTrack(int position) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // The service takes this list and has its error count reset before the play intent, so
            // the index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;

            audioService.setLogging(false);

            Intent in = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            in.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", position);
            startService(in);

            // Cleared so the next title update looks up the view again.
            titleView = null;

            // If the service is not bound yet, the play intent also binds it. Otherwise the
            // controls are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(in, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void stopBlinking() {
        // Stops the timer and leaves the current time visible. Without the time view nothing is
        // stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the first fully visible row, the list's player state and its current index to the
     * activity's preferences.
     */
    private void saveListPosition() {
        SharedPreferences options;

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is stored as 0, so restoreListPosition always gets a valid index.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            options = getPreferences(MODE_PRIVATE);
            if (options != null) {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null) {
                    editor.putInt(DEFAULT_LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the screen goes
                    // on.
                    editor.commit();
                }
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Empty or null messages show nothing. The single toast is created once and only its text
     * changes.
     */
    private void showToast(String message) {
        // Has to be called on the UI thread
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT
                );
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Once bound, the controls are refreshed, and this screen and the service agree on one
        // playlist. Any pending auto-play then starts and the mode icons are set.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();
            isLoggingSeekBar();

            // Resume the blinking time display if playback is paused
            if (isServiceOnThisPlaylist() && audioService != null) {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already holds this list, the screen adopts the service's
                    // instance, so both share one object with the service's current position. The
                    // adapter switches to it.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.errorCount = 0;
                        audioService.setLogging(isLoggingCache());
                        isLoggingCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setLogging(isLoggingCache());
                }
                isLoggingCache();

                // The launch intent's track wins over a pending refresh, and each is cleared once
                // it is used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent ) {
            String action = intent.getAction();

            boolean audioServiceIsUsingThisPlaylist;
            if ("com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the list is replaced. The service follows the new list if it had
                // none or was playing this one.
                audioServiceIsUsingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio552604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved repeat and shuffle modes are applied to the loaded list, because
                    // the file may hold other values.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current position into the new list and hands the list to
                    // the service, before the adapter shows it.
                    updatePlaylistFromService(playlist);

                    refreshList();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (audioServiceIsUsingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    isLoggingPlayback();
                    updatePlaybackUi();
                    isLoggingSeekBar();

                    if (audioService != null && isServiceOnThisPlaylist()) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    isLoggingCache();
                }

                return;
            } else if ("com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Rebuild the playlist from the bundled resources
                expandPlaylist();
                return;
            } else if ("com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                audioServiceIsUsingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // Same as the loaded case, but without saving here. The expand intent already
                // asked the manager to save after expanding.
                Playlist newPlaylist = Audio552604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistFromService(playlist);

                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (audioServiceIsUsingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    isLoggingCache();
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshProgress();
                return;
            } else if ("com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.lantavel.katyperry.Audio552604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name, since valueOf throws for any other
                // string. Only ERROR_EXPANDING stops the spinner, and other statuses are ignored.
                String statusString = intent.getStringExtra(
                    "com.lantavel.katyperry.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the list, updates the icon, stores the mode under
     * "REPEAT_MODE", and shows the message if one is given. Menu callers pass null and get no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences options = getPrefs();
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in iconColor. ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the
     * plain icon, both ending with the accent tint applied after the switch.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        int tintColor;
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    icon.setImageDrawable(drawable);
                    tintColor = iconColor;
                    break;
                case ONE_TRACK:

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    icon.setImageDrawable(drawable);
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    icon.setImageDrawable(drawable);
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    icon.setImageDrawable(drawable);
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this list and the service's list. SHUFFLE reshuffles this list, and
     * reshuffles the service's list only if its order differs. When both are the same object, that
     * list is therefore shuffled just once.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored under "PLAYLIST_MODE", the key savedShuffleMode reads.
        SharedPreferences options = getPrefs();
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in iconColor. SHUFFLE keeps the current drawable and
     * only changes its tint to the accent.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        int tintColor;
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {

            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    icon.setImageDrawable(drawable);
                    tintColor = iconColor;
                    break;
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    icon.setImageDrawable(drawable);
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing value defaults to OFF, and valueOf throws if a stored name matches no constant.
     * The result is null only when getPrefs returns null, and only then do the fallbacks in
     * resolveRepeatMode apply.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences options = getPrefs();
        if (options != null) {
            String modeName = options.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Same pattern as savedRepeatMode, with SEQUENTIAL as the default under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences options = getPrefs();
        if (options != null) {
            String modeName = options.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's, then OFF are used only
     * when no preference could be read.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode retval = savedRepeatMode();

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's, then SEQUENTIAL are used
     * only when no preference could be read.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode retval = savedShuffleMode();

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    private SharedPreferences getPrefs() {
        // One named preferences file holds both modes, kept apart from the activity's own
        // preferences used for the list position.
        return getSharedPreferences("com.lantavel.katyperry.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The list this screen shows. It is replaced by manager broadcasts or by the service's
     * instance in onServiceConnected, and is null while a load is pending.
     */
    private Playlist playlist;

    private CacheHandle playlistSession;
    /**
     * True when the list comes through the playlist manager (load, expand, save) rather than
     * straight from resources.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh item in the menu. It is set for manager-backed lists.
     */
    private boolean needRefresh;

    /**
     * Set when a spinner is asked for before the menu exists. onCreateOptionsMenu then starts it.
     */
    private boolean refreshInProgress;

    private MenuItem refreshItem;

    protected RecyclerView recyclerView;

    /**
     * With a refresh item the spinner starts now. Otherwise only the request is recorded for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else { // Postpone refreshing until the menu is created
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        // refreshInProgress is cleared even when there is no item, so a later menu does not start
        // the spinner.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        Intent playlistIntent = new Intent(
                "com.lantavel.katyperry.Audio552604.PlaylistManager.action.LOAD",
                null,
                Audio552604.this,
                Audio552604_PlaylistManager.class);
        playlistIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME",
                "Audio552604_playlist.json");

        playlistIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.lantavel.katyperry.Audio552604.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio552604_PlaylistManager.class);
        // Registers a fresh list with this screen's id and modes as the manager's current list,
        // without calling fromResources. The resource array ids travel in the intent for the
        // manager to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio552604/playlist_0";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerName = this.getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio552604_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552604_track_files);
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552604_track_titles);
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552604_track_descriptions);
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552604_track_types);
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME",
                "Audio552604_playlist.json");
        // The manager saves the playlist file itself after expanding, which is why the EXPANDED
        // handler does not call savePlaylist.
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * The manager saves whatever list is current, so this screen's list is set as current before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lantavel.katyperry.Audio552604.PlaylistManager.action.SAVE", null,
                this, Audio552604_PlaylistManager.class);
        saveIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME",
                "Audio552604_playlist.json");
        Audio552604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Attaches the adapter once and afterwards only swaps its list. The saved scroll position is
     * then restored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio552604));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // The auto-play track starts only if the service is stopped, or paused on another
            // list. The index is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending refresh plays track 0 under the same condition as auto-play.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither pending, it returns early and refreshPending is left untouched.
                return;
            }

            refreshPending = false;
        }
    }

    // Moves the service's current position into the new playlist and hands it to the service
    private void updatePlaylistFromService(Playlist newList) {
        // Hands the new list to the service whenever both exist. A carried-over index and the
        // service's player state are copied first, only when the service already had a list.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.checkSync();
                // At both call sites playlist has already been replaced by newList, so this
                // compares the service's list with the new one. If they are not the very same list
                // but isSameAs holds, the service's current position is carried over. If isSameAs
                // fails, the method returns early and the service keeps its own list untouched.
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    // The old index is used while the new list holds the item the service is
                    // playing at that index. Otherwise the new list is searched by item, then by
                    // URI. For example, if the service is on index 3 and the new list moved that item to 5,
                    // the new list's current index becomes 5. When nothing is found the index is
                    // -1 and the new list's current index is left as it was.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, and the new list keeps its
                    // own current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list records the service's current player state before the service
                // receives it.
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * True when the device has a phone radio. Without a TelephonyManager it assumes true.
     */
    private boolean hasPhoneService() {
        boolean retval = true; // Default to service if we're not sure
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            retval = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return retval;
    }

    /**
     * True only when external storage is mounted read-write (MEDIA_MOUNTED).
     */
    private static boolean isExternalStorageMounted() {
        boolean retval = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // May write to external storage
            retval = true;
        }
        return retval;
    }

    /**
     * Fixed switches: playback and now-playing return true, seek bar and cache return false. Call
     * sites such as audioService.setLogging(isLoggingCache()) therefore always pass false.
     */
    private static boolean isLoggingPlayback() {
        return true;
    }

    private static boolean isLoggingSeekBar() {
        return false;
    }

    private static boolean isLoggingNowPlaying() {
        return true;
    }

    private static boolean isLoggingCache() {
        return false;
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * Records the pending request, then asks the user. OK opens the system write-settings screen
     * for this package, and its result returns to onActivityResult under WRITE_SETTINGS_CODE. Any
     * other button or a cancel drops the request.
     */
    private void requestWriteSettings(final int requestCode, int itemId) {

        permissionRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantavel.katyperry"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
        return;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button value it
     * receives.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener onClickListener,
                                          DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the request, then makes sure storage can be written. If permission is missing, it
     * returns with the request still pending, either after a rationale dialog or after a direct
     * prompt. If granted, the sound is set at once.
     */
    private void requestStorageThenSet(final int requestCode, final int itemId) {

        permissionRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field when the button is
                                // pressed. A cancel in between resets it to -1.
                                ActivityCompat.requestPermissions(Audio552604.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);

                return;
            }

            // The result arrives in onRequestPermissionsResult with requestCode, and that method
            // clears the pending fields.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        } else {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }

        // Clear any pending events
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id = R.string.ringtone;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
               throw new IllegalArgumentException("Invalid type: " +
                       String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * Checks each precondition in turn: mounted storage, a playlist, a valid index and a non-live
     * track. Each failure shows its own toast. On success SetRingtoneService gets the item, the
     * list's folder and the sound type.
     */
    private void setAsSound(int itemId, int soundType) {
        if (isExternalStorageMounted()) { // Check file state
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));

                        Toast.makeText(Audio552604.this,
                                message,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a phone radio. Notification and alarm sounds are set on
                        // any device.
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // Let the service copy the track and set it as the sound
                            Intent ringtoneIntent = new Intent(
                                    this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.lantavel.katyperry.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(Audio552604.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio552604.this,
                            message,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Audio552604.this,
                        message,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast toast = Toast.makeText(Audio552604.this,
                    message,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Builds share text from an item. For example, title "T", album "A" and year "Y" give "T (A,
     * Y)", and title "T" with artist "R" alone gives "T (R)". The URI is appended when
     * shouldShareUrl is true.
     */
    private String formatNowPlaying(AudioItem item) {
        String songText = "";
        StringBuilder sb = new StringBuilder(256);

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                boolean haveAlbum = album != null && album.length() > 0;

                String artist = item.artist;
                boolean haveArtist = artist != null && artist.length() > 0;

                String year = item.year;
                boolean haveYear = year != null && year.length() > 0;

                // Only the fields present go inside the parentheses, joined by ", " in the order
                // album, artist, year. A title alone has no parentheses.
                if (haveAlbum || haveArtist || haveYear) {
                    sb.append(name).append(" (");

                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        if (haveArtist) {
                            sb.append(artist);
                            if (haveYear) {
                                sb.append(", ").append(year);
                            }
                        } else if (haveYear) {
                            sb.append(year);
                        }
                    }

                    sb.append(")");
                } else {
                    sb.append(name);
                }

                if (item.shouldShareUrl()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }

                songText = sb.toString();
            } else {
                // With no title, the URI alone is used, and an item with neither gives "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    sb.append(item.uri);
                    songText = sb.toString();
                }
            }
        }

        // A non-empty songText is wrapped in the listening_to string; an empty one stays empty, so
        // the caller falls back to the app's name.
        return songText.length() > 0 ? getString(R.string.listening_to, songText) : songText;
    }

    /**
     * True for a non-null URL that differs from lastInfoHtml. Only the live-stream path uses it to
     * decide whether to fetch.
     */
    private boolean hasNewInfoHtml(String url) {
        return url != null && !url.equals(lastInfoHtml);
    }

    /**
     * Takes a fetch result and opens the info dialog. The fetch state is cleared at once, and the
     * dialog work is posted to the UI thread, since the caller's thread is not known here.
     */
    private void showTrackInfo(final AudioItem track,
                               final DownloadResult result) {
        infoTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, so the info dialog replaces it.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String s = "";
                    String separator = System.getProperty("line.separator");

                    // For a real result, the title gains the description after a blank line: title
                    // "T" and description "D" become "T", two line separators, then "D". The
                    // status section lists online state, listeners, peaks, maximum and bitrate,
                    // one per line.
                    if (result != null && result != DownloadResult.empty()) {
                        String description = result.getDescription();
                        if (description.length() > 0) {
                            s = track.title + separator + separator + description;
                        } else {
                            s = track.title;
                        }
                        trackInfoTitle = s;

                        // Server status
                        s = getString(result.online == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);
                        String serverStatus = s;
                        serverStatus += separator;
                        s = getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners);
                        serverStatus += s;
                        serverStatus += separator;
                        s = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        serverStatus += s;
                        serverStatus += separator;
                        s = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        serverStatus += s;
                        serverStatus += separator;
                        s = getString(R.string.metadata_bitrate, result.bitrate);
                        serverStatus += s;

                        s = serverStatus;
                    } else {
                        // With an empty result only the title is set, and the status text stays
                        // "", which hides that section.
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = s;

                    // Artist, album and year are set empty here, so the dialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;

                    // The scroll offset is reset to 0, so a new track's info opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewInfoHtml(track.uri);
                }
            };
            uiHandler.post(r);
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Renaming one loses that value when a
     * screen is recreated.
     */
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_LAST_INFO_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
}
