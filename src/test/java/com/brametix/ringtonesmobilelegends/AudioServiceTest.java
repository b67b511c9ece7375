/*
 * Drives AudioService the way a screen does and checks what it broadcasts. setUp creates the
 * service and binds it with a START intent carrying PLAYER_TYPE, then takes the service instance
 * out of the returned binder. It also registers a local receiver that records each state, title,
 * position and error broadcast as a "NAME:value" string. Each test sets a playlist and sends
 * actions through send or run, which start a command, drain the main looper and return only that
 * request's broadcasts. The tests compare those broadcasts, the service's getters and the shadow
 * MediaPlayer's data source. Every track reports one second, so playOut can run a track to its
 * end.
 */
package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService bound and driven with the intents the screens send, on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The prefix ends with a dot, and action, extra and broadcast names are formed by appending to
     * it.
     */
    private static final String PKG = "com.brametix.ringtonesmobilelegends.";
    /**
     * A remote track's uri; the tests only compare it with the player's data source.
     */
    private static final String URL = "http://127.0.0.1/tone.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper; run and playOut clear it first, so each returns
     * only the broadcasts of its own request.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every track lasts one second and is prepared at once; an asset is known by its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Asset tracks become data sources named "asset@<offset>", so a test can rebuild the
        // expected source from openFd(...).getStartOffset().
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        // An intent matches only if all its categories are in the filter, so broadcasts sent with
        // the default category need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips PKG plus "broadcast." (10 characters), turning "...broadcast.ERROR" into
                // "ERROR".
                String name = intent.getAction().substring(PKG.length() + 10);
                // Picks the one extra each broadcast carries: STATE, ERROR_MESSAGE, SEEK_POSITION,
                // or NOW_PLAYING_TEXT for the title change; a broadcast without extras would throw
                // here.
                Object value = intent.getExtras().get(PKG + "extra." + (name.equals("STATE_CHANGED") ? "STATE"
                        : name.equals("ERROR") ? "ERROR_MESSAGE" : name.equals("POSITION_CHANGED") ? "SEEK_POSITION"
                        : "NOW_PLAYING_TEXT"));
                // Gives entries such as "STATE_CHANGED:Playing", the form the assertions compare
                // against.
                events.add(name + ":" + value);
            }
        }, filter);
        // As a screen binds it: START with PLAYER_TYPE, then the service from the binder.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(PKG + "audio.action.START", null, app, AudioService.class)
                .putExtra(PKG + "extra.PLAYER_TYPE", 0);
        // The binder is a ServiceBinder whose serviceRef yields the AudioService; the tests then
        // call its methods and read its fields directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Destroying the service after each test keeps its player and foreground state out of the
        // next test.
        controller.destroy();
    }

    /**
     * With null the tracks come from the Audio361094 screen's resource arrays; otherwise each file
     * gets title "Lost", an empty description and type "file" (the tests pass one file).
     */
    private Playlist screenPlaylist(String[] files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The playlist id is the screen's class name, which the notification's intent opens
        // (checked in the first test).
        builder.key = "Audio361094/playlist_828296_417767_361094";
        builder.playlistId = PKG + "Audio361094";
        if (files != null) {
            return builder.addTracks(files, new String[] {"Lost"}, new String[] {""}, new String[] {"file"}).build();
        }
        return builder.fromResources(app, R.array.Audio361094_track_files, R.array.Audio361094_track_titles,
                R.array.Audio361094_track_descriptions, R.array.Audio361094_track_types).build();
    }

    /** Starts the service with the action, as a screen's startService does; returns the broadcasts. */
    private List<String> send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends a bare action, as pause, next, previous and stop do; otherwise
        // the track and player type go with it.
        if (trackIndex >= 0) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex).putExtra(PKG + "extra.PLAYER_TYPE", 0);
        }
        return run(intent);
    }

    private List<String> run(Intent intent) {
        events.clear();
        controller.withIntent(intent).startCommand(0, 1);
        // Local broadcasts are posted to the main looper, so they are delivered only when it
        // idles; without this the list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied so the next clear of events does not empty the returned list.
        return new ArrayList<>(events);
    }

    private List<String> playOut() {
        events.clear();
        // 1100 ms is just past the 1000 ms track, so exactly one completion is handled per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return new ArrayList<>(events);
    }

    private DataSource source() {
        // Reads the service's current MediaPlayer through its shadow.
        return shadowOf(service.player).getDataSource();
    }

    private static List<String> started(String title) {
        // The broadcasts of starting a track: Preparing, then the title, then Playing.
        return Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:" + title, "STATE_CHANGED:Playing");
    }

    @Test
    public void playsTheScreensTracksAndFollowsItsControls() throws Exception {
        service.setPlaylist(screenPlaylist(null));
        // Index 1 of the screen's arrays is "Marksman Shot", stored as the asset ringtone_2.wav.
        assertEquals(started("Marksman Shot"), send(service.getPlayAction(), 1));
        long offset = app.getAssets().openFd("Audio361094/ringtone_2.wav").getStartOffset();
        assertEquals(DataSource.toDataSource("asset@" + offset), source());
        assertTrue(service.isPlaying() && service.isActive() && service.hasCurrentTrack());
        // 1000 comes from the media info provider in setUp.
        assertEquals(1000, service.getDuration());
        // While it plays it is in the foreground; its notification opens the playlist's screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's PendingIntent keeps the intent it will send, which names the screen
        // to open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PKG + "Audio361094", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), send(service.getPauseAction(), -1));
        assertTrue(service.isPaused() && !service.isActive());
        // Pausing leaves the foreground; playing puts the service back.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Playing the paused track again only resumes it: one Playing broadcast, with no Preparing
        // or title.
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), send(service.getPlayAction(), 1));
        // previous from index 1 goes to index 0, "Mage Chime", and prepares it anew.
        assertEquals(started("Mage Chime"), send(service.previousAction(), -1));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(started("Marksman Shot"), send(service.getNextAction(), -1));
        assertEquals("ringtone_2.wav", service.getCurrentItem().uri);
        // Stop clears the current track, so the position becomes -1.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), send(service.getStopAction(), -1));
        assertTrue(service.isStopped() && !service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionMovesOnAsTheRepeatModeSays() {
        service.setPlaylist(screenPlaylist(null));
        // With OFF, the end of index 1 stops playback; index 1 is the last track, since ALL_TRACKS
        // below wraps from it to 0.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), playOut());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // ALL_TRACKS wraps from the last track to index 0 and starts it.
        assertEquals(started("Mage Chime"), playOut());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // ONE_TRACK starts the same track again when it ends, so the index stays 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(started("Mage Chime"), playOut());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void seekToAndTheStartOffsetMoveThePosition() {
        service.setPlaylist(screenPlaylist(null));
        // startPosition is applied when the track starts and then reset to 0.
        service.startPosition = 300;
        send(service.getPlayAction(), 0);
        assertEquals(300, service.getPosition());
        assertEquals(0, service.startPosition);
        events.clear();
        // seekTo reports the new position through a POSITION_CHANGED broadcast, delivered when the
        // looper idles.
        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, service.getPosition());
        assertEquals(Arrays.asList("POSITION_CHANGED:600"), events);
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesAnError() {
        // missing.wav is not among the assets, so the service stops and reports an error naming
        // the track's title.
        service.setPlaylist(screenPlaylist(new String[] {"missing.wav"}));
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Lost"),
                send(service.getPlayAction(), 0));
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteTrackPlaysByItsUrlUnlessTheCacheHoldsItsFile() throws Exception {
        service.setPlaylist(screenPlaylist(new String[] {URL}));
        // With no cached file, the player is given the URL and the service counts as streaming.
        send(service.getPlayAction(), 0);
        assertEquals(DataSource.toDataSource(URL), source());
        assertTrue(service.isStreaming());
        // The shared cache index (the screens' setCurrentFile) has the link's downloaded file.
        AudioCacheMap.directory = app.getFilesDir().getPath();
        AudioCacheMap cache = new AudioCacheMap(null);
        File file = new File(cache.buildPath(URL));
        // createNewFile returns false if the file already exists, so this also checks the cache
        // path starts out empty.
        assertTrue(file.createNewFile());
        cache.setPath(URL, file.getPath());
        // The service looks the URL up in this shared map; the finally block removes it so later
        // tests see no cached files.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            // The same play request now resolves the URL to the local file, and the service no
            // longer counts as streaming.
            send(service.getPlayAction(), 0);
            assertEquals(DataSource.toDataSource(file.getPath()), source());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void playWithALoadIntentPlaysTheLoadedPlaylist() throws Exception {
        // A download-and-play request, built as Audio361094 builds it, reaches a service with no playlist.
        new Playlist.PlaylistLoader(screenPlaylist(null)).write(app, "Audio361094_playlist.json");
        Intent load = Audio361094_PlaylistManager.createLoadIntent(app, "Audio361094_playlist.json");
        // The PLAY intent carries a PendingIntent for the manager's load request, since the
        // service has no playlist to play from.
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 1).putExtra(PKG + "extra.PLAYER_TYPE", 0)
                .putExtra(PKG + "extra.PLAYLIST_ID", PKG + "Audio361094")
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio361094_PlaylistManager.getActionPrefix())
                .putExtra(PKG + "extra.TITLE", "Marksman Shot")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // Nothing is broadcast yet; the service sends the pending load intent instead of playing.
        assertEquals(Arrays.asList(), run(play));
        // The fired PendingIntent appears as a started service whose action matches the load
        // intent.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        events.clear();
        // Running the manager loads the file and hands the playlist to the service, which then
        // starts track 1.
        Robolectric.buildIntentService(Audio361094_PlaylistManager.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(started("Marksman Shot"), events);
        // The service now holds the loaded playlist under the screen's id, positioned on the
        // requested track.
        assertEquals(PKG + "Audio361094", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
