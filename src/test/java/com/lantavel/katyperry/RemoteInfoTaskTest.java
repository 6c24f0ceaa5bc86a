/*
 * Checks that RemoteInfoTask, given a stream URL, reads the status page of the stream's server and
 * parses it into a DownloadResult. The local server answers every path with the status and body
 * last set by fetch, and records the path it was asked for. fetch runs the task, waits for its
 * background part, and then idles the main looper, because the handler's onComplete is delivered
 * there. Pages that fail, or that lack the expected comma-separated figures, must give the shared
 * empty result.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    private HttpServer server;
    /**
     * These three fields are volatile because the test thread writes them and the server's thread
     * reads them.
     */
    private volatile int status;
    private volatile String body;
    private volatile String requestedPath;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestedPath = exchange.getRequestURI().getPath();
                // body is set by fetch before the task runs, so every request sees the values of
                // the current call.
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task on the stream URL as the screen does and returns what its handler gets. */
    private DownloadResult fetch(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        // A one-element array lets the anonymous handler hand its result back to this method,
        // which a captured local variable could not do.
        final DownloadResult[] handed = new DownloadResult[1];
        RemoteInfoTask task = new RemoteInfoTask(new InfoLoadTask.InfoHandler() {
            @Override
            public void onComplete(DownloadResult result) {
                handed[0] = result;
            }
        });
        // The stream path ";stream.mp3" is never asked for: the test expects the task to request
        // /7.html on the same host and port.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // get() waits up to 10 seconds for the background work, but the result reaches the handler
        // only once the main looper is idled below.
        task.execute(stream).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return handed[0];
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        // The figures are read in order: 12 current listeners, 1 online, 30 peak, 100 maximum, 9
        // unique and 128 bitrate. Everything after the sixth comma is the description, with its
        // own commas kept and &amp; decoded to &.
        DownloadResult result = fetch(200,
                "<html><body>12,1,30,100,9,128,Roar &amp; Firework, Live</body></html>");
        assertEquals("/7.html", requestedPath);
        assertEquals(1, result.online);
        assertEquals(12, result.currentListeners);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Roar & Firework, Live", result.getDescription());
    }

    @Test
    public void givesTheEmptyResultWithoutAStatusPage() throws Exception {
        // assertSame requires the one shared empty instance in three cases: a 404, a page without
        // the comma-separated figures, and a non-numeric bitrate field ("x").
        assertSame(DownloadResult.empty(), fetch(404, "not found"));
        assertSame(DownloadResult.empty(),
                fetch(200, "<html><body>Icecast, 2 listeners</body></html>"));
        assertSame(DownloadResult.empty(),
                fetch(200, "<html><body>12,1,30,100,9,x,Song</body></html>"));
    }
}
