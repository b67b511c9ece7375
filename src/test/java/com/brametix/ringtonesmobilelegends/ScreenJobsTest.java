/*
 * Runs one set of user-level checks against each of six playlist screens under Robolectric. Each
 * parameter row names a screen class, a test subclass and a manager service, and every test builds
 * a fresh ScreenHost around that manager before launching a screen. Expected values come from the
 * screen's own resources, found by the screen's simple name plus a suffix, so one test body fits
 * all six screens. Tests that need more rows add them to the static ScreenHost.extra list before
 * launching the subclass. A few tests branch on the screen class where the screens are expected to
 * differ.
 */
package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The jobs of a playlist screen, driven as a user would, with Robolectric as the host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /** Each screen, its test subclass with extra tracks, and its manager with the same tracks. */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is passed to the constructor in this order, and the first element labels the
        // run in test reports.
        return Arrays.asList(new Object[][] {
                {Audio361092.class, ScreenHost.S092.class, ScreenHost.M092.class},
                {Audio361094.class, ScreenHost.S094.class, ScreenHost.M094.class},
                {Audio361098.class, ScreenHost.S098.class, ScreenHost.M098.class},
                {Audio361100.class, ScreenHost.S100.class, ScreenHost.M100.class},
                {Audio361103.class, ScreenHost.S103.class, ScreenHost.M103.class},
                {Audio361105.class, ScreenHost.S105.class, ScreenHost.M105.class}});
    }

    /**
     * Its simple name prefixes every resource lookup, so its titles and track arrays supply the
     * expected values even when the subclass is the one launched.
     */
    private final Class<? extends AndromoActivity> screenClass;
    /**
     * Launched instead of screenClass whenever a test has added rows with extra(), because those
     * rows appear only on this subclass.
     */
    private final Class<? extends AndromoActivity> testScreen;
    /**
     * Given to the host at setup; tests that expect the playlist to arrive late put its superclass
     * in host.hold.
     */
    private final Class<? extends IntentService> manager;
    private ScreenHost host;

    public ScreenJobsTest(Class<? extends AndromoActivity> screenClass, Class<? extends AndromoActivity> testScreen,
                          Class<? extends IntentService> manager) {
        this.screenClass = screenClass;
        this.testScreen = testScreen;
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // A new host per test, built around this row's manager, so no test sees screens launched
        // by another.
        host = new ScreenHost(manager);
    }

    @After
    public void tearDown() {
        // Runs even when the test failed, since JUnit always calls @After methods.
        host.close();
    }

    /** The screen's own resource, by name. */
    private int res(String suffix, String type) {
        // The resource name is the screen's simple name plus the suffix; for Audio361092, suffix
        // _track_files and type array, it looks up Audio361092_track_files. getIdentifier gives 0
        // when no such resource exists, and the caller's lookup then fails.
        return host.app.getResources().getIdentifier(screenClass.getSimpleName() + suffix, type, host.app.getPackageName());
    }

    private String[] tracks(String kind) {
        // The tests use kinds files, titles and descriptions and index them together, so entry i
        // of each array is expected to describe row i.
        return host.app.getResources().getStringArray(res("_track_" + kind, "array"));
    }

    private String string(int id, Object... args) {
        return host.app.getString(id, args);
    }

    private AudioService service() {
        // Read on every call rather than kept in a field, because several tests leave and relaunch
        // the screen between checks.
        return host.audio.get();
    }

    /** Adds a track to the test screen's arrays; returns its row. */
    private int extra(String file, String title, String type) {
        // The list is static and shared, so tracks must be added before launch(testScreen) for
        // their rows to appear.
        ScreenHost.extra.add(new String[] {file, title, type});
        // New rows follow the screen's own rows and any extras already added: with 3 own files and
        // this as the first extra, size is 1 and the row is 3 + 1 - 1 = 3.
        return tracks("files").length + ScreenHost.extra.size() - 1;
    }

    private static String text(View parent, int id) {
        // The cast is unchecked, so the id must name a TextView inside parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The latest dialog, which must be showing. */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails here rather than handing back a dismissed dialog left over from an earlier step.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void allowSettingSounds() {
        // Grants storage access and marks storage mounted; tests that set a sound call this before
        // launching.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static String sent(Intent intent) {
        // A wrong action or type fails here instead of letting a null text be compared later.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The toolbar title comes from <Screen>_activity_title, and the rows, in order, match
     * <Screen>_track_titles.
     */
    @Test
    public void opensWithItsTitleAndRows() {
        host.launch(screenClass, null);
        assertEquals(host.app.getString(res("_activity_title", "string")),
                ((Toolbar) host.view(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList(tracks("titles")), host.rowTitles());
    }

    /**
     * Row 1 is tapped rather than row 0, so the checks show that the tapped row plays and not
     * simply the first one.
     */
    @Test
    public void tappingARowPlaysItAndShowsItsTitleAndTimes() {
        host.launch(screenClass, null);
        host.row(1).performClick();
        host.settle();
        assertTrue(service().isPlaying());
        assertEquals(tracks("files")[1], service().getCurrentItem().uri);
        assertEquals(tracks("titles")[1], host.text(R.id.track_title));
        assertEquals("0:00", host.text(R.id.time_current));
        // Three seconds, the same length that gives the seek bar its maximum of 3000.
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals(View.VISIBLE, host.view(R.id.pause).getVisibility());
        assertEquals(View.GONE, host.view(R.id.play).getVisibility());
        // The row status is read only after 100 ms of idle time. At that point row 1 shows the
        // playing label and row 0's status stays hidden.
        host.idleFor(100);
        assertEquals(string(R.string.playlist_row_current, "Playing"), text(host.row(1), R.id.row_status));
        assertEquals(View.GONE, host.row(0).findViewById(R.id.row_status).getVisibility());
    }

    /**
     * Play with nothing chosen starts the first file. Next and prev then move one row in each
     * direction.
     */
    @Test
    public void playPausePreviousAndNextButtons() {
        host.launch(screenClass, null);
        host.click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(tracks("files")[0], service().getCurrentItem().uri);
        host.click(R.id.pause);
        assertTrue(service().isPaused());
        host.click(R.id.next);
        assertTrue(service().isPlaying());
        assertEquals(tracks("files")[1], service().getCurrentItem().uri);
        host.click(R.id.prev);
        assertEquals(tracks("files")[0], service().getCurrentItem().uri);
    }

    /**
     * After stop, the play button is visible again, the same state as before playback began.
     */
    @Test
    public void stopFromTheOptionsMenu() {
        host.launch(screenClass, null);
        host.click(R.id.play);
        host.choose(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());
    }

    /**
     * The bar's maximum is the track length in ms. After 1000 ms its progress is at least 1000 and
     * at most the player's position. A drag to 2500 shows 0:02 because the seconds are cut off,
     * not rounded.
     */
    @Test
    public void seekBarFollowsPlaybackAndSeeksWhenDragged() {
        host.launch(screenClass, null);
        host.click(R.id.play);
        SeekBar bar = host.view(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        host.idleFor(1000);
        assertTrue(bar.getProgress() >= 1000 && bar.getProgress() <= service().getPosition());
        assertEquals("0:01", host.text(R.id.time_current));
        // Calls the listener directly with fromUser set to true, as a real drag does; calling
        // setProgress from code would pass false.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        host.settle();
        assertEquals(2500, service().getPosition());
        assertEquals("0:02", host.text(R.id.time_current));
    }

    /**
     * The time hides right after pause and then toggles every 500 ms: hidden at 0, shown at 500,
     * hidden at 1000. Pressing play again leaves it visible.
     */
    @Test
    public void currentTimeBlinksWhilePaused() {
        host.launch(screenClass, null);
        host.click(R.id.play);
        host.click(R.id.pause);
        View time = host.view(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        host.idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.click(R.id.play);
        host.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * The indicator turns shuffle on, then off, each with its toast. After the submenu choice, the
     * latest toast is still expected to be the off message. The checked submenu item and the
     * SHUFFLE mode survive leaving and relaunching.
     */
    @Test
    public void shuffleButtonAndSubmenuAreKeptAcrossLaunches() {
        host.launch(screenClass, null);
        host.click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ScreenHost.toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        host.click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), ScreenHost.toast());
        host.choose(R.id.shuffle_mode_on);
        assertEquals(string(R.string.audio_shuffle_is_off), ScreenHost.toast());
        host.leave();
        host.launch(screenClass, null);
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    /**
     * Starting from the launch state, three taps step through ONE_TRACK, ALL_TRACKS and OFF. Each
     * toast and mode is read right after its tap, so the lists pair up by index.
     */
    @Test
    public void repeatButtonCyclesAndSubmenuAreKeptAcrossLaunches() {
        host.launch(screenClass, null);
        List<String> toasts = new ArrayList<>();
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            host.click(R.id.indicator_repeat);
            toasts.add(ScreenHost.toast());
            modes.add(service().getRepeatMode());
        }
        assertEquals(Arrays.asList(string(R.string.repeating_current_song), string(R.string.repeating_all_songs),
                string(R.string.repeat_is_off)), toasts);
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF), modes);
        // The submenu choice, not the button cycle, sets the mode that must survive the relaunch.
        host.choose(R.id.repeat_mode_all);
        host.leave();
        host.launch(screenClass, null);
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    /**
     * With nothing playing, the menu share names the first title, and a row share names its own
     * row. After next and play, the current track is row 1, so the menu share names it.
     */
    @Test
    public void shareFromTheOptionsMenuAndFromARow() {
        host.launch(screenClass, null);
        // Kept once because started intents queue on this activity, and each
        // getNextStartedActivity call takes the oldest one.
        ShadowActivity activity = shadowOf(host.screen);
        host.choose(R.id.share);
        assertEquals(string(R.string.listening_to, tracks("titles")[0]), sent(activity.getNextStartedActivity()));
        host.contextChoose(1, R.string.audio_context_menu_share);
        assertEquals(string(R.string.listening_to, tracks("titles")[1]), sent(activity.getNextStartedActivity()));
        host.click(R.id.next);
        host.click(R.id.play);
        host.choose(R.id.share);
        assertEquals(string(R.string.listening_to, tracks("titles")[1]), sent(activity.getNextStartedActivity()));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        host.launch(screenClass, null);
        host.choose(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ScreenHost.toast());
    }

    /**
     * The feed row expands into its episode, so the rows are the screen's titles followed by
     * Episode 1. Refresh shows its action view until the manager finishes, and the feed is fetched
     * twice in all, at launch and on refresh.
     */
    @Test
    public void refreshExpandsTheFeedThroughTheManagerAndStopsTheSpinner() {
        extra(host.url("/feed.xml"), "Feed", "podcast");
        host.launch(testScreen, null);
        List<String> titles = new ArrayList<>(Arrays.asList(tracks("titles")));
        titles.add("Episode 1");
        assertEquals(titles, host.rowTitles());
        MenuItem refresh = host.menuItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        host.screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The host counts requests per path, which is how the second fetch is seen.
        assertEquals(2, (int) host.hits.get("/feed.xml"));
    }

    /**
     * The manager's superclass is held before launch, so no playlist is ready when prev is tapped,
     * and the toast reports that. After release, items 3 and 4 are asked for on row 99, which is
     * past the last row, and each gives the could-not-get toast.
     */
    @Test
    public void harmlessMistakesGiveTheirToast() {
        allowSettingSounds();
        extra(host.url("/feed.xml"), "Feed", "podcast");
        host.hold = manager.getSuperclass();
        host.launch(testScreen, null);
        host.click(R.id.prev);
        assertEquals(string(R.string.error_no_playlist), ScreenHost.toast());
        host.release();
        host.contextItem(3, 99);
        assertEquals(string(R.string.error_could_not_get_selected_item), ScreenHost.toast());
        // Clears the first toast so that the second check cannot pass on a leftover.
        ShadowToast.reset();
        host.contextItem(4, 99);
        assertEquals(string(R.string.error_could_not_get_selected_item), ScreenHost.toast());
    }

    /**
     * A cache map saved under audio_cache.dat marks the remote link PLAYING before launch. Once
     * the screen is up, the mark reads STOPPED and the row shows no status.
     */
    @Test
    public void aStalePlayingMarkInTheCacheBecomesStoppedWhenTheCacheServiceConnects() {
        String link = host.url("/tone.mp3");
        int row = extra(link, "Remote", "file");
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setState(link, CacheItem.CacheState.PLAYING);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        host.launch(testScreen, null);
        host.idleFor(100);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getState(link));
        assertEquals(View.GONE, host.row(row).findViewById(R.id.row_status).getVisibility());
    }

    /**
     * The drawer's six entries follow activity_000_classes, each shown with its class's
     * <SimpleName>_activity_title string, and clicking entry 2 starts that class.
     */
    @Test
    public void drawerListsTheSixScreensAndOpensTheChosenOne() {
        host.launch(screenClass, null);
        ((DrawerLayout) host.view(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ListView list = host.view(R.id.drawer_list);
        String[] classes = host.app.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            // Strips the package. lastIndexOf returns -1 when there is no dot, so adding 1 keeps
            // the whole name.
            String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            assertEquals(host.app.getString(host.app.getResources().getIdentifier(name + "_activity_title",
                    "string", host.app.getPackageName())), list.getAdapter().getItem(i).toString());
        }
        shadowOf(list).performItemClick(2);
        assertEquals(classes[2], shadowOf(host.screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The AutoPlayTrack extra is a row index, so 1 plays the second file as soon as the service is
     * bound.
     */
    @Test
    public void autoPlayTrackPlaysThatTrackOnceBound() {
        host.launch(screenClass, new Intent(host.app, screenClass).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals(tracks("files")[1], service().getCurrentItem().uri);
    }

    @Test
    public void autoPlayTrackOfAnArrivingPlaylistFollowsTheScreensGate() {
        extra(host.url("/feed.xml"), "Feed", "podcast");
        // Each launch copies this base intent, so the two AutoPlayTrack values never land on the
        // same intent.
        Intent intent = new Intent(host.app, testScreen);
        host.launch(testScreen, new Intent(intent).putExtra("AutoPlayTrack", 1));
        // Every screen plays the request on a stopped player.
        assertTrue(service().isPlaying());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        // The second launch finds track 1 still playing, which is the case where the screens
        // differ.
        host.leave();
        host.launch(testScreen, new Intent(intent).putExtra("AutoPlayTrack", 2));
        // Audio361098 and 100 play it over a track in progress; the others leave that track alone.
        boolean activeGate = Arrays.asList(Audio361098.class, Audio361100.class).contains(screenClass);
        assertTrue(service().isPlaying());
        assertEquals(activeGate ? 2 : 1, service().getPlaylist().getCurrentIndex());
    }

    /**
     * Twenty filler rows, all pointing at the first file, make the list long enough to scroll row
     * 10 to the top.
     */
    @Test
    public void rotationKeepsTheListPositionAndTrackInfoDialogAndARelaunchThePosition() {
        for (int i = 0; i < 20; i++) {
            extra(tracks("files")[0], "Filler " + i, "file");
        }
        host.launch(testScreen, null);
        list().scrollToPositionWithOffset(10, 0);
        host.idleFor(100);
        // The dialog is opened before rotating, so the check after rotation shows it came back
        // with the same row.
        host.contextChoose(10, R.string.audio_context_menu_track_info);
        host.rotate();
        host.idleFor(100);
        assertEquals(10, list().findFirstCompletelyVisibleItemPosition());
        // Row 10 is filler number 10 minus the screen's own track count; with 3 own tracks it is
        // Filler 7.
        assertEquals("Filler " + (10 - tracks("files").length), text(dialog().getWindow().getDecorView(), R.id.title_text));
        host.leave();
        // A full leave and relaunch, not just a rotation, must also restore row 10 at the top.
        host.launch(testScreen, null);
        host.idleFor(100);
        assertEquals(10, list().findFirstCompletelyVisibleItemPosition());
    }

    /**
     * The cast assumes the recycler uses a LinearLayoutManager, which the position checks need.
     */
    private LinearLayoutManager list() {
        return (LinearLayoutManager) ((RecyclerView) host.view(R.id.recycler)).getLayoutManager();
    }

    /**
     * On the remote row, item 12 leaves the cached file on disk, 19 removes it, and 11 brings it
     * back and plays it from the cache instead of streaming. With FileDownloader held, items 12
     * and 13 each leave an intent in host.held.
     */
    @Test
    public void contextGroupsDownloadPlayCancelAndDeleteThroughTheCacheService() {
        String link = host.url("/tone.mp3");
        int row = extra(link, "Remote", "file");
        host.launch(testScreen, null);
        AudioCacheService cache = host.cache.get();
        host.contextItem(12, row);
        // The expected file location comes from the cache service's own path for the link.
        File file = new File(cache.getCachePath(link));
        assertTrue(file.exists());
        host.contextItem(19, row);
        assertFalse(file.exists());
        host.contextItem(11, row);
        assertTrue(file.exists());
        assertTrue(service().isPlaying());
        assertEquals(link, service().getCurrentItem().uri);
        assertFalse(service().isStreaming());
        host.contextItem(19, row);
        host.hold = FileDownloader.class;
        host.contextItem(12, row);
        host.contextItem(13, row);
        // Index 1 is the second held intent, the one sent by item 13: a cancel for the same link.
        assertEquals(ScreenHost.PKG + "FileDownloader.action.CANCEL", host.held.get(1).getAction());
        assertEquals(link, host.held.get(1).getStringExtra(ScreenHost.PKG + "extra.FROM_URI"));
    }

    /**
     * On row 1, item 14 starts playback, 16 pauses, 15 resumes, 18 after a second of play brings
     * the position back to 0, and 17 stops.
     */
    @Test
    public void contextGroupsPlayPauseResetAndStopThroughTheAudioService() {
        host.launch(screenClass, null);
        host.contextItem(14, 1);
        assertTrue(service().isPlaying());
        assertEquals(tracks("files")[1], service().getCurrentItem().uri);
        host.contextItem(16, 1);
        assertTrue(service().isPaused());
        host.contextItem(15, 1);
        assertTrue(service().isPlaying());
        host.idleFor(1000);
        host.contextItem(18, 1);
        assertEquals(0, service().getPosition());
        host.contextItem(17, 1);
        assertTrue(service().isStopped());
    }

    /**
     * The same three tags are registered for whichever source a test passes, so every track-info
     * check expects Artist and Album in the middle fields.
     */
    private static void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    /** Chooses "Track info" on the row; returns the dialog's texts, "" for a hidden view. */
    private String trackInfo(int row) {
        host.contextChoose(row, R.string.audio_context_menu_track_info);
        return shownTrackInfo();
    }

    /**
     * Joins the five fields with a bar, in the order title, artist, album, year, description. A
     * field that is not visible counts as empty, so a track with only a title and a description
     * gives Lost||||Lost.
     */
    private String shownTrackInfo() {
        Dialog dialog = dialog();
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // The bar is added only before the second and later fields, so five fields always give
            // four bars.
            texts.append(texts.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "");
        }
        return texts.toString();
    }

    /**
     * The tags are registered under an asset@ source built from the start offset of row 1's file
     * in the screen's asset folder. The dialog is then expected to show them between the title and
     * the description.
     */
    @Test
    public void anAssetTrackShowsTheTagsTheDeviceReports() throws Exception {
        try (AssetFileDescriptor file = host.app.getAssets().openFd(screenClass.getSimpleName() + "/" + tracks("files")[1])) {
            tags(DataSource.toDataSource("asset@" + file.getStartOffset()));
        }
        host.launch(screenClass, null);
        assertEquals(tracks("titles")[1] + "|Artist|Album|2020|" + tracks("descriptions")[1], trackInfo(1));
    }

    /**
     * Track info is chosen on row 1, then the playlist is held and the screen rotated. The wait
     * dialog is shown again by hand, and after release all five fields must still appear.
     */
    @Test
    public void aRotationWhileTheTagsAreReadAndTheFeedPlaylistLoadsStillShowsThem() throws Exception {
        try (AssetFileDescriptor file = host.app.getAssets().openFd(screenClass.getSimpleName() + "/" + tracks("files")[1])) {
            tags(DataSource.toDataSource("asset@" + file.getStartOffset()));
        }
        extra(host.url("/feed.xml"), "Feed", "podcast");
        host.launch(testScreen, null);
        // Finds the item by its text, so the index follows whatever order the menu has on this
        // screen.
        int item = host.contextMenu(1).indexOf(string(R.string.audio_context_menu_track_info));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(item);
        host.hold = manager.getSuperclass();
        host.rotate();
        // The wait dialog as the system puts it back on the new screen, before the playlist comes.
        host.screen.showDialog(3);
        host.release();
        assertEquals(tracks("titles")[1] + "|Artist|Album|2020|" + tracks("descriptions")[1], shownTrackInfo());
    }

    /**
     * Tags are registered for the URL with no headers. Track info first shows a wait dialog, and
     * cancelling it closes it. Asking again shows the tags, with Remote, the title given to
     * extra(), also in the description field.
     */
    @Test
    public void aRemoteFileShowsItsTagsAndCancellingTheWaitCancelsTheFetch() {
        String link = host.url("/remote.mp3");
        tags(DataSource.toDataSource(link, new HashMap<String, String>()));
        int row = extra(link, "Remote", "file");
        host.launch(testScreen, null);
        host.row(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0); // Track info
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        wait.cancel();
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Remote|Artist|Album|2020|Remote", trackInfo(row));
    }

    /**
     * A file not among the assets gives no tags, so only the title and description show. Opening
     * dialog 3 with no track pending is expected to give a toast and leave no dialog 3 registered.
     */
    @Test
    public void aMissingAssetShowsTitleAndDescriptionAndNoPendingTrackGivesAToast() {
        int row = extra("missing.wav", "Lost", "file");
        host.launch(testScreen, null);
        assertEquals("Lost||||Lost", trackInfo(row));
        host.screen.showDialog(3); // the wait dialog with no track pending
        host.settle();
        assertEquals(string(R.string.unable_to_get_track_info), ScreenHost.toast());
        assertNull(shadowOf(host.screen).getDialogById(3));
    }

    /**
     * Row 1 plays for a second, then reset and pause are aimed at row 0. On current-row-only
     * screens, stop on row 0 is ignored too, so playback goes on at 1000 ms or more. Elsewhere,
     * reset and pause reached the player, which ends paused below 1000 ms.
     */
    @Test
    public void contextPauseStopAndResetOfAnotherRowFollowTheScreensGate() {
        host.launch(screenClass, null);
        host.contextItem(14, 1);
        host.idleFor(1000);
        host.contextItem(18, 0);
        host.contextItem(16, 0);
        // Audio361098, 103 and 105 act on the current row alone; the others on any playable row.
        if (Arrays.asList(Audio361098.class, Audio361103.class, Audio361105.class).contains(screenClass)) {
            host.contextItem(17, 0);
            assertTrue(service().isPlaying());
            assertTrue(service().getPosition() >= 1000);
        } else {
            assertTrue(service().isPaused());
            assertTrue(service().getPosition() < 1000);
        }
    }

    /**
     * Fields set on the playlist item appear in parentheses after the title, joined by a comma and
     * a space.
     */
    @Test
    public void sharedTrackTextNamesTheTracksDetails() {
        host.launch(screenClass, null);
        AudioItem item = service().getPlaylist().getItem(1); // the screen's own playlist
        item.artist = "Band";
        item.album = "Live";
        item.year = "2020";
        host.contextChoose(1, R.string.audio_context_menu_share);
        // Audio361092 and 094 name the album first.
        String details = Arrays.asList(Audio361092.class, Audio361094.class).contains(screenClass)
                ? "Live, Band, 2020" : "Band, Live, 2020";
        assertEquals(string(R.string.listening_to, tracks("titles")[1] + " (" + details + ")"),
                sent(shadowOf(host.screen).getNextStartedActivity()));
    }

    /**
     * The stream block is expected to hold 3 of 5 listeners and a bitrate of 128, each written
     * with the screen's own format string.
     */
    @Test
    public void trackInfoOfALiveStreamShowsItsListenersAndBitrate() {
        int row = extra(host.url("/live"), "Live", "stream");
        host.launch(testScreen, null);
        host.contextChoose(row, R.string.audio_context_menu_track_info);
        String stream = text(dialog().getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(stream, stream.contains(string(R.string.metadata_current_listeners, 3, 5)));
        assertTrue(stream, stream.contains(string(R.string.metadata_bitrate, 128)));
    }

    /**
     * With an unreadable status page, the stream block stays hidden on both openings. The page is
     * fetched only once, so the hit count stays at 1.
     */
    @Test
    public void aGarbledStatusPageShowsNoStreamBlockAndIsNotAskedForAgain() {
        host.statusPage = "<html>garbled</html>";
        int row = extra(host.url("/live"), "Live", "stream");
        host.launch(testScreen, null);
        for (int i = 0; i < 2; i++) {
            host.contextChoose(row, R.string.audio_context_menu_track_info);
            Dialog dialog = dialog();
            assertEquals("Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();
        }
        assertEquals(1, (int) host.hits.get("/7.html"));
    }

    /**
     * Setting row 1 as the alarm sound copies its asset into the Alarms folder on external
     * storage. The default alarm URI resolves through the content resolver to that copy, whose
     * bytes must match the asset.
     */
    @Test
    public void alarmSoundOnTrackTwoPointsTheAlarmAtItsCopyInAlarms() throws Exception {
        allowSettingSounds();
        host.launch(screenClass, null);
        host.contextChoose(1, R.string.audio_context_menu_alarm_sound);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        File copy;
        try (Cursor row = host.app.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // moveToFirst is false on an empty cursor, which would mean the URI points at no
            // stored row.
            assertTrue(row.moveToFirst());
            copy = new File(row.getString(0));
        }
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS),
                copy.getParentFile());
        try (InputStream asset = host.app.getAssets().open(screenClass.getSimpleName() + "/" + tracks("files")[1])) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    /**
     * The menu is read again after the phone type changes, so the second read shows that the
     * change counts. Without telephony, ringtone is dropped while alarm sound stays.
     */
    @Test
    public void ringtoneIsNotOfferedWithoutTelephony() {
        host.launch(screenClass, null);
        String ringtone = string(R.string.audio_context_menu_ringtone);
        assertTrue(host.contextMenu(0).contains(ringtone));
        shadowOf((TelephonyManager) host.screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> items = host.contextMenu(0);
        assertFalse(items.contains(ringtone));
        assertTrue(items.contains(string(R.string.audio_context_menu_alarm_sound)));
    }

    /**
     * Write-settings is denied before launch, so the notification choice asks first. The positive
     * button opens the manage-write-settings screen for this package. Once the op is allowed and
     * the result comes back, the default notification sound is set.
     */
    @Test
    public void refusedWriteSettingsAsksOpensTheSettingsAndGoesOnOnceAllowed() {
        allowSettingSounds();
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        host.launch(screenClass, null);
        host.contextChoose(0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.write_settings_permission_request),
                text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(host.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Delivers the result for the same intent that was started, with RESULT_OK, as the system
        // would on return.
        shadowOf(host.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    /**
     * A live stream row cannot become the alarm sound; the toast names the alarm_sound label.
     */
    @Test
    public void aLiveStreamCannotBeSetAsASound() {
        allowSettingSounds();
        int row = extra(host.url("/live"), "Live", "stream");
        host.launch(testScreen, null);
        host.contextChoose(row, R.string.audio_context_menu_alarm_sound);
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)), ScreenHost.toast());
    }
}
