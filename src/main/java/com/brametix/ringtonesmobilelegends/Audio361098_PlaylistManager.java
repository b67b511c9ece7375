/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one intent at
 * a time, and reports each outcome as a local broadcast. It also commits a status name to shared
 * preferences so other components can query progress through the static helpers. A load reads a
 * file through a PlaylistLoader, checks its age and keeps the result in the static loadedPlaylist.
 * An expand rebuilds that stored playlist with tracks from four string-array resources, and a save
 * writes it back out, so a load or setCurrentPlaylist must come first. Cancel requests are handled
 * in onStartCommand on the main thread, so they can reach a job that is already running.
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

public class Audio361098_PlaylistManager extends IntentService {
	/**
	 * Preference key for the persisted status; readStatus parses it with valueOf, so only
	 * PlaylistStatus names may be stored under it.
	 */
	static final String KEY_STATUS = "STATUS";

	static final String PREFERENCES_NAME = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager";
	static final String ACTION_LOAD = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR = "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.ERROR";
	/**
	 * The extra keys lack the Audio361098 segment that the action names carry, so getActionPrefix
	 * matches the actions but not these extras.
	 */
	static final String EXTRA_FILENAME = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it for the life of the instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to writeStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, and kept so cancel requests and onDestroy can reach the
	 * running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist hands out;
	 * it is the only link between a load and a later expand or save.
	 */
	private static Playlist loadedPlaylist;


	public Audio361098_PlaylistManager() {
		super("Audio361098_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, unlike the one-day default that applies when
	 * the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio361098_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every result is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress can finish; a running
		// expand is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				writeStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. Zero or a negative
				// value skips the age check.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist writes its own status for every outcome except a cancel.
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// don't broadcast if loadPlaylist() caused a cancel
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					
					// broadcast playlist if loaded and not cancelled
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can fetch it through
						// getCurrentPlaylist using the id they receive.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status written by loadPlaylist, e.g. STALE or NOT_FOUND.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				writeStatus(PlaylistStatus.EXPANDING);
				
				// get loaded playlist to expand
				Playlist playlistToExpand = loadedPlaylist;	
				// Expanding needs a playlist stored by an earlier load, an earlier expand or
				// setCurrentPlaylist.
				if (playlistToExpand == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistToExpandId = ((playlistToExpand != null) ? playlistToExpand.id : null); 
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;				
				
				// assemble parameters for expand PlaylistBuilder
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveExpandedPlaylist = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Resources resources;

				// expand loaded playlist
				Playlist playlist = null; 
				// A cancel that arrived before the build starts ends the expand without touching
				// the resources.
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null 
						&& (resources = getResources()) != null) {

					// The builder takes only id and name, so the remaining metadata is copied
					// below to carry it into the expanded playlist.
					expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {

						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);

						expander.author = playlistToExpand.author;
						expander.source = playlistToExpand.source;
						expander.description = playlistToExpand.description;
						expander.created = playlistToExpand.created;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				// don't broadcast if expander caused a cancel
				if (expander != null && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
					
				} else if (playlist != null) {
					
					writeStatus(PlaylistStatus.EXPANDED);
					
					// Receives the built playlist.
					AudioService.onPlaylistExpanded(playlist);

					// broadcast playlist if expanded and not cancelled
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stored one, so a later save or expand
						// works on the result.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					// save playlist if expanded and not cancelled
					if (saveExpandedPlaylist) {
						// The status then becomes SAVED or ERROR_SAVING, replacing EXPANDED.
						savePlaylist(playlist, filename);
					}

				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// With SAVING as the status, onDestroy does not cancel the loader that performs
				// the write.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			} 
		}
	}
	
	/**
	 * These checks read the committed preference and not the field, so they work from any
	 * ContextWrapper. The stored value is whatever was last committed, so it stays in place after
	 * the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
	 * for a string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field is updated first and commit writes synchronously, so a readStatus call made after
	 * this returns sees the new value.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, and writes the
	 * matching status for each case except a cancel. The clock is read before open, so the time
	 * open takes does not add to the age. Example: a file modified two hours earlier has an age of
	 * 7,200,000 ms, which is within the one-day limit of 86,400,000 ms, so it loads. A negative
	 * age, from a modification time in the future, counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long beforeLoadMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				
				// don't set FRESH status if cancelled
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long fileAgeMillisecs = beforeLoadMillisecs - loader.lastModified;
				if (maxAgeMilliseconds > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMilliseconds)) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.load(this);
				writeStatus(PlaylistStatus.FRESH);
				// AudioService is told only after the status is FRESH.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename and an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status field, so callers write the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Matches the action names, so receivers can filter on this prefix.
	 */
	public static String getActionPrefix() {
		return "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.";
	}

}
