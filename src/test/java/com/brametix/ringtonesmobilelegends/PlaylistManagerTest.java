/*
 * Runs each of the six playlist-manager IntentServices through the same parameterized tests. Each
 * manager is wrapped in a subclass whose resources append one podcast-feed entry to every string
 * array. A local HttpServer, started per test, serves that feed. run builds an action intent from
 * name/value extras, handles it synchronously, idles the main looper so local broadcasts arrive,
 * and returns the last broadcast received. The current playlist is static state on the manager's
 * superclass, reached by reflection. Tests set it before SAVE or EXPAND and read it after LOAD or
 * EXPAND.
 */
package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of the six playlist managers, started with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.brametix.ringtonesmobilelegends.";
    /**
     * Extras share one "PlaylistManager.extra." prefix for every manager, while actions and
     * broadcasts use the per-screen prefix().
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Three items, the middle one with no enclosure; EXPAND is expected to keep only the two with
     * enclosures, and the CDATA description with its markup as text.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Cast</title>"
            + "<item><title>Episode 1</title><description><![CDATA[First <b>one</b>]]></description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item>"
            + "</channel></rss>";

    /** The feed entry that the test managers add to their screen's track arrays. */
    static String feedUrl;

    // The managers as their screens start them, with a podcast feed entry added to the arrays.
    public static class M092 extends Audio361092_PlaylistManager {
        /**
         * Every manager subclass routes its resources through withFeed, so its track arrays end
         * with the feed entry.
         */
        @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M094 extends Audio361094_PlaylistManager {
        @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M098 extends Audio361098_PlaylistManager {
        @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M100 extends Audio361100_PlaylistManager {
        @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M103 extends Audio361103_PlaylistManager {
        @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M105 extends Audio361105_PlaylistManager {
        @Override public Resources getResources() { return withFeed(super.getResources()); } }

    @SuppressWarnings("deprecation")
    static Resources withFeed(final Resources base) {
        // The deprecated constructor builds resources over the same assets, metrics and
        // configuration, so only getStringArray differs.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String name = base.getResourceEntryName(id);
                // Copied into a new list so the base array is left as it was.
                List<String> values = new ArrayList<>(Arrays.asList(base.getStringArray(id)));
                values.add(name.endsWith("_files") ? feedUrl : name.endsWith("_types") ? "podcast" : "Feed");
                return values.toArray(new String[0]);
            }
        };
    }

    /**
     * "{0}" names each run after the manager class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {{M092.class}, {M094.class}, {M098.class},
                {M100.class}, {M103.class}, {M105.class}});
    }

    private final Class<? extends IntentService> manager;
    private final String number;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    public PlaylistManagerTest(Class<? extends IntentService> manager) {
        this.manager = manager;
        // The superclass name "Audio361094_PlaylistManager" gives substring(5, 11) = "361094",
        // which is used to build prefixes, keys and array names.
        number = manager.getSuperclass().getSimpleName().substring(5, 11);
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // An intent matches only if all its categories are in the filter, so broadcasts sent with
        // the default category need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Port 0 lets the system choose a free port; feedUrl is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /feed.xml has a handler, so any other path gets the server's not-found response,
        // which the missing-feed test relies on.
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Static, because withFeed is static and reads it whenever a manager asks for its arrays;
        // setUp resets it, so a change made by one test does not carry over.
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String prefix() {
        return PKG + "Audio" + number + ".PlaylistManager.";
    }

    private int array(String kind) {
        // Finds the screen's track arrays by name, e.g. "Audio361094_track_files"; getIdentifier
        // returns 0 if there is no such array.
        return app.getResources().getIdentifier("Audio" + number + "_track_" + kind, "array", app.getPackageName());
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The key's first path segment is the folder a loaded or expanded playlist is expected to
        // report.
        builder.key = "Audio" + number + "/playlist_828296_417767_" + number;
        builder.playlistId = PKG + "Audio" + number;
        return builder.fromResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // invoke(null) works because the current-playlist accessors are static.
        manager.getSuperclass().getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) manager.getSuperclass().getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /** Runs one request, returns the last broadcast it sent. */
    private Intent run(String action, Object... extras) {
        Intent intent = new Intent(prefix() + "action." + action);
        // Extras come in name/value pairs; Long is tested first so 0L stays a long, and any type
        // not listed fails the String cast.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        // handleIntent runs onHandleIntent on the test thread, so the request is finished before
        // the looper is idled.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // received keeps every broadcast of the test, so the last one belongs to this request; it
        // throws if nothing was broadcast.
        return received.get(received.size() - 1);
    }

    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            // One "uri|title;" per track, so two playlists compare equal only with the same tracks
            // in the same order.
            text.append(playlist.getItem(i).uri).append('|').append(playlist.getItem(i).title).append(';');
        }
        return text.toString();
    }

    private void assertBroadcast(String name, String status, Intent intent) {
        assertEquals(prefix() + "broadcast." + name, intent.getAction());
        // A null status skips the STATUS check for broadcasts that are not compared by status.
        if (status != null) assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveThenLoadGivesTheTracksBack() throws Exception {
        Playlist saved = screenPlaylist();
        setCurrent(saved);
        assertBroadcast("PLAYLIST_SAVED", null, run("SAVE", "FILENAME", "p.json"));
        // Cleared so the playlist read back can only have come from the file.
        setCurrent(null);
        // The file just saved is accepted with a max age of 0.
        assertBroadcast("PLAYLIST_LOADED", null, run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 0L));
        Playlist loaded = current();
        assertEquals(tracks(saved), tracks(loaded));
        assertEquals("Audio" + number, loaded.folder);
        assertEquals(saved.id, loaded.id);
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        setCurrent(screenPlaylist());
        run("SAVE", "FILENAME", "p.json");
        // The 20 ms wait makes the saved file older than the 1 ms limit used next, so LOAD reports
        // STALE.
        Thread.sleep(20);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 1L));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run("LOAD", "FILENAME", "none.json", "MAX_AGE_MILLISECS", 0L));
    }

    @Test
    public void expandPutsTheEpisodesInPlaceOfTheFeedAndKeepsTheServiceOnItsTrack() throws Exception {
        // A live AudioService lets the test check that EXPAND replaces the playlist it is playing.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        try {
            Playlist playing = screenPlaylist();
            // Index 1 is an ordinary track, and after the expand the service must still be on it.
            playing.setCurrentIndex(1);
            // Assigned directly, as the service would hold it after playback.
            service.get().playlist = playing;
            // As the screen's expandPlaylist: an empty playlist with the key and id, then EXPAND.
            Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(app);
            // The placeholder carries only the playing playlist's name and id, with no tracks.
            placeholder.key = playing.name;
            placeholder.playlistId = playing.id;
            setCurrent(placeholder.build());
            assertBroadcast("PLAYLIST_EXPANDED", null, run("EXPAND", "FILES_RES_ID", array("files"),
                    "TITLES_RES_ID", array("titles"), "DESCRIPTIONS_RES_ID", array("descriptions"),
                    "TRACK_TYPES_RES_ID", array("types"), "FILENAME", ""));
            Playlist expanded = current();
            // The app's own resources lack the feed entry, so the expanded playlist is the
            // screen's tracks followed by the two feed episodes; the manager's feed entry is
            // replaced by them.
            assertEquals(tracks(playing) + "http://127.0.0.1/e1.mp3|Episode 1;http://127.0.0.1/e2.mp3|Episode 2;",
                    tracks(expanded));
            // The CDATA description is kept as text, with its markup.
            assertEquals("First <b>one</b>", expanded.getItem(2).description);
            assertEquals("Audio" + number, expanded.folder);
            // The service is handed the expanded playlist object itself, not a copy.
            assertSame(expanded, service.get().playlist);
            assertEquals(1, expanded.getCurrentIndex());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void expandOfAMissingFeedIsAnError() throws Exception {
        // Moves the feed to a path with no handler; setUp rebuilds feedUrl for the next test.
        feedUrl = feedUrl.replace("feed.xml", "gone.xml");
        setCurrent(screenPlaylist());
        assertBroadcast("ERROR", "ERROR_EXPANDING", run("EXPAND", "FILES_RES_ID", array("files"),
                "TITLES_RES_ID", array("titles"), "DESCRIPTIONS_RES_ID", array("descriptions"),
                "TRACK_TYPES_RES_ID", array("types")));
    }

    @Test
    public void cancelBeforeALoadOrAnExpandReportsTheCancelOnce() throws Exception {
        setCurrent(screenPlaylist());
        run("SAVE", "FILENAME", "p.json");
        // Clears the SAVE broadcast so only the two cancels are counted.
        received.clear();
        cancelThenHandle(new Intent(prefix() + "action.LOAD").putExtra(EXTRA + "FILENAME", "p.json"));
        cancelThenHandle(new Intent(prefix() + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")));
        // Exactly two broadcasts: each cancel is reported once, and neither LOAD nor EXPAND
        // reports a result afterwards.
        assertEquals(2, received.size());
        assertBroadcast("ERROR", "CANCELLED_LOADING", received.get(0));
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", received.get(1));
    }

    private void cancelThenHandle(Intent request) {
        // The controller is created with the request but has not handled it yet.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, request).create();
        // CANCEL reaches onStartCommand before handleIntent processes the pending request, as when
        // a cancel arrives while a request waits.
        controller.get().onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
