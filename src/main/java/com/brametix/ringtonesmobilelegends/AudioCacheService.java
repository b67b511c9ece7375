/*
 * Keeps a per-file index of cached audio downloads and runs it as an Android service that clients
 * either bind to or start with action intents. The index in use (cacheMap) belongs to one cache
 * file name (currentFileName), and every map is also registered in a static name-to-map registry
 * that outlives the service instance. Download requests go to FileDownloader, and saves and loads
 * go to AudioCacheSaver and AudioCacheLoader. Four inner receivers take their local-broadcast
 * replies, update the map and counters, and republish results as AudioCache broadcasts. A counter
 * of active downloads and a set of pending links decide when to save changed data and leave the
 * foreground. Whether a save is needed comes from comparing the last change time with the last
 * save time.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands out a ServiceBinder wrapping this instance, so bound clients call the public final
 * methods below directly. Started clients use the actions handled in onStartCommand instead.
 */
public class AudioCacheService extends Service implements CacheBindingHelper {
    /**
     * Static registry from cache file name to map, created lazily by putCacheMap, so it survives
     * from one service instance to the next. startSaver registers a map here under its name and
     * then passes only that name to the saver service.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Name of the cache file that cacheMap belongs to; empty until switchCache runs. It is stamped
     * into each download request as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares
     * replies against it.
     */
    private String currentFileName = "";
    /**
     * A file name waiting to be loaded once the save in progress ends, whatever its outcome. It is
     * cleared when loadCache starts that name or when a LOADED reply for it arrives.
     */
    private String queuedFileName = "";
    /**
     * Set in onCreate; every inbound receiver and every outbound broadcast in this class goes
     * through it.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Links whose downloads this service counts in activeDownloads. The set is reset to null
     * rather than left empty, so isPending and trackPending both handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Rises by one for each request download() sends and falls on each DOWNLOADED, CANCELLED or
     * ERROR reply for a counted link. It is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Name of the save now running, or empty. startSaver refuses a second save of the same name,
     * and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * Name of the load now running, or empty. The loader receiver acts on normal (non-merge)
     * replies only when they carry this name.
     */
    private String loadingFileName;
    // время последнего изменения во временной копии кеша
    private long lastChangeTime;
    // время последнего сохранения кеша
    private long lastSaveTime;
    /**
     * When set, it receives each status change after statusCallback has broadcast it.
     */
    private StatusCallback externalCallback;

