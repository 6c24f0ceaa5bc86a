/*
 * Keeps an ordered track list with a current position and shuffle and repeat modes, and works out
 * which track comes next or before. currentIndex is always a list position. In SHUFFLE mode, moves
 * go through the order array, a permutation of list positions that orderPosition() builds on
 * demand. PlaylistExpander fills a Playlist from resource arrays and M3U lists fetched over HTTP,
 * and PlaylistLoader turns one into JSON and back. Fields are public and unsynchronized, and
 * checkSync() lets callers test whether they are on the main thread.
 */
package com.lantavel.katyperry;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's track list with its modes. A PlaylistExpander builds it from the screen's four
 * resource arrays, and a PlaylistLoader saves it to and reads it from a file in the app's private
 * files, so an expanded list need not be fetched again each time.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a playlist comes from: the screens build theirs from their resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves to another track: the user asked for it, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String category;
    public String description;
    /**
     * Changing the mode leaves order alone, so a SHUFFLE order built earlier is reused after
     * switching back, as long as the track count is the same.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The asset folder that the tracks' uris lie in, or null for the top of the assets. */
    public String folder;
    /** The class name of the screen that shows this playlist. */
    public String ownerName;
    /** The player's state while this is AudioService's playlist. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The tracks in list order. */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** The list position of the current track, -1 for none. */
    private int currentIndex = -1;
    /** The play order while shuffled: list positions, the track current at shuffle() first. */
    private int[] order;

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at a list position, or null for a position outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not checked against the list: an out-of-range index makes getCurrentItem() return null, and
     * next() then starts from the first track in play order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random play order of all tracks. The current track comes first, so playing on
     * from it plays every track once.
     */
    public void shuffle() {
        // Every position but the current one is shuffled, and then the current one is put in
        // front. Example: four tracks with current 2 can give [2, 3, 0, 1]; with no valid current
        // track, all four are shuffled.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /**
     * Moves to the track that plays next, in list order or, while shuffled, in play order. A track
     * that ended under ONE_TRACK plays again. After the last track comes the first under
     * ALL_TRACKS, and none otherwise.
     *
     * @return false, with the current track left as it was, when no track comes next
     */
    public boolean next(AdvanceReason reason) {
        // Only an ended track repeats under ONE_TRACK; a MANUAL move goes on to the next track
        // and, at the end, stops just as under OFF.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, orderPosition() gives -1, so step 0 picks the first track in play
        // order.
        int step = orderPosition() + 1;
        // Example: with three tracks and the current one at play position 2, step 3 wraps to 0
        // under ALL_TRACKS and returns false otherwise; an empty list always returns false.
        if (step >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty()) {
                return false;
            }
            step = 0;
        }
        // In SHUFFLE mode, orderPosition() has just made sure that order matches the track count,
        // so trackAt() can index it.
        currentIndex = trackAt(step);
        return true;
    }

    /**
     * Moves to the track before the current one. Before the first comes the last under
     * ALL_TRACKS; otherwise the first track stays.
     */
    public void previous() {
        // Without this guard, an empty list would get a current index of 0 or -1, which names no
        // track, or would index an empty order.
        if (tracks.isEmpty()) {
            return;
        }
        int step = orderPosition() - 1;
        if (step < 0) {
            // Example: under OFF or ONE_TRACK the first track stays first; with no current track,
            // step -2 lands on the last track under ALL_TRACKS and on the first otherwise.
            step = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
        currentIndex = trackAt(step);
    }

    /** The current track's place in the play order, -1 for none. */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        // An order is built on first use and rebuilt only when its length no longer equals the
        // track count; rebuilding puts the current track first.
        if (order == null || order.length != tracks.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int step) {
        // step must lie between 0 and size() - 1, and in SHUFFLE mode order must already be built.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and track types
     * (AudioItem.TrackType names). A PLAYLIST_URL entry is expanded: the M3U list at that address
     * is fetched and its tracks take the entry's place. Expanding can be cancelled from another
     * thread.
     */
    public static class PlaylistExpander {
        /**
         * Used as both the connect and the read timeout of each M3U fetch, in milliseconds.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String title;
        public String subtitle;
        public String category;
        public String description;
        /**
         * An expander that is never given tracks builds an empty playlist, since the loop never
         * touches the other arrays, which are null.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Volatile so that another thread polling isWaiting() or isRunning(), or setting
         * cancelled, sees the change at once.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Sets the tracks that build() expands; the four arrays are parallel. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // The arrays are kept, not copied; titles, descriptions and trackTypes must be at
            // least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the playlist, or null if it was cancelled or a list could not be fetched or
         * read.
         */
        public Playlist build() {
            // Set first, so isWaiting() turns false even if build() then throws.
            started = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                playlist.title = title;
                playlist.subtitle = subtitle;
                playlist.category = category;
                playlist.description = description;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.ownerName = ownerName;
                // Cancel is checked between entries; a cancel during a list fetch also stops that
                // fetch's read loop.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // A type name that is not an AudioItem.TrackType constant throws
                    // IllegalArgumentException, which build() does not catch.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST_URL) {
                        addListedTracks(playlist, files[i], titles[i], descriptions[i]);
                    } else {
                        playlist.tracks.add(
                                new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel makes the result null even when every entry has been read.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                // Covers network failures, timeouts, malformed URLs and HTTP error statuses from
                // any list, so one failed list drops the whole playlist.
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every exit, so isRunning() turns false after success, cancel or failure.
                finished = true;
            }
        }

        /**
         * Adds the tracks of the M3U list at url. A track takes the title of its #EXTINF line,
         * else the entry's title; a relative address is taken from the list's.
         */
        private void addListedTracks(Playlist playlist, String url, String title,
                String description) throws IOException {
            URL listUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) listUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String trackTitle = title;
                for (String line; !cancelled && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    // Example: "#EXTINF:215,Artist - Song" sets "Artist - Song" as the title of
                    // the next address line only.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Resolved against the list's own URL, so a bare file name lies in the
                        // list's folder and a full address stays as it is; every listed track gets
                        // type URL and the entry's description.
                        playlist.tracks.add(new AudioItem(new URL(listUrl, line).toString(),
                                trackTitle, description, AudioItem.TrackType.URL));
                        // Resetting keeps an #EXTINF title from carrying over to later tracks that
                        // have none.
                        trackTitle = title;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Callable from any thread; build() sees it between entries and between the lines of a
         * list.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Whether build() has not started yet. */
        public boolean isWaiting() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        // What a screen sets on the playlist it builds; build() hands it on.
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;

        /** A builder for the given screen's playlist, owned by that screen; the screen sets its id. */
        public PlaylistExpander(Context context) {
            // Leaves id and name null; the owner is the class name of the given context.
            this(null, null);
            ownerName = context.getClass().getName();
        }

        /** Sets the tracks that build() expands from the screen's four parallel arrays. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            // Each id must name a string array; the arrays go to expand() as they are.
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private files: when it
     * was saved, the playlist's names, owner and asset folder, its modes and its tracks.
     * Setting state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {
        /**
         * LOADING and SAVING are set while the work runs; DONE, FAILED or CANCELLED is where it
         * ends, and IDLE holds only before the first call.
         */
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the read loop in
         * load().
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file that was read or written was saved, in milliseconds since 1970. */
        public long timestamp;
        /**
         * Set by the saving constructor or by a load() that ends DONE; a failed or cancelled load
         * leaves it as it was.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a saved playlist sets hasError() rather than
         * throwing.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // Stays FAILED unless every step succeeds; finish() in the finally block then applies
            // it, unless a cancel has come in.
            LoaderState end = LoaderState.FAILED;
            InputStream in = null;
            // A missing file throws FileNotFoundException, which passes out of load() after the
            // finally block has set FAILED.
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked before each 8 KiB read, so reading a large file stops soon
                // after state becomes CANCELLED.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // The finally block still runs: finish() keeps CANCELLED and the stream is
                    // closed, and nothing that was read is kept.
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                read.id = string(json, "id");
                read.name = string(json, "name");
                read.title = string(json, "title");
                read.subtitle = string(json, "subtitle");
                read.category = string(json, "category");
                read.description = string(json, "description");
                read.folder = string(json, "folder");
                read.ownerName = string(json, "ownerName");
                // A saved mode or track type with an unknown name throws IllegalArgumentException,
                // which ends as FAILED just like bad JSON.
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"),
                            AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                // savedAt is read last; a file without it fails the whole load and no playlist is
                // kept.
                timestamp = json.getLong("savedAt");
                playlist = read;
                end = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                // Logged only; the caller learns of the failure through hasError().
                e.printStackTrace();
            } finally {
                finish(end);
                // Closed after finish(), so an error while closing can pass out of load() after
                // state is already set.
                if (in != null) {
                    in.close();
                }
            }
        }

        /** The playlist that load() read. */
        public Playlist getPlaylist(Context context) {
            // Null until load() ends DONE, unless the saving constructor was given a playlist.
            return playlist;
        }

        /** Writes the playlist to the file, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            // A playlist must have come from the constructor or from load(); otherwise reading its
            // tracks throws NullPointerException.
            state = LoaderState.SAVING;
            LoaderState end = LoaderState.FAILED;
            try {
                // The same time is written as savedAt and kept in timestamp, so the two agree.
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // JSONObject.put with a null value stores nothing, so null fields are left out
                    // of the file and string() reads them back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // Only the names, owner, folder, modes and tracks are written; the current track,
                // shuffle order, source and player state are not, so a loaded playlist starts with
                // no current track.
                JSONObject json = new JSONObject().put("savedAt", now).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("category", playlist.category)
                        .put("description", playlist.description)
                        .put("folder", playlist.folder).put("ownerName", playlist.ownerName)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
                // The file is opened only after the JSON is built, so a JSON failure leaves an
                // earlier file untouched; MODE_PRIVATE replaces its contents.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                end = LoaderState.DONE;
            } catch (JSONException e) {
                // Rethrown as IOException; the finally block still sets FAILED.
                throw new IOException(e);
            } finally {
                finish(end);
            }
        }

        /** A cancel set from another thread is kept. */
        private void finish(LoaderState end) {
            // Without this check, a load or save that finished after a cancel would overwrite
            // CANCELLED.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key as well as for a JSON null, so both give null; any
            // other value is read as a string.
            return json.isNull(key) ? null : json.getString(key);
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.FAILED;
        }
    }

    // What the screens ask of a playlist beside playing it.

    public PlaylistSource source;

    /**
     * Whether a screen's playlist has to be expanded from the web, that is whether its track
     * arrays hold a PLAYLIST_URL entry.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the first min(types, files) entries are checked; an unknown type name throws
        // IllegalArgumentException.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST_URL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the caller is on the main thread, the one thread on which the playlists that a
     * screen shares with the player are changed.
     */
    public static boolean checkSync() {
        // Compares loopers, so a background thread that has a looper of its own still gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Whether other is this playlist, maybe in another copy: the ids are the same. */
    public boolean isSameAs(Playlist other) {
        // Two different playlists with null ids are never the same; a playlist is always the same
        // as itself.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * Whether other is this very list object; a copy with the same tracks, such as a reloaded
     * one, is not.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Whether other holds the same tracks as this, in the same list and play order. */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two never-shuffled playlists compare
        // by their tracks alone, while a built order never matches a null one.
        if (other == null || other.tracks.size() != tracks.size()
                || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The position of the first track that is the same as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the first track with the given uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // TextUtils.equals is null-safe, so a null uri finds the first track whose uri is
            // null.
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the track at index, or null if there is none. */
    public String getUri(int index) {
        return isValidIndex(index) ? tracks.get(index).uri : null;
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 and for any out-of-range value, even when currentIndex holds it.
        return isValidIndex(index) && index == currentIndex;
    }
}
