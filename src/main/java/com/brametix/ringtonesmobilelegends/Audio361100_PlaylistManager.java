/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a named file, treats it as stale
 * when it is older than an allowed age, and makes the result the shared static current playlist.
 * EXPAND rebuilds that current playlist with tracks taken from four parallel string-array
 * resources and can then save it, while SAVE writes the current playlist to a named file. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static query helpers can report progress from other components. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the service and cancels the active loader or
 * builder before stopping the service.
 */
package com.brametix.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361100_PlaylistManager extends IntentService {

    /**
     * Shared prefix of every action and broadcast name; getActionPrefix exposes it so a receiver
     * can match all of them by prefix.
     */
    private static final String ACTION_BASE = "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Results go out through LocalBroadcastManager, so only receivers in this app's process get
     * them; each carries CATEGORY_DEFAULT, and error broadcasts also carry the status name.
     */
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST_ACTION = ACTION_BASE + "broadcast.ERROR";

    private static final String EXTRA_BASE = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    /**
     * Static so it outlives a single service instance: EXPAND and SAVE act on whatever an earlier
     * LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    public Audio361100_PlaylistManager() {
        super("Audio361100_PlaylistManager");
    }

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel whatever the
     * worker is currently reading, writing or building.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio361100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel the
     * status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long timeBeforeLoad = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
                    // The clock is read before open(), so time spent opening never counts toward
                    // the age; for example, with a one-day limit, a file modified two hours
                    // earlier has an age of 7,200,000 ms and is loaded.
                    long age = timeBeforeLoad - playlistLoader.lastModified;

                    // A negative age (a modification time later than the start of the load) counts
                    // as stale unless the age check is switched off by a limit of zero or less.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        result = playlistLoader.load(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status from the same preferences file and key that setStatus writes, so any
     * component can poll progress without binding to the service; with nothing stored it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager", MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; setStatus only ever stores enum names.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a write error (including
     * FileNotFoundException, which is an IOException) all fall through to ERROR_SAVING plus an
     * error broadcast; only a successful write returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here skips the shared failure path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit() writes the preference synchronously, so by the time a broadcast sent right after
     * this call is received, readStatus already returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.brametix.ringtonesmobilelegends.Audio361100.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());

                prefsEditor.commit();
            }
        }
    }

    /**
     * Uses the current status as the error kind; load failures pass the filename, while expand
     * failures pass null for it plus the playlist id, which is how receivers tell the two apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write started by savePlaylist runs under SAVING, so it is left to finish; any other
        // read or write is marked cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before any work so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                // createLoadIntent() always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel sources wins over a result, so a playlist loaded
                    // just before a CANCEL is dropped and does not replace currentPlaylist.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared current playlist is replaced before the broadcast goes
                            // out, so receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // loadPlaylist() may have set status to "stale" or an error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first so isExpanding and isSavingOrExpanding report true while tracks are
                // built.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist playlistToExpand = Audio361100_PlaylistManager.getCurrentPlaylist();

                if (playlistToExpand != null) {
                    // Kept in a local so the failure broadcasts below still carry the id after the
                    // builder runs.
                    String playlistId = playlistToExpand.id;

                    // Callers must supply all four array resource ids; the 0 defaults name no
                    // resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still yields true here when saving was requested;
                    // savePlaylist then rejects it, so the result is ERROR_SAVING with an error
                    // broadcast and a null filename, after the EXPANDED broadcast has already been
                    // sent.
                    boolean save = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // pass null filename to indicate expansion, not loading
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The rebuilt playlist keeps the current playlist's id, name, title,
                            // category, description and version; only the tracks come from the
                            // resource arrays, taken as four parallel arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypesStrings = res.getStringArray(trackTypesResId);

                                playlistExpander.title = playlistToExpand.title;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.version = playlistToExpand.version;

                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypesStrings)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives while tracks are being added is seen here, after
                    // build(), and the built playlist is discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // pass null filename to indicate expansion, not loading
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is recorded and broadcast before any save, so a later save
                        // moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // pass null filename to indicate expansion, not loading
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here keeps the status right
                // even when the save is rejected at once.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio361100_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the CANCEL arrives, not queued behind
                // the work it is meant to stop, which is why it is handled here instead of in
                // onHandleIntent.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() also leads to onDestroy, which cancels any pending or running builder
                // once more.
                stopSelf();
            }
        }

        // super still queues the CANCEL intent for onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
