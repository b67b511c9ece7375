/*
 * Hosts a screen activity under Robolectric with the app's services live. AudioService and
 * AudioCacheService are created once, and their binders are returned for the screen's binds.
 * AsyncTasks run on a paused executor. Every service the app starts is taken from the shadow queue
 * and run, or held back when its class is set in hold. settle repeats this until nothing is left,
 * so each user action (click, choose, contextChoose, release) ends with the app idle. The S/M
 * subclasses add the test's extra tracks to every track array. A local HttpServer serves a status
 * page, a one-episode feed and "audio" for other paths, counting hits per path. close undoes all
 * of it, including the static state.
 */
package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric as a screen's host: the real AudioService and AudioCacheService behind its binds,
 * every started service run for real, background tasks run, and a local server for the network.
 */
class ScreenHost {
    /**
     * The prefix ends with a dot, and action names are formed by appending to it.
     */
    static final String PKG = "com.brametix.ringtonesmobilelegends.";
    /** Tracks the test screens and managers add to their screen's arrays: {file, title, type}. */
    static final List<String[]> extra = new ArrayList<>();

    // A screen and its manager with the extra tracks (a remote file, a live stream, a feed, ...).
    public static class S094 extends Audio361094 {
        /**
         * A screen builds its wrapped Resources once and returns the same object after that; the
         * managers build a new one on every call.
         */
        private Resources resources;
        @Override public Resources getResources() {
            return resources != null ? resources : (resources = withExtra(super.getResources())); } }
    public static class M094 extends Audio361094_PlaylistManager {
        @Override public Resources getResources() { return withExtra(super.getResources()); } }
    public static class S105 extends Audio361105 {
        private Resources resources;
        @Override public Resources getResources() {
            return resources != null ? resources : (resources = withExtra(super.getResources())); } }
    public static class M105 extends Audio361105_PlaylistManager {
        @Override public Resources getResources() { return withExtra(super.getResources()); } }
    public static class S103 extends Audio361103 {
        private Resources resources;
        @Override public Resources getResources() {
            return resources != null ? resources : (resources = withExtra(super.getResources())); } }
    public static class M103 extends Audio361103_PlaylistManager {
        @Override public Resources getResources() { return withExtra(super.getResources()); } }
    public static class S098 extends Audio361098 {
        private Resources resources;
        @Override public Resources getResources() {
            return resources != null ? resources : (resources = withExtra(super.getResources())); } }
    public static class M098 extends Audio361098_PlaylistManager {
        @Override public Resources getResources() { return withExtra(super.getResources()); } }
    public static class S100 extends Audio361100 {
        private Resources resources;
        @Override public Resources getResources() {
            return resources != null ? resources : (resources = withExtra(super.getResources())); } }
    public static class M100 extends Audio361100_PlaylistManager {
        @Override public Resources getResources() { return withExtra(super.getResources()); } }

    public static class S092 extends Audio361092 {
        private Resources resources;
        @Override public Resources getResources() {
            return resources != null ? resources : (resources = withExtra(super.getResources())); } }
    public static class M092 extends Audio361092_PlaylistManager {
        @Override public Resources getResources() { return withExtra(super.getResources()); } }

