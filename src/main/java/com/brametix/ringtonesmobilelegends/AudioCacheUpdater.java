/*
 * Marks one link as downloaded in a named cache file and writes that file, working on the
 * IntentService thread in the foreground under notification id 2. When AudioCacheService has a map
 * registered for the file, that map is edited, so the in-memory copy and the file stay the same.
 * Otherwise the file is read through AudioCacheLoader, or an empty map is used when the file does
 * not exist yet.
 */
package com.brametix.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records the link KEY as downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME (a file other than the current one) and writes that file; broadcasts SAVED
 * or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.brametix.ringtonesmobilelegends.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.KEY");
        // Any IOException, JSONException or IllegalArgumentException from reading, updating or
        // writing turns this into ERROR; the reply copies every request extra, so listeners get
        // KEY and PATH back.
        String result = "SAVED";
        try {
            // The registered map if the file is in use, else the file's own records.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.PATH"));
            map.setSaved(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent outbound = new Intent("com.brametix.ringtonesmobilelegends.AudioCacheUpdater.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outbound);
    }
}
