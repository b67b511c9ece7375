package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Audio361105 differs: AutoPlayTrack never interrupts playback in progress. */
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
