/*
 * Plays one playlist at a time with a single MediaPlayer, driven by start intents: PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS arrive in onStartCommand, and startTrack builds a fresh player for the
 * playlist's current track and prepares it asynchronously. onPrepared, onCompletion and onError
 * carry on from there: they start the track, advance, or skip ahead until as many tracks have
 * failed as the list holds. Each change goes out as a local broadcast and, through setState, into
 * the playlist's playerState and the foreground notification. A PLAY for a playlist the service
 * doesn't hold sends that playlist's load intent and waits, and onPlaylistLoaded finishes the PLAY
 * on the main thread.
 */
package com.lantavel.katyperry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The audio player service. It plays a screen's Playlist with a MediaPlayer: assets, files and
 * web addresses, live streams included. The screens start it with the intents named by
 * getPlayAction() and the other get…Action() calls, bind it to read its state and position, and
 * follow it through its local broadcasts. While a track plays, it runs in the foreground with a
 * notification that opens the screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; the STATE_CHANGED broadcast carries its name. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.lantavel.katyperry.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.lantavel.katyperry.audio.action.PAUSE";
    static final String ACTION_STOP = "com.lantavel.katyperry.audio.action.STOP";
    static final String ACTION_NEXT = "com.lantavel.katyperry.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.lantavel.katyperry.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.lantavel.katyperry.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.lantavel.katyperry.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.lantavel.katyperry.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.lantavel.katyperry.extra.PLAYLIST_LOAD_INTENT";
    /**
     * EXTRA_STATE carries a PlayerState name, and EXTRA_PLAYER_TYPE the type from the last PLAY
     * that set one.
     */
    static final String EXTRA_STATE = "com.lantavel.katyperry.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.lantavel.katyperry.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.lantavel.katyperry.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.lantavel.katyperry.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.lantavel.katyperry.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.lantavel.katyperry.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED =
            "com.lantavel.katyperry.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.lantavel.katyperry.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.lantavel.katyperry.broadcast.ERROR";

    /**
     * The channel is created in onCreate on Android O and later, and buildNotification posts to
     * it.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final String TAG = "AudioService";

    /** The service while it exists, for the playlist hooks that the managers call. */
    private static volatile AudioService running;

    /**
     * The tracks that failed to play in a row. After a failure the service goes on to the next
     * track until as many tracks as the list holds have failed; the screens set it to 0 with each
     * request to play.
     */
    public int errorCount;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Made anew for each track by startTrack and null after releasePlayer; the position calls use
     * it only while Playing or Paused.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The track the player was set up for; play() compares against it to decide whether to resume
     * or restart.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlayerState playerState = PlayerState.Stopped;
    private int playerType;
    private boolean logging;
    /** The playlist id and track of a PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The index handed to play() once the awaited playlist arrives; it only counts while
     * pendingPlaylistId is set.
     */
    private int pendingIndex;

    /**
     * Called on a PlaylistManager's worker thread after a playlist was loaded fresh from its file.
     * A PLAY that waits for this playlist, by its id, plays it on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            // Posting to the main looper keeps all player and state changes on the main thread,
            // where onStartCommand makes them.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Called on a PlaylistManager's worker thread after a playlist was expanded, with the
     * expanded playlist. The screen hands it to the service when the manager's PLAYLIST_EXPANDED
     * broadcast comes, so there is nothing to do here.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points to this instance.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; before that, NotificationCompat ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the player also frees its wake lock.
        releasePlayer();
        stopForeground(true);
        // A newer instance that has already replaced the field is left in place.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The previous type is kept when the PLAY carries none.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1, or any index outside the list, makes play() pick the current track or else the
            // first.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is needed when a load intent came and the service holds no playlist or one
            // with another id; TextUtils.equals lets two null ids match.
            if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
                // Sent while no screen holds the playlist, as after a download: the manager loads
                // it, and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    // Fires the loader; if the PendingIntent was cancelled, the wait is dropped
                    // and nothing plays.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing does nothing while the player is Preparing or Stopped.
            if (playerState == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // A waiting PLAY is forgotten too, so a playlist that loads after STOP doesn't start.
            pendingPlaylistId = null;
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // When there is no playlist or it won't advance, playback stops and so does the
            // service.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            } else {
                stopPlayback();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS is ignored without a playlist or with an empty one; otherwise the chosen
            // track always starts from its beginning.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack();
            }
        }
        // START_NOT_STICKY: a service killed by the system isn't recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // Only the playlist a PLAY waits for is taken; other loads, and any after STOP, are
        // ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
        }
    }

    /**
     * Plays the track at a list position, or the playlist's current track (else the first) for a
     * position outside the list. The track that is already playing carries on, and a paused one
     * resumes where it was.
     */
    private void play(int index) {
        // With no playlist or an empty one, PLAY does nothing, not even a state change.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Index -1 with current index 2 in a 5-track list plays track 2; when the current
            // index is invalid too, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // For the same track (by type and uri) with a live player, Playing or Preparing carries on
        // untouched and Paused resumes where it was; anything else starts the track over.
        if (player != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (playerState == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            startTrack();
        }
    }

    /** Starts the playlist's current track from its beginning. */
    private void startTrack() {
        // The old player is released first, so there is never more than one.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        setNowPlayingText(TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        // Holds a partial wake lock while playing, so the CPU keeps running with the screen off;
        // this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // assetPath joins the playlist's folder to the uri; the descriptor can be closed
                // once setDataSource has taken it.
                AssetFileDescriptor asset = getAssets().openFd(assetPath(playlist.folder, currentItem));
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                            asset.getLength());
                } finally {
                    asset.close();
                }
            } else {
                // A file path or a web address; MediaPlayer streams the latter.
                player.setDataSource(cachedPath(currentItem.uri));
            }
            // Callbacks come on this same main thread, so onPrepared can't run before
            // setState(Preparing) below.
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "Cannot open " + currentItem.uri, e);
            // An open failure goes through the same onError path as a playback error, so it too is
            // counted and skipped.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Stops playback, forgets the track and lets the service end once no screen is bound. */
    private void stopPlayback() {
        releasePlayer();
        // Clearing currentItem makes the next PLAY start afresh instead of resuming.
        currentItem = null;
        setNowPlayingText("");
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends the run of failures, so the count starts again at the next
        // failure.
        errorCount = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED, unlike the MANUAL of NEXT; when the playlist won't advance, playback and
        // the service stop.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    /** A track that cannot be opened or played: ERROR goes out, and the next track is tried. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // In a 3-track list, failures 1 and 2 move on; the third makes errorCount 3, which is not
        // less than 3, so playback stops.
        errorCount++;
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, nowPlayingText));
        broadcast(error);
        releasePlayer();
        if (playlist != null && errorCount < playlist.size()
                && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack();
        } else {
            stopPlayback();
        }
        // Returning true tells MediaPlayer the error was handled, so it doesn't call onCompletion
        // as well.
        return true;
    }

    private void setState(PlayerState state) {
        if (logging) {
            Log.d(TAG, state + ": " + nowPlayingText);
        }
        playerState = state;
        // The playlist's playerState follows every change, so anything that reads it sees the
        // service's state.
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Stopped leaves the foreground and removes the notification; every other state posts it
        // again with the current text and icon.
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_playback_notification);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, state.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(changed);
    }

    /**
     * The notification names the track and opens the screen that owns the playlist. While the
     * track plays it asks that screen to play it (AutoPlayTrack), which lets it carry on; a paused
     * track is left paused.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playerState == PlayerState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Without an owner name, tapping the notification opens nothing.
        if (playlist != null && playlist.ownerName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("fromNotification", true);
            if (playerState != PlayerState.Paused) {
                open.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each post, so once paused it no longer carries AutoPlayTrack.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // Every broadcast from this service, like those of the cache services, carries
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The path in the assets of a track that lies in the playlist's asset folder, if any. */
    static String assetPath(String folder, AudioItem item) {
        // Folder music and uri a.mp3 give music/a.mp3; an empty or null folder leaves the uri as
        // it is.
        return TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
    }

    /**
     * The file of a web track that the screens' download cache (audio_cache.dat) holds, or else
     * the track's own uri.
     */
    static String cachedPath(String uri) {
        // Only the map registered as audio_cache.dat is consulted; tracks downloaded into other
        // caches play from their uri.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A local file is used only when its item is flagged available and the path is an existing
        // file; otherwise the uri goes to MediaPlayer.
        String path = cache != null && cache.isReady(uri) ? cache.getFilePath(uri) : null;
        return path != null && new File(path).isFile() ? path : uri;
    }

    static boolean isWebAddress(String uri) {
        // Only the lowercase prefixes count.
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /** The playlist that PLAY, NEXT and PREVIOUS play from; its state follows the player's. */
    public void setPlaylist(Playlist playlist) {
        // A playlist being replaced is marked Stopped, and the new one takes the service's current
        // state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playerState;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Logs each change of state. */
    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** Whether the current track comes from the web. */
    public boolean isStreaming() {
        return currentItem != null && isWebAddress(currentItem.uri);
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its uri when it has none; empty without a track. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track's length in milliseconds, -1 while it is not prepared. */
    public int getDuration() {
        // Only Playing and Paused guarantee a prepared player, so every other state gives -1.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds, -1 while it is not prepared. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Moves a playing or paused track to a position in milliseconds. */
    public void seekTo(int position) {
        // Only a prepared track moves; POSITION_CHANGED carries the position that was asked for,
        // in milliseconds.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent moved = new Intent(BROADCAST_POSITION_CHANGED);
            moved.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(moved);
        }
    }

    /** Sets the repeat mode of the service's playlist. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode is stored on the playlist itself, so it goes with that playlist when
            // another replaces it; without a playlist nothing is stored.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes read as OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
