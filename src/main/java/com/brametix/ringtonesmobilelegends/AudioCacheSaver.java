/*
 * Saves one in-memory cache map as UTF-8 JSON in app-private storage on the IntentService worker
 * thread, then reports the outcome by local broadcast. The map is looked up in AudioCacheService's
 * registry, so it must be registered under the file name before the request starts.
 * AudioCacheUpdater reuses the write and startForeground helpers; it uses notification id 2 where
 * this service uses 1.
 */
package com.brametix.ringtonesmobilelegends;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to that file in
 * the app's files, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR, so both a missing map and a failed write report ERROR; only a completed
        // write switches it to SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        // The action ends in SAVED or ERROR, so listeners register for each suffix; the FILENAME
        // extra tells them which cache file it was.
        Intent outbound = new Intent("com.brametix.ringtonesmobilelegends.AudioCacheSaver.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outbound);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        byte[] bytes = map.toJson().getBytes("UTF-8");
        // MODE_PRIVATE without append replaces earlier contents, so the file holds only the latest
        // JSON.
        OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** The notification of a cache helper started with startForegroundService, on AudioCacheService's channel. */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name))
                .setOngoing(true)
                .build());
    }
}
