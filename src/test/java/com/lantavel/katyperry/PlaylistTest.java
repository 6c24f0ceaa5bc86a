/*
 * Checks how Playlist.PlaylistExpander turns a web-list entry into the tracks that the list names,
 * and how Playlist.PlaylistLoader treats a damaged saved file. Each test gets a local HTTP server
 * on a free port. Its handler counts down `requested` as soon as a request arrives, then waits on
 * `answer` before it replies. This lets a test act while a fetch is still in flight, so tests that
 * don't need that release `answer` before they build. Only /lists/album.m3u gets a 200 reply with
 * a two-track M3U body; every other path gets 404.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules of expanding a playlist's web lists and of reading a saved playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Reaches zero when the server first receives a request, which is how the cancel test knows
     * the expander's fetch has begun.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds every reply until a test counts it down. The handler's wait is capped at 10 seconds,
     * so a latch that is never released only delays the reply.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;
    private String site;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and site is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            requested.countDown();
            // The list names one track with an #EXTINF title and a path relative to the list,
            // then, after a blank line, one absolute URL with no #EXTINF of its own.
            byte[] body = ("#EXTM3U\n#EXTINF:120,First\nsongs/first.mp3\n\n" + site + "/second.mp3\n")
                    .getBytes("UTF-8");
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            boolean found = exchange.getRequestURI().getPath().equals("/lists/album.m3u");
            // A length of -1 tells HttpServer that a 404 reply has no body, so the empty array
            // written below sends nothing.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? body : new byte[0]);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds a two-entry playlist from four parallel arrays: an asset, and a web list at listPath
     * whose type marks it for expansion.
     */
    private Playlist.PlaylistExpander expander(String listPath) {
        return new Playlist.PlaylistExpander("id", "name").expand(
                new String[] {"intro.wav", site + listPath},
                new String[] {"Intro", "Album"},
                new String[] {"Spoken", "The album"},
                new String[] {"ASSET", "PLAYLIST_URL"});
    }

    @Test
    public void aWebListEntryIsReplacedByTheTracksItNames() {
        answer.countDown();
        List<String> tracks = new ArrayList<>();
        // The expected rows trace the rules. The relative path is resolved against the list's
        // folder, giving site + "/lists/songs/first.mp3". An #EXTINF title replaces the entry's
        // title, and without one the entry's "Album" is kept. Both expanded tracks take the
        // entry's description and become type URL.
        for (AudioItem item : expander("/lists/album.m3u").build().tracks) {
            tracks.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        assertEquals(Arrays.asList("intro.wav|Intro|Spoken|ASSET",
                site + "/lists/songs/first.mp3|First|The album|URL",
                site + "/second.mp3|Album|The album|URL"), tracks);
    }

    @Test
    public void aListThatCannotBeFetchedGivesNoPlaylist() {
        answer.countDown();
        // The 404 for gone.m3u makes build() return null, not a playlist that lacks the web list.
        assertNull(expander("/lists/gone.m3u").build());
    }

    @Test
    public void cancellingWhileAListIsFetchedGivesNoPlaylist() throws Exception {
        Playlist.PlaylistExpander expander = expander("/lists/album.m3u");
        List<Playlist> built = new ArrayList<>();
        // build() blocks while the server holds its reply, so it runs on its own thread and the
        // result is collected in built.
        Thread worker = new Thread(() -> built.add(expander.build()));
        worker.start();
        // When this wait succeeds, the expander's request is known to be at the server, which is
        // holding the reply.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // The reply is released only after cancel(), so the fetch finishes after the cancellation,
        // not before it.
        answer.countDown();
        worker.join(10000);
        // A single null element shows that build() ran to the end and returned no playlist.
        assertEquals(Arrays.asList((Playlist) null), built);
        assertTrue(expander.isCancelled());
    }

    @Test
    public void aFileThatIsNotASavedPlaylistIsAnErrorAndNoException() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            // The file ends after the first key, which makes it malformed JSON.
            out.write("{\"savedAt\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load() is expected to record the failure instead of throwing, and after it getPlaylist
        // returns null.
        loader.load(app, "broken.json");
        assertTrue(loader.hasError());
        assertNull(loader.getPlaylist(app));
    }
}
