/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. The shared playlist is kept in the static
 * currentPlaylist, so EXPAND and SAVE act on whatever a successful LOAD, an earlier EXPAND or
 * setCurrentPlaylist last stored there. Each step records its PlaylistStatus both in a field and
 * in private SharedPreferences, so the static helpers can answer from any Context. Results go out
 * as local broadcasts, and CANCEL is handled in onStartCommand so that it can flag a job that is
 * still running.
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

public class Audio361094_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate and used by every broadcast, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * One day. This applies only when a load intent has no
	 * max-age extra; createLoadIntent always passes 0.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it outlives any one service instance. LOAD, EXPAND and setCurrentPlaylist write
	 * it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.brametix.ringtonesmobilelegends.Audio361094.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.";

	// Preferences file and key holding the last status.
	private static final String PREFS_NAME = "com.brametix.ringtonesmobilelegends.Audio361094.PlaylistManager";
	/**
	 * Holds the enum constant's name, which readStatus turns back into a PlaylistStatus with
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Actions handled by this Service.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * CANCEL is acted on in onStartCommand; onHandleIntent does nothing for it.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Local broadcasts sent by this Service.
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * The next four fields are volatile because onStartCommand and onDestroy write them on the
	 * main thread while onHandleIntent reads them on the worker thread. cancelled is never
	 * cleared, so every later LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last setStatus call; broadcasts read this field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * A max age of 0 makes loadPlaylist skip its age check, so a file of any age is loaded.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio361094_PlaylistManager.class);
		intent.putExtra(
				EXTRA_FILENAME,
				filename);
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECONDS,
				0L);
		return intent;
	}

	/**
	 * Load a Playlist from the filename parameter.
	 * Doesn't expand the Playlist.
	 * 
	 * If maxFileAgeMillisecs is 0 or less, then the file is loaded regardless
	 * how old it is.
	 * 
	 * If maxFileAgeMilliseconds is greater than 0, then the file is only loaded
	 * if it is not older than the specified number of milliseconds.
	 * 
	 * @param maxFileAgeMillisecs Maximum age (in milliseconds) allowed to read file.
	 * Files older than maxFileAgeMillisecs are not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so that a cancel or onDestroy can mark it CANCELLED while open or load
		// is running.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {

			try {
				// Taken before open, so the age is measured from the moment loading began.
				final long beforeLoadMillisecs = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancel returns null without changing the status; the caller decides what to
				// broadcast.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: a start time of 10000 and lastModified of 4000 give an age of 6000 ms.
				final long fileAgeMillisecs = beforeLoadMillisecs - loader.lastModified;

				if(maxFileAgeMillisecs > 0) {

					// A negative age, meaning the file is dated after loading began, is also
					// treated as stale. Example: with a one-day max of 86400000 and an age of
					// 90000000, the status is STALE and null is returned.
					if( (fileAgeMillisecs < 0) || (fileAgeMillisecs > maxFileAgeMillisecs) ) {
						// Skip loading the saved file because it's too old.
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only when load succeeded.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		} else {
			return playlist;
		}
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if(prefs != null) {
			if(prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a constant
				// name.
				status = PlaylistStatus.valueOf(
						prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING and an error broadcast. On success the status becomes SAVED and PLAYLIST_SAVED
	 * is broadcast with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(	(playlist != null) &&
				(filename != null) &&
				(!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			// The field is replaced so that cancel can reach the writer. onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}

			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent iPlaylistSaved = new Intent();
				iPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
				iPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				iPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(iPlaylistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();

				// Intentional drop-through to code below
			}
		}

		// Reached both for bad arguments and after an IOException from write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus called right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first, so broadcastError sees the new status even when preferences are
		// unavailable.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status is always included; filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent iPlaylistError = new Intent();
		iPlaylistError.setAction(ACTION_ERROR);
		iPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);

		// Always pass-in a status
		iPlaylistError.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			iPlaylistError.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			iPlaylistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(iPlaylistError);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		// These helpers read the persisted status rather than an instance field, so they work
		// without a reference to the running service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio361094_PlaylistManager() {
		// The name passed to IntentService is used for its worker thread.
		super(Audio361094_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate () {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so an in-progress write can finish; the
		// expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING) {
			// Cancel anything going on with the loader
			if(loader != null) {
				if(loader.isReading() || loader.isWriting()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel anything going on with the expander
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {

				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always sends 0 instead.
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS,
						DEFAULT_MAX_PLAYLIST_AGE);
				final Playlist playlist;

				if( (filename != null) && (!"".equals(filename)) ) {

					playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

					// Checked after loading because loadPlaylist returns null on cancel without
					// setting a status; this turns that case into CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if(playlist != null) {
						Intent iPlaylistLoaded = new Intent();
						iPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
						iPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success; a failed load keeps the
						// previous playlist.
						currentPlaylist = playlist;
						iPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
						iPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(iPlaylistLoaded);
					} else {
						Intent iPlaylistNotLoaded = new Intent();
						iPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						iPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						iPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						iPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(iPlaylistNotLoaded);
					}
				} else {
					// A null or empty filename is an immediate load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so later changes to currentPlaylist do not affect this run.
				final Playlist playlistToExpand = currentPlaylist;

				if(playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlistToExpand.id;

				// Each id is 0 when its extra is absent.
				int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reads the extra, and
				// if that is true, savePlaylist gets null and reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename)
						? 
							false
							: 
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
				Playlist playlist = null;

				// A cancel that is already flagged skips building entirely.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					Resources resources = getResources();
					if(resources != null) {
						String[] playlistFiles = null;
						String[] playlistTitles = null;
						String[] playlistDescriptions = null;
						String[] playlistTrackTypes = null;

						// Kept in a field so that a cancel or onDestroy can stop it during build.
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

						if(expander != null) {
							playlistFiles = resources.getStringArray(playlistFilesResId);
							playlistTitles = resources.getStringArray(playlistTitlesResId);
							playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
							playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);

							// Carry over the header values of the playlist being expanded
							expander.created = playlistToExpand.created;
							expander.count = playlistToExpand.count;
							expander.modified = playlistToExpand.modified;
							expander.version = playlistToExpand.version;

							playlist = expander.addTracks(
									playlistFiles,
									playlistTitles,
									playlistDescriptions,
									playlistTrackTypes).build();
						}
					}
				}

				// A cancel during the build overrides any playlist that was produced.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, which becomes current below.
					AudioService.onPlaylistExpanded(playlist);

					if(playlist != null) {
						Intent iPlaylistExpanded = new Intent();
						iPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
						iPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later SAVE writes it.
						currentPlaylist = playlist;
						iPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(iPlaylistExpanded);
					}

					// Saving runs after the EXPANDED broadcast; its SAVING and SAVED statuses then
					// replace EXPANDED.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread because onHandleIntent takes intents one at a time,
			// so a queued cancel would wait until the running job ended.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel anything going on with the loader
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel anything going on with the expander
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats its own cancel checks.
				stopSelf();
			}
		}

		// The intent is still passed to super, which queues it for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