    /**
     * Handles the three saver outcomes. Each one is acted on only when its FILENAME matches
     * savingFileName. Each then clears savingFileName and starts any queued load, so a load that
     * waited on a save begins even when that save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmobilelegends.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime moves only on success. After a cancel or an error,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(fileName);
                    // Clearing the name lets startSaver accept a later save of the same file.
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // loadCache clears queuedFileName itself when it starts that name; the
                        // line after also clears it when loadCache ignored the request because
                        // that name was already loading.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.brametix.ringtonesmobilelegends.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Same matching rule as SAVED, but clients get a CANCELLED broadcast and
                // lastSaveTime stays as it was.
                String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.brametix.ringtonesmobilelegends.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // On a save error the generic sendError goes out with an empty FILE extra; the
                // file name is not reported.
                String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Loader replies come in two kinds, told apart by the MERGE_AND_DELETE extra. Prefetch loads
     * (true) are folded into the current map and their file is deleted. Normal loads (false) are
     * matched against loadingFileName and switch the current cache to the loaded one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmobilelegends.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    // Prefetch branch: loadingFileName plays no part here, so a prefetch never
                    // clears or blocks a normal load.
                    if (intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;
                        // The current file is never merged into itself, since the steps below
                        // delete the prefetched file and drop its registry entry.
                        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {
                            // Merge the loaded cache into the current one and drop its file.
                            AudioCacheMap audioCache = AudioCacheService.getCacheMap(fileName);
                            // The merge happens only if a map is registered under the prefetched
                            // name; otherwise changed stays false and no LOADED broadcast goes
                            // out.
                            if (audioCache != null) {
                                if (audioCache != null) {
                                    // Listeners are attached to the adopted map so its deletions
                                    // and status changes reach this service's broadcasts.
                                    audioCache.listener = mapListener;
                                    audioCache.statusListener = statusCallback;
                                    // The loaded map takes in the current one through mergeFrom
                                    // and then replaces it, under the current name. Example:
                                    // current "a.dat" and prefetched "b.dat" leave the b.dat map
                                    // registered as "a.dat". Then b.dat's file is deleted, b.dat
                                    // is flagged not found, and its registry entry is removed.
                                    if ((audioCache != cacheMap) && (cacheMap != null)) {
                                        audioCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = audioCache;
                                    // putCacheMap ignores an empty name, so with no current file
                                    // the merged map is held only in cacheMap.
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // delete the loaded cache file
                                File localFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the loader read it from by name.
                                String path = localFile.getAbsolutePath();
                                if (localFile.exists()) {
                                    // The deletion runs through AsyncFileDeleter and its result is
                                    // ignored; the not-found flag below is set whatever the
                                    // outcome.
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Flags the name in preferences so prefetch will not ask the
                                // loader for it again.
                                markNotFound(AudioCacheService.this, fileName);
                                // Drops the registry entry so the deleted file's name no longer
                                // points at the map that is now stored under the current name.
                                if ((fileName != null) && (fileName.length() > 0) && (audioCaches != null)) {
                                    // remove anything cached under the provided fileName
                                    audioCaches.remove(fileName);
                                }
                                changed = true;
                            }
                        }
                        if (changed) {
                            // Counting the merge as a change makes hasUnsavedChanges true, so the
                            // next saveIfChanged writes the merged data under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(loadingFileName)){
                        // If no map is registered under fileName, switchCache installs an empty
                        // one and calls loadCache. That call does nothing here, because
                        // loadingFileName still equals fileName until it is cleared below.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The current map now differs from what is on disk for this name, so it is
                        // marked changed.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.brametix.ringtonesmobilelegends.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
                // A cancelled normal load is reported only when it is the tracked one; clearing
                // the name lets loadCache request it again.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    sendCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.brametix.ringtonesmobilelegends.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
                // A prefetched file that does not exist is only flagged, with no client broadcast,
                // so prefetch skips it from then on.
                if (intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    // A missing file for the tracked load is reported as the generic error.
                    sendError();
                    loadingFileName = "";
                }
            } else if ("com.brametix.ringtonesmobilelegends.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
                // Loader errors during a prefetch are dropped without a broadcast; only errors for
                // the tracked normal load reach clients.
                if (!intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Takes downloader broadcasts and acts on one when either its AUDIO_CACHE_FILENAME equals
     * currentFileName or the current map tracks its link. Terminal replies for counted links lower
     * activeDownloads. DOWNLOADED replies for another cache file are also passed to the updater
     * service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.AUDIO_CACHE_FILENAME");
            // True when the request was made under the file that is current now. Example: a link
            // is requested while "a.dat" is current, then setCurrentFile("b.dat") runs. Its
            // replies then carry "a.dat", so they are handled only if b.dat's map tracks the link.
            boolean isCurFile = ((fileName != null) && fileName.equals(currentFileName));
            if ("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI");
                if ((fromLink != null) && (fromLink.length() > 0) && (isCurFile || cacheMap.isTracked(fromLink))) {
                    String path = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH");
                    // Marks the link as downloading and adds it to the pending set. Adding a link
                    // already in the set leaves it unchanged, and download() has already counted
                    // the request in activeDownloads.
                    cacheMap.setState(fromLink, CacheItem.CacheState.DOWNLOADING);
                    trackPending(fromLink);
                    sendDownloading(fromLink, path);
                }
            }
            if ("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI");
                if ((fromLink != null) && (fromLink.length() > 0)) {
                    if (isCurFile || cacheMap.isTracked(fromLink)) {
                        String path = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH");
                        // The item is marked saved before its state becomes DOWNLOADED, so
                        // anything reacting to the state change already sees it saved.
                        cacheMap.setSaved(fromLink, true);
                        cacheMap.setState(fromLink, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent supplied with the request fires only once the file is
                        // on disk; a sender that has been cancelled is ignored.
                        if (intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException cx) {
                                    // canceled
                                }
                            }
                        }
                        // only downloads counted by this service decrement the active count
                        boolean wasPending = ((isCurFile == false) && isPending(fromLink));
                        if (wasPending || isCurFile) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromLink);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        // Clients hear DOWNLOADED before the counter check below, which may start
                        // a save and remove the foreground notification.
                        sendDownloaded(fromLink, path);
                        if (wasPending || isCurFile) {
                            activeDownloads--;
                            // Clamping keeps the counter from going negative when more terminal
                            // replies arrive than requests were counted. At zero, changed data is
                            // saved and stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This step is separate from the block above, so a link tracked in the current
                    // map but requested under another file is handled both here and there.
                    // Example: requested under "a.dat" while "b.dat" is current, and the updater
                    // records the path in "a.dat".
                    if (isCurFile == false) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH");
                        // The updater gets a request only when the file name, link and path are
                        // all non-empty.
                        if ((fileName != null) && (fileName.length() > 0) && (fromLink != null) && (fromLink.length() > 0) && (path != null) && (path.length() > 0)) {
                            Intent updaterIntent = new Intent("com.brametix.ringtonesmobilelegends.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras travel with the request, including the
                                // autoplay flag and PendingIntent. The three extras set after it
                                // then override any that share their keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.KEY", fromLink);
                            updaterIntent.putExtra("com.brametix.ringtonesmobilelegends.extra.PATH", path);
                            // startForegroundService lets this start from the background on
                            // Android O and later; the started service must then call
                            // startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress updates only refresh the shared notification; they do not change the map or
            // the counters.
            if ("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI");
                if ((fromLink != null) && (fromLink.length() > 0) && (isCurFile || cacheMap.isTracked(fromLink))) {
                    long byteCount = intent.getLongExtra("com.brametix.ringtonesmobilelegends.extra.PROGRESS_BYTES", 0);
                    long totalByteCount = intent.getLongExtra("com.brametix.ringtonesmobilelegends.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        // The notification text is the last path segment. For example
                        // "/files/audio_cache/track.mp3" gives "track.mp3". A backslash is tried
                        // when there is no slash, and a path with neither is shown whole.
                        int idx = path.lastIndexOf('/');
                        if (idx < 0) {
                            idx = path.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            name = path.substring(idx + 1);
                        }
                        else {
                            name = path;
                        }
                    }
                    // The long byte counts are cast to int, which holds for sizes below 2^31
                    // bytes. A missing TOTAL_BYTES extra reads as 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalByteCount, (int) byteCount, false)
                            .build();
                    // Uses the same id as the startForeground call in download(), so this updates
                    // the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Same counting rule as DOWNLOADED. A cancelled link is marked CANCELLED, and clients
            // learn of it only through that status change.
            if ("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI");
                if ((fromLink != null) && (fromLink.length() > 0) && (isCurFile || cacheMap.isTracked(fromLink))) {
                    // The state is set only for links tracked in the current map or requested
                    // under the current file.
                    cacheMap.setState(fromLink, CacheItem.CacheState.CANCELLED);
                    if (isCurFile || isPending(fromLink)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromLink);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI");
                if ((fromLink != null) && (fromLink.length() > 0) && (isCurFile || cacheMap.isTracked(fromLink))) {
                    cacheMap.setState(fromLink, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        // A message from the downloader goes out in the ERROR_MESSAGE extra, as
                        // in sendErrorFor.
                        Intent outbound = new Intent();
                        outbound.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.ERROR");
                        outbound.addCategory(Intent.CATEGORY_DEFAULT);
                        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.ERROR_MESSAGE", error);
                        localBroadcastManager.sendBroadcast(outbound);
                    } else {
                        // With no message from the downloader, the generic error goes out with an
                        // empty FILE extra and no message.
                        sendError();
                    }
                    // Same counting rule as DOWNLOADED: only replies for the current file or for
                    // pending links lower the counter.
                    if (isCurFile || isPending(fromLink)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromLink);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes replies from the AudioCacheUpdater requests sent above, keyed by the KEY extra.
     * Clients hear DOWNLOADED for every successful reply. The counter moves only for links still
     * in pendingDownloads, because the downloader receiver may already have removed and counted
     * them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmobilelegends.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.KEY");
                if ((fromLink != null) && (fromLink.length() > 0)) {
                    String path = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.PATH");
                    // Autoplay fires from here as well when the reply carries the flag and
                    // PendingIntent copied into the updater request.
                    if (intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException cx) {
                                // canceled
                            }
                        }
                    }
                    // A pending link is removed and counted before the zero check; any other link
                    // gets only the DOWNLOADED broadcast below.
                    if (isPending(fromLink)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromLink);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromLink, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloaded(fromLink, path);
                    }
                }
            } else if ("com.brametix.ringtonesmobilelegends.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.KEY");
                // Updater cancels and errors are not broadcast to clients; they only release the
                // pending link and its count.
                if ((fromLink != null) && (fromLink.length() > 0) && isPending(fromLink)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromLink);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.brametix.ringtonesmobilelegends.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.KEY");
                if ((fromLink != null) && (fromLink.length() > 0) && isPending(fromLink)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromLink);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A null map removes the key, and a null or empty key is ignored. The ConcurrentHashMap is
     * created on the first valid call.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (map != null) {
                    audioCaches.put(key, map);
                } else {
                    audioCaches.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any put, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if ((fileName != null) && (fileName.length() > 0) && (audioCaches != null)) {
            result = audioCaches.get(fileName);
        }
        return result;
    }

    /** The cache index file that every screen shares (setCurrentFile). */
    static final String SHARED_CACHE = "audio_cache.dat";

