/*
 * Runs StreamMetadataTask against a local HTTP server and records every listener callback in
 * results, in the order the calls arrive. run makes the AsyncTask finish synchronously: it drains
 * the background work from a paused executor, then idles the main looper so the callbacks fire.
 * serve gives the task a URL that ends in /stream, while the server answers only at /7.html. The
 * parse test can therefore pass only if the task derives the status page from the stream URL.
 */
package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds StreamMetadata (or null) from onResult and Integer codes from onError.
     */
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        // The field is null when a test never started a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) {
        PausedExecutorService background = new PausedExecutorService();
        // execute now queues doInBackground on this executor instead of AsyncTask's thread pool,
        // so nothing runs until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        task.execute(params);
        // runAll runs the queued doInBackground on the calling thread.
        background.runAll();
        // onPostExecute is posted to the main looper, so the listener calls arrive only when the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the given 7.html body with the given HTTP status; returns a stream URL on it. */
    private String serve(int status, String page) throws Exception {
        // Port 0 lets the system choose a free port, which the returned URL reads back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, and the body is still
            // sent with a 404 status.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private StreamMetadataTask streamTask() {
        return new StreamMetadataTask(new StreamMetadataTask.ResultListener() {
            @Override
            public void onResult(StreamMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String text, int code) {
                results.add(code);
            }
        });
    }

    @Test
    public void streamStatusPageIsParsedIntoItsFigures() throws Exception {
        // The body splits on commas into 3, 1, 10, 100, 5 and 128 for the six figures, and the
        // rest stays whole as the description, so the comma inside "Song, Title" is kept.
        run(streamTask(), serve(200, "<html><body>3,1,10,100,5,128,Song, Title</body></html>"));

        assertEquals(1, results.size());
        StreamMetadata metadata = (StreamMetadata) results.get(0);
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(10, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.totalListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Song, Title", metadata.getDescription());
    }

    @Test
    public void unreadableStatusPageIsReportedWithItsCodeThenNoFigures() throws Exception {
        run(streamTask(), serve(200, "<html><body>Not a status page</body></html>"));
        // A new server is started for each run, so the old one is stopped first to free its port.
        stopServer();
        run(streamTask(), serve(404, "none"));
        stopServer();
        // Nothing listens on the port of a stopped server.
        String unreachable = serve(200, "none");
        stopServer();
        run(streamTask(), unreachable);

        // Each failed run gives two entries, an error code and then a null result, so three runs
        // give six entries with the codes at the even indexes.
        assertEquals(6, results.size());
        assertEquals(StreamMetadataTask.ERROR_BAD_PAGE, results.get(0));
        assertEquals(StreamMetadataTask.ERROR_HTTP, results.get(2));
        assertEquals(StreamMetadataTask.ERROR_NETWORK, results.get(4));
        assertNull(results.get(1));
        assertNull(results.get(3));
        assertNull(results.get(5));
    }
}
