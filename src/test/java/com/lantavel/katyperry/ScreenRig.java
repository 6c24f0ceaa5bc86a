package com.lantavel.katyperry;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a screen under Robolectric with the app's services joined as Android joins them: the
 * AudioService and AudioCacheService that it binds are real services, and run() runs each service
 * that was started, IntentServices by their onHandleIntent, the bound ones by onStartCommand.
 * Every track plays for TRACK_MILLIS in Robolectric's MediaPlayer.
 */
class ScreenRig<A extends Activity> {
    static final int TRACK_MILLIS = 5000;
    private static final String START = "com.lantavel.katyperry.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache =
            Robolectric.buildService(AudioCacheService.class).create();
    final ActivityController<A> controller;
    final A screen;

    ScreenRig(Class<A> type) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        // AsyncTasks work at once, their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.putCache("audio_cache.dat", null);
        // The player answers every bind that is not the cache's, whatever its action.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                bindCache.getComponent(), cache.get().onBind(bindCache));
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        run();
    }

    /** Runs the services started so far and those they start, and delivers their broadcasts. */
    void run() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            // Robolectric lists each bindService here too: the binds (the player's START, the
            // cache's intent without action) start nothing on a device.
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || START.equals(intent.getAction())) {
                continue;
            }
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                try {
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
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
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        ShadowMediaPlayer.resetStaticState();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The row's context menu as its long press builds it. */
    ContextMenu rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of the row's context menu that belongs to the group. */
    void pickRowMenu(int position, int group) {
        ContextMenu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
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

    /**
     * A build of the app whose track arrays hold web tracks (the app ships assets only): the
     * arrays put in ARRAYS by resource id replace the app's.
     */
    @Implements(Resources.class)
    public static class WebTrackArrays extends ShadowResources {
        static final Map<Integer, String[]> ARRAYS = new ConcurrentHashMap<>();
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] array = ARRAYS.get(id);
            return array != null ? array.clone() : reflector(Real.class, real).getStringArray(id);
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
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = page != null ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
