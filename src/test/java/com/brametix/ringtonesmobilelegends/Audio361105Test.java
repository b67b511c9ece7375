package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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

/**
 * Where Audio361105 differs: its helpers $17/$18 show a file's artist, album and year; context pause,
 * stop and reset act on the current row only; AutoPlayTrack never interrupts playback in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio361105Test {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(ScreenHost.M105.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private AudioService service() {
        return host.audio.get();
    }

    private static void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    /** Chooses "Track info" on the row; returns the dialog's texts, "" for a hidden view. */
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
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio361105/ringtone_2.wav")) {
            tags(DataSource.toDataSource("asset@" + file.getStartOffset()));
        }
        host.launch(Audio361105.class, null);
        assertEquals("Legendary Tone|Artist|Album|2020|A short Legendary Tone tone.", trackInfo(1));
    }

    @Test
    public void aRemoteFileShowsItsTagsAndCancellingTheWaitCancelsTheFetch() {
        String link = host.url("/remote.mp3");
        tags(DataSource.toDataSource(link, new HashMap<String, String>()));
        ScreenHost.extra.add(new String[] {link, "Remote", "file"});
        host.launch(ScreenHost.S105.class, null);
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
        host.launch(ScreenHost.S105.class, null);
        assertEquals("Lost||||Lost", trackInfo(2));
    }

    @Test
    public void contextPauseStopAndResetOfAnotherRowLeaveThePlayingTrackAlone() {
        host.launch(Audio361105.class, null);
        host.contextItem(14, 1);
        host.idleFor(1000);
        for (int group : new int[] {16, 17, 18}) {
            host.contextItem(group, 0);
        }
        assertTrue(service().isPlaying());
        assertTrue(service().getPosition() >= 1000);
    }

    @Test
    public void autoPlayTrackPlaysOnAStoppedPlayerWhenTheFeedPlaylistArrivesButNeverInterrupts() {
        ScreenHost.extra.add(new String[] {host.url("/feed.xml"), "Feed", "podcast"});
        Intent intent = new Intent(host.app, ScreenHost.S105.class);
        host.launch(ScreenHost.S105.class, new Intent(intent).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("ringtone_2.wav", service().getCurrentItem().uri);
        host.leave();
        host.launch(ScreenHost.S105.class, new Intent(intent).putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        assertEquals("ringtone_2.wav", service().getCurrentItem().uri);
    }
}
