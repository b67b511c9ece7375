package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Track info on Audio361100: its helpers $17 and $18 show the file's artist, album and year, or none. */
@RunWith(RobolectricTestRunner.class)
public class Audio361100Test {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(ScreenHost.M100.class);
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

    /** Chooses "Track info" on the row; returns the dialog's text by view id, "" for a hidden view. */
    private String[] trackInfo(int row) {
        host.contextChoose(row, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = dialog.findViewById(ids[i]);
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
        }
        return texts;
    }

    @Test
    public void anAssetTrackShowsTheTagsTheDeviceReports() throws Exception {
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio361100/ringtone_2.wav")) {
            tags(DataSource.toDataSource("asset@" + file.getStartOffset()));
        }
        host.launch(Audio361100.class, null);
        assertEquals("Jungle Call|Artist|Album|2020|A short Jungle Call tone.", String.join("|", trackInfo(1)));
    }

    @Test
    public void aRemoteFileShowsItsTagsAndCancellingTheWaitCancelsTheFetch() {
        String link = host.url("/remote.mp3");
        tags(DataSource.toDataSource(link, new HashMap<String, String>()));
        ScreenHost.extra.add(new String[] {link, "Remote", "file"});
        host.launch(ScreenHost.S100.class, null);
        host.row(2).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0); // Track info
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        wait.cancel();
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Remote|Artist|Album|2020|Remote", String.join("|", trackInfo(2)));
    }

    @Test
    public void aMissingAssetShowsTitleAndDescription() {
        ScreenHost.extra.add(new String[] {"missing.wav", "Lost", "file"});
        host.launch(ScreenHost.S100.class, null);
        assertEquals("Lost||||Lost", String.join("|", trackInfo(2)));
    }
}
