/*
 * Shows one fixed audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download state. The list is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and
 * saved by Audio552635_PlaylistManager, whose answers return as local broadcasts to
 * PlaylistManagerReceiver and replace the playlist field. onStart binds both services and
 * registers four receivers, and onStop saves the list, cancels the cache sync task, unbinds and
 * unregisters them. The transport controls, seek bar, title and mode indicators follow service
 * state through updatePlayerUi and AudioServiceReceiver, but only while the service plays this
 * screen's own list. A per-row context menu encodes the action as group id and the row as item id,
 * leading to playback, downloads, ringtone setting after permission checks, and a track-info
 * dialog filled by background tasks.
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
import java.lang.ref.WeakReference;

/**
 * The screen is its own click listener for the transport buttons, and refreshList passes it three
 * times to PlaylistAdapter, so row taps arrive in onTrackSelected and row context menus are filled
 * by onCreateTrackContextMenu.
 */
public class Audio552635 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterSelectionListener {

    /**
     * Yields "audio_event": the literal is lowercased and the suffix appended, so the result does
     * not depend on the locale-free literal's case.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean firstRun = true;
    /**
     * Static, so a single checker serves every instance of this screen; isParentReachable asks it
     * about the "material" template sheet.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds the primary color last delivered by onToolbarSwatchReady; it stays 0 until a swatch
     * arrives whose primary is not -1.
     */
    private int toolbarColor;

