/*
 * Shows a list of audio tracks with a playback panel. Playback runs through a bound AudioService,
 * downloads through a bound AudioCacheService, and loading, expanding and saving through the
 * Audio552637_PlaylistManager service. onCreate either builds the playlist at once from resource
 * arrays or asks the manager for a saved one, whose answer arrives as a local broadcast at
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers that onStop
 * unregisters. When the audio service connects, audioConnection adopts the service's playlist if
 * it is the same one or hands over the UI playlist, then plays any track requested at launch. The
 * playlist, audioService and audioCacheService fields are shared by the menus, the click handler,
 * the receivers and CacheSyncTask, which reconciles every track's cache record on a background
 * thread.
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

public class Audio552637 extends AndromoActivity
				   	     implements View.OnClickListener,
                                    PlaylistAdapter.AdapterListener,
                                    PlaylistAdapter.AdapterSelectionListener
{
	private static boolean firstRun = true;

	// Parent activity checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Status label

    private String statusText;

    // Audio service

    private AudioService audioService;
    /**
     * Non-null exactly while it is registered with broadcastManager. onStart creates and registers
     * it only when it is null, and onStop unregisters it and sets it back to null, so each visible
     * period registers it once. The other three receiver fields follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service

    private boolean cacheServiceBound;
    /**
     * Set in cacheConnection and cleared in onStop. While it is null, the download,
     * download-and-play and delete context actions fall back to starting AudioCacheService with an
     * intent. The cancel-download action does nothing, and neither does the progress reset for a
     * row that is not the current track.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Ringtone service broadcast receiver

    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager broadcast reveiver

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager

    private LocalBroadcastManager broadcastManager;

	// Content views

	private View trackInfoView;
    /**
     * Background colour from the toolbar swatch. It is replaced only when onToolbarSwatchReady
     * receives a value other than -1, and it is also painted onto the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means no colour has been chosen yet, and onCreate then takes AppUtils.getDefaultColor.
     * The value is passed to AppUtils.getAppName when a share text falls back to the app's name.
     */
    int accentColor = -1;

	/**
	 * Scroll offset of the info dialog's ScrollView. onSaveInstanceState refreshes it only while
	 * the dialog is showing. showTrackInfo and prepareTrackInfoDialog set it back to 0, so new
	 * info starts at the top.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what updateTrackInfoViews shows, and each survives recreation
	 * through its bundle key. A null or empty value hides that section's heading, line and text,
	 * except the title, which falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Context menu group 6 sets it before showDialog(3), and
	 * onPrepareDialog starts the fetch for it. showTrackInfo, resetTrackInfo, a cancelled progress
	 * dialog and onDestroy clear it. When the bundle holds it, onCreate treats the info screen as
	 * active.
	 */
	AudioItem pendingTrackInfoItem;

    // Track info loading task
    InfoLoadTask trackInfoTask;

    // Last "bad" HTML download

    volatile String lastBadHtml;

    // Playlist and auto-play state

    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and a service are present, by
     * audioConnection or by refreshList. Both paths clear it after acting, and refreshList plays
     * only for a stopped service or one paused on another playlist.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingForConfigChange;

	// List

    protected RecyclerView recyclerView;
    /**
     * Shared with saveScrollPosition and restoreScrollPosition, which store and restore the first
     * fully visible row, and with the goto_current_track action.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action progress circle

    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem did not exist yet.
     * onCreateOptionsMenu starts the animation once the item is found, and stopRefreshAnimation
     * clears the flag. It is kept across recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true when the playlist is expandable,
     * so only an expandable playlist can be refreshed from the menu.
     */
    private boolean needRefreshAction;

    // Show/hide track info

    boolean showingTrackInfo;

    // Playlist

    private Playlist playlist;

    // Cache handle

    private CacheHandle cacheHandle;

    // Cache sync

    private CacheSyncTask cacheSyncTask;

    // Music panel items

    private SeekBar seekBar;
    /**
     * These view fields are looked up lazily by their setters and helpers. onStop and playTrack
     * null trackTitleView, and updatePlaybackUi treats a null trackTitleView as a sign that the
     * title must be set again from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Selection actions

    private int pendingRequestCode = -1;
    /**
     * -1 means nothing is pending. pendingItemId holds the playlist position of the item and
     * pendingRequestCode the sound request code from 1 to 3.
     */
    private int pendingItemId = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so successive mode messages change the text of
     * the same Toast.
     */
    private Toast toast = null;

	// Other instance variables

    private int controlTint = 0xdfffffff;
    /**
     * Tint of the shuffle and repeat indicators in their inactive state. applyThemeColors derives
     * it from the toolbar theme and controlTint, and the indicator updaters switch an active
     * indicator to controlTint.
     */
    private int indicatorTint = 0xdfffffff;

    // Audio service

    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. Together with audioServiceBound it
     * stops onStart from binding a second time while the first binding has not connected yet.
     */
    private boolean bindRequested = false;

    // Menu items

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * These menu flags gate context menu groups 1 to 4 and are checked again in
     * onContextItemSelected. All start as true and no method in this class changes them.
     */
    private boolean shareMenuEnabled = true;

    // True to show share action, false to hide it
    private boolean showShareAction = true;

    // UI visibility

    private boolean nowPlayingVisible = false;

    // UI update handler

    private final Handler handler = new Handler();

    // Display metrics

    private int displayRotation = -1;

    // Automatic track-play request

    private int autoPlayTrack = -1;

	/**
	 * Supplies the audio_main layout. onCreate expects it to contain the recycler and the panel
	 * views it looks up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Makes the item at the specified position the current item and starts
     * playing it.
     */

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions are dropped here, so this path never passes them to playTrack.
        if (position < 0)
        {
            return;
        }

        // playTrack moves the current index and sends the play request to the service.
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for the item at the specified position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id selects the action in onContextItemSelected, and its item id
        // carries the row position: 6 is info, 1 ringtone, 2 notification, 3 alarm, 4 share, and
        // 11 to 19 are download and playback actions. Nothing is added for a position outside the
        // playlist.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the sound and share entries, which look the item up again
                // when chosen, but no info or playback entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; setItemAsSound repeats this test before
            // it starts the ringtone service.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The download and playback entries, each offered where its action in
            // onContextItemSelected acts on this row.
            if (item != null)
            {
                // ready means the cache service reports a usable local file for this URI. Without
                // a bound cache service it is false.
                boolean ready = audioCacheService != null && audioCacheService.isReady(item.uri);
                // For example, a downloadable file track that is not yet cached gets both download
                // entries. A live stream, a non-downloadable item or a cached item gets neither.
                if (item.isDownloadable() && !item.type.isLiveStream() && !ready)
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // With no bound cache service, state is null and the cancel entry is left out.
                CacheItem.CacheState state = audioCacheService != null ?
                    audioCacheService.getItem(item.uri).state : null;
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Group 15 labels the play entry for a cached file and group 14 for a remote one.
                // onContextItemSelected treats both the same way and calls playTrack.
                menu.add(ready ? 15 : 14, position, 0, ready ?
                    R.string.audio_context_menu_play_file : R.string.audio_context_menu_play);
                // isPlayingCurrentPlaylist returns true only with a non-null audioService, so the
                // two service calls below never see a null service when current is true.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                if (current && audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped())
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered for the current track, which can be rewound, and for any
                // cached track, whose stored progress can be reset.
                if (current || ready)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (ready)
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
                }
            }
        }
    }

    /**
     * The analytics overrides return fixed values: the title from the activity's string resource
     * and the type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio552637_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * parentChecker is static, so every instance of this activity shares it.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Creates UI content

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Assigned here because onStart, which registers every receiver with it, always runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552637_activity_title);

        // Load the playback controls

        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated with NO_ID, so the inflated controls keep the id set in the
        // music_controls layout. If inflation returns nothing, the stub is hidden.
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);

            View v = vs.inflate();
            if (v == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

        // On a new instance the button fields start null. They are looked up here, or by
        // updatePlayPauseButtons if that runs first.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Each optional control that exists in the layout gets this activity as its listener, and
        // onClick dispatches on the view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in many later methods, so audio_main
        // must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The -1 marker is replaced by the default colour from AppUtils.
        if (accentColor == -1)
        {
            accentColor = AppUtils.getDefaultColor(this);
        }

        boolean trackInfoActive;

        // A recreated activity restores the track-info, status and refresh flags from the bundle.
        // A fresh start leaves them at their defaults.
        if (savedInstanceState != null)
        {
            // trackInfoActive starts as the saved ShowingTrackInfo flag and becomes true when a
            // track-info request was pending; it only selects the maximum age below.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown again at once through setTrackTitle, which also
            // keeps statusText in step with the label.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // A recreated screen gets the same launch intent; its track was played already.
        if (intent != null && savedInstanceState == null)
        {
            // autoPlayTrack is the track index requested by the launcher, or -1 when absent.
            // audioConnection or refreshList plays it once a playlist and a service are both
            // present, and then sets it back to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts as false on every creation.
        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is requested from the saved file and
        // any other playlist is built straight from the resource arrays. While the manager is
        // busy, the outcome arrives through PlaylistManagerReceiver instead.
        if (!Audio552637_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                               R.array.Audio552637_track_types,
                                               R.array.Audio552637_track_files);

            if (playlistExpandable)
            {
                // The refresh menu item is needed because this playlist can be re-expanded from
                // the menu.
                needRefreshAction = true;

                // The saved file may be one day old, the
                // same value onRestart uses. With the info dialog showing or an info request
                // pending, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !trackInfoActive) ?
                              DateUtils.DAY_IN_MILLIS : 0L;
                // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
                // broadcasts; the second one starts an expansion.
                loadPlaylist(maxAge);
            }
            else
            {
                // The expander gets the same name and id that expandPlaylist uses. Shuffle and
                // repeat come from the saved preferences first.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.name = "Audio552637/playlist_4";

                Playlist.PlaylistExpander tracks =
                    expander.fromResources(this,
                               R.array.Audio552637_track_files,
                               R.array.Audio552637_track_titles,
                               R.array.Audio552637_track_descriptions,
                               R.array.Audio552637_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();

                // refreshList installs the adapter for the new playlist and applies any pending
                // auto-play.
                playlist = tracks.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; after recreation the bundle
            // value restored above is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio552637_track_types,
                                                R.array.Audio552637_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows the refresh spinner; the EXPANDED broadcast, or
            // an ERROR broadcast with status ERROR_EXPANDING, stops it.
            if (Audio552637_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Override system volume buttons

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ads

        final LinearLayout contentLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);

        // Loads ads into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadAd(this, contentLayout);

        // The rotation of the default display at creation is stored in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            displayRotation = d.getRotation();
        }

        // Apply initial colors

        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int bg, final int fg)
    {
        // -1 means the swatch supplied no background, so toolbarColor and the controls' background
        // stay as they were.
        if (bg != -1)
        {
            toolbarColor = bg;

            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // fg is passed on even when it is -1; applyThemeColors then falls back to the theme.
        applyThemeColors(fg);
    }

    /**
     * Tints the playback controls; -1 takes the colour from the toolbar theme.
     */
    private void applyThemeColors(final int fg)
    {
        // With fg at -1, controlTint becomes the accent colour of the toolbar theme, or keeps its
        // previous value when that theme attribute resolves to id 0. Any other value is used as
        // the tint directly.
        if (fg == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(Audio552637.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                controlTint =
                    ThemeUtils.getAccentColor(
                        ThemeUtils.getThemeColor(Audio552637.this,
                                                      toolbarTheme));
            }
        }
        else
        {
            controlTint = fg;
        }

        // indicatorTint starts equal to controlTint. With a toolbar theme it becomes the theme's
        // icon colour computed from controlTint, so inactive indicators can differ from the main
        // controls.
        indicatorTint = controlTint;

        int toolbarTheme = ThemeUtils.getThemeResId(Audio552637.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            indicatorTint =
                ThemeUtils.getIconColor(
                    ThemeUtils.getThemeColor(Audio552637.this,
                                                  toolbarTheme),
                    controlTint);
        }

        // These locals shadow the fields and are looked up afresh, so the tints apply even before
        // the lazy field lookups have run. SRC_IN paints each icon's shape in the tint.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(controlTint);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(controlTint);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(
            R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView =
            (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(controlTint);
        }
    }

    // Called when the activity will be displayed

    @Override
    public void onStart()
    {
        // streamType is read on every start, so a changed preference takes effect when the screen
        // returns.
        super.onStart();

        streamType =
            PodcastPreferences.getStreamType(Audio552637.this);

        // Binding is skipped when a binding exists or is pending. onStop resets both flags, so
        // each start binds once.
        if (!audioServiceBound && !bindRequested)
        {
            bindRequested = true;

            // The START action and PLAYER_TYPE 0 travel on the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.lantavel.katyperry.audio.action.START", null,
                                       Audio552637.this, AudioService.class);
            intent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);

            bindService(intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start without a guard flag, and onStop unbinds it on
        // every stop, which keeps the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Create audio service broadcast receiver

        if (audioServiceReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track-change and
            // error broadcasts. It is built only when none exists, matching onStop, which
            // unregisters and nulls it.
            IntentFilter filter =
                new IntentFilter("com.lantavel.katyperry.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.katyperry.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.katyperry.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.katyperry.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create broadcast receivers

        if (setRingtoneReceiver == null)
        {
            // Listens for the ringtone service's success and error broadcasts.
            IntentFilter filter =
                new IntentFilter("com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.katyperry.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // The playlist manager's five outcomes arrive at PlaylistManagerReceiver.
            IntentFilter filter =
                new IntentFilter("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            // Cache service broadcasts: status change, downloaded, deleted and error.
            IntentFilter filter =
                new IntentFilter("com.lantavel.katyperry.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lantavel.katyperry.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lantavel.katyperry.AudioCache.broadcast.DELETED");
            filter.addAction("com.lantavel.katyperry.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // audioService still holds the reference from an earlier connection, if there was one, and
        // is null on the first start. onServiceConnected calls this again once the new binding
        // arrives.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist if needed and releases the service binding and
     * broadcast receivers.
     */

    @Override
    public void onStop()
    {
        super.onStop();

        // Only an expandable playlist is written to its file, and not while the manager is itself
        // saving or expanding, since an expansion already saves its result.
        if (playlistExpandable)
        {
            if (!Audio552637_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancel outstanding AsyncTask

        if (cacheSyncTask != null)
        {
            // The sync task reads this activity's fields from a background thread. cancel(true)
            // ends its loop at the next isCancelled check and stops onPostExecute from repainting.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again; a binding still waiting for its
        // connection is undone too.
        if (audioServiceBound || bindRequested)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // audioCacheService is nulled together with the unbind, so later menu actions use the
        // intent fallbacks until the next connection.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes the next use look them up again. A null seekBar also
        // ends the progressUpdater loop.
        trackTitleView = null;

        seekBar = null;

        // The refresh spinner collapses and its pending start flag is cleared.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled before the activity goes away. The service reference is
        // then dropped; the binding itself was already released in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The first fully visible row is stored so that refreshList can scroll back to it later.
        saveScrollPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is rebuilt for a configuration change.
        retainingForConfigChange = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist, the manager's last status decides what happens.
        // EXPANDED starts a fresh expansion, SAVED reloads the file if it is at most one day old,
        // and any other status leaves the playlist as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio552637_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being rebuilt for a configuration change.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when set. Otherwise onCreate's getParcelable returns
        // null and the info screen is not treated as active.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Deliberately skips the superclass handling
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Ads are loaded again into the same content layout once the superclass has handled the
        // delayed load.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles a service connection. Takes over the service's playlist if it
     * matches ours, or hands ours to the service if it has none.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service instance. The code
            // below allows for that instance being null.
            audioService =
                (AudioService)((ServiceBinder)service).serviceRef.get();
            // Marked bound even when the instance is null, so onStart does not bind again.
            audioServiceBound = true;

            // The panel is refreshed first, so the seek bar and buttons reflect the service before
            // the playlists are reconciled below.
            updatePlaybackUi();

            // A service paused on this playlist restarts the blinking of the time display.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Reconciliation needs both sides. If the service has a non-empty playlist, the UI
            // adopts it only when it is the same playlist; if the service has none, the UI
            // playlist is handed over.
            if (playlist != null && audioService != null)
            {
                Playlist playing = audioService.getPlaylist();
                // A different non-empty playlist in the service is left alone. The UI keeps its
                // own list, and isPlayingCurrentPlaylist stays false.
                if (playing != null && playing.size() != 0)
                {
                    if (playlist.isSameAs(playing))
                    {
                        /**
                         * The service is playing a playlist that is
                         * identical to the UI playlist. Switch to using
                         * the service playlist instead.
                         */

                        playlist = playing;

                        // Taking over or handing over a playlist starts the service's failure
                        // count afresh, with logging off.
                        audioService.errorCount = 0;
                        audioService.setLogging(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter is switched to the adopted object, so the rows show the
                            // service's current index and state.
                            adapter.setPlaylist(playing);
                        }
                    }
                }
                else
                {
                    /**
                     * Service has nothing to play. Give the service the
                     * UI playlist and let it run with it.
                     */

                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    audioService.setLogging(false);
                }

                // A launch request takes priority over autoPlayPending. Both are consumed here, so
                // refreshList does not play them a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the mode lookup, which reads the preferences first
            // and may fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps the last instance until onDestroy runs
            // or a new connection replaces it.
            audioServiceBound = false;
        }
    };

    /**
     * Handles cache service connection/disconnection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            AudioCacheService cacheService =
                (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            // Stored before anything else uses it, because the sync task started below reads
            // owner.audioCacheService.
            audioCacheService = cacheService;

            cacheServiceBound = true;

            // The shared cache file is selected, and then the activity's own Audio552637_cache.dat
            // is merged in and deleted. Both calls run before the sync task starts, so the task
            // reads the records after the merge.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio552637_cache.dat");

            // A new task starts on every connection; onStop cancels the previous one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio552637.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheHandle is cleared on disconnect, while audioCacheService keeps its reference
            // until onStop.
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Applies audio service broadcasts to the panel, but only while the service holds this
     * activity's playlist. Broadcasts about any other playlist are dropped at the top of
     * onReceive.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.lantavel.katyperry.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf needs the exact name of a PlayerState constant; a missing extra or an
                // unknown name throws.
                String stateIntentStr =
                        intent.getStringExtra("com.lantavel.katyperry.extra.STATE");

                intent.getIntExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateIntentStr);

                switch (state)
                {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the seek bar and time to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // For example, a status of "Song A" becomes an empty title on stop, while
                        // the no_track text is left in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // updatePlaybackUi also schedules the one-second progressUpdater while the
                        // service is playing.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    }

                    case Paused:
                    {
                        // Paused starts the blinker, which toggles the current-time view.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Every state change repaints all rows, so rows drawn from the playlist reflect
                // the new state.
                RecyclerView.Adapter<?> adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lantavel.katyperry.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is ignored while seekBar is not cached. Otherwise it moves the bar
                // and the time label together.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.lantavel.katyperry.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            }
            else if ("com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying =
                        intent.getStringExtra("com.lantavel.katyperry.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as no_track. A real text is blanked when the
                // service is stopped and the label holds something other than no_track, matching
                // the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlayerState state =
                            audioService.getPlayerState();

                        if (state == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.lantavel.katyperry.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.lantavel.katyperry.broadcast.ERROR".equals(action))
            {
                String errorMessage = null;
                // The error text replaces the track title; an error without a message changes
                // nothing.
                if ((errorMessage = intent.getStringExtra("com.lantavel.katyperry.extra.ERROR_MESSAGE")) != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing more to do
            }
            else if ("com.lantavel.katyperry.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing more to do
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces the UI playlist and is synced into the service. A
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced. playing is true when the service has no
                // playlist or still holds the old UI playlist; the new playlist is then handed to
                // it below.
                boolean playing = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                    {
                        playing = true;
                    }
                }

                // The modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back to the playlist's own values. They are then stamped onto the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Takes the manager's static current playlist. When it is null, the old UI
                // playlist stays.
                Playlist newPlaylist = Audio552637_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist compares against the field, which now holds the new
                    // playlist, and copies the service's current track and state onto it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager straight away.
                    savePlaylist();

                    // With playing true, audioService was non-null when checked. The service is
                    // given the new playlist again and its failure count is reset.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved playlist could not be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean playing = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                    {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio552637_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.lantavel.katyperry.Audio552637.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr =
                    intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING gets a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the given playlist in line with the one the service is playing
     * (current track and player state) and hands it to the service.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist active = audioService.getPlaylist();
            if (active != null)
            {
                Playlist.checkSync();

                // Both callers set the field playlist to newPlaylist first, so this compares the
                // service's list with the incoming one. When they already match, only the player
                // state is copied before the handover.
                if (!active.matches(playlist))
                {
                    // A service holding a different playlist is not disturbed; the method returns
                    // before handing anything over.
                    if (!active.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own current index is trusted only when the new playlist's item
                    // at that index is the item the service reports as current. Otherwise the current item is
                    // looked up in the new playlist, first as an item and then by URL, because a
                    // rebuilt playlist may hold different item objects for the same track.
                    int position = active.getCurrentIndex();
                    // Worked case: the service's index is 3 and item 3 of the new playlist is the
                    // service's current item, so 3 is kept. If item 3 differs and the current item
                    // is found at 5 by object or by URI, 5 is used. If neither search finds it,
                    // position stays -1.
                    if (position == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem playingSrc = audioService.getCurrentItem();
                        if (playingSrc != null)
                        {
                            position = newPlaylist.indexOf(playingSrc);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(playingSrc.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    // An invalid position, -1 included, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The player state is copied, so the playlist's playerState, which
                // saveScrollPosition stores, matches the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // This is reached both after syncing and when the service has no playlist yet.
            // The failure count starts afresh with the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Makes the track at the specified position current and asks the
     * service to play it.
     */
    private void playTrack(int position)
    {
        // The current index moves before the service gets the playlist, so the playlist and the
        // play intent agree on the track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The track is taken from the adapter, so nothing plays until refreshList has installed
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item != null)
        {
            // Without a service instance nothing is started, although the current index has
            // already moved.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                audioService.setLogging(false);

                // The play intent names the track index explicitly and is sent through
                // startService to the service's own class.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());
                intent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", position);

                startService(intent);

                // Nulling the label makes updatePlaybackUi take the new track's now-playing text.
                trackTitleView = null; // Force refresh

                // If the binding was lost, the same intent is used to bind again, and the
                // connection callback then refreshes the panel.
                if (!audioServiceBound)
                {
                    bindRequested = true;
                    bindService(intent,
                                audioConnection,
                                Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the
     * service state.
     */
    private void updatePlaybackUi()
    {
        // seekBar is looked up on every call; a layout without it skips the whole update.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // The full panel appears only when the service holds this activity's playlist. Otherwise
        // the idle branch at the end resets everything.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The bar's range is the track duration, in the same units as the positions used
                // below.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced from the service when the label is not cached, no status
                // was set, or the label shows no_track. Otherwise an error or custom status stays
                // visible.
                if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means the service has no position, and the bar and label then show zero.
                int pos = audioService.getPosition();
                String time;
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTimeText(time);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // One tick is scheduled per call while playing, and progressUpdater keeps
                // rescheduling itself.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each call. Only user drags seek, and only while this
            // playlist is the service's; the label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Idle panel: seeking is disabled and zeroed, the play button shows, both times read 0:00,
        // the title reads no_track, blinking stops and the rows repaint.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands the UI playlist to the service and asks for its current index, or for index 0
        // when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());
                intent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop send the service's own action strings; nothing is sent without a
            // service instance.
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only the UI playlist's current index moves and the rows repaint, without
            // any playback.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null,
                                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Advances with AdvanceReason.MANUAL in the same way when the service holds
                // another playlist or none.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row position set in onCreateTrackContextMenu. Items with id -1 are
        // left to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // onPrepareDialog for the progress dialog starts the fetch for pendingTrackInfoItem, so
        // the item must be set before showDialog(3).
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            // Without write-settings access, the system settings page is offered first.
            // onActivityResult then continues with the storage step, using the same code and
            // position.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        // The second argument is the item position. It is kept in
                        // pendingItemId and later passed as the position to setItemAsSound,
                        // while the request code picks the sound type.
                        requestStoragePermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case 4:
            {
                // The share text comes from describeItem. An item with neither title nor URL falls
                // back to listening_to with the app name.
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String text = describeItem(selected);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                                 AppUtils.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 11:
            {
                // Download the track and play it once it is cached
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // requestCode comes from IdGenerator, and the load PendingIntent below
                        // gets a second id of its own.
                        int requestCode = IdGenerator.nextId();
                        Playlist current = playlist;
                        String title = selected.title;

                        // The PLAY intent for AudioService carries the track index, the playlist
                        // id, the manager's action prefix, the title, and a PendingIntent that
                        // starts the manager's load of Audio552637_playlist.json. It is wrapped in
                        // a PendingIntent and passed to the download.
                        Intent playIntent = new Intent("com.lantavel.katyperry.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
                        if (current != null)
                        {
                            playIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_ID",
                                                current.id);
                        }
                        playIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio552637_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.lantavel.katyperry.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio552637_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio552637_playlist.json");
                        playIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service gets the download directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with FROM_URI, AUTOPLAY set to
                            // true and the pending play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent =
                                    new Intent("com.lantavel.katyperry.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY_INTENT",
                                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                // Plain download: downloadFile on a bound service, or a DOWNLOAD intent with
                // AUTOPLAY set to false.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent =
                                new Intent("com.lantavel.katyperry.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs a bound cache service; without one this entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                // Groups 14 and 15 differ only in their label; both play through playTrack.
                playTrack(itemId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds. The failure count is reset and logging is turned off first.
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.errorCount = 0;
                    audioService.setLogging(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass()));
                }
                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.errorCount = 0;
                    audioService.setLogging(false);
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
                break;
            }

            case 18:
            {
                // Rewind the track to the start
                if (audioService != null && playlist != null)
                {
                    // If the row is the current track of the service's playlist, playback seeks to
                    // 0 and the cached progress is reset. For any other row only the cached
                    // progress is reset, which needs the cache service. The rows repaint only if
                    // something changed.
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                    {
                        audioService.errorCount = 0;
                        audioService.setLogging(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
            {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when none is bound.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent =
                                new Intent("com.lantavel.katyperry.AudioCache.action.DELETE",
                                           null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lantavel.katyperry.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown groups go to the superclass; every handled group returns true.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /******************************
     *
     * Methods for inflating menus
     *
     ******************************/

    /**
     * Inflates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed and stored so the spinner can expand it. A
        // spinner requested earlier starts now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The check marks follow getShuffleMode and getRepeatMode, which read the saved
        // preferences first.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles selections from the options menu. If not handled, we allow the
     * handler from the superclass to determine what to do.
     */
    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        boolean handled = false;

        switch (id)
        {
            case R.id.repeat_mode_off:
            {
                // Repeat entries are handled only when a playlist exists. Without one, handled
                // stays false and the superclass gets the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // handled stays false, so after the mode changes the final return also passes the
                // item to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.goto_current_track:
            {
                // Scrolls to the current row, or tells the user that no track is current.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first, because refreshList, which runs after the
                // expansion, restores from the saved index.
                saveScrollPosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String text = "";

                // With a track in the service, the text is its now-playing text wrapped in
                // listening_to, followed by a space and the URI when the item allows sharing it;
                // "Song A" gives listening_to("Song A") and the URI. Otherwise the UI playlist's
                // current item is described.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        if (item.shouldShareUrl())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }

                            text += item.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to with the app name.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                // Stop goes to the service when there is one; the item counts as handled either
                // way.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                                            Audio552637.this,
                                            audioService.getClass()));
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns a "listening to" text for the specified item, formatted as
     * Title (Artist, Album, Year) followed by the URL for remote items.
     */
    private String describeItem(final AudioItem item)
    {
        // Builds Title (Artist, Album, Year) from the parts that are present. For example, title
        // "T" with album "B" and year "Y" but no artist gives "T (B, Y)"; a title alone gives "T".
        String text = "";

        if (item != null)
        {
            String t = item.title;
            if (t != null && t.length() > 0)
            {
                String a = item.artist;
                String b = item.album;
                String y = item.year;

                boolean artist = (a != null && a.length() > 0);
                boolean album = (b != null && b.length() > 0);
                boolean year = (y != null && y.length() > 0);

                text = t;

                if (artist || album || year)
                {
                    text = t + " (";
                    if (artist)
                    {
                        text += a;
                        if (album)
                        {
                            text += ", " + b;
                        }

                        if (year)
                        {
                            text += ", " + y;
                        }
                    }
                    else if (album)
                    {
                        text += b;
                        if (year)
                        {
                            text += ", " + y;
                        }
                    }
                    else if (year)
                    {
                        text += y;
                    }

                    text += ")";
                }

                // The URI is appended after a space when the item allows sharing it.
                if (item.shouldShareUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used; with neither, the text stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty one stays empty, so the
        // caller falls back to the app's name.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return text;
    }

    /**
     * Handles activity results.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data)
    {
        // 50 is the request code of the write-settings page. If access was granted, the pending
        // sound request continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                {
                    requestStoragePermission(pendingRequestCode,
                                             pendingItemId);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // The superclass sees every result, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends the info fetch: no task runs and no item is pending any more.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Puts the trackInfo fields into the info dialog's views, if it has been made.
     */
    void updateTrackInfoViews()
    {
        // Nothing happens before onCreateDialog(2) has inflated trackInfoView. Each section below
        // shows its heading, line and text for a non-empty value and hides all three otherwise.
        if (trackInfoView != null)
        {
            /**
             * Title
             */

            TextView tv =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                String title =
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                tv.setText(title);
            }

            /**
             * Artist
             */

            View headingView =
                    trackInfoView.findViewById(R.id.artist_heading);
            View lineView =
                    trackInfoView.findViewById(R.id.artist_line);
            tv =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }

                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            /**
             * Album
             */

            headingView =
                    trackInfoView.findViewById(R.id.album_heading);
            lineView =
                    trackInfoView.findViewById(R.id.album_line);
            tv =
                    (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }

                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            /**
             * Year
             */

            headingView =
                    trackInfoView.findViewById(R.id.year_heading);
            lineView =
                    trackInfoView.findViewById(R.id.year_line);
            tv =
                    (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }

                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            /**
             * Shoutcast
             */

            headingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            tv =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }

                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            /**
             * Description
             */

            headingView =
                    trackInfoView.findViewById(R.id.description_heading);
            lineView =
                    trackInfoView.findViewById(R.id.description_line);
            tv =
                    (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // The scroll is posted so that it runs after the new description is laid
                        // out; ScrollView limits scrollTo to the content height it currently has.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (headingView != null)
                {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }

                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Displays track information.
     */
    void showTrackInfo(final AudioItem item,
                               final DownloadResult result)
    {
        // The fetch ends as soon as a result arrives, so the task and the pending item are cleared
        // at once, before the posted dialog work runs.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // The dialog work is posted to handler, which was created with the activity, so it
            // runs on that thread's looper whichever thread delivers the result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so a later
                    // showDialog(3) builds a new one.
                    removeDialog(3);

                    String info;

                    // result.title becomes the description under the track title: title "Radio"
                    // and result title "Live show" give "Radio", two line breaks, then "Live
                    // show". The server figures fill trackInfoShoutcast as five lines: online
                    // status, current and unique listeners, peak, maximum and bitrate.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String separator =
                            System.getProperty("line.separator");

                        String desc = result.title;
                        if (desc.length() > 0)
                        {
                            info =
                                item.title + separator + separator + desc;
                        }
                        else
                        {
                            info = item.title;
                        }

                        String shoutcast = "";
                        shoutcast += getString(result.online == 0 ?
                                              R.string.metadata_status_offline :
                                              R.string.metadata_status_online);
                        shoutcast += separator;
                        shoutcast +=
                            getString(R.string.metadata_current_listeners,
                                      result.currentListeners, result.uniqueListeners);
                        shoutcast += separator;
                        shoutcast +=
                            getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += separator;
                        shoutcast +=
                            getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += separator;
                        shoutcast +=
                            getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }
                    else
                    {
                        // A missing or empty result shows only the item title and no server
                        // section.
                        info = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = info;
                    // Artist, album and year are cleared here, so those sections stay hidden; the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the views only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewLastBad(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int tint;

            // SEQUENTIAL shows the shuffle icon in the inactive tint. SHUFFLE keeps the current
            // icon and uses the control tint. Any other mode is drawn as sequential.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                    tint = indicatorTint;
                    shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    tint = controlTint;
                    shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                    tint = indicatorTint;
                    shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String message)
    {
        Playlist playing = null;

        // Turning shuffle on reshuffles the UI playlist; turning it off only changes the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            playing = audioService.getPlaylist();
        }

        // The service's playlist gets the new mode too. It is reshuffled only when there is no UI
        // playlist or its order differs from the UI order, so a playlist already matching the UI
        // order is not shuffled a second time.
        if (playing != null)
        {
            playing.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean rebuild = playlist == null || !playing.hasSameOrder(playlist);
                if (rebuild)
                {
                    playing.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is committed under PLAYLIST_MODE, which getShuffleMode reads before any
        // playlist value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                                 shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView repeatButton =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int tint;

            // OFF shows the plain icon in the inactive tint. ONE_TRACK shows the single-repeat
            // icon and ALL_TRACKS the plain icon, both in the control tint. Any other mode is
            // drawn like OFF.
            switch (mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    tint = indicatorTint;
                    repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));

                    tint = controlTint;
                    repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(
                        Audio552637.this, R.attr.colorPrimary));

                    tint = controlTint;
                    repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    tint = indicatorTint;
                    repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message)
    {
        // The service, the UI playlist and the preference all get the same mode. The preference is
        // what getRepeatMode reads first.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                                 repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener click,
                                   final DialogInterface.OnCancelListener cancel)
    {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers back presses and touches outside the dialog.
        Dialog dialog =
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .setOnCancelListener(cancel)
                .create();

        dialog.show();
    }

    private void updatePlayPauseButtons(final boolean playing)
    {
        // The pause button shows only when the caller reports playback and the service holds this
        // playlist; otherwise play shows. When both views exist, exactly one of them is visible.
        final boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewLastBad(final String url)
    {
        // True for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to decide
        // whether a live stream is queried.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4; pendingItemId holds the
        // item position, not a type.
        switch (requestCode)
        {
            case 1:
            {
                // An empty result array, as for an interrupted request, counts as denied.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request ends whatever the outcome.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks for the external storage permission if needed, then sets the
     * item as a sound of the kind given by the request code.
     */
    private void requestStoragePermission(final int requestCode,
                                          final int position)
    {
        // Stored before any asynchronous step, so that the permission result, the rationale dialog
        // and onActivityResult can finish or drop the request.
        pendingRequestCode = requestCode;
        pendingItemId = position;

        int permissionCheck =
            ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the confirm dialog explains first. Its OK
            // button requests the permission with pendingRequestCode, and cancelling drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnCancelListener cancel =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                DialogInterface.OnClickListener click =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(
                                    Audio552637.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  click,
                                  cancel);
            }
            else
            {
                // When no rationale is needed, the permission is requested directly and
                // onRequestPermissionsResult takes over.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // If the permission is already granted, the sound is set now; request codes 1, 2 and 3
            // become ringtone, notification and alarm.
            switch (requestCode)
            {
                case 1:
                {
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode,
                                                final int position)
    {
        // Remembered so that onActivityResult can continue after the settings page returns with
        // code 50.
        pendingRequestCode = requestCode;
        pendingItemId = position;

        DialogInterface.OnCancelListener cancel =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        DialogInterface.OnClickListener click =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system page that changes this package's write-settings access.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantavel.katyperry"));

                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          click,
                          cancel);
    }

    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and then reused with new text.
            if (toast == null)
            {
                toast = Toast.makeText(Audio552637.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Attempts to set the item at the specified position as a sound of the
     * specified type.
     * @param position The position of the item.
     * @param type The sound type: 1 ringtone, 2 notification, 4 alarm.
     */
    private void setItemAsSound(final int position,
                                final int type)
    {
        // The checks run in order: storage mounted, playlist present, position valid, not a live
        // stream, and a phone radio for ringtones. The first failure shows its toast and nothing
        // is sent.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String rt = getSoundTypeName(type);

                        String toastText =
                            getString(R.string.unable_to_set_live_stream, rt);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    else
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.lantavel.katyperry.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(i);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String rt = getSoundTypeName(type);
            String toastText = getString(R.string.unable_to_set_no_external_storage, rt);

            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the text of the totalTimeView field.
     */
    private void setTotalTimeText(final String time)
    {
        // The time views are looked up on first use; a missing view skips the update.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the text of the currentTimeView field.
     */
    private void setCurrentTimeText(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private static String getAnalyticsEvent()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(final int ringtoneType)
    {
        String rt;

        // Maps the three RingtoneManager types to their labels. Callers in this class pass only
        // these three, and any other value throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                rt = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                rt = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                rt = getString(R.string.notification_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException(
                    "Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return rt;
    }

    /**
     * Updates the track title.
     */
    private void setTrackTitle(final String trackTitle)
    {
        // statusText is updated even when the label is missing, because other methods compare it
        // with no_track and it is saved across recreation.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track
     * resources and save it afterwards.
     */
    private void expandPlaylist()
    {
        // The manager gets the resource array ids and the file name in the intent, plus a playlist
        // built from the expander's name, source, modes and id through its static setter.
        // PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast.
        Intent expandIntent =
            new Intent("com.lantavel.katyperry.Audio552637.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(),
                       Audio552637_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.name = "Audio552637/playlist_4";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio552637_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio552637_track_files);
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio552637_track_titles);
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio552637_track_descriptions);
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio552637_track_types);
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", "Audio552637_playlist.json");
        // Saving after expanding writes the same Audio552637_playlist.json that loadPlaylist
        // reads.
        expandIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as context and both listeners; later
        // refreshes only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_audio552637));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            boolean play = false;

            // Auto-play does not interrupt a playing service. It runs only for a stopped service
            // or one paused on another playlist; with the service paused on this playlist, play
            // stays false and the request is dropped.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    play = true;
                }
                else if (audioService.isPaused())
                {
                    play = !samePlaylist;
                }

                if (play)
                {
                    playTrack(autoPlayTrack);
                }

                // The launch request is consumed even when it was not played.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    play = true;
                }
                else if (audioService.isPaused())
                {
                    play = !samePlaylist;
                }

                if (play)
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending, the method returns before autoPlayPending is cleared.
                return;
            }

            autoPlayPending = false;
        }

    }

    /*****************
     *
     * Repeat methods
     *
     *****************/

    /**
     * Returns the preferences holding the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs()
    {
        // The modes live in a preferences file with a fixed name, separate from the activity's own
        // getPreferences file, which holds the scroll position.
        final String name = "com.lantavel.katyperry.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode, using the first available of:
     *
     *      The repeat mode preference
     *
     *      The repeat mode from the playlist
     *
     *      The repeat mode from the service
     *
     *      Playlist.RepeatMode.OFF
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatPref defaults to OFF when no mode is stored, so the playlist and service
        // fallbacks are reached only when getPrefs returns null.
        Playlist.RepeatMode playlistMode = loadRepeatPref();
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getRepeatMode();
            }
            else
            {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, ending with SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = loadShufflePref();
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String def = Playlist.RepeatMode.OFF.name();
            String name = prefs.getString("REPEAT_MODE", def);

            // valueOf throws if the stored name is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Load the shuffle preference, returning it if successful, or null if
     * the preferences are unavailable.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String def = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = prefs.getString("PLAYLIST_MODE", def);
            // valueOf throws if the stored name is not a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Row 0 when no index was stored.
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the scroll position index (the first fully-visible item) so
     * that we can restore the scroll position later.
     */
    private void saveScrollPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // NO_POSITION, as for an empty list or one not yet laid out, is stored as row 0.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION)
        {
            pos = 0;
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", pos);

                if (playlist != null)
                {
                    // The playlist's player state and current index are stored beside the scroll
                    // row. playerState must be non-null, because name() is called on it.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop ends when the service is gone, when onStop has nulled seekBar, or when
            // playback is no longer running.
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            int pos = audioService.getPosition();
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));

            }
            else
            {
                // With -1 the bar is given -1, which ProgressBar clamps to its minimum, and the
                // label shows 0:00.
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Checks the active playlist to see whether it's the same as the
     * playlist in use for this activity.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False whenever either side is missing; otherwise the playlist comparison decides.
        return (audioService != null && playlist != null) ?
            playlist.isSameAs(audioService.getPlaylist()) :
            false;
    }

    /**
     * Returns true if the device has a phone radio or there is no telephony
     * service, false if the phone type is PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
            telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if system settings may be written.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check, and writing is taken as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true if external storage is mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * Loads the playlist from a previously saved file.
     *
     * @param maxAge The maximum age in milliseconds.
     */
    private void loadPlaylist(final long maxAge)
    {
        // maxAge limits how old the saved file may be. onCreate passes 0 while the info dialog or
        // an info request is active and one day otherwise, and onRestart passes one day.
        Intent loadIntent =
            new Intent("com.lantavel.katyperry.Audio552637.PlaylistManager.action.LOAD", null,
                       this, Audio552637_PlaylistManager.class);
        loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME",
                            "Audio552637_playlist.json");
        loadIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAge);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent =
            new Intent("com.lantavel.katyperry.Audio552637.PlaylistManager.action.SAVE", null,
                       this, Audio552637_PlaylistManager.class);
        saveIntent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME",
                            "Audio552637_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed to the manager
        // through its static setter before the service starts.
        Audio552637_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlink()
    {
        // Blinking is stopped only when the time view is cached. The view is then made visible, so
        // blinking never leaves it hidden.
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private final Runnable blinkRunner = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the time view between visible and invisible; nowPlayingVisible
            // records which state comes next.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(nowPlayingVisible ?
                                              View.VISIBLE :
                                              View.INVISIBLE);
                nowPlayingVisible = !nowPlayingVisible;
            }
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(blinkRunner);

    /**
     * Starts showing the progress animation.
     */
    private void startRefreshAnimation()
    {
        // Without the refresh item, the request is stored so that onCreateOptionsMenu can start
        // the animation.
        boolean startWhenReady = false;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Stops showing the progress animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
        // spinner.
        this.startProgressWhenReady = false;
    }

    /**************************
     *      Dialogs
     **************************/

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Dialog 2 is the track-info dialog and dialog 3 the progress dialog of an info fetch;
        // other ids go to the superclass.
        Dialog dialog = null;

        switch (id)
        {
        case 2:
            // The inflated view is kept so that updateTrackInfoViews and onSaveInstanceState can
            // reach its children.
            trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog =
                new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            final DialogInterface dialogInterface,
                            final int which)
                        {
                            // Closing the info dialog with OK or by cancelling clears
                            // showingTrackInfo, so it is no longer saved as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(
                            DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            break;

        case 3:
            final ProgressDialog pdialog =
                new ProgressDialog(this);

            dialog = pdialog;

            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);

            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling the progress dialog stops the task, clears the pending item and
                    // removes the dialog. With no task running, nothing happens.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        removeDialog(3);
                    }
                }
            });

            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Runs on every showDialog call, so each showDialog(3) starts a new fetch for the pending
        // item.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo)
                {
                    updateTrackInfoViews();
                }

                break;
            }

            case 3:
            {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null)
                {
                    // A live stream is queried with RemoteInfoTask unless its URL equals
                    // lastBadHtml, in which case the empty result is shown at once.
                    if (item.type.isLiveStream())
                    {
                        if (isNewLastBad(item.uri))
                        {
                            pendingTrackInfoItem = item;

                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio552637StreamInfoHandler(this, item));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        Audio552637FileInfoHandler callback = new Audio552637FileInfoHandler(this, item);

                        // Assets are opened through the asset manager and read by AssetInfoTask;
                        // other items are read from their URI by FileInfoTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String file = item.uri;

                                // A non-empty playlist folder is put in front of the file name;
                                // folder "music" and url "a.mp3" open "music/a.mp3".
                                // A recreated screen may not have its list yet: the top of the assets.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    file = folder + "/" + file;
                                }

                                // If the asset cannot be opened, the request ends and a fallback
                                // runnable for the item is posted to the handler.
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio552637ItemInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after the task was cancelled, the
                    // progress dialog closes and the user only gets an error toast.
                    if (handler != null)
                    {
                        handler.post(new Audio552637TrackInfoFailure(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Runs on a background thread with owner set before execute, reading owner's playlist and
     * services directly. It returns true when any cache record changed, and onPostExecute then
     * repaints the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio552637 owner;

        @Override
        protected final Object doInBackground(Object [] unused)
        {
            boolean updated = false;

            // Nothing is checked unless both the playlist and the cache service are present;
            // updated then stays false.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Both flags come from the same CachePolicy call.
                boolean cacheAllowed = CachePolicy.isAllowed();
                boolean redownload = CachePolicy.isAllowed();

                int i;
                AudioItem item;

                String url;

                // With an audio service, the loop also reconciles the playback states. Without
                // one, only the download flags and states are reconciled.
                if (owner.audioService != null)
                {
                    boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another playlist, playingAudio is an empty item, so
                    // no row counts as current.
                    AudioItem playingAudio =
                        (playing ?
                        owner.audioService.getCurrentItem() :
                        AudioItem.empty());

                    final int n = owner.playlist.size();

                    // The loop checks isCancelled on every pass, so a cancel from onStop ends it
                    // between items.
                    for (i = 0; i < n && !isCancelled(); ++i)
                    {
                        item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        url = item.uri;

                        boolean current = item.isSameAs(playingAudio);

                        if (owner.audioCacheService.isDownloaded(url))
                        {
                            CacheItem citem =
                                owner.audioCacheService.getItem(url);
                            // A flagged item loses its flag when caching is not allowed, its file
                            // name is missing, or no file exists at its path.
                            if (citem.available)
                            {
                                if (!cacheAllowed ||
                                    owner.audioCacheService == null ||
                                    (citem.filename == null ||
                                     citem.filename.length() == 0) ||
                                    new File(owner.audioCacheService.
                                        getFilePath(citem.filename)).exists() ==
                                        false)
                                {
                                    owner.audioCacheService.
                                        setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else
                            {
                                // An item without the flag but recorded as DOWNLOADED gets the
                                // flag back if its file exists, and is reset to READY otherwise.
                                if (citem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheAllowed &&
                                        owner.audioCacheService != null &&
                                        (citem.filename != null &&
                                         citem.filename.length() > 0) &&
                                         new File(owner.audioCacheService.
                                             getFilePath(citem.filename)).exists())
                                    {
                                        owner.audioCacheService.
                                            setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.
                                            setItemStatus(url,
                                                              CacheItem.CacheState.READY);
                                    }

                                    updated = true;
                                }
                            }

                            CacheItem.CacheState state = citem.state;

                            // A queued download is started again when caching is allowed and the
                            // item is downloadable and not live.
                            if (redownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.audioCacheService.
                                        downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                   state == CacheItem.CacheState.STREAMING)
                            {
                                if (!playing || !current)
                                {
                                    owner.audioCacheService.
                                        setItemStatus(url,
                                                          CacheItem.CacheState.
                                                          STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. This is written whether or not the file is
                        // downloaded.
                        if (playing && current)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.audioCacheService.
                                        setItemStatus(url,
                                                          CacheItem.CacheState.
                                                          STREAMING);
                                    updated = true;
                                }
                                else
                                {
                                    owner.audioCacheService.
                                        setItemStatus(url,
                                                          CacheItem.CacheState.
                                                          PLAYING);
                                    updated = true;
                                }
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.
                                    setItemStatus(url,
                                                      CacheItem.CacheState.
                                                      PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    final int n = owner.playlist.size();

                    for (i = 0; i < n && !isCancelled(); ++i)
                    {
                        item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        url = item.uri;
                        if (owner.audioCacheService.isDownloaded(url))
                        {
                            CacheItem citem =
                                owner.audioCacheService.getItem(url);
                            if (citem.available)
                            {
                                if (!cacheAllowed ||
                                    owner.audioCacheService == null ||
                                    (citem.filename == null ||
                                     citem.filename.length() == 0) ||
                                    new File(owner.audioCacheService.
                                        getFilePath(citem.filename)).exists() ==
                                        false)
                                {
                                    owner.audioCacheService.
                                        setItemFlag(url, false);
                                }
                                else
                                {
                                    // A flagged item whose file is present needs no change and is
                                    // skipped without marking updated.
                                    continue;
                                }
                            }
                            else
                            {
                                // An item that is neither flagged nor DOWNLOADED has nothing to
                                // reconcile.
                                if (citem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (cacheAllowed &&
                                    owner.audioCacheService != null &&
                                    (citem.filename != null &&
                                     citem.filename.length() > 0) &&
                                     new File(owner.audioCacheService.
                                         getFilePath(citem.filename)).exists())
                                {
                                    owner.audioCacheService.
                                        setItemFlag(url, true);
                                }
                                else
                                {
                                    owner.audioCacheService.
                                        setItemStatus(url,
                                                          CacheItem.CacheState.READY);
                                }
                            }

                            // Reached after any flag or state change in this branch.
                            updated = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Repaints only after a completed run that changed something, and only while the
            // recycler exists; result is the Boolean returned by doInBackground.
            if (!isCancelled() && ((Boolean)result).booleanValue() &&
                owner.recyclerView != null)
            {
                RecyclerView.Adapter<?> adapter =
                    owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
