/*
 * A test harness that drives one Activity under Robolectric, together with the real AudioService
 * and AudioCacheService. The constructor fixes media durations, makes AsyncTasks run at once, and
 * registers both services' binders. It does all this before the screen is set up, so binds made
 * while the screen starts are answered. After each click or menu pick, run() takes every started
 * service off Robolectric's queue and executes it, so assertions see the effects of service work
 * and broadcasts. The static parts (the MediaPlayer info provider, the AsyncTask executor,
 * WebTrackArrays.ARRAYS) are shared across tests. The other helpers serve pages from a local HTTP
 * server.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a screen under Robolectric with the app's services joined as Android joins them: the
 * AudioService and AudioCacheService that it binds are real services, and run() runs each service
 * that was started, IntentServices by their onHandleIntent, the bound ones by onStartCommand.
 * Every track plays for TRACK_MILLIS in Robolectric's MediaPlayer.
 */
class ScreenRig<A extends Activity> {
    /**
     * Every media source is reported as this long, which is why the seek bar's maximum is 5000 and
     * the total time reads 0:05.
     */
    static final int TRACK_MILLIS = 5000;
    /**
     * The action of the player's bind intent. run() uses it to tell binds apart from real starts.
     */
    private static final String START = "com.lantavel.katyperry.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are only created here. They receive start commands only when run() finds an
     * intent for them.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache =
            Robolectric.buildService(AudioCacheService.class).create();
    final ActivityController<A> controller;
    /**
     * This field is replaced whenever the screen is recreated, so helpers must read it afresh
     * rather than keep an old reference.
     */
    A screen;

    ScreenRig(Class<A> type) {
        this(type, null);
    }

    /** Starts the screen with the given intent; null stands for its plain launch. */
    ScreenRig(Class<A> type, Intent intent) {
        // MediaInfo takes the duration and a preparation delay, so each track reports 5000 ms and
        // finishes preparing after 10 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        // AsyncTasks work at once, their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.putCache("audio_cache.dat", null);
        // The player answers every bind that is not the cache's, whatever its action.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        // The cache's binder is registered for this exact intent, which has no action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                bindCache.getComponent(), cache.get().onBind(bindCache));
        // setup() takes the screen through create, start and resume, so any binds it makes there
        // are answered by the binders registered above.
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        // Executes the services that the screen started while it was being set up.
        run();
    }

