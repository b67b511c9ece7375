/*
 * A screen that lists audio tracks and plays them through a bound audio service, mirroring
 * playback in an embedded control bar of buttons, seek bar, times and title. The track list is
 * either built straight from four resource arrays or, when expandable, loaded from or expanded
 * into a JSON file by a playlist manager service that reports back through local broadcasts.
 * onStart binds the audio and cache services and registers three local receivers, and onStop
 * unbinds and unregisters each of them. The `playlist` field is shared by the list adapter, the
 * receivers and the service connection, and is handed to the audio service whenever it changes.
 * Long-pressing a track can set it as ringtone, notification or alarm sound after a write-settings
 * and storage permission round trip, share it, or open a track info dialog filled by a background
 * metadata task.
 */
package com.brametix.ringtonesmobilelegends;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of playable audio files and plays them when they are tapped.
 */
public class Audio361105 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean restoreEnabled = true;

    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached, passing the literal "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Receives state notifications from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every registered instance receives these broadcasts. isPlayingThisPlaylist is also
            // false while the service is not yet bound, so broadcasts that arrive before
            // onServiceConnected are ignored.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Audio service is active, but we're not the activity for this playlist.
                return;
            }
            // A state change carries the new state as the name of a PlaybackState constant, not as
            // an ordinal.
            if ("com.brametix.ringtonesmobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.STATE");
                intent.getIntExtra("com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);

                // Convert name to state enum
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that is not a constant, so every
                // STATE_CHANGED sender has to include a valid name.
                switch (state) {
                    // refreshControls reloads max, position and total time and starts the
                    // one-second progress updater. updatePlayButtons(true) only shows pause
                    // because isPlayingThisPlaylist has already been checked above.
                    case Playing:
                        // Reflect new state in the UI.
                        refreshControls();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Passing false shows the play button again; the blinker then toggles the
                    // current time's visibility to mark the pause.
                    case Paused:
                        updatePlayButtons(false);
                        // Blink the current time
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                    // A new track is about to start, so its title is taken from the service, and
                    // the old track's position and time are zeroed before the first position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here. The title is blanked to
                    // an empty string unless it already shows the "no track" placeholder, which is
                    // kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                          !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // To get the latest track information from the array adapter, we have to
                // tell it that anything could have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter reads its row states at bind time, so a full refresh is the only way
                // to redraw the playing row's indicators.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brametix.ringtonesmobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar's max, which refreshControls
                // sets from getDuration, so it is applied as is and formatted with TimeFormat for
                // the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brametix.ringtonesmobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.brametix.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The title of the current song is in the extra.
                String text = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the placeholder. A real title is still blanked
                // while the service is stopped and the view shows something other than the
                // placeholder, so a stopped player does not show a new title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  (statusText != null &&
                   !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.brametix.ringtonesmobilelegends.broadcast.ERROR".equals(action)) {
                // The error text takes the title slot until the next title or state change; a
                // broadcast without a message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives notifications from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives notifications from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before `playlist` is replaced, since afterwards sameAs would compare
                // against the new playlist. It stays true when the service holds no playlist, and
                // is false when the service is unbound or holds another playlist.
                boolean wasPlayingThisPlaylist = true;
                if (audioService == null ||
                  (audioService.getPlaylist() != null &&
                   !audioService.getPlaylist().sameAs(playlist))) {
                    wasPlayingThisPlaylist = false;
                }

                // The modes saved in preferences override whatever the loaded playlist carries, so
                // the user's last choice wins over the file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager holds the loaded playlist as shared state; when it has none, the
                // broadcast changes nothing on screen.
                Playlist loadedPlaylist = Audio361105_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the new playlist to the service while keeping the
                    // playing track's position in it; it leaves a service that is playing another
                    // screen's playlist alone.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The merged playlist is saved back at once, so the stored copy carries the
                    // modes just applied.
                    savePlaylist();

                    // wasPlayingThisPlaylist is false whenever audioService is null, so the
                    // service can be dereferenced here.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    // If we're paused, blink the current time.
                    if (audioService != null && isPlayingThisPlaylist() &&
                      audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }
            } else if ("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
              action)) {
                // No usable saved copy was found, so the list is rebuilt from the resource arrays;
                // the refresh spinner starts and PLAYLIST_EXPANDED will stop it.
                expandPlaylist();
            } else if ("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, except that no save is requested here:
                // expandPlaylist already asked the manager to save after expanding.
                boolean wasPlayingThisPlaylist = true;
                if (audioService == null ||
                  (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().sameAs(playlist))) {
                    wasPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio361105_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist, so it cannot keep
                // spinning after a finished expand.
                hideRefreshAnimation();
            } else if (!"com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only a failed expand needs a
                // UI change, stopping the spinner that expandPlaylist started; load and save
                // failures leave the screen as it is.
                String status = intent.getStringExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions, and unregistered
     * in onStop; neither action changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.brametix.ringtonesmobilelegends.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    /**
     * Syncs the cache service's track states with the playlist in a background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a worker thread and brings the cache service's per-track entries in line with
         * the files on disk and the audio service's current state. It returns a Boolean telling
         * onPostExecute whether any entry changed and the list must be redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean cacheInfoChanged = false;
            // Both the playlist and a bound cache service are needed. Without them it reports no
            // change, so the list is not redrawn.
            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
                return new Boolean(cacheInfoChanged);
            }


            // keepCache decides whether a downloaded file may stay marked as saved;
            // downloadEnabled decides whether queued entries are handed back to the cache service.
            boolean autoCache = CachePrefs.keepCache();
            boolean enqueued = CachePrefs.downloadEnabled();

            if (audioService != null) {
                boolean isPlayingPlaylist = playlist.sameAs(audioService.getPlaylist());
                // If we're the active playlist, compare against our current track.
                AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                // With the service bound, playing states are reconciled too, using the service's
                // current item only when it is playing this playlist.
                int playlistLength = playlist.size();
                // isCancelled is checked before each item, so the cancel(true) in onStop ends the
                // walk between tracks.
                for (int playlistIx = 0; playlistIx < playlistLength && !isCancelled(); ++playlistIx) {
                    AudioItem item = playlist.getItem(playlistIx);
                    if (item == null)
                        continue;

                    String trackUri = item.uri;
                    boolean isCurrentTrack = item.matches(currentItem);

                    if (cacheService.isTracked(trackUri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(trackUri);
                        // First, invalidate entries whose files are no longer wanted or available.
                        if (cacheItem.saved) {
                            // A saved entry stays saved only while caching is kept and its file
                            // still exists. For example, with keepCache false a saved entry is set
                            // unsaved and the list is marked for redraw.
                            if (!(autoCache && cacheFileExists(cacheItem.fileName))) {
                                cacheService.setSaved(trackUri, false);
                                cacheInfoChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A finished download that is not yet saved becomes saved when caching
                            // is kept and the file exists; otherwise its state is reset to NONE.
                            // Either way the row needs redrawing.
                            if (autoCache && cacheFileExists(cacheItem.fileName)) {
                                cacheService.setSaved(trackUri, true);
                            } else {
                                cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                            }
                            cacheInfoChanged = true;
                        }

                        // The entry's state read above decides whether it is queued again or
                        // marked stopped.
                        CacheItem.CacheState preservedState = cacheItem.state;
                        if (enqueued && preservedState == CacheItem.CacheState.QUEUED) {
                            // Re-add queued tracks to the cache service.
                            if (item.isCacheable() && !item.type.isLive()) {
                                // Only cacheable, non-live tracks are queued again, and only while
                                // downloads are enabled.
                                cacheService.queueDownload(item.uri);
                            }
                        } else if ((preservedState == CacheItem.CacheState.PLAYING ||
                          preservedState == CacheItem.CacheState.STREAMING) &&
                          (!isPlayingPlaylist || !isCurrentTrack)) {
                            // A PLAYING or STREAMING mark on a track that is not the service's
                            // current one is left over from an earlier session, so it is moved to
                            // STOPPED.
                            cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                            cacheInfoChanged = true;
                        }
                    }
                    // Now, make sure the current playing track's state is correct in the cache service.
                    if (isPlayingPlaylist && isCurrentTrack) {
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the entry
                        // unchanged.
                        if (audioService.isPlaying()) {
                            CacheItem.CacheState playState;
                            if (audioService.isStreaming())
                                playState = CacheItem.CacheState.STREAMING;
                            else
                                playState = CacheItem.CacheState.PLAYING;

                            cacheService.setStatus(trackUri, playState);
                            cacheInfoChanged = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                            cacheInfoChanged = true;
                        }
                    }
                }
            } else {
                // Without the audio service there is no play state to compare with, so only the
                // saved and downloaded checks run.
                int playlistLength = playlist.size();
                for (int playlistIx = 0; playlistIx < playlistLength && !isCancelled(); ++playlistIx) {
                    AudioItem item = playlist.getItem(playlistIx);
                    if (item == null)
                        continue;

                    String trackUri = item.uri;

                    if (cacheService.isTracked(trackUri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(trackUri);
                        // First, invalidate entries whose files are no longer wanted or available.
                        if (cacheItem.saved) {
                            // Entries already correct are skipped with continue, so they don't set
                            // cacheInfoChanged. For example, a DOWNLOADED entry with keepCache
                            // true and its file present becomes saved and counts as a change.
                            if (autoCache && cacheFileExists(cacheItem.fileName))
                                continue;
                            cacheService.setSaved(trackUri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (autoCache && cacheFileExists(cacheItem.fileName)) {
                                cacheService.setSaved(trackUri, true);
                            } else {
                                cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                            }
                        }
                        cacheInfoChanged = true;
                    }
                }
            }

            return new Boolean(cacheInfoChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread. doInBackground returns a Boolean on every path, so the cast
            // and unboxing cannot fail. A task cancelled in onStop never touches the list.
            Boolean updateUI = (Boolean)result;

            if (!isCancelled()) {
                if (updateUI && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

    //
    // Protected methods
    //
    @Override
    public String[] getParentClassNamesArray() {
        // The superclass uses these class names, read from a resource array, to find this screen's
        // parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The resource title is reported to analytics rather than the toolbar's current text.
        return getString(R.string.Audio361105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected void setContentView() {
        // audio_main has to provide the music_controls stub, the recycler, the seek bar and time
        // views and contentAdLayout looked up elsewhere in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch gave no background color; the bar then keeps its current background
        // and only the theme-derived control colors are reapplied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        // The swatch's foreground color becomes the accent; a -1 foreground makes applyThemeColors
        // fall back to the toolbar theme.
        applyThemeColors(foregroundColor);
    }



    /**
     * Public methods
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set up the controls, the track list and the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // broadcastManager must exist before onStart registers the receivers and before onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361105_activity_title);

        // The controls are a ViewStub. With View.NO_ID the inflated root keeps the id from its
        // own layout instead of taking the stub's.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Without the stub the screen simply has no control bar; every control lookup below
        // tolerates a null result.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields for updatePlayButtons; the other
        // controls only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler: it is used without a null check here and in
        // several handlers. setHasFixedSize tells RecyclerView that adapter changes don't change
        // its size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the fallback name as unresolved; it is resolved once and used to build the
        // generic share text.
        if (fallbackNameRes == -1) {
            fallbackNameRes = SourceNameResolver.resolveNameRes(this);
        }

        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a metadata fetch was still
        // running, as shown by a restored pendingTrackInfoItem.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys must match the ones written in onSaveInstanceState, spelled exactly as they
            // are there.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service connects and refreshControls
            // can supply one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // A spinner that was running is restarted by onCreateOptionsMenu once the refresh item
            // exists again.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track index, or -1 for none; it is played when the service
            // connects or when refreshPlaylistView runs with the service bound.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file with one
        // day as the maximum age, or 0 while a track info dialog is being restored; a fixed
        // playlist is built here straight from the resource arrays.
        if (!Audio361105_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361105_track_types,
                    R.array.Audio361105_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The key is the same string expandPlaylist uses. The class name is the playlist
                // id, which the cache download intent passes on to the audio service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio361105/playlist_828296_417767_361105";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio361105_track_files,
                        R.array.Audio361105_track_titles,
                        R.array.Audio361105_track_descriptions,
                        R.array.Audio361105_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter, restores the scroll position and starts any pending
                // auto-play.
                refreshPlaylistView();
            }
        } else {
            // A load or expand is already running and will report through PlaylistManagerReceiver.
            // Expandability is computed only on a fresh start, because saved state already
            // restored it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio361105_track_types, R.array.Audio361105_track_files);
            }
            // The spinner only appears for an expand; a pending load shows nothing.
            if (Audio361105_PlaylistManager.isExpanding(this))
                showRefreshAnimation();
        }

        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The hardware keys control music volume; the content ad then goes into contentAdLayout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();
        // -1 makes the control colors come from the toolbar theme until a swatch supplies real
        // ones.
        applyThemeColors(-1);
    }

    /**
     * Restore public instance state of the activity
     */
    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Override of Activity onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list's scroll position and the playlist's player state and current track in
        // this activity's own preferences.
        savePlaybackState();

        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
        // between a configuration change and the next pause.
        retainingConfig = false;
    }

    /**
     * Called when the write settings screen returns.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. If access was granted, the stored request goes on to the storage permission
        // check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                  pendingPermissionTrack != -1) {
                    saveRingtoneWithPermission(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the kinds saveRingtoneWithPermission passes to requestPermissions:
        // 1 ringtone, 2 notification, 3 alarm. For example, a granted request 3 saves
        // pendingPermissionTrack as TYPE_ALARM.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or denied, and also for codes
        // handled by the superclass.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Override of Activity onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart. A finished expand is run again, and a
        // saved playlist is reloaded with one day as its maximum age.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio361105_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Override of Activity onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Override of Activity onSaveInstanceState()
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // An in-flight track info fetch is saved as its item, so onCreate can mark the dialog as
        // pending again.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean(
                "ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog itself, because trackInfoScrollY
        // otherwise holds only the last restored or reset value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshAnimating is true only when a spin was requested before the refresh item existed,
        // so only that request survives recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The visible title is saved so onCreate can show it before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Override of Activity onStart()
     */
    @Override protected void onStart() {
        super.onStart();

        // The preferred player type is read on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while one is still pending; playTrack sets the
        // same flag when it binds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.brametix.ringtonesmobilelegends.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running; onServiceConnected sets
            // serviceBound and takes over the playlist.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag comes from bindService's return value, so it is true as soon as the bind is
            // accepted, before onServiceConnected runs.
            cacheServiceBound = bindService(new Intent("com.brametix.ringtonesmobilelegends.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio service broadcasts.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and nulls the field, so every start registers exactly once.
            final IntentFilter filter = new IntentFilter("com.brametix.ringtonesmobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.brametix.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametix.ringtonesmobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametix.ringtonesmobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametix.ringtonesmobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametix.ringtonesmobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the no-track state until the service connects, and the live state on a restart
        // when the service is already known.
        refreshControls();

    }

    /**
     * Method called when the activity is about to be stopped
     */
    @Override protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding; an expand saves its own result.
        if (playlistExpandable && !Audio361105_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the worker, and the sync loop checks isCancelled between
        // tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is undone too. Resetting both flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped and looked up again on next use. With seekBar null, a
        // pending progress update finds nothing to update and does not post itself again.
        trackTitleView = null;
        seekBar = null;

        // Clears refreshAnimating too, so a stopped screen does not restart the spinner on its
        // own.
        hideRefreshAnimation();
    }

    /**
     * Method called when the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        // A metadata fetch still running would otherwise call back into a destroyed screen; the
        // pending item is dropped with it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Callback method from delayed ad loader to indicate that it's loaded the content ad.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again once the delayed loader is ready.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Create an options menu for our activity
     * @param menu Activity's main menu
     * @return true to signal it was successfully created
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {

        // Create the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share menu item, or remove it entirely.
        if (shareMenuEnabled) {
            // The share item is pinned to the action bar with the share icon; without share
            // enabled it is removed.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. refreshMenuItem is kept for the
        // spinner, and a spin requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                showRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepare the Options menu right before it actually appears on the screen. Right now
     * it checks the appropriate shuffle and repeat mode menu items.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Any shuffle mode other than SEQUENTIAL checks the "on" item of the shuffle submenu.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int shuffleModeId = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleModeId = R.id.shuffle_mode_on;
                item = submenu.findItem(shuffleModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                // default is placed before OFF, so an unknown mode falls through to checking the
                // off item.
                switch (mode) {
                    default:
                    case OFF:
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(repeatModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle selections from the main Options menu.
     * @param item Item selected in the activity's main menu
     * @return true if the selection was handled, or false to forward it up the chain
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The text comes from the service's now-playing title, with the track link added when
            // the track has a shareable link. Otherwise the selected track is described, and last
            // the generic text with the fallback name.
            case R.id.share:
                String about = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        about = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableLink()) {
                        if (about.length() > 0)
                            about = about + " ";
                        about += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not currently playing, describe the selected track.
                    AudioItem currentItem = playlist.getCurrentItem();
                    // buildNowPlayingText already wraps the description in the listening_to
                    // string.
                    about = buildNowPlayingText(currentItem);
                }
                if (about.length() == 0) {
                    // No title text, return something generic.
                    about = getString(R.string.listening_to,
                      SourceNameResolver.resolveName(this, fallbackNameRes));
                }

                // Create and fire intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets the user pick any app that accepts text.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, about);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and current track are saved first, so the rebuilt list can
                // restore them.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track: {
                // The item only shows a toast; it does not scroll the list.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                // Stop is sent as a service command built from the service's own stop action and
                // class.
                if (audioService != null) {
                     Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass() );
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // handled stays false for both shuffle items, so they are also passed to the
                // superclass below after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists; without one they
                // go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        // Pass unhandled items up the chain.
        if (!handled)
            if (!super.onOptionsItemSelected(item))
                return false;
        // An item is reported unhandled only when neither this screen nor the superclass handled
        // it.
        return true;
    }

    /**
     * Handle taps on the player controls.
     */
    @Override
    public void onClick(View view) {
        // One listener serves all six control buttons; it dispatches on the view id.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play command, so the track index
                // refers to it; without a playlist the index is 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
                playIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself.
            // Otherwise only the list's selection moves back, without playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same as previous: the service advances when it plays this playlist, otherwise the
            // list's selection advances with AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, using the mode saved in preferences as the
            // current one.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // each new mode.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when an item in the adapter is tapped.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dynamically set up the context menu for the given position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item's group id is the command and its item id the track position;
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone (phones only),
        // 2 notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
              position,
              Menu.NONE,
              R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(1, position, Menu.NONE,
              R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE,
              R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE,
              R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE,
              R.string.audio_context_menu_share);
        }
    }

    /**
     * Respond to all commands from context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A -1 item id cannot be a track position, so such items go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info
            case 6:
                // The item is remembered before showDialog(3), because onPrepareDialog for the
                // progress dialog starts the fetch for pendingTrackInfoItem.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLive();
                        pendingTrackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            // Ringtone
            case 1:
                // With settings already writable, the save goes on to the storage permission
                // check; otherwise the settings screen is requested first with the same kind and
                // track.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            // Notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            // Alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share
            case 4:
                if (shareEnabled) {
                    // shareIntent stays null when the track can't be read, so only a toast
                    // appears.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(trackIndex);
                        if (mediaItem != null) {
                            String about = buildNowPlayingText(mediaItem);
                            if (about.length() == 0) {
                                // No title text, return something generic.
                                about = getString(R.string.listening_to,
                                  SourceNameResolver.resolveName(this, fallbackNameRes));
                            }

                            // Create and fire intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, about);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                          Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download through the cache service and play when ready
            case 11: {
                // The PLAY intent is wrapped in a PendingIntent for the cache service to fire when
                // the download is done. Each PendingIntent gets its own request code from
                // IdGenerator, because intents that differ only in extras would otherwise share
                // one PendingIntent.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(trackIndex);
                    if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLive()) {
                        // Build the intent the cache service fires when the play should occur.
                        int requestCode = IdGenerator.next();
                        String displayName = mediaItem.title;
                        Intent playIntent = new Intent("com.brametix.ringtonesmobilelegends.audio.action.PLAY",
                          null, this, AudioService.class);
                        // The extras tell the audio service which track, playlist id and manager
                        // prefix to play. The nested load intent lets it reload this playlist from
                        // its JSON file.
                        playIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio361105_PlaylistManager.getActionPrefix());
                        if (displayName != null && !displayName.isEmpty())
                            playIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.TITLE", displayName);
                        // Pass along an intent that reloads this playlist
                        Intent loadIntent = Audio361105_PlaylistManager.createLoadIntent(this, "Audio361105_playlist.json");
                        playIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly; otherwise the cache
                            // service is started with a DOWNLOAD command carrying the same
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(mediaItem.uri, /*playNow*/false, /*forceNotify*/true, autoplayIntent);
                            } else {
                                // Start the service in the background
                                Intent intent = new Intent("com.brametix.ringtonesmobilelegends.AudioCache.action.DOWNLOAD",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
                                intent.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", mediaItem.uri);
                                intent.putExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", true);
                                intent.putExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download through the cache service
            case 12:
                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // command with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(trackIndex);
                    if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(mediaItem.uri);
                        } else {
                            // Start the service in the background
                            Intent intent = new Intent("com.brametix.ringtonesmobilelegends.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                            intent.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", mediaItem.uri);
                            intent.putExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem mediaItem = playlist.getItem(trackIndex);
                    if (mediaItem != null) {
                        cacheService.cancelDownload(mediaItem.uri);
                    }
                }
                break;
            // Play
            case 14:
            // Both play groups start the chosen track through playTrack.
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause
            case 16: {
                // Pause is sent only when the service plays this playlist and the chosen track is
                // the current one, so a pause on another row does nothing.
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.sameAs(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                          null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            // Stop
            case 17: {
                // Stop has the same guard as pause.
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.sameAs(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                          null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Restart from the beginning
            case 18: {
                // For the current track the service seeks to 0 and the cached progress is reset.
                // For any other track only the cache progress is reset, which needs the cache
                // service. The list is redrawn only when one of these ran.
                if (audioService != null && playlist != null) {
                    boolean showRecyclerViewUpdate = false;
                    boolean isPlayingPlaylist = playlist.sameAs(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.locationAt(trackIndex), 0);
                        }
                        showRecyclerViewUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.locationAt(trackIndex), 0);
                        showRecyclerViewUpdate = true;
                    }
                    if (showRecyclerViewUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete from the cache
            case 19:
                // Deletes the cached file through the bound service, or through a DELETE command
                // when it is not bound.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(trackIndex);
                    if (mediaItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(mediaItem.uri);
                        } else {
                            // Start the service in the background
                            Intent intent = new Intent("com.brametix.ringtonesmobilelegends.AudioCache.action.DELETE",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                            intent.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", mediaItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // true is returned for every known group, even when a guard inside skipped the action.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState. OK or cancel clears showingTrackInfo so it isn't restored.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  })
                  .create();
            case 3: {
                // Dialog 3 is the indeterminate wait shown while metadata loads. Cancelling it
                // stops the task and removes the dialog, so the next showDialog(3) builds a fresh
                // one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing. For dialog 2 it fills each section from the trackInfo fields
        // and hides a section whose text is empty; for dialog 3 it starts the fetch.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                      : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays the scroll until the dialog has laid out its text;
                        // scrolling earlier would have nothing to scroll.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The fetch depends on the kind of track: live streams ask for stream metadata, assets
            // are read locally, anything else over HTTP. Each task reports back through a callback
            // holding this screen and the item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream whose address matches lastBadHtml is not fetched again; the dialog
                    // opens with empty details instead.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamMetadataTask.ResultListener streamListener = new Audio361105ResultListener(this, item);
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback fileListener = new Audio361105InfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // A restored screen may still wait for its playlist; the manager holds the one
                        // it will get.
                        Playlist folderSource = playlist != null ? playlist : Audio361105_PlaylistManager.getCurrentPlaylist();
                        String folder = folderSource != null ? folderSource.folder : null;
                        // For example, folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a
                        // null or empty folder leaves the bare file name.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset can't be opened as a file
                        // descriptor, for instance when it is missing.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The task state is cleared before the runnable is posted, so a later
                        // cancel of the progress dialog finds no task.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio361105InfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets have their metadata read from their URI
                // in the background.
                HttpMetadataTask remoteTask = new HttpMetadataTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With nothing to fetch, the progress dialog is removed once this pass has finished,
            // with the "unable to get track info" toast.
            if (mainHandler != null) {
                // The toast runnable is posted rather than run, so it executes after
                // onPrepareDialog returns.
                mainHandler.post(new Audio361105ToastRunnable(this));
            }
        }
    }


    //
    //
    //  Service connections
    //
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands back the service through serviceRef.
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service in serviceRef. serviceBindRequested
            // stays true until onStop, which resets both flags.
            audioService = ((AudioService)binder.serviceRef.get());
            serviceBound = true;

            refreshControls();
            // If we're paused, blink the current time.
            if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }
            // A service playlist that is the same as ours and not empty is adopted, so the screen
            // and the service share one object. An empty or missing one is replaced by ours. A
            // different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Take over the service's copy of our playlist.
                    if (playlist.sameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested track wins over autoPlayFirst, and both requests are cleared once
                // used so a reconnect doesn't play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The icons follow the saved modes, which may differ from the modes of the adopted
            // service playlist.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the background cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // cacheServiceBound is already true from bindService; it is set again here for a
            // connection that comes back after a disconnect.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Audio361105_cache.dat");
            // Syncs the cache states with the playlist's tracks.
            cacheSyncTask = new CacheSyncTask();
            // A new sync runs on every connection, after the cache files are set, so it reads the
            // right cache data. onStop cancels it.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBindingTarget = null;
        }
    };

    //
    //
    //  Private members
    //

    /**
     *  Current playlist
     */
    private Playlist playlist;
    /**
     * The text shown in the track title view
     */
    private String statusText;
    /**
     * Null until onServiceConnected; set back to null in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /** Track to play, or the first track, once the service connects. */
    private int autoPlayTrack = -1;
    /**
     * Plays track 0 once the service connects; onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    private int toolbarColor;

    /** Remembers the ringtone request while the permission is being asked for */
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no ringtone request is waiting.
     */
    private int pendingPermissionTrack = -1;

    /**
     * -1 until onCreate resolves it; used for the generic share text.
     */
    int fallbackNameRes = -1;

    //
    //  Track info dialog state
    //
    boolean showingTrackInfo;
    /**
     * Parcelable, so it survives recreation through onSaveInstanceState; non-null means a fetch
     * was started and not yet finished.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * volatile makes a write from any thread visible to hasNewHtml on the UI thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's text, saved across recreation and restored by a posted
     * scrollTo.
     */
    int trackInfoScrollY;

    private boolean retainingConfig;

    /**
     * Refresh/new playlist control
     */
    private boolean refreshAnimating;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Embedded player and playlist controls
     */
    private ImageButton playButton;
    /**
     * The cached control views are looked up lazily, and onStop drops seekBar and trackTitleView
     * so they are found again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Cache service binding
     */
    private CacheBindingHelper cacheBindingTarget;
    /**
     * Each receiver field is null while unregistered, which onStart and onStop use to register and
     * unregister once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors during onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    /**
     * serviceBindRequested is set when a bind is issued and serviceBound when the connection
     * arrives; onStop unbinds if either is set.
     */
    private boolean serviceBindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Which visibility the next blink step applies; it flips on every call.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so everything posted to
     * it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    private CacheSyncTask cacheSyncTask;

    /** Blinks the current time view */
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        // Each run flips the current time between visible and invisible; nothing happens before
        // the time view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /** Updates the seek bar and current time every second while playing */
    private Runnable progressUpdater = new Runnable() {
        // Posts itself again on the seek bar every 1000 ms while the service plays, and stops once
        // playback stops or seekBar is null. A position of -1 shows "0:00".
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentStreamPosition = audioService.getPosition();
                if (currentStreamPosition != -1) {
                    seekBar.setProgress(currentStreamPosition);
                    setCurrentTimeText(TimeFormat.format(currentStreamPosition));
                } else {
                    seekBar.setProgress(currentStreamPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Private methods
     **/


    private String buildNowPlayingText(final AudioItem item) {
        // Without artist, album or year the title stands alone. For example title "Song", artist
        // "A", year "2001" give "Song (A, 2001)"; a shareable link adds a space and the URI. An
        // untitled item uses its URI. The result is wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length()>0;
                final boolean hasAlbum = album != null && album.length()>0;
                final boolean hasYear = year != null && year.length()>0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.hasShareableLink()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void savePlaybackState() {
        // Save scroll position and last-playing track to look it up later
        int index = -1;
        // The first fully visible row is stored, or 0 when no row is fully visible. Nothing is
        // saved before the layout manager exists.
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name. commit writes synchronously, so
                        // the values are on disk before onPause returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Records the request first so it survives the permission round trip. pendingRequestCode takes
     * the kind (1 ringtone, 2 notification, 3 alarm) and pendingPermissionTrack takes the track
     * position. Both are cleared once the save has run or the request is dropped.
     */
    private void saveRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingPermissionTrack = position;

        // The storage permission is checked next. If it is missing, the method returns with the
        // request still pending, and onRequestPermissionsResult finishes the save using the kind
        // as request code.
        if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed if the user denied it before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int stringResId = R.string.file_save_permission_request;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is tapped, so the request
                                // code is the kind stored at the start (1, 2 or 3).
                                ActivityCompat.requestPermissions(Audio361105.this,
                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                  pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(stringResId), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
            }
            return;
        } else {
            // With the permission granted, the kind maps to its RingtoneManager type and the save
            // runs at once; an unknown kind does nothing.
            switch (type) {
                case 1: {
                    saveRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    saveRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    saveRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
        }

        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    private void loadPlaylist(long maxTimestampAgeMillis) {
        // Create and fire intent
        Intent intent = new Intent("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.action.LOAD",
          null,
          this,
          Audio361105_PlaylistManager.class);
        // The manager service reads this file, limited by the maximum age;
        // PlaylistManagerReceiver's LOADED and NOT_LOADED branches take its reply.
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", "Audio361105_playlist.json");
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimestampAgeMillis);
        startService(intent);
    }

    /** Drops the finished fetch, so a later progress-dialog cancel finds nothing. */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** Drops the pending track, so a saved state reopens the dialog instead of fetching again. */
    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }

    /** A new track's text opens at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills in the track info fields and shows the track info dialog.
     * @param item
     */
    void showTrackInfo(final AudioItem item, final TrackInfo details) {
        // The task state is cleared immediately. The dialog work is posted to mainHandler, so it
        // runs on the UI thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared by identity. Real stream details add their
                    // description under the title and build the stream section from status,
                    // listeners and bitrate, one per line.
                    if (details != null && details != TrackInfo.empty()) {
                        trackInfoTitle = details.getDescription().length() > 0 ?
                          item.title + nl + nl + details.getDescription() :
                          item.title;
                        trackInfoShoutcast =
                          getString(details.online != 0 ?
                            R.string.metadata_status_online
                              : R.string.metadata_status_offline)
                            + nl +
                            getString(R.string.metadata_current_listeners, details.currentListeners, details.totalListeners)
                            + nl +
                            getString(R.string.metadata_peak_listeners, details.peakListeners)
                            + nl +
                            getString(R.string.metadata_max_listeners, details.maxListeners)
                            + nl +
                            getString(R.string.metadata_bitrate, details.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog from here on the UI thread.
                    showingTrackInfo = true;
                    // removeDialog(3) above ensures the next fetch builds a new progress dialog,
                    // and showDialog(2) runs onPrepareDialog with the fields just set.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String htmlContent) {
        // Skip content already known to be bad.
        if (htmlContent == null || htmlContent.equals(lastBadHtml))
            return false;

        // Any non-null address other than the last one recorded in lastBadHtml counts as new.
        return true;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling the dialog goes to cancelListener.
        new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }

    private void updatePlayButtons(boolean updatePlayState) {
        // Exactly one of play and pause is visible. For example, updatePlayState true while the
        // service plays another screen's playlist still shows play.
        boolean isPlaying = false;
        if (updatePlayState && isPlayingThisPlaylist())
            isPlaying = true;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode state) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only tints the current drawable with the accent; the other modes restore the
            // shuffle drawable tinted with the inactive icon color.
            switch (state) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                      getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                      getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            // Turning shuffle on reshuffles our playlist; turning it off only changes the mode,
            // without restoring the order.
            playlist.shuffleMode = mode;
            // Shuffle started while we are active; create a new shuffled list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // Update audioService's mode state to match.
        if (audioServicePlaylist != null) {
            // The service's copy is reshuffled only when its order differs from ours or we have
            // none, so an object shared with the service isn't shuffled twice.
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads whenever a
                // playlist is built or a menu is prepared.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateRepeatIcon(Playlist.RepeatMode state) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ONE_TRACK uses the repeat-one drawable; the active modes are tinted with the accent,
            // OFF and unknown modes with the inactive icon color.
            switch (state) {
                case ONE_TRACK:
                    button.setImageDrawable(
                      getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(
                      getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this,
                      R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(
                      getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                      getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            // The mode goes to the service, to our playlist and to REPEAT_MODE in preferences, so
            // all three agree.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // The request is stored first so onActivityResult can resume it when the settings screen
        // returns with code 50; Cancel or dismissing the dialog clears it.
        pendingRequestCode = type;
        pendingPermissionTrack = position;

        int stringResId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI opens the write-settings page for this app's package.
                        intent.setData(Uri.parse("package:com.brametix.ringtonesmobilelegends"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(stringResId), listener, cancelListener);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of stacking
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this,
                  "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up once and cached; a layout without the total-time view leaves the text unset.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void applyThemeColors(int color) {

        // -1 takes the accent from the toolbar theme when one is set, and otherwise keeps the
        // current accent. iconColor starts equal to the accent and becomes the theme's inactive
        // variant of it when a theme exists.
        if (color == -1) {
            int themeId = ThemeUtils.themeResId(this,
              R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.colorOf(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;


        int themeId = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.inactiveColorOf(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        // Transport buttons and time texts get the accent; shuffle and repeat get the inactive
        // color until updateShuffleIcon or updateRepeatIcon tints them for their mode.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        final ImageView previousTrack = (ImageView) findViewById(R.id.prev);
        if (previousTrack != null)
            previousTrack.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextTrack = (ImageView) findViewById(R.id.next);
        if (nextTrack != null)
            nextTrack.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleOn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleOn != null)
            shuffleOn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatOn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatOn != null)
            repeatOn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    private void saveRingtone(int position, int type) {
        boolean isExternalStorageWritable = false;
        // The checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // track, and a phone when the type is ringtone. Each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageWritable = true;
        }

        if (isExternalStorageWritable) {
            if (playlist != null) {
                AudioItem mediaItem = null;
                if (playlist.isValidIndex(position)) {
                    mediaItem = playlist.getItem(position);
                }
                if (mediaItem != null) {
                    // If this is a live stream, tell the user it isn't supported.
                    if (mediaItem.type.isLive()) {
                        // The message names the requested sound type; getRingtoneTypeName throws
                        // for a type other than the three RingtoneManager types.
                        Toast.makeText(this,
                          getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                          Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can only be set on a device that is a phone.
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                          R.string.unable_to_set_ringtone_on_wifi,
                          Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type go to SetRingtoneService, which
                    // reports back with the actions SetRingtoneReceiver listens for.
                    Intent saveIntent = new Intent(this, SetRingtoneService.class);
                    saveIntent.putExtra("com.brametix.ringtonesmobilelegends.SetRingtoneService.AUDIO_ITEM", mediaItem);
                    saveIntent.putExtra("com.brametix.ringtonesmobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    saveIntent.putExtra("com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(saveIntent);
                } else {
                    Toast.makeText(this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
        } else {
            // Sorry, can't do anything.
            Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and cached; stopTimeBlink and the blinker only act after this lookup has
        // run.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void playTrack(int trackIndex) {

        // The index is set before the adapter is asked for the item; an index with no item stops
        // here without contacting the service.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem mediaItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            mediaItem = adapter.getItem(trackIndex);
        }
        if (mediaItem == null)
            return;

        if (audioService != null) {
            // The service is given this playlist before the play command, so the TRACK_INDEX extra
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
            // Specify which track to play
            startIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // The title view is looked up again on the next setTrackTitle. An unbound service is
            // bound with the same intent; a bound one refreshes the controls at once.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }

        }
    }

    private String getRingtoneTypeName(int type) {
        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other value throws
        // IllegalArgumentException.
        int stringResId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    private static String getEventName()
    {
        // The result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String text) {
        // Keep a copy of the status text
        statusText = text;
        // statusText is updated even when the view is missing, since onSaveInstanceState and the
        // placeholder checks read it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {

        // The manager is given an empty playlist with this screen's key, modes and id as its
        // current playlist, then asked to fill it from the four resource arrays and save it to the
        // file loadPlaylist reads.
        Intent intent = new Intent("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.action.EXPAND",
          null,
          getApplicationContext(),
          Audio361105_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio361105/playlist_828296_417767_361105";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();

        Audio361105_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361105_track_files);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361105_track_titles);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361105_track_descriptions);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361105_track_types);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", "Audio361105_playlist.json");
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts right away; PLAYLIST_EXPANDED or an expand error stops it.
        startService(intent);
        showRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        final int itemViewResId = R.layout.audio_list_row_audio361105;
        // The adapter is created once with this screen as its click and context-menu listener;
        // later playlists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemViewResId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore previous scroll position for this list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is the row savePlaybackState stored on pause, 0 when none was saved.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start any pending auto-play.
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on another playlist. For
            // example, autoPlayTrack 3 with the service paused on this playlist plays nothing but
            // still clears the request.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                  audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                  audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // per-activity preferences that hold the scroll position.
        return getSharedPreferences("com.brametix.ringtonesmobilelegends.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode state = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stateName = prefs.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name());
            // A missing key gives OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw. The fallbacks below apply only when no preferences are returned.
            state = Playlist.RepeatMode.valueOf(stateName);
        }
        if (state == null) {
            if (playlist != null)
                state = playlist.repeatMode;
            else if (audioService != null)
                state = audioService.getRepeatMode();
            else
                state = Playlist.RepeatMode.OFF;
        }

        return state;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode state = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stateName = prefs.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same pattern as the repeat mode, defaulting to SEQUENTIAL under the PLAYLIST_MODE
            // key.
            state = Playlist.ShuffleMode.valueOf(stateName);
        }
        if (state == null) {
            if (playlist != null)
                state = playlist.shuffleMode;
            else if (audioService != null)
                state = audioService.getShuffleMode();
            else
                state = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return state;
    }

    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound or we have no playlist; otherwise Playlist.sameAs
        // decides.
        return (audioService != null &&
          playlist != null &&
          playlist.sameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a grant only from Android M on; earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isCellularPhone() {
        // The device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE, so a
        // missing TelephonyManager also counts as a phone.
        boolean isPhone = true;

        TelephonyManager telephonyManager =
          ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }

        return isPhone;
    }

    /**
     * Gives the service's playlist over to the given playlist, keeping the
     * position of the track being played.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.resetState();
                // When the service's playlist differs from ours and isn't the same as the new one,
                // it belongs elsewhere and is left alone. Otherwise the playing track's position
                // is found again: for example, a track at index 4 that moved to 2 is found by
                // item, or else by URI, and index 2 becomes current.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.sameAs(newPlaylist))
                        return;
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 ||
                      !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look the playing track up in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist before the
                // hand-over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False for a null or empty name or an unbound cache service; otherwise the file at the
        // service's cache path must exist.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
          new File(cacheService.getCachePath(fileName)).exists();
    }

    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Show the progress indicator on the refresh item
            MenuItemCompat.expandActionView(refreshMenuItem);
            // With the refresh item present the spinner shows at once; otherwise refreshAnimating
            // records the request for onCreateOptionsMenu.
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Hide the progress indicator on the refresh item
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void refreshControls() {

        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service plays this playlist and has a track, the bar gets max, position,
            // both times and the one-second updater; the title is replaced only when it is missing
            // or shows the placeholder.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null ||
                      statusText == null ||
                      statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int streamPosition = audioService.getPosition();
                    String streamPositionText;
                    if (streamPosition != -1) {
                        seekBar.setProgress(streamPosition);
                        streamPositionText = TimeFormat.format(streamPosition);
                    } else {
                        seekBar.setProgress(0);
                        streamPositionText = "0:00";
                    }
                    setCurrentTimeText(streamPositionText);
                    int streamLength = audioService.getDuration();
                    String streamLengthText = "0:00";
                    if (streamLength != -1) {
                        streamLengthText = TimeFormat.format(streamLength);
                    }
                    setTotalTimeText(streamLengthText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user moves seek, and only while the service plays this playlist; the time
                // text follows the thumb whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: the controls reset to zero times, the play button and
                // the placeholder title, and the list redraws so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // To get the latest track information from the array adapter, we have to
                // tell it that anything could have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.action.SAVE",
          null,
          this,
          Audio361105_PlaylistManager.class);

        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", "Audio361105_playlist.json");

        // The intent carries only the file name; the playlist to save is passed as the manager's
        // current playlist, which must be set before the service starts.
        Audio361105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlink() {
        // Stops the blinker and leaves the current time visible; nothing happens before the time
        // view has been looked up.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            // Make sure text is fully visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
