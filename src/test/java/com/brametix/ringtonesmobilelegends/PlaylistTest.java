/*
 * Checks Playlist navigation and shuffling on small playlists built in memory, and that an
 * AudioItem survives a Parcel round trip.
 */
package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Files, titles and descriptions are all "t0.wav", "t1.wav" and so on, with no track types.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        return new Playlist.PlaylistBuilder("id", "Folder/key").addTracks(files, files, files, null).build();
    }

    @Test
    public void previousGoesToTheLastTrackOnlyUnderRepeat() {
        Playlist p = playlist(2);
        // From index 0, previous fails under the default repeat mode.
        assertFalse(p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous from index 0 wraps to the last index, 1.
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        // Twenty tracks make it unlikely for a shuffle to leave the order unchanged; the fresh
        // unshuffled playlist serves as the reference order.
        Playlist p = playlist(20);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        Playlist before = playlist(20);
        p.shuffle();
        // The same AudioItem object stays current after the shuffle.
        assertSame(current, p.getCurrentItem());
        assertFalse(p.hasSameOrder(before));
        assertEquals(20, p.size());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "B", Playlist.TrackType.LIVE_STREAM);
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the item is read from where it was written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertEquals("2020", copy.year);
    }
}
