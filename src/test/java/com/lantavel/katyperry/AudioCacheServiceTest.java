/*
 * Drives AudioCacheService under Robolectric against a local HttpServer whose paths serve a good
 * file, a 404, an HTML page and a stream that stalls halfway. Requests go straight into
 * onStartCommand. Every IntentService the cache then starts is popped from the shadow application
 * and run on the test thread by runStartedServices, so a whole download finishes inside one call.
 * Broadcasts come back through LocalBroadcastManager into heard with the package prefix cut off,
 * and most tests assert on that list. setUp must reset the static cache and register the receiver
 * before the service is created.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra key; the recorder cuts it off, so heard holds strings such
     * as "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String LK = "com.lantavel.katyperry.";
    /**
     * A 3000-byte body for /song.mp3, compared byte for byte with the cached file; /slow.mp3 sends
     * it twice.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cutting LK.length() characters works because the filter below only admits actions
            // built as LK plus a suffix.
            heard.add(intent.getAction().substring(LK.length()));
        }
    };
    /**
     * Released by the /slow.mp3 handler once its first 3000 bytes are flushed, so the cancel test
     * knows a download is mid-stream.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 handler before its second half; tearDown also releases it so the server
     * thread never sits out the 10-second wait.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Counts requests to /song.mp3 only; it is bumped on the server's thread and read after the
     * download has finished.
     */
    private int fetches;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * The headers give the exact body length, so the client gets a complete fixed-length response
     * before the exchange closes.
     */
    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void setUp() throws IOException {
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread at once, so work the service hands to them is done
        // when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storing null under the cache file name drops any cache a previous test left in
        // AudioCacheService's static store; the first test relies on this to get a service that
        // has not loaded yet.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, and url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            fetches++;
            respond(exchange, 200, "audio/mpeg", AUDIO);
        });
        // A 404 with a one-byte body and an HTML page sent with status 200: both must end in ERROR
        // and leave no file.
        server.createContext("/gone.mp3", exchange -> respond(exchange, 404, "audio/mpeg", new byte[1]));
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 6000 bytes but sends only 3000 before blocking, so the client stays in the
            // middle of a partial download.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO);
            body.flush();
            firstHalfSent.countDown();
            try {
                // Waits at most 10 seconds; a write that fails after the client has closed is
                // swallowed.
                resume.await(10, TimeUnit.SECONDS);
                body.write(AUDIO);
                exchange.close();
            } catch (InterruptedException | IOException ignored) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded, so an assertion on the whole of heard ignores any other
        // broadcast.
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.CANCELLED"}) {
            filter.addAction(LK + action);
        }
        // Lets broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        startFreshService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Releasing resume lets a stalled /slow.mp3 handler finish instead of waiting out its 10
        // seconds after the test.
        resume.countDown();
        server.stop(0);
    }

    /**
     * Builds and creates a new service instance; setUp calls it, and the first test calls it again
     * for a service with no state in memory.
     */
    private void startFreshService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String url) {
        // Calls onStartCommand directly with start id 1; the action is LK + "AudioCache.action." +
        // the given name, and the URL goes in LK + "extra.FROM_URI".
        service.onStartCommand(new Intent(LK + "AudioCache.action." + action).putExtra(LK + "extra.FROM_URI", url), 0, 1);
        // Delivers the broadcasts and posted work from that command before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs each service that was started, as Android would on its worker thread, and delivers the
    // broadcasts it sent, until no service is left to run.
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService pops one intent per call, and a service run here may start
        // another, so the loop runs until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends android.app.IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.IntentService.class);
            // onHandleIntent is protected, so it is reached by reflection and runs on the test
            // thread instead of a worker thread.
            ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(type, intent).create().get(),
                    "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            // Idling between services makes each one's broadcasts arrive, in order, before the
            // next one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadLandsInTheCacheIsSavedAndLoadsBackInAFreshService() throws Exception {
        String song = url("song.mp3");
        // Setting the file name starts a load of audio_cache.dat, which does not exist yet, so the
        // load run here finds nothing.
        service.setCurrentFilename("audio_cache.dat");
        runStartedServices();
        send("DOWNLOAD", song);
        runStartedServices();
        assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADED"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(song)).toPath()));
        assertTrue(service.isReady(song));
        // The download also saved audio_cache.dat to the app's private files.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Destroying the service and clearing the static cache leaves only the saved file, so the
        // fresh service is not ready until setCurrentFilename loads it back.
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        startFreshService();
        assertFalse(service.isReady(song));
        service.setCurrentFilename("audio_cache.dat");
        runStartedServices();
        assertTrue(service.isReady(song));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(song).state);
    }

    @Test
    public void downloadingAgainAnswersAlreadyInCacheWithoutASecondFetch() throws Exception {
        String song = url("song.mp3");
        send("DOWNLOAD", song);
        runStartedServices();
        // The second request is answered from the cache: no downloader is started and the server
        // sees a single fetch.
        send("DOWNLOAD", song);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, fetches);
        assertTrue(heard.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // nothing is downloading, so no "Downloading" notification stays
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void addressesEndingInTheSameFileNameKeepAFileEach() throws Exception {
        String[] shows = {"show1", "show2"};
        for (String show : shows) {
            // Each show's path returns the show name as its body, so the two files can be told
            // apart by content.
            server.createContext("/" + show + "/", exchange -> respond(exchange, 200, "audio/wav", show.getBytes()));
            send("DOWNLOAD", url(show + "/episode.wav"));
            runStartedServices();
        }
        for (String show : shows) {
            // Both addresses end in episode.wav, yet each file keeps its own show's bytes, so the
            // two URLs map to different paths.
            File file = new File(service.getFilePath(url(show + "/episode.wav")));
            assertTrue(file.getName().endsWith("episode.wav"));
            assertArrayEquals(show.getBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String song = url("song.mp3");
        send("DOWNLOAD", song);
        runStartedServices();
        // DELETE is handled inside onStartCommand, so DELETED is heard without running any started
        // service.
        send("DELETE", song);
        assertTrue(heard.contains("AudioCache.broadcast.DELETED"));
        assertFalse(new File(service.getFilePath(song)).exists());
        assertFalse(service.isReady(song));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInErrorAndKeepNoFile() throws Exception {
        for (String name : new String[] {"gone.mp3", "page.mp3"}) {
            // Cleared on each pass, so each address must produce exactly one ERROR broadcast and
            // nothing else.
            heard.clear();
            send("DOWNLOAD", url(name));
            runStartedServices();
            assertEquals(name, List.of("AudioCache.broadcast.ERROR"), heard);
            assertFalse(new File(service.getFilePath(url(name))).exists());
            // Neither the finished file nor the ".part" file used during the download is left
            // behind.
            assertFalse(new File(service.getFilePath(url(name)) + ".part").exists());
        }
    }

    @Test
    public void cancellingARunningDownloadSendsCancelled() throws Exception {
        String slow = url("slow.mp3");
        send("DOWNLOAD", slow);
        // The DOWNLOAD command queued a start of FileDownloader; that intent is taken here and run
        // by hand.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The download blocks on the stalled stream, so it runs on its own thread while the test
        // cancels.
        Thread download = new Thread(() -> downloader.onHandleIntent(request));
        download.start();
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        // The intent that cancelDownload started goes to the running downloader instance with
        // start id 2, as Android delivers a start to a live service.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Letting the server finish the body allows the blocked read to return, so the download
        // thread can end.
        resume.countDown();
        download.join(10000);
        // Broadcasts sent from the download thread reach the receiver only when the main looper is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
        assertFalse(new File(service.getFilePath(slow) + ".part").exists());
    }

    @Test
    public void missingCacheFilesAreReportedAndTheServiceKeepsWorking() throws Exception {
        // as a screen does when it connects
        service.setCurrentFilename("audio_cache.dat");
        // Asks the cache to merge a file that does not exist; together with the load started
        // above, this gives the three broadcasts asserted below.
        service.mergeAndDelete("Audio552604_cache.dat");
        runStartedServices();
        assertEquals(List.of("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.ERROR",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND"), heard);
        // a merge file found missing is not asked for again
        service.mergeAndDelete("Audio552604_cache.dat");
        // The second merge request starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // After the failures, a normal download still completes.
        send("DOWNLOAD", url("song.mp3"));
        runStartedServices();
        assertTrue(service.isReady(url("song.mp3")));
    }

    @Test
    public void aCacheLoadStoppedWhileReadingSendsCancelled() throws Exception {
        // Writes an empty cache map to audio_cache.dat so the loader has a real file to open.
        new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null).save(app, "audio_cache.dat", new CancelTokenImpl());
        Intent request = new Intent(app, AudioCacheLoader.class).putExtra(LK + "extra.FILENAME", "audio_cache.dat");
        // The subclass calls onDestroy inside openFileInput, so the service is stopped after the
        // load has begun but before any data is read.
        AudioCacheLoader loader = new AudioCacheLoader() {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                onDestroy(); // the service is stopped while its load runs
                return super.openFileInput(name);
            }
        };
        IntentServiceController.of(loader, request).create();
        // The load runs on the test thread, and the only broadcast it sends is CANCELLED.
        ReflectionHelpers.callInstanceMethod(loader, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, request));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("AudioCacheLoader.broadcast.CANCELLED"), heard);
    }
}
