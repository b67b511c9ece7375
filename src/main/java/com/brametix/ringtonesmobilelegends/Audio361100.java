package com.brametix.ringtonesmobilelegends;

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
 * The activity itself is the click listener for the control-bar buttons and receives
 * PlaylistAdapter's row clicks and context-menu creation callbacks, so all user input funnels into
 * onClick, onItemClick, onCreateContextMenu and onContextItemSelected below.
 */
public class Audio361100 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause, so it is
     * true only between a configuration-change retain and the next pause.
     */
    private boolean configRetained;
    /**
     * When true and no explicit AutoPlayTrack is waiting, onServiceConnected or refreshAdapter
     * starts track 0 once the service and playlist are both available, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand; it
     * decides whether onCreate loads the saved file, onStop saves, and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Found in onCreateOptionsMenu only when refreshNeeded is true; null otherwise, in which case
     * showRefreshMenu records the request in progressPending instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, saved in the
     * bundle under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * The playlist shown in the list. It may be swapped for the service's own instance when the
     * two are sameAs, so both then share one current index and state.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheBindingHelper cacheBindingHelper;
    /**
     * The views below are looked up lazily and cached; onStop drops seekBar and trackTitleView so
     * the next lookup finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so quick successive shuffle or repeat toggles replace the
     * visible text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Color for the shuffle and repeat icons in their inactive state; applyThemeColors recomputes
     * it from tintColor and the toolbar theme.
     */
    private int indicatorColor = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True only between onServiceConnected and the next disconnect or onStop; audioService itself
     * is not cleared on disconnect, so it may be non-null while this is false.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * String resource id for the source name used in share text when no track description exists;
     * -1 means not resolved yet, and onCreate resolves it once.
     */
    int fallbackNameRes = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Receives the AudioService binding, then reconciles this screen's playlist with whatever the
     * service is already playing and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance; get may yield null, which is
            // why the reconciliation below checks audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist gets the blinking time label at once, the
            // same as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null)
                    blinkHelper.start();
            }
            // Three cases: a service with no or an empty playlist is given ours; a service holding
            // an equivalent playlist makes us adopt its instance and point the adapter at it; a
            // service on a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.sameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps the highlighted row and current index
                    // in step with what the service actually plays.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending;
                // both are cleared after use so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed from the stored preferences, which stay the source of truth for
            // both modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the next onStart or playTrack binds again.
            serviceBound = false;
        }
    };
    /**
     * On connection to the cache service, points it at its files and starts a PlaylistCacheTask
     * that reconciles each track's cache state; onStop cancels that task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Audio361100_cache.dat");
            // The task reads the activity's fields from its worker thread, so activity must be
            // assigned before execute.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio361100.this;
            cacheTask.execute();
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound false lets the next onStart bind again.
            cacheBound = false;
            cacheBindingHelper = null;
        }
    };
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop unbinds even when the connection never completed.
     */
    private boolean serviceBindRequested = false;
    /**
     * Vertical scroll of the track info dialog; captured in onSaveInstanceState and reapplied in
     * onPrepareDialog, reset to 0 for each newly shown info.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by fillTrackInfo, saved in the bundle, and read by
     * onPrepareDialog, where an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched while the progress dialog shows; saved in the
     * bundle so a recreated screen can restart the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri for which a live-stream fetch is skipped: isNewHtml returns false for it and
     * onPrepareDialog shows empty info instead. Volatile so a write from another thread is seen
     * here.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is on screen; both its OK button and its cancel listener
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Gates for the context menu entries; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blink runnable on every run to alternate the time label's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the main
     * thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; consumed once
     * by onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text from title, artist, album and year, e.g. title "Song", artist "A", year
     * "2001" gives "Song (A, 2001)", and album only gives "Song (Album)". A shareable link appends
     * a space and the uri. Without a title the uri alone is used. The result is always passed
     * through the listening_to format string.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three fields is non-empty,
                // so a bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                // The link is appended only on the titled path; an untitled item already uses its
                // uri as the whole description.
                if (item.hasShareableLink()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Handles the rationale dialog for the storage permission: OK asks the system for the
     * permission, any other button drops the pending request.
     */
    private DialogInterface.OnClickListener storagePermissionCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE /* -1 */:
                    // The stored pendingRequestCode is reused as the permission request code, so
                    // onRequestPermissionsResult maps it back to ringtone, notification or alarm.
                    ActivityCompat.requestPermissions(Audio361100.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                    return;
                case DialogInterface.BUTTON_NEGATIVE /* -2 */:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
            }
        }
    };
    /**
     * Dismissing the rationale dialog without a button also drops the pending request.
     */
    private DialogInterface.OnCancelListener storagePermissionCancelListener = new DialogInterface.OnCancelListener() {
        @Override // android.content.DialogInterface.OnCancelListener
        public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };
    /**
     * Request code 1, 2 or 3 and the track index of a ringtone request in progress, or -1 when
     * none; they survive the dialogs, the system settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of the set-as chain, reached once writing system settings is allowed: checks the
     * storage permission and either asks for it or applies the track straight away.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // When a dialog or the system prompt is shown, the pending code and index stay set so the
        // later callback knows which track and type to apply. They are cleared only on the direct
        // path below.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // With a rationale the user first sees the confirm dialog, whose OK button then asks
            // the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), storagePermissionCallback, storagePermissionCancelListener);
                return;
            } else {
                // Without a rationale the system prompt appears directly; its answer arrives in
                // onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Request codes 1, 2 and 3 map to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM. onRequestPermissionsResult uses the same mapping.
        switch (requestCode) {
            case 1:
                setTrackAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds that onCreate or onRestart chose; the outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(ACTION_LOAD,
                null,
                this,
                Audio361100_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

        startService(loadIntent);
    }

    /**
     * Ends a metadata fetch: clears the task and item at once, then posts the dialog switch to the
     * UI handler so the progress dialog is removed and the info dialog shown on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the cached progress dialog so the next fetch creates
                    // and prepares a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The helpers Audio361100InfoCallback and Audio361100InfoRunnable take these steps of
    // showTrackInfo one by one.
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        gettingTrackInfoItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Copies the fetched data into the trackInfo fields read by onPrepareDialog. With data, a
     * description is appended to the title after a blank line and the shoutcast section lists
     * online status, current and total listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String description;
        // Only the result returned by TrackInfo.empty(), compared by reference, counts as no
        // data.
        if (info != null && info != TrackInfo.empty()) {
            // The platform line separator joins each part of the title and statistics text.
            String br = System.getProperty("line.separator");
            if (info.getDescription().length() > 0)
                trackInfoTitle = item.title + br + br + info.getDescription();
            else
                trackInfoTitle = item.title;
            // Any non-zero online value counts as online.
            description = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners)) + br +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + br +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + br +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        // Artist, album and year are always blanked, so onPrepareDialog hides those three sections
        // for every fetched track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; every other mode
     * restores the plain shuffle drawable with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, persists it under
     * PREF_PLAYLIST_MODE by enum name, and shows the toast text if any; getShuffleMode reads the
     * same name back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local playlist right away.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // If the service's playlist already has the same order as the freshly shuffled
                    // local one, it is not shuffled again, so both stay in the same order.
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                } else
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF and unknown modes get the plain repeat drawable in the inactive color; ALL_TRACKS uses
     * the same drawable in the active color; ONE_TRACK switches to the repeat-one drawable in the
     * active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, updates the icon and
     * persists the enum name under PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the pause button only when the caller says playing and the service's playlist is this
     * screen's; otherwise the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; with lastBadHtml null every non-null uri
     * counts as new, and a null uri never does.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the set-as chain when writing system settings is not yet allowed: stores the
     * pending request and, on OK, opens the system screen for this package with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + APPLICATION_ID));
                                // onActivityResult picks up request code 50 when the user returns
                                // from that screen.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision uses canWriteSettings rather than resultCode, so only the permission's
        // actual state on return matters.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues with the storage step only when both pending values are still set;
                // otherwise nothing is pending.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty or null text is ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Active color for icons and text in the control bar; applyThemeColors replaces it.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Recolors the control bar: play, pause, previous and next icons and the title and time texts
     * take tintColor; shuffle and repeat take indicatorColor.
     */
    private void applyThemeColors(int color) {
        int toolbarTheme;
        // A color of -1 means no swatch. tintColor is then derived from the toolbar
        // theme, or kept as is if the theme attribute is unset.
        if (color == -1) {
            toolbarTheme = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.colorOf(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            tintColor = color;
        }
        // indicatorColor starts equal to tintColor and becomes the theme's inactive variant of it
        // when a toolbar theme attribute is set.
        indicatorColor = tintColor;
        toolbarTheme = ThemeUtils.themeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.inactiveColorOf(ThemeUtils.obtainTheme(this, toolbarTheme), tintColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones, a phone radio; each failure shows a long toast. When all pass it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsType(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file to store, so it is refused for every type.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A ringtone is refused on devices without a phone radio.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast
                                    .makeText(this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra(EXTRA_AUDIO_ITEM, item);
                            setIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            setIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Counts a missing TelephonyManager as having telephony, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the total-time view up lazily; a missing view makes this a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Dispatches the control-bar buttons by view id; transport buttons talk to the service through
     * intents, while shuffle and repeat change the stored modes.
     */
    @Override
    public void onClick(View view) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent serviceIntent;
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the whole playlist to the service and starts it at the playlist's
                // current index, or 0 without a playlist; nothing happens before the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list redraws so the highlighted
                // row follows it.
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.previousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id carries the track index and its group id the action, which
        // onContextItemSelected reads back. An invalid index produces an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            boolean headerSet = false;
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                headerSet = true;
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            // Without an item the header falls back to the generic menu title.
            if (!headerSet) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setTrackAsType.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onCreateContextMenu; -1 means no track and goes
        // straight to the superclass.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // then starts the fetch that fills it.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLive();
                            gettingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // Request codes 1, 2 and 3 select ringtone, notification and alarm.
                            // With settings writable the chain goes straight to the storage step;
                            // otherwise it starts with the write-settings screen.
                            requestStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent resultIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String message = buildTrackDescription(item);
                                // An empty description falls back to the listening_to text with
                                // the resolved source name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            SourceNameResolver.resolveName(this, fallbackNameRes));
                                }
                                resultIntent = new Intent(Intent.ACTION_SEND);
                                resultIntent.setType("text/plain");
                                resultIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (resultIntent != null) {
                            startActivity(resultIntent);
                        }
                    }
                    break;
                // Groups 11 to 19 are not added by onCreateContextMenu above. Cache downloads the
                // track and wraps a play intent in a PendingIntent so the cache service can start
                // playback when the download ends.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            // Two separate IdGenerator values give the play and load
                            // PendingIntents different request codes, so the system does not treat
                            // one as a replacement of the other.
                            int requestCode = IdGenerator.next();
                            Playlist servicePlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (servicePlaylist != null) {
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, servicePlaylist.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio361100_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, title);
                            }
                            // A nested PendingIntent lets whoever receives the play intent reload
                            // this playlist file through the playlist manager.
                            Intent loadIntent = Audio361100_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this,
                                            requestCode,
                                            playIntent,
                                            0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested by starting the service with
                                // ACTION_DOWNLOAD and autoplay extras.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(ACTION_DOWNLOAD,
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, item.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast
                                        .makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Enqueue queues the download without autoplay, through the bound service when
                // available or a started-service intent otherwise.
                case MENU_GROUP_ENQUEUE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                            } else {
                                Intent intent = new Intent(ACTION_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Play and resume both restart the track through playTrack.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service plays this same playlist and the
                    // index is playable, so they never interrupt another playlist.
                    if (audioService != null && playlist != null) {
                        if (playlist.sameAs(audioService.getPlaylist())
                                && playlist.isPlayable(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.sameAs(audioService.getPlaylist())
                                && playlist.isPlayable(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Resets the stored playback position of the track to 0; when the service plays
                // this playlist the player also seeks to 0, and the list redraws only if something
                // was reset.
                case MENU_GROUP_SET_PROGRESS2:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean playing = playlist.sameAs(audioService.getPlaylist());
                        if (playing && playlist.isPlayable(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.locationAt(index), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.locationAt(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached file, through the bound cache service or by starting
                // it with ACTION_DELETE.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item.uri);
                            } else {
                                Intent intent = new Intent(ACTION_DELETE,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; callers pass only the three types
     * handled here, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Last text written to the title line, kept even when the view is missing; saved under
     * "StatusText" and compared with the no_track string to decide whether a new title may replace
     * it.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built from the key, source, modes and id to the playlist manager, then
     * asks it to expand the track resource arrays and save the result to PLAYLIST_FILENAME; the
     * outcome arrives as PLAYLIST_EXPANDED and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND,
                null,
                this.getApplicationContext(),
                Audio361100_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio361100_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Audio361100_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Audio361100_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio361100_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio361100_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids; onContextItemSelected switches on them to pick the action.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_ENQUEUE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SET_PROGRESS2 = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * One file name shared by load, expand and save, so all three work on the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio361100_playlist.json";
    /**
     * These three keys live in the activity's own getPreferences file; the two mode keys below
     * live in the named file from getPrefs.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key given to every playlist builder on this screen.
     */
    private static final String KEY = "Audio361100/playlist_828296_417767_361100";
    /**
     * Actions and extras of intents sent to the playlist manager, audio service, cache service and
     * ringtone service; the broadcast actions are those the receivers registered in onStart filter
     * on.
     */
    private static final String ACTION_LOAD = "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager.action.EXPAND";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.brametix.ringtonesmobilelegends.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.brametix.ringtonesmobilelegends.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.brametix.ringtonesmobilelegends.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brametix.ringtonesmobilelegends.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.brametix.ringtonesmobilelegends.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.brametix.ringtonesmobilelegends.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.brametix.ringtonesmobilelegends.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.brametix.ringtonesmobilelegends.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.brametix.ringtonesmobilelegends.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.brametix.ringtonesmobilelegends.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.brametix.ringtonesmobilelegends.extra.ERROR_MESSAGE";
    private static final String ACTION_PLAY = "com.brametix.ringtonesmobilelegends.audio.action.PLAY";
    private static final String ACTION_START = "com.brametix.ringtonesmobilelegends.audio.action.START";
    private static final String ACTION_DOWNLOAD = "com.brametix.ringtonesmobilelegends.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.brametix.ringtonesmobilelegends.AudioCache.action.DELETE";
    private static final String BROADCAST_STATE_CHANGED = "com.brametix.ringtonesmobilelegends.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brametix.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.brametix.ringtonesmobilelegends.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.brametix.ringtonesmobilelegends.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.brametix.ringtonesmobilelegends.broadcast.ERROR";
    private static final String BROADCAST_RINGTONE_SET = "com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.brametix.ringtonesmobilelegends.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.brametix.ringtonesmobilelegends.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.brametix.ringtonesmobilelegends.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_TYPE";
    private static final String APPLICATION_ID = "com.brametix.ringtonesmobilelegends";
    /**
     * List of tracks; its adapter is created by refreshAdapter.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each run flips the time label between visible and invisible. stopTimeBlink stops the
     * blinking and leaves the label visible.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run shows the label if the flag is set, hides it otherwise, then flips the
                // flag.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it is playing; it stops posting itself when
     * playback stops or pauses, and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * True when the service exists and its playlist is sameAs this screen's; it does not check
     * whether anything is playing, only which playlist the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Moves the local cursor, then takes the item from the adapter rather than the playlist; with
     * no item or no service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service always gets this screen's playlist before the play action, so the
                // index refers to the same list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Dropping the cached view makes trackTitleViewNeedsTitle() true, so the next
                // refresh writes the new track's title.
                trackTitleView = null;
                // If the connection is gone, the play intent is also used to bind;
                // onServiceConnected then refreshes the UI. Otherwise the UI refreshes now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and the current-time label, looking the bar up if it was dropped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns "audio_event", built by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361100_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The body is empty and super is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Named file holding the shuffle and repeat modes, separate from the activity's getPreferences
     * file that holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brametix.ringtonesmobilelegends.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat name, defaulting to OFF, and converts it with valueOf, which throws
     * IllegalArgumentException for a name that is not a RepeatMode constant. Only a null
     * preferences object reaches the fallbacks: the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern for shuffle, defaulting to SEQUENTIAL; the fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with no such row stored as 0, plus the player state and
     * current index; refreshAdapter scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == RecyclerView.NO_POSITION) {
                visibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, visibleItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361100_activity_title);
        // The control bar is inflated from a stub; NO_ID as the inflated id keeps the id given in
        // the inflated layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View createdView = viewStub.inflate();
            if (createdView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control button found in the layout gets the activity as its click listener;
        // missing ones are skipped.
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only its items change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The field starts at -1, so the name resource is resolved once per instance.
        if (fallbackNameRes == -1) {
            fallbackNameRes = SourceNameResolver.resolveNameRes(this);
        }
        boolean restoredTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys, including the odd
        // "LastBad7Html"; a restored gettingTrackInfoItem marks a fetch that was still running.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The intent may request a track to play once the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file, and a
        // plain one is built from the resource arrays and shown at once.
        if (!Audio361100_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio361100_track_types,
                    R.array.Audio361100_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A normal start accepts a saved file up to one day old (86,400,000 ms); restoring
                // a track info dialog or fetch passes 0.
                long maxAge = !showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = KEY;
                builder = builder.fromResources(
                        this,
                        R.array.Audio361100_track_files,
                        R.array.Audio361100_track_titles,
                        R.array.Audio361100_track_descriptions,
                        R.array.Audio361100_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; only a fresh
            // start must compute the flags, since a restore already read them from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio361100_track_types,
                        R.array.Audio361100_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio361100_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so colors come from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved row, and then
     * runs any pending autoplay when both playlist and service exist.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio361100);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playlistsAreSimilar = false;
            // Example: AutoPlayTrack 3 with the service stopped plays track 3; with the service
            // paused on this same playlist nothing plays. Either way the request is cleared.
            if (autoPlayTrack >= 0) {
                playlistsAreSimilar = playlist.sameAs(audioService.getPlaylist());
                // Autoplay runs only when the service is active or stopped, or paused on a
                // different playlist. A pause on this same playlist is left alone.
                if (audioService.isActive() || audioService.isStopped() || (audioService.isPaused() && !playlistsAreSimilar)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playlistsAreSimilar = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isStopped() || (audioService.isPaused() && !playlistsAreSimilar)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Managed dialogs are created once per id and cached until removeDialog; onPrepareDialog runs
     * before every show and fills in content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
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

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        TextView textView;
        // Fills the info dialog only while it is meant to be showing. Each of the five sections
        // shows heading, divider and text only when its string is non-empty, and hides all three
        // otherwise.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text.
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for gettingTrackInfoItem: live streams use the stream metadata
            // task, assets the asset task, other tracks the HTTP task. Every path ends in
            // showTrackInfo through the listeners or helpers.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        Audio361100ResultListener listener = new Audio361100ResultListener(this, item);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    Audio361100InfoCallback listener = new Audio361100InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String assetPath = item.uri;
                            // A restored screen may still wait for its playlist; the manager holds the one
                            // it will get.
                            Playlist folderSource = playlist != null ? playlist : Audio361100_PlaylistManager.getCurrentPlaylist();
                            String folder = folderSource != null ? folderSource.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "tones" and uri "a.mp3" open "tones/a.mp3" from
                                // the assets.
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio361100InfoRunnable(this, item));
                            }
                        }
                    } else {
                        HttpMetadataTask metadataTask = new HttpMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, a toast runnable is posted instead.
                uiHandler.post(new Audio361100ToastRunnable(this));
            }
        }
    }

    /**
     * Expands the refresh item to show progress, or, before the menu exists, sets progressPending
     * so onCreateOptionsMenu does it later.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh item if present and always clears the deferred request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the whole control bar from the service. When the service is missing or plays another
     * playlist, everything resets to 0:00 and no_track, blinking stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);
            // With a current track the bar's range is the duration, and position and total time
            // come from the service, with -1 shown as 0:00.
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the cached view was dropped or no real title is
                // showing, so text set by broadcasts, such as an error, stays.
                if (trackTitleViewNeedsTitle()) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentTime = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
                String totalTime = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalTime = TimeFormat.format(duration);
                }
                setTotalTime(totalTime);
                // Polling starts only while playing; progressRunnable keeps itself going from
                // there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this playlist; the
                    // label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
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
    }

    /**
     * True when the title view is not cached, no text was ever set, or the text is the no_track
     * placeholder.
     */
    private boolean trackTitleViewNeedsTitle() {
        return trackTitleView == null
                || statusText == null
                || statusText.equals(getString(R.string.no_track));
    }

    /**
     * The playlist manager takes the playlist from its static current slot, so it is set before
     * the save request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE,
                null,
                this,
                Audio361100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio361100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the label visible; without the label view nothing is done.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Aligns the current track of the given playlist with the service's playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist localPlaylist) {
        if (audioService != null && localPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();
                // When the service's playlist already matches, only the player state is copied. A
                // service playlist that is not even sameAs the local one is left alone by
                // returning early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.sameAs(localPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if its item is the track the
                    // service is actually on; otherwise that track is looked up in the local
                    // playlist by item, then by uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            currentIndex = localPlaylist.indexOf(currentServiceItem);
                            if (currentIndex == -1) {
                                currentIndex = localPlaylist.indexOf(currentServiceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Example: the service is on the track at local index 4 while its own index
                    // reads 2; the lookup finds 4, and the local playlist's cursor moves there.
                    if (localPlaylist.isValidIndex(currentIndex)) {
                        localPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                localPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service then always holds the local instance, from its start.
            audioService.setPlaylist(localPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it cannot report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon when visible, and removed from
        // the menu otherwise.
        if (shareMenuVisible) {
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
        // The refresh item is kept and remembered only for expandable playlists; a deferred
        // progress request is replayed now that it exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        int itemId = menuItem.getItemId();
        boolean handled = false;
        // Each case sets handled; the shuffle cases leave it false, so those items also reach the
        // superclass.
        switch (itemId) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items apply only when a playlist exists; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share prefers the service's now-playing text and a shareable link of its current
            // item; without a current track it describes the playlist's current item; an empty
            // result falls back to the source name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableLink()) {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + item.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        message = buildTrackDescription(item);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            SourceNameResolver.resolveName(this, fallbackNameRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }
        // Items not handled here go to the superclass, and its answer decides the result.
        if (!handled && super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS ticks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionAndSet or the rationale dialog; a
        // grant applies the stored track index with the matching type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not, and for codes this
        // method passes to the superclass too.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the manager's last status decides: EXPANDED expands
        // again, SAVED reloads a file up to a day old, other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio361100_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags together keep one bind per start; the intent asks the service to start
        // with player type 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(ACTION_START,
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true as soon as binding was
            // requested, before the connection arrives.
            cacheBound = bindService(new Intent("com.brametix.ringtonesmobilelegends.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field so the next start registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            broadcastFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            broadcastFilter.addAction(BROADCAST_POSITION_CHANGED);
            broadcastFilter.addAction(BROADCAST_TRACK_CHANGED);
            broadcastFilter.addAction(BROADCAST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            broadcastFilter.addAction(BROADCAST_RINGTONE_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
        // Draws the control bar from whatever is known now; the service connection refreshes it
        // again.
        refreshPlaybackUi();
    }

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on leaving unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio361100_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or when a bind is still pending, so a late connection is not left
        // open.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * The swatch's background color paints the control bar; the foreground color, possibly -1,
     * recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background color of -1 means none, so the controls keep their background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }

    }

    /**
     * Mirrors AudioService broadcasts onto the control bar, but only while the service plays this
     * screen's playlist; every broadcast for another playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState playbackState;
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state name is converted with valueOf; a name that is not a PlaybackState
                // constant throws IllegalArgumentException.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing triggers a full refresh, which also restarts the once-a-second
                        // polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // On pause the time label starts blinking; stopTimeBlink stops it in the
                        // other states.
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    case Preparing:
                        // While preparing, the title switches to the new track and the time
                        // resets, with the pause button shown ahead of playback.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // The list redraws after every state change so row indicators follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty text becomes no_track; a real text arriving while stopped blanks the
                // title instead, unless no_track is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // The service's error message replaces the title line.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                    setTrackTitle(message);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles playlist manager replies: a loaded or expanded playlist replaces the local one, load
     * failure triggers expansion, and expansion results or errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // needReassign is false when there is no service, or when the service holds a
                // non-null playlist that is not sameAs the current local one; a service with no
                // playlist does get the new one.
                boolean needReassign = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    needReassign = false;
                }
                // The modes are read before the swap so the new playlist keeps the stored shuffle
                // and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio361100_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (needReassign) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // As on connection, a service paused on this playlist starts the blinking time
                    // label.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file, so the playlist is built again from the track resources.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean needReassign = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    needReassign = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio361100_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needReassign) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Load and save errors change nothing here; an expand error ends the
                        // refresh progress.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass over the playlist that brings each tracked item's cache state in line with
     * files on disk, the user's cache preferences and what the service plays; it returns whether
     * anything changed so the list can redraw.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio361100 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean shouldNotifyChange = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem currentItem;
                // keepCache decides whether saved and downloaded files are kept, downloadEnabled
                // whether queued items are queued again.
                boolean keepCached = CachePrefs.keepCache();
                boolean autoDownload = CachePrefs.downloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        // For another playlist, AudioItem.empty() stands in for the current item.
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    AudioItem item;
                    String url;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    for (int ix = 0; ix < count && !this.isCancelled(); ix++) {
                        item = activity.playlist.getItem(ix);
                        if (item == null) continue;
                        url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.isTracked(url)) {
                            cacheItem = activity.cacheService.getCacheItem(url);
                            // A permanently saved item stays saved only when keeping is on and its
                            // file still exists; otherwise it loses the saved mark.
                            if (cacheItem.saved) { // permanently saved
                                boolean saved = false;
                                if (keepCached) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            saved = true;
                                        }
                                    }
                                }
                                if (!saved) {
                                    activity.cacheService.setSaved(url, false);
                                    shouldNotifyChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean saved = false;
                                if (keepCached) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            saved = true;
                                        }
                                    }
                                }
                                if (saved) {
                                    activity.cacheService.setSaved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                shouldNotifyChange = true;
                            }
                            cacheState = cacheItem.state;
                            // Queued items are queued again when auto-download is on, skipping
                            // live and non-cacheable tracks.
                            if (autoDownload
                                    && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()
                                        && !item.type.isLive()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming that is not the
                                // service's current track is set to STOPPED.
                                if (!isSamePlaylist || !isCurrentItem) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    shouldNotifyChange = true;
                                }
                            }
                        }
                        // The service's current track gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                shouldNotifyChange = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                shouldNotifyChange = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved and downloaded checks run.
                    int count = activity.playlist.size();
                    AudioItem item;
                    String url;
                    CacheItem cacheItem;
                    for (int ix = 0; ix < count && !this.isCancelled(); ix++) {
                        item = activity.playlist.getItem(ix);
                        if (item == null) continue;
                        url = item.uri;
                        if (activity.cacheService.isTracked(url)) {
                            cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                boolean saved = false;
                                if (keepCached) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            saved = true;
                                        }
                                    }
                                }
                                if (saved) {
                                    // A saved item whose file is kept needs no change.
                                    continue;
                                }
                                activity.cacheService.setSaved(url, false);
                                shouldNotifyChange = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean saved = false;
                                if (keepCached) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            saved = true;
                                        }
                                    }
                                }
                                if (saved) {
                                    activity.cacheService.setSaved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                shouldNotifyChange = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed for the raw AsyncTask result.
            return new Boolean(shouldNotifyChange);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean shouldNotifyChange = (Boolean) result;
            // Runs on the main thread; a cancelled task does not redraw.
            if (!this.isCancelled() && shouldNotifyChange) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row and current track are stored every time the screen leaves the
        // foreground.
        savePlaybackState();
        configRetained = false;
    }

}