    /** The downloaded file of a link in the shared cache index, or null. */
    static String getCachedFile(String link) {
        // Reads the shared index from the static registry, so this works without a service
        // instance, as long as a map is registered under that name.
        AudioCacheMap cache = getCacheMap(SHARED_CACHE);
        String path = (cache != null && cache.isTracked(link)) ? cache.getPath(link) : "";
        // Returns the path only when it is non-empty and names an existing regular file. Example:
        // a tracked link whose file was deleted outside the cache gives null.
        return (path.length() > 0 && new File(path).isFile()) ? path : null;
    }

    /**
     * The map reports file deletions here. Success becomes a DELETED broadcast, and failure
     * becomes an ERROR with a localized message naming the path.
     */
    private AudioCacheMap.CacheMapListener mapListener =  new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(final String forUrl, final String path, final boolean success) {
            if (success) {
                sendDeleted(forUrl, path);
            }
            else {
                sendErrorFor(forUrl, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map in use. It starts as a fresh map, is replaced by switchCache and by prefetch merges,
     * and is set to null in onDestroy, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * The map reports each status change here. The change marks the cache as unsaved, goes out as
     * a STATUS_CHANGE broadcast and is forwarded to externalCallback.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void setStatus(String forMediaUri, CacheItem.CacheState state) {
            // Because of this, any status change reported by the map makes hasUnsavedChanges true
            // until the next successful save.
            lastChangeTime = System.currentTimeMillis();
            sendStatus(forMediaUri, state);
            if (externalCallback != null) {
                externalCallback.setStatus(forMediaUri, state);
            }
        }
    };

    /**
     * Static and taking a Context, so it works from the inner receivers. It stores a per-name
     * boolean under "notfound_" plus the file name, which prefetch reads back. apply() writes to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Does nothing when the name is empty, the map is null, or the same name is already being
     * saved. The map is registered before the saver starts, and the saver receives only the file
     * name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intent.putExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }
    /**
     * With no map registered under fileName, an empty map is installed and registered and a load
     * is requested; the previous map is not merged even when merge is true. With a registered map,
     * that map is reused, merged from the current one when asked. currentFileName is updated
     * either way.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap audioCache = AudioCacheService.getCacheMap(fileName);
        if (audioCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusCallback;
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        }
        else {
            // onDestroy detaches the listeners of the map it held, so a map reused from the static
            // registry needs them back.
            audioCache.listener = mapListener;
            audioCache.statusListener = statusCallback;
            if (merge && (cacheMap != null) && (audioCache != cacheMap)) {
                audioCache.mergeFrom(cacheMap);
            }
            cacheMap = audioCache;
        }
        currentFileName = fileName;
    }
    /**
     * Compares millisecond timestamps, and both start at 0, so a new service reports no changes.
     * Example: a change at 1000 after a save at 900 gives true; a save completing at 1200 gives
     * false.
     */
    private boolean hasUnsavedChanges() {
        boolean result = false;
        if (lastChangeTime > lastSaveTime) {
            result = true;
        }
        return result;
    }
    /**
     * Saves under currentFileName; while that is empty, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }
    /**
     * Built once and reused, so any progress values set by a PROGRESS update stay on the builder
     * until set again. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * The set is created on first use and set back to null by the receivers once it empties.
     */
    private void trackPending(String forMediaUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(forMediaUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later a notification needs a created channel. This one is low
        // importance, hidden on the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getResources().getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Swaps out the shared EMPTY instance so the status listener below is never attached to
        // it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusCallback;
        // Each receiver is registered only if its field is null. The tracked save and load names
        // are reset at registration.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brametix.ringtonesmobilelegends.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brametix.ringtonesmobilelegends.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brametix.ringtonesmobilelegends.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brametix.ringtonesmobilelegends.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brametix.ringtonesmobilelegends.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brametix.ringtonesmobilelegends.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brametix.ringtonesmobilelegends.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brametix.ringtonesmobilelegends.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brametix.ringtonesmobilelegends.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brametix.ringtonesmobilelegends.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The map stays in the static registry under the current name, so the saver can still
        // reach it after the service is gone.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops the map, which the registry keeps, from calling back
            // into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
     * service after a kill just to hand it a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START brings the service up through onCreate and does nothing else.
        if (action.equals("com.brametix.ringtonesmobilelegends.AudioCache.action.START")) {
        }
        else if (action.equals("com.brametix.ringtonesmobilelegends.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. Example: SAVE_CACHE with
            // no extra while "a.dat" is current saves "a.dat". If both are empty, startSaver
            // ignores the request.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.brametix.ringtonesmobilelegends.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadCache ignores an empty name or one already loading.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        }
        else if (action.equals("com.brametix.ringtonesmobilelegends.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.brametix.ringtonesmobilelegends.AudioCache.action.DOWNLOAD")) {
            String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", false);
            PendingIntent autoplayRequest = intent.getParcelableExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY_INTENT");
            // A null AUTOPLAY_INTENT is passed through, and download() then adds no PendingIntent
            // to the request.
            download(fromLink, overwrite, autoplay, autoplayRequest);
        }
        else if (action.equals("com.brametix.ringtonesmobilelegends.AudioCache.action.DELETE")) {
            String fromLink = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI");
            // Calls this class's deleteFile, which treats its argument as a media link.
            deleteFile(fromLink);
        }
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Setters and getters delegate to the current map. They do nothing, or return an empty
     * default, once onDestroy has set cacheMap to null.
     */
    public final void setStatus(String forMediaUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(forMediaUri, state);
        }
    }
    public final void setSaved(String forMediaUri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(forMediaUri, saved);
        }
    }
    public final void setProgress(String forMediaUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(forMediaUri, progress);
        }
    }
    public final CacheItem getCacheItem(String forMediaUri) {
        // CacheItem.empty() is returned when there is no map; otherwise the map's own answer is
        // returned.
        CacheItem result = CacheItem.empty();
        if (cacheMap != null) {
            result = cacheMap.getItem(forMediaUri);
        }
        return result;
    }
    public final boolean isTracked(String forMediaUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isTracked(forMediaUri);
        }
        return result;
    }
    public final boolean isCached(String forMediaUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(forMediaUri);
        }
        return result;
    }
    public final String getCachePath(String forMediaUri) {
        // Returns "" when there is no map.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(forMediaUri);
        }
        return result;
    }
    /**
     * A plain download with no overwrite and no autoplay; the result follows download().
     */
    public final boolean queueDownload(String fromLink) {
        return download(fromLink, false, false, null);
    }
    /**
     * A link already pending returns true with no second request and no count. Otherwise the count
     * rises and the service enters the foreground only when a request is sent. True means the file
     * is already on disk or the request was sent; false means an empty link, no map, or caching
     * disabled.
     */
    public final boolean download(String fromLink, boolean overwrite, boolean autoplay, PendingIntent autoplayRequest) {
        // Example: a cached link whose file was removed from disk skips the early return and gets
        // a new download request. With overwrite true it is downloaded again even if the file is
        // present.
        if (isPending(fromLink) == false) {
            if ((cacheMap != null) && (fromLink != null) && (fromLink.length() > 0)) {
                // Already cached and present on disk: report it and return.
                if ((overwrite == false) && cacheMap.isCached(fromLink)) {
                    String path = cacheMap.getPath(fromLink);
                    if ((new File(path)).exists()) {
                        cacheMap.setState(fromLink, CacheItem.CacheState.READY);
                        sendAlreadyInCache(fromLink, path);
                        return true;
                    }
                }
                // With caching disabled, nothing is counted or sent, and the method falls through
                // to return false.
                if (CachePrefs.isEnabled()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The count rises together with entering the foreground, so the receivers
                    // leave the foreground only when every counted request has ended.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setState(fromLink, CacheItem.CacheState.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // The target path is built and stored in the map before the request, so the
                    // TO_PATH in later replies matches the tracked item.
                    String path = cacheMap.buildPath(fromLink);
                    cacheMap.setPath(fromLink, path);
                    Intent downloaderRequest = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", fromLink);
                    downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH", cacheMap.getPath(fromLink));
                    downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.ACCEPT_HEADER", "audio/*");
                    downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", autoplay);
                    // The current file name is stamped in here so replies can be matched against
                    // currentFileName. A file switch before the reply sends it down the other-file
                    // branches.
                    downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayRequest != null) {
                        downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.AUTOPLAY_INTENT", autoplayRequest);
                    }
                    downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    // The downloader is told to reject these content types.
                    downloaderRequest.putStringArrayListExtra("com.brametix.ringtonesmobilelegends.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // A plain startService is used because this service has just entered the
                    // foreground.
                    startService(downloaderRequest);
                    // The link is marked pending only after the request is sent; an early return
                    // above leaves it unmarked.
                    trackPending(fromLink);
                    return true;
                }
            }
        }
        else {
            return true;
        }
        return false;
    }
    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The state and the counters change
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String forMediaUri) {
        if ((cacheMap != null) && (forMediaUri != null) && (forMediaUri.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getState(forMediaUri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent downloaderRequest = new Intent("com.brametix.ringtonesmobilelegends.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", forMediaUri);
                downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloaderRequest);
            }
        }
    }
    /**
     * This overrides ContextWrapper.deleteFile(String), so a call to deleteFile on this service
     * lands here with the argument treated as a media link. The result is true whenever a delete
     * is attempted, because the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteFile(final String forMediaUri) {
        boolean result = false;
        if ((cacheMap != null) && (forMediaUri != null) && (forMediaUri.length() > 0) && CachePrefs.isEnabled() && cacheMap.isCached(forMediaUri)) {
            final String path = cacheMap.getPath(forMediaUri);
            if ((path != null) && (path.length() > 0)) {
                // A file already gone is reset at once with no DELETED broadcast; only the map's
                // status change reports it.
                if (!((new File(path)).exists())) {
                    // File does not exist; treat it as if it were deleted.
                    cacheMap.setSaved(forMediaUri, false);
                    cacheMap.setState(forMediaUri, CacheItem.CacheState.READY);
                }
                else {
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // The deleter's callback resets the item only on success; on failure
                            // it sends an error naming the path.
                            if (result) {
                                cacheMap.setSaved(forMediaUri, false);
                                cacheMap.setState(forMediaUri, CacheItem.CacheState.READY);
                                sendDeleted(forMediaUri, path);
                            }
                            else {
                                sendErrorFor(forMediaUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                }
            }
            result = true;
        }
        return result;
    }
    public final void prefetch(String fileName) {
        // Skips names flagged not found and the current file. The loader is asked to merge and
        // delete, so its reply takes the prefetch branch of the loader receiver and does not touch
        // loadingFileName.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPref != null) {
                    notFound = sharedPref.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME", fileName);
                intent.putExtra("com.brametix.ringtonesmobilelegends.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Example: with "a.dat" current, setCurrentFile("b.dat") registers and saves a.dat's map, then
     * switches to b.dat without merging. When no file was current yet, the switch merges, so items
     * gathered before any file was chosen are kept.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null, in which case the old data is neither registered
            // nor saved.
            switchCache(fileName, false);
        }
    }
    /**
     * Always saves the current map, even when fileName names another file.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }
    /**
     * Only one load is tracked. Asking again for the name already loading does nothing, and asking
     * for a different name replaces loadingFileName, so the earlier load's LOADED reply is then
     * ignored.
     */
    final void loadCache(String fileName) {
        Intent loaderRequest = null;
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            loaderRequest = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderRequest.putExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderRequest);
            if (fileName.equals(queuedFileName)) {
                // provided filename is being loaded now, so clear it from the queue
                queuedFileName = "";
            }
        }
    }
    /**
     * False for a null link or while the set is null.
     */
    final boolean isPending(String fromLink) {
        return (pendingDownloads != null) && (fromLink != null) && pendingDownloads.contains(fromLink);
    }

    /**
     * Per-link broadcasts carry FROM_URI and TO_PATH; the cache-file broadcasts below carry
     * FILENAME instead.
     */
    final void sendDeleted(String byUrl, String atPath) {
        Intent outbound = new Intent();
        outbound.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.DELETED");
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", byUrl);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH", atPath);
        localBroadcastManager.sendBroadcast(outbound);
    }
    /**
     * The FILE extra is empty and no ERROR_MESSAGE is set, unlike sendErrorFor.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brametix.ringtonesmobilelegends.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Same action as sendError, but with the failing link in FILE and a message in ERROR_MESSAGE.
     */
    final void sendErrorFor(String mediaFile, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brametix.ringtonesmobilelegends.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brametix.ringtonesmobilelegends.extra.FILE", mediaFile);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent only for the save this service tracked, after lastSaveTime is updated.
     */
    final void sendSaved(String fileName) {
        Intent outbound = new Intent();
        outbound.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.SAVED");
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(outbound);
    }
    final void sendCancelled(String fileName) {
        Intent outbound = new Intent();
        outbound.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.CANCELLED");
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(outbound);
    }
    /**
     * Used both for normal loads and for prefetch merges; in a merge FILENAME names the prefetched
     * file, not the current one.
     */
    final void sendLoaded(String fileName) {
        Intent outbound = new Intent();
        outbound.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.LOADED");
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(outbound);
    }
    final void sendDownloading(String byUrl, String atPath) {
        Intent outbound = new Intent();
        outbound.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.DOWNLOADING");
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", byUrl);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH", atPath);
        localBroadcastManager.sendBroadcast(outbound);
    }
    /**
     * The state goes out as its enum constant name, so receivers read it back with
     * CacheState.valueOf.
     */
    private void sendStatus(String byUrl, CacheItem.CacheState status) {
        Intent outbound = new Intent();
        outbound.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.STATUS_CHANGE");
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.STATUS", status.name());
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FILE", byUrl);
        localBroadcastManager.sendBroadcast(outbound);
    }
    /**
     * Sent instead of a download request when the file is already on disk and overwrite is false.
     */
    final void sendAlreadyInCache(String byUrl, String atPath) {
        Intent outbound = new Intent();
        outbound.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.ALREADY_IN_CACHE");
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", byUrl);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH", atPath);
        localBroadcastManager.sendBroadcast(outbound);
    }
    /**
     * Sent both by the downloader receiver and by the updater receiver, so a link handled by both
     * paths can produce two DOWNLOADED broadcasts.
     */
    final void sendDownloaded(String byUrl, String atPath) {
        Intent outbound = new Intent();
        outbound.setAction("com.brametix.ringtonesmobilelegends.AudioCache.broadcast.DOWNLOADED");
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI", byUrl);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH", atPath);
        localBroadcastManager.sendBroadcast(outbound);
    }
}
