/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and reports
 * progress both as a status persisted in private shared preferences and as local broadcasts.
 * onHandleIntent handles LOAD, EXPAND and SAVE actions. LOAD reads a file with
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from string-array resources with
 * Playlist.PlaylistBuilder, and SAVE writes the current playlist out. The static currentPlaylist
 * links these actions: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so either one
 * fails with an error status when nothing has been loaded or set. CANCEL is handled in
 * onStartCommand on the main thread, which flags the loader and builder that the worker thread
 * checks.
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

public class Audio361103_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance and by the static accessors. It holds the playlist
	 * last loaded, expanded or set, and it is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last value written by updateStatus. It is volatile because the worker
	 * thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL and read by the worker thread. Nothing in this class
	 * clears it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The loader and builder of the current job are kept in fields so that onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Constructs a playlist manager with a descriptive name.
	 */
	public Audio361103_PlaylistManager()
	{
		super("Audio361103_PlaylistManager");
	}

	/**
	 * Creates a playlist manager load intent.
	 * 
	 * @param context
	 *            A context like an activity.
	 * @param loadFilename
	 *            The playlist file name to use when loading or null.
	 * @return An intent for starting the playlist manager with a request to load a playlist file.
	 */
	static Intent createLoadIntent(Context context, String loadFilename)
	{
		// The action string must match the one onHandleIntent tests. A max age of 0 turns off the
		// staleness check in loadPlaylist, which needs a positive limit, and so replaces the
		// one-day default used when the extra is absent.
		Intent intent = new Intent("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.action.LOAD", null, context,
				Audio361103_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", loadFilename);
		intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	// Runs on the worker thread.
	private Playlist loadPlaylist(String loadFilename, long maxPlaylistAgeMillisecs)
	{
		// Returns null on any failure after recording the failure status. On success it records
		// FRESH and notifies AudioService before returning.
		Playlist playlist = null;
		// UNKNOWN stands for "no error" here; the status is written at the end only if it has been
		// changed.
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before open, so the age is measured from the moment loading
				// began.
				long beforeLoadMillisecs = System.currentTimeMillis();
				playlistLoader.open(this, loadFilename);
				// If the loader was cancelled without failing, errorStatus stays UNKNOWN and null
				// is returned; onHandleIntent then detects the cancellation itself.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long playlistAgeMillisecs = beforeLoadMillisecs - playlistLoader.lastModified;
					// Example: with a limit of one day (86,400,000 ms) and a file modified
					// 90,000,000 ms earlier, the age exceeds the limit, so the result is STALE and
					// nothing is loaded. A negative age, meaning a modification time in the
					// future, also counts as stale.
					if (maxPlaylistAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs))
						errorStatus = PlaylistStatus.STALE;
					else
					{
						playlist = playlistLoader.load(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
					errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			catch (FileNotFoundException e)
			{
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass of IOException.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != PlaylistStatus.UNKNOWN)
			{
				updateStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so callers without the service instance can query it. It returns
	 * UNKNOWN when nothing has been stored. valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preferences file name and the "STATUS" key must match the ones updateStatus writes.
		SharedPreferences prefs = context.getSharedPreferences("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
					.name()));

		return status;
	}

	/**
	 * @return The playlist manager action prefix.
	 */
	public static String getActionPrefix()
	{
		// Every action and broadcast name in this class begins with this prefix.
		return "com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist userPlaylist)
	{
		currentPlaylist = userPlaylist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all reach ERROR_SAVING and an
	 * error broadcast. Success broadcasts PLAYLIST_SAVED and returns early, so the error path is
	 * skipped.
	 */
	private void savePlaylist(Playlist playlist, String savePlaylistFileName)
	{
		if (playlist != null && savePlaylistFileName != null && !"".equals(savePlaylistFileName))
		{
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.write(this, savePlaylistFileName);
				updateStatus(PlaylistStatus.SAVED);
				// Broadcast a message that the playlist has been saved.
				Intent intent = new Intent();
				intent.setAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", savePlaylistFileName);
				// This is sent after SAVED has been committed, so a receiver calling readStatus
				// sees SAVED.
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePlaylistFileName, null);
	}

	/**
	 * commit() writes synchronously, so the new status is visible to readStatus before any
	 * broadcast that follows.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so callers must call updateStatus before
	 * this method.
	 */
	private void broadcastError(String filename, String expandingPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandingPlaylistId != null)
		{
			intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Methods overriding the base class.
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get a broadcast manager instance to handle playlist management broadcasts.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is reading or writing is marked cancelled unless a save is under way, so a
		// save in progress is left to finish. The builder is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	// Called on a worker thread.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is written before the file name is checked, so an empty name goes from
				// LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				String loadPlaylistFilename = intent.getStringExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");

				// The one-day default applies only when the extra is missing; intents from
				// createLoadIntent always carry 0.
				long maxPlaylistAgeMillisecs = intent.getLongExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if (loadPlaylistFilename == null || "".equals(loadPlaylistFilename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadPlaylistFilename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(loadPlaylistFilename, maxPlaylistAgeMillisecs);

					// A cancellation overrides the load result, even a successful one.
					// playlistExpander may still hold a builder from an earlier EXPAND on this
					// instance.
					if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadPlaylistFilename, null);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							// Broadcast a message that a user playlist has been loaded.
							Intent userIntent = new Intent();
							userIntent.setAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_LOADED");
							userIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after a load that succeeded
							// and was not cancelled.
							currentPlaylist = loadedPlaylist; // Set the current playlist
							userIntent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", loadPlaylistFilename);
							userIntent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(userIntent);
						}
						else
						{
							// Broadcast a message that no user playlists have been loaded.
							Intent userIntent = new Intent();
							userIntent.setAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							userIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra carries the reason loadPlaylist recorded, such as
							// STALE or NOT_FOUND.
							userIntent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.STATUS", status.name());
							userIntent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", loadPlaylistFilename);
							broadcastManager.sendBroadcast(userIntent);
						}
					}
				}
			}
			else if ("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.action.EXPAND".equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared playlist, so later changes to the static field do
				// not affect this expansion.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;
					// Callers must supply all four array ids, because the default 0 is not a valid
					// resource id and getStringArray would throw.
					int filesResId = intent.getIntExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePlaylistFileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
					// A null file name passes this check because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePlaylistFileName)
							&& intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist userPlaylist = null;

					if (cancelRequested)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Id, name and metadata are copied from the existing playlist; only
							// the tracks come from the resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.category = playlistToExpand.category;
								playlistExpander.version = playlistToExpand.version;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.options = playlistToExpand.options;
								userPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a playlist built before the cancel is
					// thrown away.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (userPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(userPlaylist);

						// Broadcast a message that a user playlist has been expanded.
						if (userPlaylist != null)
						{
							Intent userIntent = new Intent();
							userIntent.setAction("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							userIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one before the broadcast,
							// so receivers reading getCurrentPlaylist see it.
							currentPlaylist = userPlaylist; // Set the current playlist
							userIntent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", userPlaylist.id);
							broadcastManager.sendBroadcast(userIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(userPlaylist, savePlaylistFileName);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither an id nor a file name.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is written here even if savePlaylist then rejects its inputs and moves
				// straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.action.CANCEL".equals(action))
			{
				// This action is being handled by onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
		// and builder while the worker is busy. The intent is still passed on to super, and
		// onHandleIntent ignores it when it arrives.
		if (intent != null && "com.brametix.ringtonesmobilelegends.Audio361103.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelRequested = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
