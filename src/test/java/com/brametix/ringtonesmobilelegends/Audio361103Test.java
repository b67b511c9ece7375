package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Audio361103's own cases: track info through its helpers $17..$19, pause/stop on the current row only. */
@RunWith(RobolectricTestRunner.class)
public class Audio361103Test {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(ScreenHost.M103.class);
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
            texts.append(id == R.id.title_text ? "" : "|").append(view.getVisibility() == View.VISIBLE ? view.getText() : "");
        }
        return texts.toString();
    }

    @Test
    public void anAssetTrackShowsTheTagsTheDeviceReports() throws Exception {
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio361103/ringtone_2.wav")) {
            tags(DataSource.toDataSource("asset@" + file.getStartOffset()));
        }
        host.launch(Audio361103.class, null);
        assertEquals("Lord Gong|Artist|Album|2020|A short Lord Gong tone.", trackInfo(1));
    }

    @Test
    public void aRemoteFileShowsItsTagsAndCancellingTheWaitCancelsTheFetch() {
        String link = host.url("/remote.mp3");
        tags(DataSource.toDataSource(link, new HashMap<String, String>()));
        ScreenHost.extra.add(new String[] {link, "Remote", "file"});
        host.launch(ScreenHost.S103.class, null);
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
    public void aMissingAssetShowsTitleAndDescriptionAndNoPendingTrackGivesAToast() {
        ScreenHost.extra.add(new String[] {"missing.wav", "Lost", "file"});
        host.launch(ScreenHost.S103.class, null);
        assertEquals("Lost||||Lost", trackInfo(2));
        host.screen.showDialog(3); // the wait dialog with no track pending
        host.settle();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ScreenHost.toast());
        assertNull(shadowOf(host.screen).getDialogById(3));
    }

    @Test
    public void contextPauseAndStopActOnlyOnTheCurrentRow() {
        host.launch(Audio361103.class, null);
        host.contextItem(14, 1);
        host.contextItem(16, 0);
        host.contextItem(17, 0);
        assertTrue(host.audio.get().isPlaying());
        host.contextItem(16, 1);
        assertTrue(host.audio.get().isPaused());
    }
}
