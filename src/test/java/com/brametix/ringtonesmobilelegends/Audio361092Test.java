package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** The launcher Audio361092: track info through its helpers $17/$18, and the drawer to the other screens and back. */
@RunWith(RobolectricTestRunner.class)
public class Audio361092Test {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(ScreenHost.M092.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    /** Chooses "Track info" on the row; returns the dialog's texts joined by "|", "" for a hidden view. */
    private String trackInfo(int row) {
        host.contextChoose(row, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.append(texts.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "");
        }
        return texts.toString();
    }

    @Test
    public void anAssetTrackShowsTheTagsTheDeviceReports() throws Exception {
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio361092/ringtone_2.wav")) {
            tags(DataSource.toDataSource("asset@" + file.getStartOffset()));
        }
        host.launch(Audio361092.class, null);
        assertEquals("Tank Horn|Artist|Album|2020|A short Tank Horn tone.", trackInfo(1));
    }

    @Test
    public void aRemoteFileShowsItsTagsAndCancellingTheWaitCancelsTheFetch() {
        String link = host.url("/remote.mp3");
        tags(DataSource.toDataSource(link, new HashMap<String, String>()));
        ScreenHost.extra.add(new String[] {link, "Remote", "file"});
        host.launch(ScreenHost.S092.class, null);
        host.row(2).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0); // Track info
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        wait.cancel();
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Remote|Artist|Album|2020|Remote", trackInfo(2));
    }

    @Test
    public void aMissingAssetShowsTitleAndDescription() {
        ScreenHost.extra.add(new String[] {"missing.wav", "Lost", "file"});
        host.launch(ScreenHost.S092.class, null);
        assertEquals("Lost||||Lost", trackInfo(2));
    }

    /** Chooses the drawer's row on the screen; returns the screen it starts. */
    private static Intent drawerChoose(Activity screen, int row) {
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf((ListView) screen.findViewById(R.id.drawer_list)).performItemClick(row);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theDrawerLeadsToTheOtherFiveScreensAndBack() throws Exception {
        String[] classes = host.app.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(Audio361092.class.getName(), classes[0]);
        host.launch(Audio361092.class, null);
        for (int i = 1; i < classes.length; i++) {
            Intent other = drawerChoose(host.screen, i);
            assertEquals(classes[i], other.getComponent().getClassName());
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(Class.forName(classes[i]).asSubclass(Activity.class), other).setup();
            assertEquals(Audio361092.class.getName(), drawerChoose(screen.get(), 0).getComponent().getClassName());
            screen.pause().stop().destroy();
            shadowOf(host.app).clearStartedServices();
        }
    }
}