    /** Runs the services started so far and those they start, and delivers their broadcasts. */
    void run() {
        // Idling first lets queued main-looper work make its start requests before the queue is
        // read.
        idle();
        // The loop idles after each service, so broadcasts it posted are delivered and services it
        // started are picked up. It ends only when no started intent remains.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            // Robolectric lists each bindService here too: the binds (the player's START, the
            // cache's intent without action) start nothing on a device.
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || START.equals(intent.getAction())) {
                continue;
            }
            if (name.equals(AudioService.class.getName())) {
                // Each start is delivered with flags 0 and start id 1.
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                try {
                    // Any other started component is treated as an IntentService. A class that is
                    // not one fails in asSubclass with ClassCastException.
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    // A new IntentService is built for each intent, and its protected
                    // onHandleIntent is called by reflection on the test thread. The work is
                    // therefore done when this call returns.
                    ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(type, intent).create().get(),
                            "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Ends the screen and its services, to be called after each test: the app's singletons, such
     * as LocalBroadcastManager, and the MediaPlayer's media outlive a Robolectric test.
     */
    void close() {
        // Takes the screen through the same teardown order Android uses before the services it
        // binds to are destroyed.
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        // This also clears the media info provider set in the constructor, so the next rig must
        // set it again.
        ShadowMediaPlayer.resetStaticState();
    }

    /** Rotates the device: Android recreates the screen with its saved state; the services run on. */
    void recreate() {
        // Only the activity is rebuilt; the service controllers are left alone, so playback state
        // survives the rotation.
        controller.recreate();
        screen = controller.get();
        run();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by the given time and runs whatever falls due. The playback
     * position and delayed steps depend on this.
     */
    static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        run();
    }

    void clickMenu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        // RecyclerView keeps holders only for rows that are laid out, so an off-screen row is
        // scrolled into view and laid out before it is looked up again.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list().scrollToPosition(position);
            idle();
            holder = list().findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    /** The titles that the list's rows show. */
    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // Every row is fetched through row(), which scrolls as needed, so titles are collected
        // even for rows that were off screen.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The row's context menu as its long press builds it. */
    ContextMenu rowMenu(int position) {
        // ContextMenuBuilder stands in for the menu that a long press creates. createContextMenu
        // fills it through the row's context-menu listeners.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The groups of the row's context menu entries, in menu order. */
    List<Integer> rowMenuGroups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the entry of the row's context menu that belongs to the group. */
    void pickRowMenu(int position, int group) {
        ContextMenu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first entry of the group is picked. It is passed straight to the screen's
            // onContextItemSelected, which is what a real selection ends in.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("The row menu offers no group " + group);
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A text view of the latest dialog, such as the track-info dialog. */
    static TextView infoView(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** A text of the latest dialog, null when it is hidden. */
    static String info(int id) {
        TextView text = infoView(id);
        // The text is returned only when the view is VISIBLE; both INVISIBLE and GONE give null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Taps the first row: Track 1 plays, and two seconds on the controls show where it is. */
    AudioService playFirstTrack() {
        row(0).performClick();
        run();
        // 2100 ms puts playback just past two seconds, so the progress is at least 2000 and the
        // current time reads 0:02.
        idleFor(2100);
        AudioService player = audio.get();
        assertTrue(player.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        return player;
    }

    /** Pause pauses the player and shows play, which plays again. */
    void pauseThenPlay(AudioService player) {
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
    }

    /**
     * Next plays Track 2 and prev Track 1 again, each after a moment, and the list marks the row
     * that plays.
     */
    void nextThenPrev(AudioService player) {
        click(R.id.next);
        idleFor(100);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        idleFor(100);
        // The title is read from the player here, not from the screen's text view.
        assertEquals("Track 1", player.getNowPlayingText());
        assertTrue(row(0).isActivated());
    }

    /** The mode buttons' filter while their mode is on. */
    PorterDuffColorFilter accentFilter() {
        // The filter is built from the accent colour with SRC_IN, and the assertions compare it
        // with the buttons' filters.
        return new PorterDuffColorFilter(screen.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);
    }

    int repeatIcon() {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which shows
        // which repeat icon is showing.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** Turns shuffle on and repeat to the current song, each with its toast and look. */
    void shuffleOnThenRepeatOne() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(accentFilter(), ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
    }

    /** Turns repeat from the current song to all songs. */
    void repeatAll() {
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
    }

    /** Both mode buttons show their mode on. */
    void modesLit() {
        assertEquals(accentFilter(), ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(accentFilter(), ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    /**
     * In a screen opened again after shuffle and repeat all were set: the modes show, a tapped
     * track plays in them, and both turn off with their toasts.
     */
    void keptModesPlayThenTurnOff() {
        modesLit();
        row(0).performClick();
        run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    /**
     * Go to current track toasts that there is none; once the first row is tapped, it scrolls the
     * list, moved to its end, back to that row.
     */
    void goesToCurrentTrack() {
        clickMenu(R.id.goto_current_track);
        assertEquals("No current track", toast());
        row(0).performClick();
        run();
        // Scrolling to the last row moves the first row off the top, so the menu's scroll back to
        // it can be seen.
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        idle();
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // The earlier toast is cleared, so the null below shows that the second menu click showed
        // no toast.
        ShadowToast.reset();
        clickMenu(R.id.goto_current_track);
        assertEquals(0, layout.findFirstVisibleItemPosition());
        assertNull(toast());
    }

    /** The asset's data source, as the player and the tag reader see it. */
    DataSource assetSource(String name) throws IOException {
        AssetFileDescriptor asset = app.getAssets().openFd(name);
        // The data source is built from the descriptor, offset and length together, because an
        // asset's descriptor may cover the whole package file and the track is only a slice of it.
        return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    /** The live stream's track info (row 2): its title with the song, the server's status, the description. */
    void showsLiveStatus(String title, String status, String description) {
        // The row is fixed at 2 and the entry is picked by group 6.
        pickRowMenu(2, 6);
        assertEquals(title, info(R.id.title_text));
        assertEquals(status, info(R.id.shoutcast_text));
        assertEquals(description, info(R.id.description_text));
    }

    /** With storage granted, the row's menu entry for the ringtone makes it the default. */
    void setsRingtone(int position) {
        // The permission is granted before the pick, so the ringtone path runs with storage
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickRowMenu(position, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Android shows the progress dialog again in a screen recreated while it was up; the fetch it
     * stood for is gone then, and the screen tells it with the toast.
     */
    void recreatedInfoProgressToasts(String toast) {
        // showDialog is called directly on the recreated screen, the way Android re-shows a
        // managed dialog. Idling then lets the screen's response post its toast.
        screen.showDialog(3);
        idle();
        assertEquals(toast, toast());
    }

    /** The player's notification opens the screen with these extras while its track 1 plays. */
    static <A extends Activity> Intent fromNotification(Class<A> type) {
        // An Intent for the screen type carrying the AutoPlayTrack and fromNotification extras.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("AutoPlayTrack", 1)
                .putExtra("fromNotification", true);
    }

    /**
     * Rotating while the row's track info is being got: Android shows the progress dialog again in
     * the new screen, before its manager has brought the list.
     */
    void recreatedWhileGettingInfo(int position) {
        // An executor that drops every task keeps the info fetch from ever running. The next line
        // restores immediate execution for later work.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pickRowMenu(position, 6);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The controller is used directly instead of recreate(), because the dialog must be shown
        // before run() lets the services and broadcasts catch up.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        run();
    }

    /**
     * In a screen opened from the notification, its track plays and is stopped; rotated while
     * Track 1's info is being got, the screen shows that info and plays no track again.
     */
    void stoppedThenRecreatedWhileGettingInfo() {
        assertTrue(audio.get().isPlaying());
        clickMenu(R.id.stop);
        // Stopping first lets the recreated screen be checked for not starting playback again.
        recreatedWhileGettingInfo(0);
        assertEquals("Track 1", info(R.id.title_text));
        assertTrue(audio.get().isStopped());
    }

    /** Taps the row and shares from the menu: the send holds the text. */
    void tapThenShare(int position, String text) {
        row(position).performClick();
        run();
        clickMenu(R.id.share);
        // The share is expected to be started as a plain ACTION_SEND activity intent carrying the
        // text.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Checks the titles, puts a web list of Song 3 and Song 4 in pages and starts the refresh
     * from the menu: the returned refresh item is expanded while the list is fetched.
     */
    MenuItem startRefresh(Map<String, String> pages, List<String> titles) {
        assertEquals(titles, rowTitles());
        // The server reads pages on every request, so changing the map here changes what the next
        // fetch of /more.m3u returns.
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n#EXTINF:5,Song 4\nsong_4.wav\n");
        // Only the looper is idled, not run(), so the refresh can be seen mid-fetch; endRefresh's
        // run() completes it.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idle();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        return refresh;
    }

    /** Lets the refresh's fetch end: the spinner goes and the list holds the titles. */
    void endRefresh(MenuItem refresh, List<String> titles) {
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(titles, rowTitles());
    }

    /**
     * With Song 3 of the expanded web list (Song 3, Song 4) playing at the position, the same list
     * comes back as another copy: after a rotation, and after a Refresh that puts Song 0 before it.
     * Each time the playing row stays marked, and Next then plays Song 4.
     */
    void keepsThePlayingTrackInANewCopy(Map<String, String> pages, int position) {
        row(position).performClick();
        run();
        recreate();
        assertTrue(row(position).isActivated());
        assertEquals(position, audio.get().getPlaylist().getCurrentIndex());
        // substring(8) drops the eight characters of "#EXTM3U\n", so the new page is the header,
        // Song 0, and then the old entries.
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 0\nsong_0.wav\n" + pages.get("/more.m3u").substring(8));
        clickMenu(R.id.refresh);
        // Song 0 now comes first, so the playing track has moved down one row.
        assertTrue(row(position + 1).isActivated());
        click(R.id.next);
        idleFor(100);
        assertEquals("Song 4", audio.get().getNowPlayingText());
    }

    /** The file that the cache keeps for the url, which holds the content. */
    File downloaded(String url, String content) throws IOException {
        File file = new File(cache.get().getFilePath(url));
        // The file is read whole and decoded as UTF-8 before it is compared with the expected
        // content.
        assertEquals(content, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        return file;
    }

    /** The player plays the downloaded file, under the title. */
    void playsDownload(File file, String title) {
        assertTrue(audio.get().isPlaying());
        // The service's MediaPlayer is read from its private field named player by reflection.
        MediaPlayer player = ReflectionHelpers.getField(audio.get(), "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
        assertEquals(title, text(R.id.track_title));
    }

    /** Deletes the row's download from its menu: the file and the cache's entry are gone. */
    void deleteDownload(int position, String url, File file) {
        pickRowMenu(position, 19);
        assertFalse(file.exists());
        assertFalse(cache.get().isReady(url));
    }

    /**
     * Downloads the row's track and removes its file outside the app: back on the screen, which
     * joins the cache again, the row offers the download in place of the file.
     */
    void removedDownloadIsOfferedAgain(int position, String url) {
        pickRowMenu(position, 12);
        assertTrue(new File(cache.get().getFilePath(url)).delete());
        // Pausing, stopping, restarting and resuming takes the screen through leaving and
        // returning to it, so it joins the cache again and rebuilds its rows.
        controller.pause().stop().restart().resume();
        run();
        List<Integer> groups = rowMenuGroups(position);
        // Group 12, the one just picked, is offered again, and group 15 is no longer offered.
        assertTrue(groups.contains(12));
        assertFalse(groups.contains(15));
    }

    /**
     * A build of the app whose track arrays hold web tracks (the app ships assets only): the
     * arrays put in ARRAYS by resource id replace the app's.
     */
    @Implements(Resources.class)
    public static class WebTrackArrays extends ShadowResources {
        /**
         * Replacement arrays are keyed by resource id. Ids with no entry fall through to the app's
         * real arrays.
         */
        static final Map<Integer, String[]> ARRAYS = new ConcurrentHashMap<>();
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] array = ARRAYS.get(id);
            // A clone is returned so that changes made by a caller never reach the stored array.
            // The real method is called through a @Direct reflector, which bypasses this shadow
            // and so avoids calling it again.
            return array != null ? array.clone() : reflector(Real.class, real).getStringArray(id);
        }

        /** Puts the screen's four track arrays, found by the screen's name. */
        static void put(Class<? extends Activity> screen, String[] files, String[] titles, String[] descriptions,
                String[] types) {
            Application app = RuntimeEnvironment.getApplication();
            String[][] arrays = {files, titles, descriptions, types};
            String[] names = {"files", "titles", "descriptions", "types"};
            for (int i = 0; i < names.length; i++) {
                // Resource names are built as the screen's simple name, then "_track_", then
                // files, titles, descriptions or types. getIdentifier returns 0 for an unknown
                // name, so the array would then be stored under id 0.
                ARRAYS.put(app.getResources().getIdentifier(screen.getSimpleName() + "_track_" + names[i], "array",
                        app.getPackageName()), arrays[i]);
            }
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            String[] getStringArray(int id);
        }
    }

    /** Starts a web server on 127.0.0.1 that answers each path with what pages holds, else 404. */
    static HttpServer site(Map<String, String> pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the request path is looked up, so any query string plays no part in the match.
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = page != null ? page.getBytes("UTF-8") : new byte[0];
            // A length of -1 sends a 404 without a body, and the empty array written next adds
            // nothing.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Starts site(pages) with the pages that the screens' web tracks ask for: the web list of Song
     * 3 at /more.m3u and, at /7.html, the live stream's status page, which holds the status line.
     */
    static HttpServer webTrackSite(Map<String, String> pages, String status) throws IOException {
        HttpServer server = site(pages);
        // The pages are added after the server starts, which works because every request looks its
        // path up in the map afresh.
        pages.put("/more.m3u", "#EXTM3U\n#EXTINF:5,Song 3\nsong_3.wav\n");
        pages.put("/7.html", "<html><body>" + status + "</body></html>");
        return server;
    }

    /** Makes the server's live stream status page answer 404; counts the requests for it. */
    static AtomicInteger failingStatusPage(HttpServer server) {
        AtomicInteger asked = new AtomicInteger();
        // HttpServer sends a request to the context with the longest matching path, so this one
        // takes /7.html over the "/" context from site().
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        return asked;
    }

    static String address(HttpServer server) {
        // The base URL, with no trailing slash, that tests put in front of page paths.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
