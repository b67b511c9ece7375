/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load reads a file through a
 * Playlist.PlaylistLoader, expand rebuilds the held playlist with tracks from string-array
 * resources, and save writes the held playlist to a file. All three actions share the held
 * playlist, a static field also reachable through the static accessors. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll progress through readStatus. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the active loader and builder; the worker checks those flags once loading or
 * building returns.
 */
package com.brametix.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio361105_PlaylistManager extends IntentService {
	// Action Filter
	private static final String ACTION_PREFIX =
			"com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager.";

	// IN
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// OUT
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	// Common Inputs
	private static final String EXTRA_FILENAME =
			"com.brametix.ringtonesmobilelegends." + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"com.brametix.ringtonesmobilelegends." + "PlaylistManager.extra.PLAYLIST_ID";

	// LOAD Specific Inputs
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.brametix.ringtonesmobilelegends." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	// EXPAND Specific Inputs
	private static final String EXTRA_FILES_RES_ID =
			"com.brametix.ringtonesmobilelegends." + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.brametix.ringtonesmobilelegends." + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.brametix.ringtonesmobilelegends." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.brametix.ringtonesmobilelegends." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.brametix.ringtonesmobilelegends." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Other Outputs
	private static final String EXTRA_STATUS =
			"com.brametix.ringtonesmobilelegends." + "PlaylistManager.extra.STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status passed to saveStatus; its name is sent as the status extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFERENCES_FILE =
			"com.brametix.ringtonesmobilelegends.Audio361105.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Replaced on every load and save so that cancel and onDestroy can reach whichever loader is
	 * currently active.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so it outlives a single service instance; successful loads and expands set it, and
	 * expand and save read it.
	 */
	private static Playlist loadedPlaylist;

	public Audio361105_PlaylistManager() {
		super("Audio361105_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while a save is in progress.
		if (this.status != PlaylistStatus.SAVING) {
			// Only a loader that is actively reading or writing is flagged.
			if (this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Creates an intent that makes this service load the playlist stored in
	 * the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passing a max age of 0 makes loadPlaylist skip the age check, while a load intent
		// without this extra falls back to one day in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio361105_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never Stale

		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null filename also leads here, and the error broadcast then carries no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked only after loading returns, so a cancel turns even a successfully read
				// playlist into CANCELLED_LOADING; an expander left over from an earlier expand in
				// this instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent intentOut = new Intent();
							intentOut.setAction(ACTION_PLAYLIST_LOADED);
							intentOut.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast goes out, because the broadcast carries
							// only the id and receivers fetch the playlist through
							// getCurrentPlaylist.
							loadedPlaylist = playlist;

							intentOut.putExtra(EXTRA_FILENAME, filename);
							intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(intentOut);
						}
					} else {
						Intent intentOut = new Intent();
						intentOut.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentOut.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the reason set inside loadPlaylist (STALE, NOT_FOUND,
						// ERROR_LOADING).
						intentOut.putExtra(EXTRA_STATUS, status.name());

						intentOut.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentOut);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a held playlist from an earlier load or setCurrentPlaylist;
				// without one it ends with ERROR_EXPANDING.
				final Playlist base = loadedPlaylist;
				String playlistId = null;
				if (base != null) {
					playlistId = base.id;
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				// Callers must supply all four ids: a missing extra yields 0, and getStringArray
				// throws Resources.NotFoundException for an id that does not exist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// is still called and then records ERROR_SAVING.
				final boolean saveAfterExpanding =
						(!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;

				if (cancelled) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				} else {
					if (base != null) {
						final Resources resources = getResources();
						if (resources != null) {
							final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(base.id, base.name);
							// Published before the tracks are added, so a cancel arriving during
							// addTracks or build can reach the builder.
							this.expander = builder;

							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The new playlist takes its id and name from the constructor and
								// these fields from the base playlist; its tracks come from the
								// resource arrays.
								builder.description = base.description;
								builder.author = base.author;
								builder.category = base.category;
								builder.language = base.language;

								playlist =
										builder
												.addTracks(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
				}

				// A builder cancelled during building discards its result and reports
				// CANCELLED_EXPANDING.
				if (this.expander != null && this.expander.isCancelled()) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						saveStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the new playlist before receivers hear of it
						// through the broadcast.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent intentOut = new Intent();
							intentOut.setAction(ACTION_PLAYLIST_EXPANDED);
							intentOut.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;

							intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(intentOut);
						}

						if (saveAfterExpanding) {
							// Runs right away on the same worker thread and replaces the loader
							// field with a writer.
							savePlaylist(playlist, filename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is held when this intent is handled, not when it was
				// queued.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the persisted value, so it works from any component even when the service is not
	 * running; it returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
			status =
					PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void saveStatus(PlaylistStatus status) {
		this.status = status;

		// commit writes synchronously, so the stored status is already current when the next step
		// starts and pollers read it.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Opens the file, compares its age with maxAgeMillisecs, and reads it only when it is fresh;
	 * in every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long beforeLoadMillisecs = System.currentTimeMillis();

				this.loader.open(this, filename);
				// A cancelled open without failure returns with status still LOADING;
				// onHandleIntent then reports CANCELLED_LOADING through the loader's flag.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// With a one-day maximum of 86,400,000 ms and a file modified 90,000,000 ms before
				// the load, the age exceeds the limit and the result is STALE; a negative age,
				// from a modification time later than now, is STALE as well.
				final long ageMillisecs = (beforeLoadMillisecs - this.loader.lastModified);
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					saveStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.load(this);
					saveStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Also reached from expand-and-save, where a null filename fails this check.
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		saveStatus(PlaylistStatus.SAVING);
		// While status is SAVING, onDestroy leaves this writer unflagged.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			this.loader.write(this, filename);

			saveStatus(PlaylistStatus.SAVED);

			Intent intentOut = new Intent();
			intentOut.setAction(ACTION_PLAYLIST_SAVED);
			intentOut.addCategory(Intent.CATEGORY_DEFAULT);
			intentOut.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(intentOut);
		} catch (IOException e) {
			e.printStackTrace();

			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Receivers must allow for absent extras: only the status is always present, while the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}
}
