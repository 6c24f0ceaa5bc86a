/*
 * Shows this screen's playlist. onCreate either asks Audio552638_PlaylistManager for a saved or
 * expanded list, which arrives through PlaylistManagerReceiver while the screen is started, or
 * builds the list at once from resource arrays; refreshList then binds it to the RecyclerView. A
 * row's context menu sets pendingTrack and shows dialog 3, and onPrepareDialog picks a fetch by
 * track kind. Each callback removes dialog 3, fills the trackInfo fields and shows dialog 2, whose
 * views updateTrackInfoViews fills. The trackInfo fields, pendingTrack and lastBadHtml survive
 * recreation through the saved-state bundle.
 */
package com.lantavel.katyperry;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the tracks of its own playlist, kept by Audio552638_PlaylistManager, and shows a track's
 * info from the row menu: an asset's or file's tags, or a live stream's server status page. The
 * info callbacks are StreamInfoHandler (a live stream's status), FileInfoHandler (tags),
 * ItemInfoFallback (title only, when an asset cannot be opened) and TrackInfoFailure (the fetch is
 * gone).
 */
public class Audio552638 extends AndromoActivity
        implements PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterSelectionListener {

    /**
     * Static and shared by every instance; ParentChecker has no fields, so it keeps no per-screen
     * state.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /** Dialog ids: the track info, and the progress dialog shown while it is got. */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /** The row menu's group of the track info entry; the item id is the row's position. */
    private static final int TRACK_INFO_MENU_GROUP = 6;

    private static final String PLAYLIST_ID = "Audio552638/playlist_0";
    private static final String PLAYLIST_FILE = "Audio552638_playlist.json";
    /**
     * Prefix of the extra keys the manager reads; each extra name is this plus a suffix such as
     * FILENAME or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.lantavel.katyperry.PlaylistManager.extra.";

    /** Saved-state keys of the track info, as the other screens name them. */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Each key must stay the same between save and restore; changing one loses that value across
     * recreation.
     */
    private static final String SAVED_LAST_INFO_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when a callback fills the fields until the info dialog is closed or cancelled;
     * onPrepareDialog refills the views only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Written by the stream callbacks and read in onPrepareDialog; volatile makes a write from one
     * thread visible to a later read on another.
     */
    volatile String lastBadHtml;

    /**
     * The info dialog's inflated view; it is null until dialog 2 is first created, which
     * updateTrackInfoViews and prepareTrackInfoDialog check.
     */
    private View trackInfoView;
    /**
     * Set by the context menu just before dialog 3 is shown and cleared by resetTrackInfo once a
     * callback takes over; null in onPrepareDialog means the fetch is gone.
     */
    private AudioItem pendingTrack;
    /**
     * The running fetch, kept so that onDestroy and the progress dialog's cancel can stop it.
     */
    private InfoLoadTask infoTask;

    /**
     * Built while the activity is constructed on the UI thread, so the runnables posted to it run
     * on that thread.
     */
    private final Handler uiHandler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552638_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // This screen has no player controls to colour.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed by onStart and onStop, which register and unregister the playlist receiver
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552638_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Android shows the track info dialogs again in a recreated screen; these fill them.
        if (savedInstanceState != null) {
            // getParcelable gives null when nothing was pending, which onPrepareDialog treats as a
            // lost fetch.
            pendingTrack = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_INFO_HTML);
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
        }

        // While the manager is already loading or expanding, its broadcast brings the playlist.
        if (!Audio552638_PlaylistManager.isLoading(this)) {
            // When Playlist.isExpandable holds for the type and file arrays, the list comes
            // through the manager service and its broadcast. Otherwise it is built here from the
            // four resource arrays and shown at once.
            if (Playlist.isExpandable(this, R.array.Audio552638_track_types,
                    R.array.Audio552638_track_files)) {
                // A web list is read from the list saved within the last day, else expanded anew.
                Intent load = Audio552638_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                startService(load);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                playlist = expander.fromResources(this,
                        R.array.Audio552638_track_files,
                        R.array.Audio552638_track_titles,
                        R.array.Audio552638_track_descriptions,
                        R.array.Audio552638_track_types).build();
                refreshList();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check keeps a repeated onStart from registering twice; onStop clears the field,
        // so the next onStart registers afresh.
        if (playlistManagerReceiver == null) {
            String prefix = Audio552638_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter intentFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            intentFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            intentFilter.addAction(prefix + "PLAYLIST_EXPANDED");
            // An intent matches only if the filter holds every category it carries, so broadcasts
            // sent with the default category still get through.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistManagerReceiver != null) {
            // While the screen is stopped, no playlist broadcast reaches it.
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrack);
        outState.putString(SAVED_LAST_INFO_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            // Stops a running fetch before the screen goes; resetTrackInfo then drops the task and
            // the pending track.
            infoTask.cancel(true);
        }
        resetTrackInfo();
        super.onDestroy();
    }

    /** Takes the playlist that the manager loaded or expanded; one it could not load is expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notLoaded = Audio552638_PlaylistManager.getActionPrefix()
                    + "broadcast.PLAYLIST_NOT_LOADED";
            // A list the manager could not load is expanded from the resource arrays instead; any
            // other action shows the manager's current playlist, when it has one.
            if (notLoaded.equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio552638_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio552638_PlaylistManager.getCurrentPlaylist();
                refreshList();
            }
        }
    }

    /** Has the manager build the playlist from the track arrays and save it after. */
    private void expandPlaylist() {
        // An empty playlist with this screen's id is made current first. The EXPAND intent then
        // gives the service the four arrays and the file to save to.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        Audio552638_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent expandIntent = new Intent(Audio552638_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audio552638_PlaylistManager.class);
        expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio552638_track_files);
        expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio552638_track_titles);
        expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio552638_track_descriptions);
        expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio552638_track_types);
        expandIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    /**
     * Creates the adapter on the first call and reuses it afterwards, so a later list replaces the
     * rows without a new adapter.
     */
    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio552604));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // This screen does not play; its rows offer their menu.
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The row's position becomes the menu item's id, which onContextItemSelected reads back;
        // an out-of-range position adds no item.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is the row position set in onCreateTrackContextMenu; it is checked again because
        // the list may have changed since the menu opened.
        int position = item.getItemId();
        if (item.getGroupId() == TRACK_INFO_MENU_GROUP && playlist != null
                && playlist.isValidIndex(position)) {
            // onPrepareDialog reads the pending track to start the fetch.
            pendingTrack = playlist.getItem(position);
            // Showing dialog 3 ends in onPrepareDialog, which starts the fetch. The callbacks
            // remove the dialog, so each request builds it afresh.
            showDialog(GET_TRACK_INFO_DIALOG_ID);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept so later tracks can fill it; dialog 2 is never removed, so this
                // runs once per screen instance.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both the OK button and cancel lower the flag, so onPrepareDialog stops
                        // refilling the views and the saved state records the dialog as closed.
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, closed)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the fetch; the next showDialog starts a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            resetTrackInfo();
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                // Views are refilled each time dialog 2 is shown, including after recreation, when
                // the restored fields fill them.
                updateTrackInfoViews();
            }
        } else if (dialogId == GET_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = pendingTrack;
            if (item == null) {
                // Android shows this dialog again in a screen recreated while it was up; the
                // fetch it stood for is gone then.
                uiHandler.post(new TrackInfoFailure(this));
            } else if (item.type.isLiveStream()) {
                // A stream is asked only when its address differs from lastBadHtml, else its
                // title alone is shown.
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    RemoteInfoTask task = new RemoteInfoTask(new StreamInfoHandler(this, item));
                    infoTask = task;
                    task.execute(item.uri);
                } else {
                    // Also reached when the address is null; the empty result makes showTrackInfo
                    // show the title and description alone.
                    showTrackInfo(item, DownloadResult.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new FileInfoHandler(this, item));
                // Assets sit under the playlist folder when one is set.
                // A recreated screen may not have its list yet: the top of the assets.
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder leaves "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                try {
                    AssetFileDescriptor afd = getAssets().openFd(path);
                    // infoTask is set only once openFd has succeeded, so a failed open leaves no
                    // task to cancel.
                    infoTask = task;
                    task.execute(afd);
                } catch (IOException e) {
                    // An asset that cannot be opened shows its title alone.
                    e.printStackTrace();
                    // pendingTrack is cleared now; the fallback runs later on the UI thread, after
                    // onPrepareDialog has returned.
                    resetTrackInfo();
                    uiHandler.post(new ItemInfoFallback(this, item));
                }
            } else {
                // Any other item is read as a file path by FileInfoTask, and its tags go to the
                // same FileInfoHandler as assets.
                FileInfoTask task = new FileInfoTask(new FileInfoHandler(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Shows a live stream's status: the song now on air under the track's title, and the
     * server's state, listeners and bitrate. An empty result shows the title alone.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // resetTrackInfo runs at once on the calling thread, while the fields and dialogs change
        // only inside the runnable posted to the UI thread.
        resetTrackInfo();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                // On Android this is a newline, so two separators leave a blank line between the
                // title and the song, as in "Title", blank line, "Song".
                String separator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The identity test means that only the very object returned by
                // DownloadResult.empty() counts as empty; for it or a null result, the title stays
                // plain and the Shoutcast text stays blank.
                if (result != null && result != DownloadResult.empty()) {
                    String song = result.getDescription();
                    // With no song text, the plain item title is kept.
                    if (song.length() > 0) {
                        trackInfoTitle = item.title + separator + separator + song;
                    }
                    // An online value of 0 picks the offline text and any other value picks the
                    // online text; each later line is a format string filled from the result's
                    // counts.
                    trackInfoShoutcast = getString(result.online == 0
                            ? R.string.metadata_status_offline : R.string.metadata_status_online)
                            + separator + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(TRACK_INFO_DIALOG_ID);
            }
        });
    }

    /** The fetch has ended: no task runs and no track waits for its info. */
    void resetTrackInfo() {
        // Clears the references only; the task itself is not cancelled here.
        infoTask = null;
        pendingTrack = null;
    }

    /**
     * Shows the trackInfo fields in the info dialog's views; a field that is empty hides its
     * heading, divider and text.
     */
    void updateTrackInfoViews() {
        // Null until dialog 2 has been created; onPrepareDialog fills the views once it is.
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title shows the no-title string instead of a blank line.
        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        // Null counts as empty. The text is set to "" when the field is hidden, so an earlier
        // track's value does not linger in the view.
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(shown ? value : "");
        text.setVisibility(visibility);
    }

    /**
     * A new track's info opens at its top: the info dialog keeps its view, and with it the scroll
     * position, from the track shown before.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Download callback bound to one item. The completion result goes to the outer activity together
     * with that item.
     */
    static final class StreamInfoHandler implements InfoLoadTask.InfoHandler {

        StreamInfoHandler(Audio552638 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onComplete(DownloadResult result) {
            // The item is the one captured when the fetch started, not pendingTrack, which
            // showTrackInfo clears.
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the text as lastBadHtml. Other codes are ignored.
            if (code == -3 || code == -1) {
                outer.lastBadHtml = message;
            }
        }

        /**
         * Set once in the constructor; the handler keeps the screen referenced for as long as the
         * task holds it.
         */
        final Audio552638 outer;
        final AudioItem item;
    }

    /**
     * Metadata callback that fills the track info fields for one item and then opens dialog 2 in place
     * of dialog 3.
     */
    static final class FileInfoHandler implements InfoLoadTask.InfoHandler {

        FileInfoHandler(Audio552638 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onComplete(DownloadResult trackInfo) {
            outer.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            outer.resetTrackInfo();
            outer.trackInfoTitle = item.title;
            // A null result clears artist, album and year so values from an earlier track are not shown.
            // Title and description always come from the item.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // On the first track trackInfoView is still null and this returns early; showDialog
            // then creates dialog 2, and onPrepareDialog fills it because showingTrackInfo is
            // already true.
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(TRACK_INFO_DIALOG_ID);
        }

        final Audio552638 outer;
        final AudioItem item;
    }

    /**
     * Shows track info with only the item's own title and description. Every metadata field is cleared
     * first.
     */
    static final class ItemInfoFallback implements Runnable {

        ItemInfoFallback(Audio552638 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Posted from onPrepareDialog when openFd fails, so it runs after that call has
            // returned.
            outer.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            outer.resetTrackInfo();
            // The scroll reset reads no field, so calling it before the fields are set changes
            // nothing.
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(TRACK_INFO_DIALOG_ID);
        }

        final Audio552638 outer;
        final AudioItem item;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    static final class TrackInfoFailure implements Runnable {

        TrackInfoFailure(Audio552638 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Posted when dialog 3 is shown with no pending track, as after recreation;
            // pendingTrack is already null, so nothing else needs clearing.
            outer.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio552638 outer;
    }
}
