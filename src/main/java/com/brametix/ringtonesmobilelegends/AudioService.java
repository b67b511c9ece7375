/*
 * Owns the single MediaPlayer and the playlist it plays, and is driven both by start commands and
 * by bound screens calling methods such as setPlaylist and seekTo. A track goes through
 * startTrack, which builds a fresh player and prepares it asynchronously; onPrepared starts it,
 * onCompletion asks the playlist to advance, and onError stops and reports. Every state change
 * passes through setState, which mirrors the state into the playlist, broadcasts STATE_CHANGED,
 * and enters or leaves the foreground. The static running reference lets playlist managers swap in
 * a fresh Playlist, and a one-shot receiver waits for PLAYLIST_LOADED when PLAY needs a load
 * first.
 */
package com.brametix.ringtonesmobilelegends;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. Screens bind it (action START) to read its state,
 * hand it their playlist with setPlaylist and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT;
 * it tells them what happens through local broadcasts, and is a foreground service with a
 * notification while it plays. The running instance registers itself, so the playlist managers
 * can hand it a newly loaded or expanded copy of the playlist it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.brametix.ringtonesmobilelegends.audio.action.";
    private static final String BROADCAST_PREFIX = "com.brametix.ringtonesmobilelegends.broadcast.";
    private static final String EXTRA_PREFIX = "com.brametix.ringtonesmobilelegends.extra.";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance, so the
     * static handoff reaches the live service or nothing.
     */
    private static AudioService running;

    Playlist playlist;
    /**
     * Where, in milliseconds, the next track started begins; used once. Every handoff of a
     * playlist resets it to 0, so a later play starts at the beginning of the track.
     */
    public int startPosition;
    /**
     * Plays track loadIndex once the playlist loaded for a PLAY request arrives. The screens turn
     * it off when they hand over their playlist: binding alone never starts playback.
     */
    private boolean autoPlay;
    private int loadIndex;
    MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track last put in the player. */
    private AudioItem currentItem;
    /**
     * True when the current track plays from its remote URL: it is not an asset and
     * AudioCacheService has no file for it.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Sent back with every STATE_CHANGED; a start command may replace it through PLAYER_TYPE,
     * otherwise the last value stays.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    /** Waits for the playlist manager's PLAYLIST_LOADED; null when no load is pending. */
    private BroadcastReceiver loadReceiver;
    /**
     * Id of the playlist a pending load is for; while it is null, takePlaylist accepts a playlist
     * with any id.
     */
    private String loadingId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        // Without this, a pending load receiver would stay registered with the
        // LocalBroadcastManager after the service is gone.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, changes nothing, and PLAYER_TYPE is read only
        // from intents that carry an action.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                play(intent);
            } else if (action.equals(getPauseAction())) {
                // Pause applies only to a playing track; while Preparing the request is dropped
                // and the player keeps preparing.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (action.equals(getStopAction())) {
                stop();
                // STOP is the only command that ends the service; the player stopping at the end
                // of a playlist leaves the service running.
                stopSelf();
            } else if (action.equals(previousAction())) {
                // Only a true result from previous or advance restarts playback, at the index the
                // playlist has moved to.
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String previousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Plays TRACK_INDEX of the playlist; a pause on that very track resumes. A request that
     * carries a PLAYLIST_LOAD_INTENT for a playlist the service does not hold loads it first.
     */
    private void play(Intent intent) {
        // -1 means no index was given; below, it falls back to the playlist's current index.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A load happens only when there is a load intent and either no playlist is held or the
        // request names a different id; a request without PLAYLIST_ID reuses whatever playlist is
        // held.
        if (loadIntent != null && (playlist == null || (id != null && !id.equals(playlist.id)))) {
            loadThenPlay(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"), id, index, loadIntent);
            return;
        }
        if (playlist == null) {
            return;
        }
        // An invalid index, such as the default -1, falls back to the current track; if that is
        // invalid too, nothing plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // Resumes only when paused on the same index and the item there still matches the one in
        // the player; a replaced playlist with another track at that index restarts instead.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && playlist.getItem(index).matches(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            startTrack(index);
        }
    }

    /** Sends the manager's LOAD and plays the index once its PLAYLIST_LOADED broadcast comes. */
    private void loadThenPlay(String managerPrefix, String id, int index, PendingIntent loadIntent) {
        // A second PLAY during a pending load only overwrites the index and id; the single
        // receiver stays registered and plays what the latest request asked for.
        loadIndex = index;
        autoPlay = true;
        loadingId = id;
        if (loadReceiver == null) {
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistered on the first PLAYLIST_LOADED, so each pending load starts
                    // playback at most once.
                    broadcastManager.unregisterReceiver(this);
                    loadReceiver = null;
                    // onPlaylistLoaded has handed over the playlist by now.
                    if (autoPlay && playlist != null) {
                        autoPlay = false;
                        // An index the loaded playlist lacks, such as -1 from a PLAY without
                        // TRACK_INDEX, starts its first track.
                        startTrack(playlist.isValidIndex(loadIndex) ? loadIndex : 0);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        try {
            // A cancelled PendingIntent is reported as ERROR with the exception text.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sendError(e.toString());
        }
    }

    /** Puts track index in the player: an asset, a file the cache holds, or a remote URL. */
    private void startTrack(int index) {
        // The old player is released first so only one MediaPlayer exists at a time; setting the
        // index before reading the item keeps the playlist and currentItem in step.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The cache is looked up by the track's uri; a non-null result is a local path that is
        // played instead of the network.
        String cachedFile = AudioCacheService.getCachedFile(currentItem.uri);
        streaming = !currentItem.isAsset() && cachedFile == null;
        nowPlayingText = currentItem.title != null ? currentItem.title : "";
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under the playlist's folder: with folder "songs" and uri "a.mp3" the
                // path opened is "songs/a.mp3", and with no folder it is just "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so the
                // asset handle is closed before preparing.
                fd.close();
            } else {
                player.setDataSource(streaming ? currentItem.uri : cachedFile);
            }
            // Preparation runs in the background; onPrepared or onError continues from here.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Preparing and the two broadcasts follow only a successful setup; a failed setup has
        // already gone through fail to Stopped and ERROR.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition applies once: with 30000 the track opens at 30 s and the value returns to
        // 0, so later tracks begin at their start.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the playlist's repeat and shuffle modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    private void fail() {
        stop();
        // Stops before reporting, so listeners get STATE_CHANGED Stopped before the ERROR that
        // names the track.
        sendError(getString(R.string.unable_to_play_track, nowPlayingText));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field matters: the code tests player for null before releasing it again.
            player = null;
        }
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state as well, so takePlaylist can copy it into a
            // replacement playlist.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
        if (newState == PlaybackState.Playing) {
            // Only Playing keeps the service in the foreground; Preparing, Paused and Stopped
            // remove the notification.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    /** Shows what plays; a tap opens the playing playlist's screen (its id is the class name). */
    private Notification buildNotification() {
        // Without a playlist the notification has no tap action.
        PendingIntent open = playlist == null ? null : PendingIntent.getActivity(this, 0,
                new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Busy with a track: preparing or playing it. */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track plays from the network, not from an asset or a cached file. */
    public boolean isStreaming() {
        // Also requires a prepared track, so the flag is ignored while preparing or stopped.
        return streaming && hasCurrentTrack();
    }

    /** The player holds a prepared track: playing or paused. */
    public boolean hasCurrentTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track last put in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the current track, -1 without one. */
    public int getPosition() {
        // Reads the player only in Playing or Paused, the states reached after it has been
        // prepared.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in milliseconds, -1 without one. */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            // POSITION_CHANGED carries the requested position, not the one the player settles on.
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode is dropped.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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
     * A service waiting for a playlist to load for a PLAY request takes that one.
     */
    private static synchronized void takePlaylist(Playlist newPlaylist) {
        // Synchronized on the class, so two handoffs from managers cannot interleave.
        AudioService service = running;
        if (service == null || newPlaylist == null) {
            return;
        }
        // A pending load takes the playlist as it is, without carrying over track or state.
        if (service.loadReceiver != null && (service.loadingId == null || service.loadingId.equals(newPlaylist.id))) {
            service.playlist = newPlaylist;
            return;
        }
        // sameAs decides whether this is the playlist being played; any other playlist is ignored.
        if (!newPlaylist.sameAs(service.playlist)) {
            return;
        }
        AudioItem current = service.playlist.getCurrentItem();
        if (current != null) {
            int index = newPlaylist.indexOf(current);
            // The track is looked up by item first and then by uri; if neither finds it, that
            // indexOf result goes to setCurrentIndex unchanged.
            newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOf(current.uri));
        }
        // The state moves with the playlist, so screens that read it from the new playlist see the
        // running state.
        newPlaylist.playerState = service.playlist.playerState;
        service.playlist = newPlaylist;
    }
}