    /**
     * -1 marks the color as not yet resolved, so onCreate asks AppUtils for it once per instance;
     * it is later passed to AppUtils.getAppName when a share text has to fall back to the app
     * name.
     */
    int defaultColor = -1;

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552635_activity_title);
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from the activity_000_classes string array, so the
        // navigation parent is changed in that resource, not here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        final String TEMPLATE_SHEET = "material";
        // The answer comes from the shared static checker with the fixed sheet name "material"; no
        // field of this instance takes part.
        return parentChecker.isReachable(this, TEMPLATE_SHEET);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sound type waiting on a permission dialog or the write-settings screen: 1 ringtone, 2
     * notification, 3 alarm. pendingItemId holds the row position; -1 in either means nothing is
     * waiting, and every path that finishes, refuses or cancels a request sets both back to -1.
     */
    private int pendingPermRequest = -1;
    private int pendingItemId = -1;

    // Current player type
    private StreamType playerType = StreamType.STREAM;

    /**
     * The list shown by the adapter and handed to the service; null until built or loaded.
     * PlaylistManagerReceiver replaces it after a load or expansion, and onServiceConnected swaps
     * in the service's own instance when both describe the same list.
     */
    private Playlist playlist;

    private CacheHandle cacheHelper;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; every use checks it
     * for null because it is absent until the first connection.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which is what keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects and cleared in onStop; where it is null, downloads and
     * deletions fall back to startService intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * The sync pass started on each cache-service connection; onStop cancels it and the loop
     * checks isCancelled between items.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays must be expanded by the playlist manager rather than read
     * directly; it picks the load, save and refresh paths and survives recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection plays track 0 and clears it, unless
     * autoPlayTrack claims that turn first.
     */
    private boolean refreshPending;
    /**
     * The refresh action item, or null when the menu has not been built or the action was removed
     * because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is found. Saved under the
     * StartProgressWhenActionReady key.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set together with
     * playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;



    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is played once
     * both the list and the service are available and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display at creation, or -1 when no display is returned.
     */
    private int displayRotation = -1;


    /**
     * These views are looked up lazily and cached; the setters below re-find any that are null,
     * and onStop nulls trackTitleView and seekBar so the next start looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text given to setTrackTitle, even when the view was missing. Saved in the bundle,
     * and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Both colors start at the same constant and are replaced by applyTheme; accentColor paints
     * the main controls and active indicators, tintColor the shuffle and repeat icons in their off
     * state.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * One Toast is created and reused, so a new message replaces the text of the last one instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * All four receivers are registered with this local manager, so they only hear broadcasts sent
     * through LocalBroadcastManager inside the app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the info dialog shows a result: showTrackInfo sets it, the OK button and cancel
     * clear it, and the bundle carries it across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The texts shown in the info dialog; all six are written to the bundle and restored in
     * onCreate so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the info dialog's layout, inflated in onCreateDialog; null until the dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState while
     * the dialog shows and reapplied after layout in updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is under way; written to the bundle, so a recreated screen with this
     * set counts as restoring track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    InfoLoadTask pendingTrackInfoTask;
    /**
     * URI of the last item whose info lookup ended in onError; hasChanged compares against it so
     * the same live stream is not queried again and shows its own text instead.
     */
    volatile String lastBadHtml;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: controls are inflated before any view lookup, and saved state is read
     * before the playlist branch because the track-info flags choose how old a saved playlist may
     * be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552635_activity_title);


        // The controls come through a ViewStub; with an inflated id of View.NO_ID the stub leaves
        // the id of the inflated layout untouched, and the stub is hidden when inflation returns
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons already cached are kept; each control present in the layout gets this screen as
        // click listener, and onClick tells them apart by view id. A layout without some control
        // simply lacks it.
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
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required: it is used here and in several handlers without a null check.
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already present is not replaced.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        // True when a track info request was in progress before the restart
        boolean restoringTrackInfo;
        // A pending lookup item in the bundle also counts as restoring, even when the result
        // dialog was not yet showing; both cases make the playlist branch below ask for a max age
        // of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Every key read here has to match the one written in onSaveInstanceState; a
            // mismatched key silently yields null, false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the default because the key is written only when the dialog was showing at save
            // time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, so it stays visible across a rotation until
                // a service broadcast replaces it.
                setTrackTitle(statusText);
            }
            // Restoring refreshAnimating lets onCreateOptionsMenu restart an animation that had
            // been deferred before the recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // A recreated screen gets the same launch intent; its track was played already.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent. The index is consumed by onServiceConnected or
            // refreshList, whichever first finds both the list and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will bring the list. On a fresh start the expandability is still computed so
        // the menu knows whether to offer refresh, and the animation runs only for an expansion,
        // not for a load.
        if (Audio552635_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552635_track_types, R.array.Audio552635_track_files);
            }
            if (Audio552635_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552635_track_types, R.array.Audio552635_track_files);
            // An expandable list always offers the refresh action and first asks for the saved
            // copy; PlaylistManagerReceiver then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
            // which falls back to expandPlaylist.
            if (playlistExpandable) {
                long maxAge;
                needRefreshAction = true;
                // A reopened info dialog asks for a max age of 0. Otherwise a saved playlist up to
                // one day old is accepted.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built on the spot from the four resource arrays, with
                // the same id expandPlaylist uses and the stored shuffle and repeat modes; no
                // manager round trip is involved, and refreshList hands it to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio552635/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio552635_track_files,
                        R.array.Audio552635_track_titles, R.array.Audio552635_track_descriptions,
                        R.array.Audio552635_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Set volume control stream:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // displayRotation stays -1 when no default display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the accent from the toolbar theme; onToolbarSwatchReady
        // calls it again once a real color is known.
        applyTheme(-1);
    }
    /**
     * A primary of -1 means the swatch has none, so the controls bar keeps its color. The accent
     * is passed on even when it is -1, and applyTheme then falls back to the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accent);
    }

    /**
     * The saved values are read in onCreate from the same bundle, so nothing beyond the superclass
     * is restored here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Writes the keys that onCreate reads back; a key renamed here must be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is pending; its presence on restore is what
        // marks the lookup as restoring.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view only while the dialog
        // shows; otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Each time the screen leaves the foreground, the first fully visible row and the list's
     * player state are stored, so refreshList can scroll back to the same row. retainingConfig is
     * cleared here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingConfig = false;
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag records that an instance is being handed over; the superclass still supplies
        // the returned object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info task is cancelled with interruption and its item dropped before the superclass
     * runs. The service binding already ended in onStop, so only the reference is cleared here.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For an expandable list the manager's stored status decides what happens on return: EXPANDED
     * expands from the resources again, SAVED reloads the file if it is young enough, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio552635_PlaylistManager.readStatus(this);
            long maxAge;
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 60 × 60 × 24 × 1000 = 86,400,000 ms, one day, the same limit onCreate takes from
                // DateUtils.DAY_IN_MILLIS.
                maxAge = (60 * 60 * 24) * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the write-settings screen opened by
        // requestWriteSettingsPermission. If the app may now write settings, the held sound type
        // and row continue into the storage permission check; otherwise both are cleared. The
        // superclass sees every result either way.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingItemId != -1) {
                    ensureStoragePermissionAndSet(pendingPermRequest, pendingItemId);
                }
            } else {
                pendingPermRequest = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that ensureStoragePermissionAndSet passed as
        // request codes, mapped back here to the RingtoneManager types. An empty grantResults
        // array counts as a refusal.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes handed to the superclass.
        pendingPermRequest = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the pending sound type and row first, because the dialog callbacks and
     * onRequestPermissionsResult read them back. Without the storage permission it shows a
     * rationale dialog or asks directly; with it, the sound is set at once.
     */
    private void ensureStoragePermissionAndSet(int soundType, int itemId) {
        pendingPermRequest = soundType;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier refusal; the user then confirms
            // before the system request is made, and any other answer drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored sound type, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio552635.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    // The Cancel button shares this listener, so every button
                                    // other than OK lands here.
                                    default:
                                        pendingPermRequest = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // Without a rationale the system request is made directly, with the sound type as
                // request code for the same mapping.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // The permission is already granted: 1 sets a ringtone, 2 a notification sound, 3 an
            // alarm sound; any other value sets nothing but still clears the pending state.
            switch (soundType) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingItemId = -1;
        }
    }


    /**
     * Picks the accent and the icon tint and applies them to the controls. With -1, the accent
     * comes from the toolbar theme when one is set; if none is, the previous accentColor is kept.
     */
    private void applyTheme(int selectedColor) {
        if (selectedColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                selectedColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
                accentColor = selectedColor;
            }
        } else {
            accentColor = selectedColor;
        }
        // Without a toolbar theme the tint equals the accent; with one, ThemeUtils derives an icon
        // color from the theme color and the accent.
        tintColor = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getIconColor(ThemeUtils.getThemeColor(this, toolbarThemeId), accentColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }



        // Shuffle and repeat get the base tint here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them with the accent when their mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();


        // The stream type is read again on each start, so a preference changed elsewhere takes
        // effect on the next start.
        playerType = PodcastPreferences.getStreamType(this);

        // bindingStarted blocks a second bindService while the first connection is still pending;
        // onStop resets both flags after unbinding.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            // The bind intent carries the START action and player type 0, the same player type the
            // play intents below send.
            Intent intent = new Intent("com.lantavel.katyperry.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);


        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers afresh and never twice.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lantavel.katyperry.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.katyperry.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.katyperry.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.katyperry.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.katyperry.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lantavel.katyperry.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lantavel.katyperry.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lantavel.katyperry.AudioCache.broadcast.DELETED");
            filter.addAction("com.lantavel.katyperry.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        // Brings the controls in line with the current service state; with no service yet this
        // shows a disabled seek bar and the no_track title until onServiceConnected updates it
        // again.
        updatePlayerUi();
    }

    /**
     * Turns AudioService broadcasts into control updates. Every broadcast is dropped unless the
     * service plays this screen's list, so playback started by another screen leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lantavel.katyperry.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.lantavel.katyperry.extra.STATE");
                intent.getIntExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
                // valueOf fails on a missing or unknown state name, so the service must send one
                // of the PlayerState names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // A track is being prepared: the title comes from the service, the pause
                    // button shows, the time stops blinking and the position goes back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop may have cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // The title is cleared unless it already is the no_track text; for example
                        // an error message left in the title becomes "", while no_track stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi also sets the seek bar range and restarts the once-a-second
                    // position updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // A paused player makes the current time blink until resetBlinker runs on the
                    // next state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing row shows its new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.katyperry.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is ignored while the seek bar is not looked up; the same number
                // sets the bar and, formatted, the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.lantavel.katyperry.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a real text is replaced by "" unless the title already shows no_track,
                // matching the Stopped handling above.
                String text =
                        intent.getStringExtra("com.lantavel.katyperry.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.lantavel.katyperry.broadcast.ERROR".equals(action)) {
                String error =
                        intent.getStringExtra("com.lantavel.katyperry.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // For an expandable list the playlist is saved at every stop, unless the manager already
        // reports a save or expansion in progress.
        if (playlistExpandable && !Audio552635_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync pass stops its loop at the next item; cancel also keeps
        // onPostExecute from touching the rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws for a connection that was never bound, so the audio service is
        // unbound only when a bind was started.
        if (serviceBound || bindingStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        // The cache service was bound unconditionally in onStart, so it is unbound unconditionally
        // here.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }


        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes updatePlayerUi and setTrackTitle look the views up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so a stopped screen does not resume the animation from its
        // saved state.
        stopRefreshAnimation();
    }


    /**
     * bindingStarted is true from a bindService call until onStop; serviceBound is true from the
     * connection until disconnection or onStop.
     */
    private boolean bindingStarted = false;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's weak reference, so it may be null; every use
            // below checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service that is paused on this list makes the time blink straight away, as a
            // Paused broadcast would.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's list with its
                // error count reset and logging off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setLogging(false);
                } else {
                    // When the service already plays the same list, the screen adopts the
                    // service's instance so both share the current index and order, and the
                    // adapter is pointed at it; a different list in the service is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setLogging(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A launch-requested track wins over refreshPending, and both are cleared once
                // either has played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are set after the swap because the modes may come from the playlist or
            // the service when no preferences object exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's weak reference is read without a null check, so the service must still
            // be alive when this runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file name is set before mergeAndDelete receives this screen's own
            // cache file name, and both come before the sync pass that reads the cache.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio552635_cache.dat");
            // A new sync pass starts on each connection, with its activity field set before
            // execute because doInBackground reads it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio552635.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };


    /**
     * With the menu item present, expanding its action view shows the animation and the deferred
     * flag is cleared; without it, the flag is set and onCreateOptionsMenu starts the animation
     * later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears the deferred flag, so an animation requested before the menu existed is not
     * started later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String text,
                           DialogInterface.OnClickListener clickListener,
                           DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Names a RingtoneManager type for messages; any other value throws IllegalArgumentException,
     * so callers may only pass the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE, as on a
        // device without telephony, gives false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * False until the service is connected and a list exists; otherwise it asks whether the
     * service's list is the same list as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }
        return false;
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 writing system settings needs the user's grant, which
            // Settings.System.canWrite reports; older releases always allow it.
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // True only with a connected cache service, a non-empty name and a file on disk at the
        // path the cache service resolves for it.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone for the ringtone type; the first failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the list's folder and the type.
     */
    private void setAsSound(int itemId, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index outside the list yields no item and the could-not-get-selected-item
                // toast.
                AudioItem item = (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type is refused.
                    boolean isPhone = hasPhoneService();
                    if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lantavel.katyperry.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lantavel.katyperry.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request, asks for confirmation and, on OK, opens the system screen where
     * the user allows this app to write settings; onActivityResult continues with request code 50.
     */
    private void requestWriteSettingsPermission(int soundType, int itemId) {
        pendingPermRequest = soundType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.lantavel.katyperry"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingItemId = -1;
                    }
                });
    }



    /**
     * Sets the mode on this screen's list, shuffling it for SHUFFLE, then on the service's list,
     * stores it in preferences and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from this screen's
            // list, or when this screen has no list; a list shared with the service was already
            // shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which loadShuffleMode parses back with valueOf; a renamed
                // constant would make older stored values fail to parse.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // Activity-private preferences, a separate store from the getPrefs file that keeps the
            // shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current index are stored only when a list exists;
                        // restoreListPosition reads back only the row index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys in the getPrefs file; the stored values are enum names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored value the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default name OFF is used when the key is absent, so the result is null only
            // without a preferences object; an unknown stored name makes valueOf throw.
            String modeString =
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as loadRepeatMode with SEQUENTIAL as default.
            String modeString =
                    prefs.getString(PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // One named file for both mode settings, private to the app.
        return getSharedPreferences("com.lantavel.katyperry.AudioActivity",
                        MODE_PRIVATE);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // SEQUENTIAL checks the off item; every other mode checks the on item.
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = modeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // OFF, and any mode without a case, checks the off item.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = modeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Because loadShuffleMode falls back to SEQUENTIAL when nothing is stored, the playlist,
        // service and default fallbacks run only when it returns null for lack of a preferences
        // object.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order of sources as getShuffleMode, with OFF as the last default.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current icon in the accent color; every other mode shows the
            // shuffle icon in the tint.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode before the screen's list, so a list the service does not share
        // still follows the choice.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF shows the repeat icon in the tint, ALL_TRACKS the repeat icon in the accent,
            // ONE_TRACK the repeat-one icon in the accent.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this screen's list; in every other case the
        // play button shows, so exactly one of the two is visible when both exist.
        boolean visible = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the service when it plays this list: enables the seek bar, sets its range to the
     * duration, shows position and total time, and installs the seek listener. Otherwise it resets
     * everything to 0:00 with the no_track title. Nothing happens without a seek bar view.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view was cached, no status exists
                    // or it shows no_track, so a text from a broadcast or an error stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar goes to 0 and the text to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        timeText = TimeFormatter.format(total);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);


                    // While playing, the once-a-second updater is scheduled on the seek bar; it
                    // keeps rescheduling itself for as long as the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only changes made by the user seek; progress set by code, such
                                // as the updater's, passes through without seeking. The service
                                // seeks only if it still plays this list, while the time text
                                // follows the thumb in both cases.
                                if (fromUser &&
                                        audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Without playback of this list the bar cannot be dragged, and rows are redrawn so
                // none looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }


    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Bound to the thread that creates the activity, the main thread, so the info callbacks below
     * post their dialog and view work to it.
     */
    private final Handler handler = new Handler();

    /**
     * Every second while the service plays, the position is copied to the seek bar and the time
     * text; an unknown position of -1 shows 0:00. It stops rescheduling once the service no longer
     * plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
            }

        }
    };



    private void setTotalTimeText(String timeText) {
        // The view is looked up only while the cached reference is null.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no title view exists, so the saved state and later
        // comparisons with no_track still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the time
     * blink while paused; ticks do nothing before the view is looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
     * The visibility the next tick will set; it flips on every tick.
     */
    private boolean blinkVisible = false;

    private void resetBlinker() {
        // Stops blinking and forces the time visible; with no time view cached, the timer is left
        // running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the list's current index to the row and, when that row exists in the adapter and the
     * service is known, hands the list to the service and starts the play action for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setLogging(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets updatePlayerUi replace the title with the new
            // track's text.
            trackTitleView = null;
            // If the connection dropped, the same intent is bound again and the update waits for
            // onServiceConnected.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the list to the service and starts its current index, or 0 without a
            // list, with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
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
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list it moves the track; otherwise only the list's
                // current index moves and the rows are redrawn, and without a list a toast reports
                // it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {

                    // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                    // state.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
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
                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon when allowed, and removed
        // from the menu otherwise.
        if (allowShareAction) {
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

        // The refresh item is kept only for expandable lists, and an animation deferred before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // The superclass's three-argument variant finishes the menu with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (itemId) {
            // The shuffle items leave handled false, so the superclass is still asked about them.
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            // The repeat items are consumed only when a list exists; without one they go on to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String trackName = "";
                // For a playing track the text is listening_to with the now-playing title,
                // followed by the item's URI when shouldShareUrl is true; with title "T" and URI
                // "u" that is listening_to("T") plus " u". With only the URI, the bare URI is
                // shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareText;
                // An empty text falls back to listening_to with the app name.
                if (trackName.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                } else {
                    shareText = trackName;
                }
                Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);


                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls to the current row, or reports that there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
        }
        // Items not handled here, or only partly handled, reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The manager first receives a list built without any tracks but with the fixed id, modes and
     * owner, then an EXPAND request naming the four resource arrays and the file to save to after
     * expanding. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.katyperry.Audio552635.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio552635_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio552635/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Playlist emptyPlaylist = expander.build();
        Audio552635_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552635_track_files);
        intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552635_track_titles);
        intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552635_track_descriptions);
        intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552635_track_types);
        intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", "Audio552635_playlist.json");
        // Asks the manager to write the expanded list to Audio552635_playlist.json once it is
        // done.
        intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.katyperry.Audio552635.PlaylistManager.action.SAVE",
                null, this, Audio552635_PlaylistManager.class);
        String filename = "Audio552635_playlist.json";
        intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
        // The list travels through the manager's static current-playlist slot, not the intent, so
        // it has to be set before the service starts.
        Audio552635_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.lantavel.katyperry.Audio552635.PlaylistManager.action.LOAD",
                null, this, Audio552635_PlaylistManager.class);
        String filename = "Audio552635_playlist.json";
        intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.FILENAME", filename);
        // The max age in milliseconds decides whether a saved file still counts; a load answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.lantavel.katyperry.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Brings each item's cache record in line with the files on disk and, while the service plays
     * this list, with the playback state; it returns whether any record changed so onPostExecute
     * redraws the rows. It reads the activity's fields from a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio552635 activity;
    @Override
    protected final Object doInBackground(Object[] params)  {
        boolean changed = false;
        // Without a list or a cache service nothing is checked and false is returned.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean cacheEnabled = CachePolicy.isAllowed();
            boolean offlineAvailable = CachePolicy.isAllowed();
            boolean isPlayingList;
            AudioItem currentItem;
            boolean isCurrent;
            // With a service the pass also updates playback states; without one, only the file
            // checks of the second loop run.
            if (activity.audioService != null) {
                isPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (isPlayingList) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    // A placeholder item stands in when another playlist is playing, so that
                    // isSameAs matches nothing here.
                    currentItem = AudioItem.empty();
                }
                changed = false;
                for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    isCurrent = item.isSameAs(currentItem);
                    // Only records the cache service reports as downloaded are checked. An
                    // available item whose file is gone, or with caching off, loses its flag; a
                    // DOWNLOADED item becomes available when its file exists and caching is on,
                    // and goes back to READY otherwise.
                    if (activity.audioCacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.available) {
                            if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.filename)) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.filename)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                            } else {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            changed = true;
                        }
                        // Uses the state read before the updates above, so an item just reset to
                        // READY can still match a branch below for this pass.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A queued item that is downloadable and not a live stream starts its
                        // download now.
                        if (offlineAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isPlayingList || !isCurrent) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current item of this list in the service gets STREAMING, PLAYING or
                    // PAUSED from the service's state; in any other state it is skipped without
                    // counting as a change.
                    if (isPlayingList && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            } else {
                changed = false;
                for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.audioCacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.available) {
                            if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.filename)) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.filename)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                            } else {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }
    @Override
    protected final void onCancelled() {
    }
    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground always returns a Boolean, so this cast holds.
        boolean changed = (Boolean) result;
        // Rows are redrawn only for a pass that changed something and was not cancelled.
        if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    }


    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by the URL
     * for remote items. An empty title falls back to the URL. A non-empty result is wrapped in the
     * listening_to string; without title and URL it is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackLabel = item.title;
            if (trackLabel != null && trackLabel.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Without an artist the album leads: title "Song", album "B" and year "1999" give
                // "Song (B, 1999)", and a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                // The URI is added only when the item's shouldShareUrl is true.
                if (item.shouldShareUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
                title = trackLabel;
            } else {
                // A null or empty title with a null or empty URI leaves the label empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // Only a non-empty label is wrapped; an empty one stays "" so callers can test its length
        // and substitute the app name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored, so a tap that resolves to no row starts nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces playlist, a missing saved
     * copy triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or plays
                // the same list as the old one, so it tells whether the service should take the
                // new one.
                boolean isPlayingList =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist thePlaylist = Audio552635_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    // The new list takes the modes stored for this screen, not the ones saved in
                    // the file.
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService reads the playlist field, so the field is assigned
                    // first.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back to the file at once.
                    savePlaylist();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // After a load the controls, and the blinking for a paused service, are
                    // refreshed to match the new list.
                    updatePlayerUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingList =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist thePlaylist = Audio552635_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The animation stops for every expansion result, including one that brought no
                // list.
                stopRefreshAnimation();
            } else if ("com.lantavel.katyperry.Audio552635.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field; the title shown on screen is
                // not touched.
                String statusText = intent.getStringExtra("com.lantavel.katyperry.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf fails on an unknown status name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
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
     * Hands a new list to the service while keeping its playback position. Both callers assign the
     * new list to playlist first, so the match check below compares against it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkSync();
                // A list that still matches the service's one keeps the service's index as it is;
                // only its player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service that plays a different playlist keeps it, and the new list is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the new list holds the item
                    // being played at that index. Otherwise the item is looked up in the new list, first as an
                    // item and then by URL, because reloaded items may be new objects.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service is at index 3 but row 3 of the new list holds
                    // another item, the item is searched for; if neither search finds it, the new
                    // list keeps its own current index.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows of the new list show what the service is
                // doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A service without any list simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lantavel.katyperry.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantavel.katyperry.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action and the item id is the row position, both set in
        // onCreateTrackContextMenu. An item id of -1 is passed to the superclass untouched.
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound: first the permission to
            // write settings, then the storage permission, each asked for when missing.
            case 1: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Both play entries start the row through playTrack.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // A plain download, started through the bound cache service or, without it, by a
            // DOWNLOAD intent with autoplay off; live streams and non-downloadable items are
            // skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lantavel.katyperry.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Download-and-play builds a PLAY intent for AudioService that names the row, the list
            // id, the manager's package prefix and the title, plus a pending intent that reloads
            // this screen's playlist file; the cache service gets it to start playback once the
            // download is done.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The system treats PendingIntents with the same action, component and
                        // request code as one, so these request codes from IdGenerator.nextId
                        // decide whether an earlier intent's extras are reused.
                        int requestCode = IdGenerator.nextId();
                        Playlist thePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent =
                                new Intent("com.lantavel.katyperry.audio.action.PLAY", null,
                                        this, AudioService.class);
                        playIntent.putExtra("com.lantavel.katyperry.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lantavel.katyperry.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null) {
                            playIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        playIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_MANAGER_PREFIX", Audio552635_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lantavel.katyperry.extra.TITLE", title);
                        }
                        Intent statusIntent = Audio552635_PlaylistManager.createLoadIntent(this, "Audio552635_playlist.json");
                        PendingIntent statusPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(),
                                statusIntent, 0);
                        playIntent.putExtra("com.lantavel.katyperry.extra.PLAYLIST_LOAD_INTENT", statusPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        // A null PendingIntent means nothing could start the audio service, and a
                        // toast reports it.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.lantavel.katyperry.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY", true);
                                intent.putExtra("com.lantavel.katyperry.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Shares the row's label, or listening_to with the app name when the label is empty.
            case 4: {
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackName = buildTrackLabel(audioItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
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
            }
            // Pause and stop act only on the row that is the current item of this list in the
            // service; other rows ignore them.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isPlayingItem) {
                            audioService.errorCount = 0;
                            audioService.setLogging(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isPlayingItem) {
                            audioService.errorCount = 0;
                            audioService.setLogging(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancels a queued or running download of the row; without a cache service nothing
            // happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes the row's cached file through the bound service or, without it, by a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lantavel.katyperry.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.katyperry.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Restart on the playing row seeks to 0 and resets its saved progress; on another row
            // only the saved progress is reset, which needs the cache service. Rows are redrawn
            // when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isPlayingItem) {
                        audioService.errorCount = 0;
                        audioService.setLogging(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // The item is stored first because onPrepareDialog reads it to start the lookup for
            // the progress dialog.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard stopped the action.
        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position; a row without an item gets a generic header
        // and only the sound and share entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasPhoneService reports a telephony device.
            // setAsSound rejects the ringtone type on other devices anyway.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The download and playback entries, each offered where its action in
            // onContextItemSelected acts on this row.
            if (item != null) {
                // ready is the cache service's report that the file is ready; both download
                // entries appear only while it is not.
                boolean ready = audioCacheService != null && audioCacheService.isReady(item.uri);
                if (item.isDownloadable() && !item.type.isLiveStream() && !ready) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Without a cache service there is no state, so no cancel entry appears.
                CacheItem.CacheState state = audioCacheService != null
                        ? audioCacheService.getItem(item.uri).state : null;
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // A ready file offers play-file (group 15), otherwise plain play (group 14); both
                // end in playTrack.
                if (ready) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_file);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                // current means the service plays this list and this row is its current index;
                // pause also needs it to be playing, and stop needs it not to be stopped.
                boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered for the current row and for any ready file, matching the two
                // branches of group 18.
                if (current || ready) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (ready) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
                }
            }
        }
    }

    /**
     * These flags gate both the context-menu entries and the actions in onContextItemSelected, and
     * allowShareAction gates the toolbar share item.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareAction = true;

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this screen as its listeners; later calls only swap its
        // list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio552635));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row stored by saveListPosition.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending autoplay or refresh plays only when the service is stopped, or paused on
            // another list, so playback in progress is not interrupted; the flag is cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }


    /**
     * Removes the track-info progress dialog; the weak reference lets the activity be collected,
     * and a finishing activity is left alone.
     */
    private final class NoTrackHandler implements Runnable {
        private WeakReference<Audio552635> activity;
        public NoTrackHandler(Audio552635 owner) {
            activity = new WeakReference<>(owner);
        }
        @Override
        public void run() {
            Audio552635 owner = activity.get();
            if (owner != null && !owner.isFinishing()) {
                owner.removeDialog(DIALOG_GET_TRACK_INFO);
            }
        }
    }

    /**
     * Same as NoTrackHandler, with the item kept alongside; run only removes the progress dialog.
     */
    private final class AssetNotFoundHandler implements Runnable {
        private WeakReference<Audio552635> activity;
        private AudioItem item;
        public AssetNotFoundHandler(Audio552635 owner, AudioItem item) {
            activity = new WeakReference<>(owner);
            this.item = item;
        }
        @Override
        public void run() {
            Audio552635 owner = activity.get();
            if (owner != null && !owner.isFinishing()) {
                owner.removeDialog(DIALOG_GET_TRACK_INFO);
            }

        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is inflated without a parent because the dialog supplies one; both
                // OK and cancel end the showingTrackInfo state.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                // An indeterminate progress dialog shown while a lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and drops the managed dialog so it is
                        // not shown again; with no task running, cancelling changes nothing here.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Runs each time a managed dialog is shown, which is where an info lookup starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The result dialog is filled only while showingTrackInfo is set; the fields may
                // come from the bundle after recreation.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream is queried remotely unless its URI failed last time; in that
                    // case the dialog shows the item's own text at once.
                    if (item.type.isLiveStream()) {
                        if (hasChanged(item.uri)) {
                            pendingTrackInfoItem = item;
                            RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio552635FileInfoHandler callback = new Audio552635FileInfoHandler(this, item);
                        // Assets are opened from the app's assets through a file descriptor handed
                        // to the task; other items go to FileInfoTask with their URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTrackInfoTask = task;
                            try {
                                String url = item.uri;
                                // A recreated screen may not have its list yet: the top of the assets.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // For example, folder "music" and URI "a.mp3" open the asset
                                    // "music/a.mp3".
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio552635ItemInfoFallback(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingTrackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the failure handler is posted instead.
                    if (handler != null) {
                        handler.post(new Audio552635TrackInfoFailure(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Ends the lookup and, on the main thread, replaces the progress dialog with the result
     * dialog. Artist, album and year are cleared, the description comes from the item and the
     * dialog opens at its top.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_GET_TRACK_INFO);
                                 String shoutcast;
                                 // A null result or the DownloadResult.empty() instance gives only
                                 // the item title and no listener statistics.
                                 if (result != null && result != DownloadResult.empty()) {
                                     String lineEnd = System.getProperty("line.separator");
                                     // A result description follows the title after a blank line;
                                     // with title "T" and description "D" the title text is T,
                                     // line separator twice, D.
                                     if (result.getDescription().length() > 0) {
                                         trackInfoTitle = item.title + lineEnd + lineEnd + result.getDescription();
                                     } else {
                                         trackInfoTitle = item.title;
                                     }
                                     int id;
                                     // A non-zero online value picks the online status line; the
                                     // statistics follow one per line: current and unique
                                     // listeners, peak, maximum and bitrate.
                                     if (result.online != 0) {
                                         id = R.string.metadata_status_online;
                                     } else {
                                         id = R.string.metadata_status_offline;
                                     }
                                     shoutcast = getString(id) + lineEnd +
                                             getString(R.string.metadata_current_listeners,
                                                     Integer.valueOf(result.currentListeners),
                                                     Integer.valueOf(result.uniqueListeners));
                                     shoutcast += lineEnd + getString(R.string.metadata_peak_listeners,
                                             Integer.valueOf(result.peakListeners));
                                     shoutcast += lineEnd + getString(R.string.metadata_max_listeners,
                                             Integer.valueOf(result.maxListeners));
                                     shoutcast += lineEnd + getString(R.string.metadata_bitrate,
                                             Integer.valueOf(result.bitrate));
                                 } else {
                                     trackInfoTitle = item.title;
                                     shoutcast = "";
                                 }
                                 trackInfoShoutcast = shoutcast;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 // The flag is set before showDialog because onPrepareDialog fills
                                 // the views only while it is true.
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                                 hasChanged(item.uri);
                             }
                         }
            );

        }
    }

    /** Ends the lookup whose result is in, so that a restart does not start it again. */
    void resetTrackInfo() {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Puts the trackInfo fields into the info dialog's views, if it has been made. Each detail
     * section (heading, divider and text) is hidden when its field is null or empty.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            // showTrackInfo sets artist, album and year to "", so these sections stay hidden for a
            // new result and appear only with values restored from the bundle.
            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumTitle != null) {
                    albumTitle.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumTitle != null) {
                    albumTitle.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearTitle != null) {
                    yearTitle.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearTitle != null) {
                    yearTitle.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastTitle != null) {
                    shoutcastTitle.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastTitle != null) {
                    shoutcastTitle.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll position is applied in a posted runnable so it runs after layout,
                    // when the scroll view knows its content height; it happens only when a
                    // description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /** The info dialog of a new result opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Ids for showDialog and removeDialog; onCreateDialog hands every other id to the superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * False for a null URI; true when it differs from the last failed one, so with "s1" failed,
     * "s1" gives false and "s2" true.
     */
    private boolean hasChanged(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Callback of the remote lookup; a completed download goes straight to showTrackInfo, which
     * posts its view work to the main handler.
     */
    private final class RemoteTrackInfoCallback extends TrackInfoCallback<RemoteInfoTask> {
        public RemoteTrackInfoCallback(Audio552635 owner, AudioItem item) {
            super(owner, item);
        }
        @Override
        public void onComplete(DownloadResult result) {
            showTrackInfo(item, result);
        }
    }

    /**
     * Same completion path as the remote callback, for asset lookups.
     */
    private final class AssetTrackInfoCallback extends TrackInfoCallback<InfoLoadTask> {
        public AssetTrackInfoCallback(Audio552635 owner, AudioItem item) {
            super(owner, item);
        }
        @Override
        public void onComplete(DownloadResult result) {
            showTrackInfo(item, result);
        }
    }

    /**
     * Shared error path of the info callbacks: it ends the lookup and, on the main thread, removes
     * the progress dialog, shows the message if any and records the item's URI as the last
     * failure.
     */
    private abstract class TrackInfoCallback<T> implements InfoLoadTask.InfoHandler {
        protected  WeakReference<Audio552635> activity;
        protected  AudioItem item;

        public TrackInfoCallback(Audio552635 owner, AudioItem item) {
            activity = new WeakReference<>(owner);
            this.item = item;
        }
        @Override
        public void onError(final String message, final int code) {
            pendingTrackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        if (message != null) {
                            Toast.makeText(Audio552635.this, message, Toast.LENGTH_LONG).show();
                        }
                        // Recording the URI makes hasChanged false for it, so the next request for
                        // that live stream shows the item's own text instead of querying again.
                        lastBadHtml = item != null ? item.uri : null;
                    }
                });
            }
        }
        public void onProgress(String status) {
        }
    }
}
