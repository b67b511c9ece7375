package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /** Joins the adapter as a screen does: the activity is both listeners. */
    public static class Screen extends Activity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onItemClick(int position) {
            events.add("click " + position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, int position) {
            menu.add(4, position, 0, "Share");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            events.add("menu " + item.getGroupId() + " " + item.getItemId());
            return true;
        }
    }

    @Test
    public void rowsShowTitlesAndStateAndReportTapsAndContextMenus() {
        String[] files = {"a.wav", "b.wav"};
        String[] titles = {"First", "Second"};
        Playlist playlist = new Playlist.PlaylistBuilder("id", "F/key")
                .addTracks(files, titles, titles, null).build();
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setState("a.wav", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
            RecyclerView list = new RecyclerView(screen);
            list.setLayoutManager(new LinearLayoutManager(screen));
            list.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist,
                    R.layout.audio_list_row_audio361094));
            screen.setContentView(list);
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);

            View first = list.getChildAt(0);
            View second = list.getChildAt(1);
            assertEquals("First", text(first, R.id.row_title));
            assertEquals("DOWNLOADED", text(first, R.id.row_status));
            assertEquals("Second", text(second, R.id.row_title));
            assertEquals("Current track: Playing", text(second, R.id.row_status));

            second.performClick();
            assertTrue(second.performLongClick());
            // The item chosen from the row's menu reaches the activity.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog.getListView()).performItemClick(0);
            assertEquals(List.of("click 1", "menu 4 1"), screen.events);
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