    @SuppressWarnings("deprecation")
    static Resources withExtra(final Resources base) {
        // Only arrays whose name contains "_track_" are extended; the others are returned
        // unchanged.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String name = base.getResourceEntryName(id);
                List<String> values = new ArrayList<>(Arrays.asList(base.getStringArray(id)));
                for (String[] track : name.contains("_track_") ? extra : new ArrayList<String[]>()) {
                    // Column 0 goes to *_files, 2 to *_types and 1 to the rest; e.g. {url, "Song",
                    // "file"} adds url to files, "file" to types, and "Song" to both titles and
                    // descriptions.
                    values.add(track[name.endsWith("_files") ? 0 : name.endsWith("_types") ? 2 : 1]);
                }
                return values.toArray(new String[0]);
            }
        };
        // Framework drawables (a progress spinner) are inflated with the resources' class loader.
        ReflectionHelpers.setField(resources, "mClassLoader", Resources.class.getClassLoader());
        return resources;
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queue here and run only when settle calls runAll.
     */
    final PausedExecutorService background = new PausedExecutorService();
    /**
     * Requests per path; concurrent because the server's handler runs on its own threads.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    final List<Intent> held = new ArrayList<>();
    /** Started services of this class are held, not run. */
    Class<?> hold;
    /** Body of the server's /7.html. */
    volatile String statusPage = "3,1,10,100,5,128,Song";
    final HttpServer server;
    /**
     * Both services exist before any screen does, so every bind during launch finds a binder.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    private final Class<? extends IntentService> manager;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity screen;

    ScreenHost(Class<? extends IntentService> manager) throws Exception {
        this.manager = manager;
        // extra is static, so tracks added by an earlier test are dropped here.
        extra.clear();
        // Every track lasts three seconds; an asset is known by its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Sends AsyncTasks to the paused executor instead of running them at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Any bind to AudioService gets this one service's binder, so the screen and the tests
        // share a single instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        Intent bindCache = new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class);
        // The cache binder is registered for this START intent only.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                cache.get().onBind(bindCache));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context catches every path, so there are no not-found responses here.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // /7.html returns statusPage, /feed.xml a one-item RSS feed whose enclosure points
            // back at this server, and any other path the body "audio".
            byte[] body = (path.equals("/7.html") ? statusPage : path.equals("/feed.xml")
                    ? "<rss version=\"2.0\"><channel><title>Cast</title><item><title>Episode 1</title>"
                    + "<enclosure url=\"" + url("/e1.mp3") + "\"/></item></channel></rss>"
                    : "audio").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    AndromoActivity launch(Class<? extends AndromoActivity> screenClass, Intent intent) {
        // setup takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        settle();
        return screen;
    }

    /** Rotates the screen: the system saves its state and creates it again. */
    void rotate() {
        // With the landscape qualifier, recreate builds the activity for the new orientation,
        // after saving its state.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        settle();
    }

    /** Runs background tasks, the main looper and every started service until all is done. */
    void settle() {
        // Each pass runs queued tasks, idles the main looper and runs at most one started service;
        // it returns only when a pass finds no service and ran no task. For example, a click that
        // starts a manager takes one pass, the AudioService request that the manager's result
        // makes the screen send takes another, and a third finds nothing and returns.
        while (true) {
            int ran = background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                if (ran == 0) {
                    return;
                }
            } else {
                run(intent);
            }
        }
    }

    private void run(Intent intent) {
        // Requests are routed by the component's class name.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Both services are driven through the controllers made at construction, so they keep
            // their state between requests.
            audio.withIntent(intent).startCommand(0, 0);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.withIntent(intent).startCommand(0, 0);
        } else if (hold != null && name.equals(hold.getName())) {
            held.add(intent);
        } else {
            try {
                // Any "_PlaylistManager" request runs the host's own manager subclass, which sees
                // the extra tracks; every request gets a fresh IntentService that is handled and
                // destroyed.
                Class<?> service = name.endsWith("_PlaylistManager") ? manager : Class.forName(name);
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create()
                        .handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                // A started service whose class cannot be found fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass on the main looper (the player, the blink, the seek bar updater). */
    void idleFor(long millis) {
        // Advances the main looper's clock, so delayed work such as track completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        // performClick only posts the screen's requests, and settle carries them out.
        view(id).performClick();
        settle();
    }

    View row(int position) {
        RecyclerView list = view(R.id.recycler);
        // Returns null for a row that is not laid out.
        return list.getLayoutManager().findViewByPosition(position);
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = view(R.id.recycler);
        // Only the rows currently attached to the RecyclerView are read, which are the laid-out
        // ones.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** An item of the options menu the screen inflated into its toolbar. */
    MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    void choose(int menuId) {
        // Calls the screen's handler directly with the toolbar's item, as a menu tap would.
        screen.onOptionsItemSelected(menuItem(menuId));
        settle();
    }

    /** The titles of the row's context menu (a long press). */
    List<String> contextMenu(int position) {
        row(position).performLongClick();
        // The long press is expected to show the context menu as an AlertDialog whose list items
        // are MenuItems.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses the row and chooses the context-menu item with this title. */
    void contextChoose(int position, int titleRes) {
        // Compares with the localized title; fail throws, so a missing item stops the test here.
        int index = contextMenu(position).indexOf(screen.getString(titleRes));
        if (index < 0) {
            fail("no " + screen.getString(titleRes));
        }
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the matching row in that same dialog's list.
        shadowOf(menu.getListView()).performItemClick(index);
        settle();
    }

    /** A context-menu item of a group the screen handles but does not add itself. */
    void contextItem(int group, int position) {
        // A throwaway PopupMenu supplies a MenuItem with this group and the row position as its
        // id, which goes straight to onContextItemSelected.
        screen.onContextItemSelected(new PopupMenu(screen, view(R.id.recycler)).getMenu().add(group, position, 0, ""));
        settle();
    }

    /** The user leaves the screen (it is finished). */
    void leave() {
        // Setting controller to null makes close skip the activity it has already destroyed.
        controller.pause().stop().destroy();
        controller = null;
    }

    /** Runs the held service requests and lets them go on. */
    void release() {
        // hold is cleared first, so the held requests, and any they start, run instead of being
        // held again.
        hold = null;
        // Held requests run in the order they were started.
        for (Intent intent : held) {
            run(intent);
        }
        held.clear();
        settle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void close() {
        // Null after leave(), when the activity has already been torn down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        server.stop(0);
        // Clears the static cache map and the extra tracks so the next test starts without them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        extra.clear();
    }
}
