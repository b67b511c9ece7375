package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What only Audio361098 does: its share text names artist, album and year in that order. */
@RunWith(RobolectricTestRunner.class)
public class Audio361098Test {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(ScreenHost.M098.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void sharedTrackTextNamesArtistAlbumAndYearInThatOrder() {
        host.launch(Audio361098.class, null);
        AudioItem item = host.audio.get().getPlaylist().getItem(1); // the screen's own playlist
        item.artist = "Band";
        item.album = "Live";
        item.year = "2020";
        host.contextChoose(1, R.string.audio_context_menu_share);
        assertEquals(host.app.getString(R.string.listening_to, "Fighter Clash (Band, Live, 2020)"),
                shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

}
