/*
 * Shows a fixed list of audio tracks with player controls and lets the user play tracks, switch
 * shuffle and repeat modes, share a track, view its metadata, download or delete cached copies, or
 * set a track as ringtone, notification or alarm sound. Playback runs in AudioService, reached by
 * binding through serviceConnection and by startService intents, and its state comes back as local
 * broadcasts handled by AudioServiceReceiver. The playlist is either built from resource arrays in
 * onCreate or, when expandable, loaded or expanded by Audio361103_PlaylistManager and handed over
 * through that manager's static current-playlist slot on PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcasts. Shuffle and repeat modes live in shared preferences and are copied into both the
 * local playlist and the service's playlist. onStart binds both services and registers three
 * receivers, and onStop undoes all of it, so every service call must tolerate a null audioService
 * or audioCacheService.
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
 * Serves as the click listener for the control buttons and as the row-click and context-menu
 * listener for PlaylistAdapter rows.
 */
public class Audio361103 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set in onCreate; playTrack, the receivers and refreshPlayerUi dereference recyclerView
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean audioEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from SourceNameResolver, and both share paths
     * fall back to the name it resolves when no track text is available.
     */
    int fallbackNameRes = -1;
    /**
     * May stay null until the playlist manager broadcasts a result; when the service already holds
     * an equal playlist, this field is replaced by the service's own instance so both share one
     * current index.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Assigned when the binding connects and cleared in onDestroy; may be null at any time in
     * between, so each use is guarded.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference that may already be cleared, so audioService can be
            // null here and is checked below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first so the seek bar, title and buttons reflect whatever the
            // service is already doing before the playlist is reconciled.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // A paused track of this playlist makes the current-time label blink, as the
                // Paused broadcast would have if it had been received.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Three cases: the service has no tracks, so it receives ours without auto-playing;
            // the service holds an equal playlist, so this activity adopts the service's instance
            // and points the adapter at it; or it holds a different playlist, which is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.sameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over autoPlayFirst; both are
                // cleared so the request runs once. Example: AutoPlayTrack=3 plays row 3 and
                // resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn from preferences after binding because the adopted service
            // playlist may carry different mode fields.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Right after binding, the cache service gets one file name shared with other audio activities
     * and one specific to this activity, and the cache sync starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Audio361103_cache.dat");
            // The sync task is started only after the cache service is bound, since its background
            // pass reads audioCacheService; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio361103.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping cacheInfoTask here means any pending cache helper is forgotten with the
            // binding.
            cacheServiceBound = false;
            cacheInfoTask = null;
        }
    };
    /**
     * Each run flips timeBlinkOn and shows or hides the current-time label, so repeated runs by
     * BlinkHandler make it blink while playback is paused.
     */
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * The stored preference wins; a missing key yields OFF. The fallback to the playlist, then the
     * service, then OFF is reached only when getAppPreferences returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL;
     * valueOf throws on an unknown stored name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * ALL_TRACKS and ONE_TRACK show different icons tinted with primaryColor; OFF, the default
     * branch, shows the plain repeat icon tinted with the duller accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatControl = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatControl != null) {
            switch (newMode) {
                case ALL_TRACKS:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Pushes the mode to the service first, then the local playlist, the indicator and
     * preferences, so the next getSavedRepeatMode returns it. commit writes synchronously. Menu
     * callers pass a null message, so only button taps show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the local playlist and, when switching to SHUFFLE, reorders it; switching
     * to SEQUENTIAL only changes the field and does not reorder here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when there is no local playlist or
        // hasSameOrder reports that it differs from the local one, so a playlist shared with the
        // service is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * SHUFFLE only retints the current drawable with primaryColor; every other mode resets the
     * shuffle icon and tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleControl = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleControl != null) {
            switch (newMode) {
                case SHUFFLE:
                    shuffleControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are read from preferences, not from the playlist, so they follow the last
     * mode the user chose.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Polls the service once a second while it is playing and stops rescheduling itself as soon as
     * isPlaying is false; refreshPlayerUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 marks an unknown position, shown as "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String posTime = TimeFormat.format(pos);
                        setCurrentTimeText(posTime);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Inflated by onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to read the
     * dialog's scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved across recreation and reapplied after layout
     * in onPrepareDialog.
     */
    private int trackInfoScrollY;
    /**
     * The trackInfo fields hold what the track-info dialog shows; updateTrackInfoUi fills them and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The item whose metadata is being fetched; set from the context menu, consumed by
     * onPrepareDialog, and saved as "GettingTrackInfo" so a fetch in progress resumes after
     * recreation.
     */
    private AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml against a stream uri; volatile, so a write from another thread is
     * seen here without locking.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether the playlist comes from the playlist manager and whether onStop and
     * onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets it false; refreshPlaylistAdapter and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private int toolbarSwatchColor;
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * uri when the item has a shareable link. Example: title T, artist A, no album, year Y gives
     * "T (A, Y)". With no title, the uri alone is used. The result is always passed through the
     * listening_to format, even when status stays empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String status = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    status = title + " (";
                    if (haveArtist) {
                        status += artist;
                        if (haveAlbum) {
                            status += ", " + album;
                        }
                        if (haveYear) {
                            status += ", " + year;
                        }
                    } else if (haveAlbum) {
                        status += album;
                        if (haveYear) {
                            status += ", " + year;
                        }
                    } else if (haveYear) {
                        status += year;
                    }
                    status = status + ")";
                } else {
                    status = title;
                }
                String shoutCast = audioItem.uri;
                boolean haveShoutCast = audioItem.hasShareableLink();
                if (haveShoutCast) {
                    if (status.length() > 0) {
                        status = status + " ";
                    }
                    status = status + shoutCast;
                }
            } else {
                String shoutCast = audioItem.uri;
                if (shoutCast != null && shoutCast.length() > 0) {
                    status = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Stores the CONTEXT_* code and row so the permission callbacks can resume. Without
     * WRITE_EXTERNAL_STORAGE it asks, first through a rationale dialog when Android says one
     * should be shown; the answer arrives in onRequestPermissionsResult with the CONTEXT_* code as
     * request code. With the permission granted, the code is mapped to a RingtoneManager type and
     * the sound is set at once.
     */
    private void startSaveWithPermission(final int resultCode, final int resultArg) {
        pendingRequestCode = resultCode;
        pendingRequestArg = resultArg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            String perm;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is used as the request code so
                                // onRequestPermissionsResult can tell which sound type was wanted.
                                ActivityCompat.requestPermissions(Audio361103.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(msg, onOk, onCancel);
                return;
            } else {
                perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }
            ActivityCompat.requestPermissions(this, new String[]{perm}, resultCode);
            return;
        }
        // Example: CONTEXT_ALARM_SOUND maps to TYPE_ALARM; any other code leaves -1, so nothing is
        // set, but the pending values are still cleared.
        int soundType = -1;
        switch (resultCode) {
            case CONTEXT_RINGTONE:
                soundType = RingtoneManager.TYPE_RINGTONE;
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case CONTEXT_ALARM_SOUND:
                soundType = RingtoneManager.TYPE_ALARM;
                break;
        }
        if (soundType != -1) {
            setItemAsSound(resultArg, soundType);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * The playlist itself travels through setCurrentPlaylist; the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.action.SAVE",
                null, this, Audio361103_PlaylistManager.class);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
                "Audio361103_playlist.json");
        // The static slot must be filled before startService, because the manager reads the
        // playlist from it when it handles the SAVE intent.
        Audio361103_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the saved modes and hands it to the manager through
     * setCurrentPlaylist rather than the intent. The manager fills it from the resource arrays and
     * saves it afterwards. The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so the request is not tied to this
        // activity instance.
        Intent intent = new Intent("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio361103_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key and playlistId as the playlist built in onCreate, so playlists from both paths
        // carry the same identity.
        builder.key = "Audio361103/playlist_828296_417767_361103";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio361103_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio361103_track_files);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio361103_track_titles);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio361103_track_descriptions);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio361103_track_types);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
                "Audio361103_playlist.json");
        // Tells the manager to save the expanded playlist itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu has not been created yet, startRefreshSpinner only records
        // progressPending and onCreateOptionsMenu starts it later.
        startRefreshSpinner();
    }
    /**
     * Creates the adapter on first use with this activity as row-click and context-menu listener,
     * and later only swaps its playlist. It restores the list position saved by savePlaybackState
     * and then honours a pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio361103));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the shared file used for
        // modes.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a bound service the auto-play flags are kept, so onServiceConnected can act on
        // them once binding completes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
                // A track is started only if the service is stopped or paused on another playlist,
                // so playback of this playlist already in progress is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }
    /**
     * A named preferences file holding the shuffle and repeat modes, so the choice is read from
     * one place by every caller here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.brametix.ringtonesmobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as a list taller rows than the screen, and is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Only listIndex is read back here, by refreshPlaylistAdapter; the player
                        // state and current track are stored alongside it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the previous
     * one.
     */
    private Toast toast = null;
    /**
     * applyThemeColors replaces both colours in onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Derived from primaryColor in applyThemeColors and used for the indicators in their inactive
     * state.
     */
    private int accentColor = 0xDFFFFFFF;
    private boolean timeBlinkOn = false;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Set before bindService and cleared only in onStop, so onStart does not bind a second time
     * while a connection is pending.
     */
    private boolean serviceBinding = false;
    /**
     * -1 means no request is pending; these carry the CONTEXT_* code and row index across the
     * permission dialog and the system write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * Forces the label visible after stopping, so blinking cannot leave it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then shows position zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Explains the need first; OK opens the system write-settings screen for this package, and the
     * result comes back to onActivityResult under REQ_CODE_WRITE_SETTINGS. Cancel, the negative
     * button or backing out clears the pending request.
     */
    private void requestWriteSettingsPermission(final int resultCode, final int resultArg) {
        pendingRequestCode = resultCode;
        pendingRequestArg = resultArg;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.brametix.ringtonesmobilelegends"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(msg, onOk, onCancel);
    }

    /**
     * Both buttons share the same click listener, which tells them apart by the button id;
     * dismissing the dialog by back or outside touch goes to onCancel.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onOk,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Before API 23 (M) the write-settings grant does not exist, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * The argument is ANDed with isPlayingCurrentPlaylist, so playback of another playlist still
     * shows the play button; exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean events) {
        boolean isPlaying = (events && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the primary colour from the toolbar theme; any other value is used as is.
     * Because -1 is also the int value of opaque white, an opaque white foreground takes the theme
     * path too. accentColor defaults to primaryColor and is replaced by the theme's inactive shade
     * when a toolbar theme is found.
     */
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            int id = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeUtils.colorOf(ThemeUtils.obtainTheme(this, id));
            }
        } else {
            primaryColor = customColor;
        }
        accentColor = primaryColor;
        int id = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.inactiveColorOf(ThemeUtils.obtainTheme(this, id), primaryColor);
        }
        // Active controls and texts get primaryColor; the shuffle and repeat indicators get
        // accentColor until their update methods retint them.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * All four are true here; they gate both the context-menu entries and their handlers.
     */
    private boolean shareEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Request code for the write-settings screen, kept apart from the CONTEXT_* codes used as
     * permission request codes.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or row is missing,
     * the track is a live stream, or a ringtone is requested on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and reports back through the broadcasts SetRingtoneReceiver listens to.
     */
    private void setItemAsSound(int i, final int resultType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(i) ? playlist.getItem(i) : null);
                if (item != null) {
                    if (item.type.isLive()) {
                        // getSoundTypeLabel throws for unknown types, but the callers only pass
                        // the three RingtoneManager types.
                        String types = getSoundTypeLabel(resultType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, types), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && resultType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brametix.ringtonesmobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brametix.ringtonesmobilelegends.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_TYPE", resultType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String types = getSoundTypeLabel(resultType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, types), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cached like setCurrentTimeText.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * A null TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device that
     * cannot take calls.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressPending;
    private TextView totalTimeView;
    private boolean showShareAction = true;
    /**
     * Keeps the refresh menu item; true only for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * Moves the local cursor to row i, then, with an item at that row and a service reference,
     * hands the playlist to the service and sends a play intent carrying the index. Nothing
     * reaches the service when audioService is null. Clearing trackTitleView forces the next title
     * update to look the view up again.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(i) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            // After a disconnect the reference may remain while serviceBound is false, so binding
            // again reconnects; onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int resultType) {
        int id;
        switch (resultType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + resultType);
        }
        return getString(id);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brametix.ringtonesmobilelegends.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Dialog ids for showDialog; PROGRESS_DIALOG covers the metadata fetch and TRACK_INFO_DIALOG
     * shows the result.
     */
    private static final int PROGRESS_DIALOG = 3;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private CacheBindingHelper cacheInfoTask;
    private TextView trackTitleView;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no track requested; onCreate reads it from the "AutoPlayTrack" extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so events
     * from other playlists never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.brametix.ringtonesmobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.STATE");
                intent.getIntExtra("com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name, so the sender must always
                // include the STATE extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title, switches to the pause button and rewinds the
                    // displayed position.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // Stopped blanks the title unless it already reads no_track, so the
                    // placeholder text is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brametix.ringtonesmobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brametix.ringtonesmobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String posTime = TimeFormat.format(seekPosition);
                    setCurrentTimeText(posTime);
                }
            } else if ("com.brametix.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a real title is replaced by an
                // empty one.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService.getPlaybackState();
                        if (currentState == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.brametix.ringtonesmobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brametix.ringtonesmobilelegends.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies the manager's results to this activity. Loaded and expanded playlists are adopted
     * with the saved modes, pushed to the service and redrawn; NOT_LOADED triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced below, so it compares the service's
                // playlist with the previous one; a service without a playlist also counts as
                // playing this one.
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio361103_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Saved preferences override any modes stored in the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the playlist back with the modes just applied.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        // audioService is non-null here because playingThisPlaylist requires it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Same as the loaded case, without a save, since the expand request asked the
                // manager to save.
                Playlist loaded = Audio361103_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING needs action, because only an expansion started the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. Callers assign the field
     * first, so playlist and newPlaylist are the same object here. A service playing a playlist
     * that neither matches nor is sameAs the new one keeps it and the method returns.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.resetState();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if it still points at the
                    // track the service is playing; otherwise the playing item is searched in the
                    // new playlist, first as an item and then by uri. Example: the playing track
                    // at old index 4 found at index 6 makes 6 current.
                    int i = currentPlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            i = newPlaylist.indexOf(curItem);
                            if (i == -1) {
                                i = newPlaylist.indexOf(curItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The playback state is copied so rows of the new playlist show whether the track
                // plays.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Used both as context-menu group ids and as permission request codes, while the menu item id
     * carries the row position.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_TRACK = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DOWNLOAD = 11;
    private static final int CONTEXT_DELETE = 19;
    private static final int CONTEXT_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_STOP_AND_CLEAR_CACHE = 13;

    /**
     * Runs once per cache-service connection and reconciles each track's cache record with files
     * on disk and with what the service is playing. It reads activity fields from the background
     * thread and returns whether any record changed, which makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio361103 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepCache decides whether saved files may stay; downloadEnabled decides whether
                // queued downloads are requeued.
                boolean isOffline = CachePrefs.keepCache();
                boolean checkAllTracks = CachePrefs.downloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item stands in for the
                    // current track.
                    AudioItem playlistCurrentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int k = 0; k < numTracks && !isCancelled(); k++) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String filename = item.uri;
                            boolean currentTrack = item.matches(playlistCurrentTrack);
                            if (activity.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // A saved record stays saved only when files are kept and its file
                                // still exists; otherwise it is unsaved.
                                if (cacheItem.saved) {
                                    if (!(isOffline && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(filename, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                // The state is read from the cacheItem fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are requeued only for cacheable, non-live tracks
                                // when downloads are enabled.
                                if (checkAllTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentTrack)) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves it
                            // untouched.
                            if (playingThisPlaylist && currentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(filename, newState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only saved and downloaded records are
                    // reconciled; no playback state is written.
                    int numTracks = activity.playlist.size();
                    for (int k = 0; k < numTracks && !isCancelled(); k++) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.saved) {
                                    if (isOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * False for a null or empty name or an unbound cache service; otherwise checks that the cache
     * path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * statusText is kept even when the view is missing, since receivers and refreshPlayerUi
     * compare it with no_track and it is saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public final void onItemClick(final int itemIndex) {
        // A negative index is ignored.
        if (itemIndex < 0) return;
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id is the row; an id of -1 goes to the
     * superclass. Sound actions check write-settings first and then storage permission. Cases that
     * break without returning still report the item as handled at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int menuId = item.getGroupId();
        switch (menuId) {
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(CONTEXT_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(CONTEXT_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(CONTEXT_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ALARM_SOUND, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Row text is built for the selected row, not for the track being played.
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String nowPlaying = buildNowPlayingText(currentItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        SourceNameResolver.resolveName(this, fallbackNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        currentItem.type.isLive();
                        // The fetch itself starts in onPrepareDialog, which runs when showDialog
                        // shows PROGRESS_DIALOG.
                        pendingTrackItem = currentItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
            }
            break;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
                        // IdGenerator.next request codes keep each PendingIntent distinct, so a
                        // later download does not reuse an earlier one.
                        int requestCode = IdGenerator.next();
                        String startTitle = currentItem.title;
                        // The wrapped play intent lets the service start this track once the
                        // download finishes, and the load intent lets it reload this playlist from
                        // its file if needed.
                        Intent serviceIntent = new Intent("com.brametix.ringtonesmobilelegends.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio361103_PlaylistManager.getActionPrefix());
                        if (startTitle != null && !startTitle.isEmpty()) {
                            serviceIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.TITLE", startTitle);
                        }
                        Intent loadIntent = Audio361103_PlaylistManager.createLoadIntent(this,
                                "Audio361103_playlist.json");
                        serviceIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the uri and the auto-play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.brametix.ringtonesmobilelegends.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(currentItem.uri);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent("com.brametix.ringtonesmobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", currentItem.uri);
                            cacheIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", false);
                            startService(cacheIntent);

                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_DELETE:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(currentItem.uri);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent("com.brametix.ringtonesmobilelegends.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", currentItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_STOP_AND_CLEAR_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }
                break;
            case CONTEXT_PLAY:
            case CONTEXT_PLAY_TRACK:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_PAUSE:
                // Pause and stop act only on the current row of the playlist the service is
                // playing, so another row's menu cannot stop unrelated playback.
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist()
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist()
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // On the current row the service seeks to zero; for any row with a cache service, the
            // stored progress at that location is reset too.
            case CONTEXT_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.sameAs(audioService.getPlaylist());
                    boolean updated = false;
                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.locationAt(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.locationAt(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361103_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * After the write-settings screen, a granted permission resumes the stored request with the
     * storage-permission step; a refusal drops it. Both stored values must be set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    startSaveWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Flags a configuration-change recreation; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * True only with both a service and a playlist, and only when sameAs reports the service
     * playing this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.sameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go through the service when it plays this playlist; otherwise only
     * the local cursor moves and rows are redrawn. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int playIndex;
                        if (playlist != null) {
                            playIndex = playlist.getCurrentIndex();
                        } else {
                            playIndex = 0;
                        }
                        intent.putExtra("com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX", playIndex);
                        intent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.previousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Share is forced onto the toolbar when enabled; the refresh item is kept only when
     * refreshNeeded, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Expands the refresh item's action view when it exists, otherwise records the request in
     * progressPending.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Repeat choices need a playlist; shuffle choices always set the mode but still report the
     * item as unhandled, so the superclass also receives it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String shareText = "";
                // Prefers the service's current track and appends its link when shareable;
                // otherwise falls back to the playlist's current item, then to the resolved source
                // name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioItemText = audioService.getNowPlayingText();
                    if (audioItemText != null && audioItemText.length() > 0 &&
                            !audioItemText.equals(getString(R.string.no_track))) {
                        audioItemText = getString(R.string.listening_to, audioItemText);
                        shareText = audioItemText;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, SourceNameResolver.resolveName(this, fallbackNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Track info inflates its view once and keeps it for onPrepareDialog; OK and cancel both clear
     * showingTrackInfo. The progress dialog is indeterminate, and cancelling it cancels the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                return dialog;
            case PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and its dialog removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For track info each section is shown or hidden with its heading
     * and divider depending on whether its field is empty. For progress it picks the metadata
     * fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    tv.setText(text);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String text;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    text = trackInfoArtist;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    text = trackInfoAlbum;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    text = trackInfoYear;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    text = trackInfoShoutcast;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    text = trackInfoDescription;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // A live item fetches stream metadata, an asset reads its file descriptor, and
            // anything else is fetched over HTTP; each task reports through a listener bound to
            // this activity.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    // A stream whose uri equals lastBadHtml shows empty info at once instead of
                    // fetching again.
                    if (!hasNewHtml(trackItem.uri)) {
                        showTrackInfo(trackItem, TrackInfo.empty());
                    } else {
                        pendingTrackItem = trackItem;
                        StreamMetadataTask.ResultListener listener = new Audio361103ResultListener(this, trackItem);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new Audio361103InfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = trackItem.uri;
                            // A restored screen may still wait for its playlist; the manager holds the one
                            // it will get.
                            Playlist folderSource = playlist != null ? playlist : Audio361103_PlaylistManager.getCurrentPlaylist();
                            String folder = folderSource != null ? folderSource.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "tones" and uri "a.mp3" open "tones/a.mp3" from
                                // the assets.
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio361103InfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                // With nothing pending, the progress dialog is removed with a toast on a later pass
                // of the handler, after this prepare call returns.
                handler.post(new Audio361103ToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem checkMenuItem = shuffleSubMenu.findItem(shuffleItemId);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                }
                MenuItem checkMenuItem = repeatSubMenu.findItem(repeatItemId);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids carry the action and item ids the row. Track info is offered only for a real item,
     * and ringtone also requires telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the control stub and wires the buttons, restores saved state, reads the auto-play
     * extra, obtains the playlist, and applies theme colours last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361103_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // Without an inflated layout the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackNameRes == -1) {
            fallbackNameRes = SourceNameResolver.resolveNameRes(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, like an open dialog.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Unless the manager is busy, there are two paths. An expandable playlist is loaded by the
        // playlist manager and arrives through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise
        // the playlist is built straight from the resource arrays here.
        if (!Audio361103_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361103_track_types,
                    R.array.Audio361103_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is one day. 0 is passed instead when a track-info dialog is
                // showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio361103/playlist_828296_417767_361103";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio361103_track_files,
                        R.array.Audio361103_track_titles,
                        R.array.Audio361103_track_descriptions,
                        R.array.Audio361103_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed even while the manager is busy; on
            // recreation the saved flag is kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio361103_track_types,
                        R.array.Audio361103_track_files);
            }
            // The spinner resumes only for an expansion, since loading alone never started it.
            if (Audio361103_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The dialog's scroll offset is captured only while it is showing; every key mirrors a read in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View layout = trackInfoView.findViewById(R.id.scrollview);
            if (layout != null) {
                trackInfoScrollY = layout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps it from calling back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position whenever the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The request code is the CONTEXT_* constant chosen in startSaveWithPermission, so a grant
     * sets the stored row as that sound type and a denial does nothing. The pending values are
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Returning from the stopped state re-reads the manager's status: EXPANDED expands again,
     * SAVED reloads with a one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio361103_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.action.LOAD",
                null, this, Audio361103_PlaylistManager.class);
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
                "Audio361103_playlist.json");
        intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Last title shown; compared with no_track to decide whether a real title is present.
     */
    private String statusText;
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is re-read on each start, so a changed preference takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brametix.ringtonesmobilelegends.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind is retried on the next start.
            cacheServiceBound = bindService(new Intent("com.brametix.ringtonesmobilelegends.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are null after onStop, so each start registers a fresh set exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls even before binding, showing the idle state until the service
        // connects.
        refreshPlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. The
     * cache sync is cancelled and both services unbound. All three receivers are unregistered, and
     * the cached views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio361103_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also happens while a bind is only pending, since bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so later lookups find the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no swatch colour, so the controls keep their background while the foreground is
        // still applied.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears progressPending too, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * With real info the title gets two line separators and the description appended, and the
     * stats field lists online status, listeners, peak, maximum and bitrate, one per line. Empty
     * or null info leaves only the item title. Artist, album and year are always blanked, and the
     * description comes from the item.
     */
    void updateTrackInfoUi(AudioItem item, TrackInfo info) {
        String infoText;
        if (info != null && info != TrackInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + crlf + crlf + info.getDescription() : item.title;
            String statusText = (info.online != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline));
            infoText = statusText + crlf
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                    + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            infoText = "";
        }
        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then posts the UI steps so they run on the main thread:
     * remove the progress dialog, fill the fields, reset scroll and show the track-info dialog,
     * whose onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    updateTrackInfoUi(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps of showTrackInfo that the track-info helpers (Audio361103InfoCallback,
     * Audio361103InfoRunnable) take one by one.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Part of the showTrackInfo sequence; drops the pending item.
     */
    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
    }

    /**
     * Part of the showTrackInfo sequence; the next dialog opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null value that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }
    /**
     * Looks the seek bar up afresh each time. Without a service playing this playlist every
     * control shows the idle state. Otherwise it sets range, position, total time and title,
     * restarts polling while playing, and installs a seek listener.
     */
    private void refreshPlayerUi() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The service title replaces only a missing or placeholder title, so an error or
            // status message already shown is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int pos = audioService.getPosition();
            String time;
            // -1 from the service means unknown and shows "0:00"; the same holds for the duration
            // below.
            if (pos != -1) {
                seekBar.setProgress(pos);
                time = TimeFormat.format(pos);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                time = TimeFormat.format(totalTime);
            } else {
                time = "0:00";
            }
            setTotalTimeText(time);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count, and they seek only when this playlist is the one playing;
                // the time label follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String posTime = TimeFormat.format(progress);
                    setCurrentTimeText(posTime);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
