/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the extras, and
 * setSound picks the folder and the media store flag for the type. open finds the bytes, and the
 * file and the media store row are then written in the order the Android version needs. Only after
 * that is the sound made the default. Any IOException or RuntimeException becomes the ERROR
 * broadcast instead of ending the worker.
 */
package com.brametix.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a playlist track the device's ringtone, notification sound or alarm sound. Extras (all
 * under com.brametix.ringtonesmobilelegends.SetRingtoneService.): AUDIO_ITEM (the AudioItem),
 * AUDIO_FOLDER (the playlist's asset folder), RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM). The track (an asset, the file the audio cache holds for its
 * link, or else the link fetched over HTTP) is copied into the public Ringtones, Notifications or
 * Alarms folder, added to the media store as that kind of sound and set as the default of that
 * type. Broadcasts RINGTONE_SET with RINGTONE_URI (the sound's media store Uri), or ERROR with
 * ERROR_MESSAGE; both carry the request's extras too.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every action and extra name is this prefix plus one word, so senders and receivers must
     * spell them the same way.
     */
    private static final String PREFIX = "com.brametix.ringtonesmobilelegends.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent outbound;
        try {
            // A missing RINGTONE_TYPE reads as 0, which is none of the three RingtoneManager
            // types. A missing AUDIO_ITEM leaves item null. Both throw inside setSound and end in
            // the ERROR broadcast.
            Uri sound = setSound(intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
            outbound = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", sound.toString());
        } catch (IOException | RuntimeException e) {
            outbound = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        // The default category goes on both outcomes. putExtras then copies the request's extras
        // so a receiver can tell which track and type the result is for.
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outbound);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kind;
        // The type picks both the public folder the file goes into and the media store column set
        // to true, so the system lists the sound as that kind.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
        // The last path segment names the file and is the title when the item has none: an item
        // uri of "sounds/alarm.mp3" gives "alarm.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(kind, true);
        Uri sound;
        // The input is opened before either branch and is closed in the finally block whatever
        // happens; copy closes the output itself.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store names the file in the folder (it refuses DATA)
                // and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                sound = insert(values);
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                // Before Android 10 the file is written first and its path is then handed to the
                // media store. mkdirs also returns false for a folder that already exists, so its
                // result cannot tell failure apart.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File target = new File(dir, name);
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = insert(values);
            }
        } finally {
            in.close();
        }
        // The default is set last, once the Uri names a row whose file holds the whole track. A
        // failure earlier leaves the default unchanged.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return sound;
    }

    /** The asset in the folder (a null or empty folder uses the location alone), the cached file, or the link. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }
        // The cache is checked before the network, so a track already downloaded needs no
        // connection.
        String cached = AudioCacheService.getCachedFile(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Any reply other than 200 releases the connection and becomes an IOException whose text
        // reads like "HTTP 404 Not Found".
        if (code != HttpURLConnection.HTTP_OK) {
            String message = "HTTP " + code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection.getInputStream();
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri from the resolver is turned into an IOException, so the caller reports it as
        // ERROR.
        if (sound == null) {
            throw new IOException("The media store did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return sound;
    }

    /** Copies the input to the output, then closes the output. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
