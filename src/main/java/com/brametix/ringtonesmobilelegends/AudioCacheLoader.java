/*
 * Runs on the IntentService worker thread, one intent at a time. It reads a named cache file from
 * the app's private files, parses its JSON into an AudioCacheMap, hands that to AudioCacheService
 * and reports the outcome with a local broadcast whose action ends in the outcome. The
 * MERGE_AND_DELETE flag is not acted on here; it is only passed back so the receiver can use it.
 */
package com.brametix.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map under that name
 * (AudioCacheService.putCacheMap); broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME");
        // Stays FILE_NOT_FOUND when the file is absent, and no read is tried.
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(fileName).exists()) {
            try {
                // The result becomes LOADED only after putCacheMap returns; a read or parse
                // failure skips putCacheMap and sends ERROR.
                AudioCacheService.putCacheMap(fileName, read(this, fileName));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // The outcome is the last action segment; for example, a missing file gives the action
        // ending in broadcast.FILE_NOT_FOUND.
        Intent outbound = new Intent("com.brametix.ringtonesmobilelegends.AudioCacheLoader.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.FILENAME", fileName);
        outbound.putExtra("com.brametix.ringtonesmobilelegends.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(outbound);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // The array is sized from the file length, and readFully throws EOFException, an
        // IOException reported as ERROR, if fewer bytes can be read.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(new String(bytes, "UTF-8"));
    }
}
