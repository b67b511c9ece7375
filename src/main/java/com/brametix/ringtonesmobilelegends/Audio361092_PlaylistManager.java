/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in memory and in
 * shared preferences, so the static helpers can answer from any context without an instance. The
 * static currentPlaylist passes data between requests: a LOAD fills it, then an EXPAND rebuilds it
 * with tracks from string-array resources and may save it, and a SAVE writes it to a file. A
 * CANCEL request is handled on the main thread in onStartCommand, which flags the in-flight loader
 * or builder that the worker thread checks.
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

public class Audio361092_PlaylistManager extends IntentService {
   /**
    * This flag is set on the main thread in onStartCommand and read on the worker thread, hence
    * volatile. Nothing in this class clears it again for the life of the service instance.
    */
   private volatile boolean cancelled;
   /**
    * Holds the most recent loader or writer, replaced by every load and save, so that
    * onStartCommand and onDestroy can cancel whichever one is active.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Because this field is static, it outlives the service instance. An EXPAND or SAVE that
    * arrives before any load or setCurrentPlaylist finds it null.
    */
   private static Playlist currentPlaylist;
   /**
    * broadcastError reads this in-memory copy, so callers must call setStatus before broadcasting
    * an error.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;

   public Audio361092_PlaylistManager() {
      super("Audio361092_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.action.LOAD", null, context, Audio361092_PlaylistManager.class);
      intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
      // A maximum age of 0 disables the staleness check in loadPlaylist. Without this extra,
      // onHandleIntent would default to one day.
      intent.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null on cancel, loader error, staleness, a missing file or an I/O error. After a
    * cancel the status stays LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      // The loader is stored in the field before open, so a CANCEL that arrives during the read
      // can mark it cancelled.
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            long beforeLoadMillisecs = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
               if (this.loader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            // Age counts from the moment before the read started. Example: with a one-day limit, a
            // file modified 25 hours earlier is STALE, and a lastModified in the future gives a
            // negative age, which is also treated as STALE.
            long age = beforeLoadMillisecs - this.loader.lastModified;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = this.loader.load(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent publishes the playlist to
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // This reads the same preferences file and key that setStatus writes, so the result reflects
      // the latest committed status from any component.
      SharedPreferences settings = context.getSharedPreferences("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager", Context.MODE_PRIVATE);
      if (settings != null && settings.contains("STATUS")) {
         // valueOf expects one of the enum names that setStatus stores.
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getActionPrefix() {
      return "com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // Invalid input is reported as ERROR_SAVING with an error broadcast, and nothing is written.
      if (playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // The writer replaces the loader field, so onDestroy sees it. While the status is SAVING,
      // onDestroy leaves it alone.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
         return;
      }

      try {
         this.loader.write(this, filename);
         this.setStatus(PlaylistStatus.SAVED);
         Intent broadcast = new Intent();
         broadcast.setAction("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.broadcast.PLAYLIST_SAVED");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
         this.broadcastManager.sendBroadcast(broadcast);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }

   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences settings = this.getSharedPreferences("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager", Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            // commit writes synchronously, so readStatus and the static helpers see the new status
            // as soon as this returns.
            editor.commit();
         }
      }

   }

   /**
    * Receivers get the current status name, plus the filename and playlist id when they are not
    * null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         broadcast.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         broadcast.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(broadcast);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These helpers read the persisted status rather than the field, so callers need only a
    * context, not the running service.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // This marks an active read or write as cancelled unless a save is in progress. It also
      // cancels a builder that is still pending or running.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
            // request.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
            // When the extra is absent, playlists older than one day count as stale.
            long maxAgeInMillis = intent.getLongExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeInMillis);
            // A CANCEL during the load can show up in the service flag, on the loader, or on a
            // builder left from an earlier EXPAND; any one of these turns the result into
            // CANCELLED_LOADING.
            if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if (loadedPlaylist != null) {
                  if (loadedPlaylist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The loaded playlist becomes the input for later EXPAND and SAVE requests.
                     currentPlaylist = loadedPlaylist;
                     broadcast.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
                     broadcast.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers why loading failed, for example STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcast.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(broadcast);
               }
            } else {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
            }
         } else {
            String playlistId;
            String filename;
            if ("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // EXPAND works on whatever the last LOAD, EXPAND or setCurrentPlaylist left in this
               // field; if it is null, the request falls through to ERROR_EXPANDING with no
               // playlist id.
               Playlist playlist = currentPlaylist;
               boolean saveAfterExpanding = false;
               if (playlist != null) {
                  playlistId = playlist.id;
                  // These four resource ids name the string arrays read below; the arrays are
                  // passed to addTracks as filenames, titles, descriptions and track types.
                  int filesResId = intent.getIntExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descrsResId = intent.getIntExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int tracktypesResId = intent.getIntExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  filename = intent.getStringExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
                  // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                  if (!"".equals(filename)) {
                     saveAfterExpanding = intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  }

                  Resources resources;
                  Playlist expanded;
                  // A cancel already flagged before building returns early without touching
                  // currentPlaylist.
                  if (this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlist.id);
                     expanded = null;
                     return;
                  } else if (playlist != null && (resources = this.getResources()) != null) {
                     // The new builder keeps the source playlist's id and name and copies its
                     // author, artwork, description and category, then adds the tracks from the
                     // resources.
                     this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                     if (this.expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descrsResId);
                        String[] trackTypes = resources.getStringArray(tracktypesResId);
                        this.expander.author = playlist.author;
                        this.expander.artworkUri = playlist.artworkUri;
                        this.expander.description = playlist.description;
                        this.expander.category = playlist.category;
                        expanded = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }

                  // A cancel that arrives while the tracks are being built wins over a built
                  // result.
                  if (this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else if (expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // AudioService gets the expanded playlist before currentPlaylist is replaced
                     // below.
                     AudioService.onPlaylistExpanded(expanded);
                     if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one for later SAVE and EXPAND
                        // requests.
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                     }

                     // The save uses the same intent's filename, so the SAVED or save-error
                     // broadcast follows the PLAYLIST_EXPANDED broadcast.
                     if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                        return;
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
                  return;
               }

               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            } else {
               if ("com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.action.SAVE".equals(action)) {
                  // savePlaylist sets SAVING again itself, or sets ERROR_SAVING when
                  // currentPlaylist or the filename is missing.
                  this.setStatus(PlaylistStatus.SAVING);
                  filename = intent.getStringExtra("com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
                  this.savePlaylist(currentPlaylist, filename);
                  return;
               }

               // Cancellation is handled in onStartCommand.
               "com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.action.CANCEL".equals(action);
            }
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This method runs on the main thread, so it can flag a load or expand that is running on
      // the worker thread; the volatile fields carry the change across.
      if (intent != null && "com.brametix.ringtonesmobilelegends.Audio361092.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still queued through the superclass, but onHandleIntent does nothing
      // with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
