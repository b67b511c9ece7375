package com.brametix.ringtonesmobilelegends;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist. The running instance registers itself, so the playlist managers can
 * hand it a newly loaded or expanded copy of the playlist it plays.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static AudioService running;

    Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** A playlist manager loaded playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /** A playlist manager expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * When the running service plays a playlist with the same id, it takes the new one and stays
     * on its current track, found in the new one by track or else by location, and in its state.
     */
    private static synchronized void takePlaylist(Playlist newPlaylist) {
        AudioService service = running;
        if (service == null || newPlaylist == null || !newPlaylist.sameAs(service.playlist)) {
            return;
        }
        AudioItem current = service.playlist.getCurrentItem();
        if (current != null) {
            int index = newPlaylist.indexOf(current);
            newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOf(current.uri));
        }
        newPlaylist.playerState = service.playlist.playerState;
        service.playlist = newPlaylist;
    }
}
