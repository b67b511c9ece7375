/*
 * Drives AudioCacheService end to end against a local HTTP server. Requests go in through
 * onStartCommand or direct calls. The IntentServices the cache starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader) are taken from the started-service queue and run on the test
 * thread. The main looper is then idled so their results arrive. Outcomes are read from the file
 * system, the cache's items and the broadcasts the receiver collects.
 */
package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String B = "com.brametix.ringtonesmobilelegends";
    /**
     * The bytes that every ordinary path serves, so a test can compare a downloaded file against
     * them.
     */
    private static final byte[] BODY = "OggS placeholder audio".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which link reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.ogg");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.ogg") ? "text/html; charset=utf-8" : "audio/ogg");
            // missing.ogg answers 404, page.ogg claims to be HTML, and slow.ogg declares 100 KiB.
            // Every other path serves BODY with status 200.
            exchange.sendResponseHeaders(path.equals("/missing.ogg") ? 404 : 200, slow ? 100 * 1024 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // slow.ogg trickles 1 KiB every 20 ms, about two seconds in all, which leaves a
                // test time to cancel mid-download.
                for (int i = 0; slow && i < 100; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
                out.write(slow ? new byte[0] : BODY);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        acs = newService();
        IntentFilter filter = new IntentFilter();
        // One receiver hears all five cache outcomes, so every test can search a single list.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(B + ".AudioCache.broadcast." + action);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager is one for the whole run, so every service and receiver leaves it. */
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
    }

    private AudioCacheService newService() {
        // Every controller is kept so tearDown can destroy each service a test created, including
        // the second one in savedCacheLoadsIntoANewService.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private String link(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent sent(String action) {
        for (Intent intent : broadcasts) {
            // Returns the first broadcast with that action, or null when none arrived.
            if (intent.getAction().equals(B + ".AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        do {
            // Intents for other services are taken off the queue and dropped until one for the
            // wanted class comes up.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    private static void idle() {
        // Runs whatever is waiting on the main looper, which is where local broadcasts and
        // AsyncTask results are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The DOWNLOAD intent as Audio361094 sends it to a cache service it has not bound. */
    private void sendDownload(String link, PendingIntent playIntent) {
        Intent cacheIntent = new Intent(B + ".AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        cacheIntent.putExtra(B + ".extra.FROM_URI", link);
        // AUTOPLAY is true exactly when a PendingIntent is passed, and only then is
        // AUTOPLAY_INTENT added.
        cacheIntent.putExtra(B + ".extra.AUTOPLAY", playIntent != null);
        if (playIntent != null) {
            cacheIntent.putExtra(B + ".extra.AUTOPLAY_INTENT", playIntent);
        }
        // The service is called directly with start id 1 rather than through startService.
        acs.onStartCommand(cacheIntent, 0, 1);
    }

    private void download(String name, PendingIntent playIntent) {
        sendDownload(link(name), playIntent);
        // Runs the FileDownloader the cache service started, synchronously with the intent it was
        // given, before idling delivers what it posted.
        Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class)).create().handleIntent();
        idle();
    }

    @Test
    public void downloadKeepsTheFileAndPlaysIt() throws Exception {
        Intent play = new Intent(B + ".audio.action.PLAY", null, app, AudioCacheService.class);
        // The PendingIntent targets PLAY on the cache service, so a finished download should start
        // that intent.
        download("a.ogg", PendingIntent.getService(app, 1, play, 0));

        assertArrayEquals(BODY, Files.readAllBytes(new File(acs.getCachePath(link("a.ogg"))).toPath()));
        CacheItem item = acs.getCacheItem(link("a.ogg"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertNotNull(sent("DOWNLOADED"));
        // The next AudioCacheService start must be the PLAY action, which shows that autoplay
        // fired.
        assertEquals(play.getAction(), nextStarted(AudioCacheService.class).getAction());
    }

    @Test
    public void downloadOfACachedLinkLeavesTheForegroundAndAnOverwriteFetchesItAgain() throws Exception {
        download("a.ogg", null);
        // Asking again for a link already downloaded must broadcast ALREADY_IN_CACHE and leave the
        // foreground state.
        sendDownload(link("a.ogg"), null);
        idle();

        assertNotNull(sent("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(acs).isForegroundStopped());

        File file = new File(acs.getCachePath(link("a.ogg")));
        // The cached file is replaced with other bytes, so finding BODY afterwards proves the link
        // was fetched again rather than kept.
        Files.write(file.toPath(), "old".getBytes());
        acs.download(link("a.ogg"), true, false, null);
        Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class)).create().handleIntent();
        idle();
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesTheFile() {
        download("a.ogg", null);
        String path = acs.getCachePath(link("a.ogg"));
        // With AsyncTask work held in a paused executor, the delete runs only at runAll, and the
        // idle after it delivers its result.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        Intent delete = new Intent(B + ".AudioCache.action.DELETE", null, app, AudioCacheService.class);
        acs.onStartCommand(delete.putExtra(B + ".extra.FROM_URI", link("a.ogg")), 0, 2);
        background.runAll();
        idle();

        assertFalse(new File(path).exists());
        assertEquals(path, sent("DELETED").getStringExtra(B + ".extra.TO_PATH"));
    }

    @Test
    public void missingOrHtmlReplyEndsInError() {
        for (String name : new String[] {"missing.ogg", "page.ogg"}) {
            // Both a 404 and an audio link served as HTML must end in ERROR and leave no file in
            // the cache.
            download(name, null);
            assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(link(name)).state);
            assertFalse(new File(acs.getCachePath(link(name))).exists());
        }
        // sent returns the first ERROR broadcast, so only that broadcast's message is checked.
        assertNotNull(sent("ERROR").getStringExtra(B + ".extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelDuringSlowDownloadEndsCancelled() throws Exception {
        sendDownload(link("slow.ogg"), null);
        // The downloader is created without an intent, so one instance can run the download on a
        // worker thread and later take the cancel request.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Intent request = nextStarted(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Polls for up to 500 rounds of 10 ms until the link shows DOWNLOADING. It idles each
        // round so updates waiting on the main looper reach the cache.
        for (int i = 0; i < 500 && acs.getCacheItem(link("slow.ogg")).state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle();
        }

        acs.cancelDownload(link("slow.ogg"));
        // The request that cancelDownload started goes to the same downloader instance, whose
        // worker is still inside onHandleIntent.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Waits at most 10 seconds for the worker to stop before idling lets its final state reach
        // the cache.
        worker.join(10000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(link("slow.ogg")).state);
        assertFalse(new File(acs.getCachePath(link("slow.ogg"))).exists());
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        // Three different fields across two links, so the comparison after loading covers the
        // state, the saved flag and the progress.
        acs.setStatus("http://host/a.ogg", CacheItem.CacheState.QUEUED);
        acs.setSaved("http://host/b.ogg", true);
        acs.setProgress("http://host/b.ogg", 7);
        Intent save = new Intent(B + ".AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        acs.onStartCommand(save.putExtra(B + ".extra.FILENAME", "saved_cache.dat"), 0, 1);
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().handleIntent();
        idle();
        assertNotNull(sent("SAVED"));
        AudioCacheService.putCacheMap("saved_cache.dat", null);

        // A second, new service does the loading and is then compared with the first field by
        // field.
        AudioCacheService other = newService();
        Intent load = new Intent(B + ".AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        other.onStartCommand(load.putExtra(B + ".extra.FILENAME", "saved_cache.dat"), 0, 1);
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        idle();

        for (String link : new String[] {"http://host/a.ogg", "http://host/b.ogg"}) {
            CacheItem was = acs.getCacheItem(link);
            CacheItem is = other.getCacheItem(link);
            assertTrue(other.isTracked(link));
            assertEquals(was.state, is.state);
            assertEquals(was.saved, is.saved);
            assertEquals(was.progress, is.progress);
        }
    }

    @Test
    public void prefetchMergesAnotherCacheFileAndDeletesIt() throws Exception {
        // A cache file like one a screen writes, holding b.ogg as DOWNLOADED, while the service
        // itself tracks only a.ogg.
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setState("http://host/b.ogg", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio361094_cache.dat", screenCache);
        acs.setStatus("http://host/a.ogg", CacheItem.CacheState.QUEUED);
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        acs.prefetch("Audio361094_cache.dat");
        // The loader runs and its result is delivered before the paused AsyncTask work runs, and a
        // last idle delivers that work's result.
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        idle();
        background.runAll();
        idle();

        // Both links being tracked shows the file was merged into the service's items rather than
        // replacing them; the file itself must be gone afterwards.
        assertTrue(acs.isTracked("http://host/a.ogg"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getCacheItem("http://host/b.ogg").state);
        assertFalse(app.getFileStreamPath("Audio361094_cache.dat").exists());
    }
}
