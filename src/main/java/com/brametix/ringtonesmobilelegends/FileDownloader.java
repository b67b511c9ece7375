/*
 * Runs HTTP downloads one after another on the IntentService worker, while cancellations take
 * effect at once. onStartCommand records a CANCEL in the static cancelTimes map, and the worker
 * checks that map before connecting and before every buffer read. Data goes to a .part file next
 * to the target and is renamed only when complete, so the target never holds a partial download.
 * Every reply copies the request's extras, so listeners can match it to its request.
 */
package com.brametix.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP (a request without action), one request at a time.
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or
 * ERROR (ERROR_MESSAGE), each with the request's extras. The CANCEL action is taken as it arrives:
 * it cancels the link's downloads requested no later than its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /**
     * Maps a FROM_URI to its latest cancel time; entries are overwritten but never removed, so a
     * cancel also covers a later request whose TIMESTAMP is not newer.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread rather than in onHandleIntent, so a cancel reaches a
        // download already running instead of waiting behind it; a CANCEL without TIMESTAMP uses
        // the current time.
        if ((intent != null) && "com.brametix.ringtonesmobilelegends.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI"),
                    intent.getLongExtra("com.brametix.ringtonesmobilelegends.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads; a queued CANCEL ends here.
        if (intent.getAction() != null) {
            return;
        }
        String toPath = intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        // A request cancelled while it waited in the queue is answered before any connection is
        // made.
        if (isCancelled(intent)) {
            send(reply("CANCELLED", intent));
            return;
        }
        // Without OVERWRITE an existing target counts as done and is reported DOWNLOADED without a
        // network request.
        if (!intent.getBooleanExtra("com.brametix.ringtonesmobilelegends.extra.OVERWRITE", false) && target.exists()) {
            send(reply("DOWNLOADED", intent));
            return;
        }
        try {
            URL url = new URL(intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.brametix.ringtonesmobilelegends.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra("com.brametix.ringtonesmobilelegends.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lowercased: "Audio/MPEG; charset=x" is checked
                // as "audio/mpeg", so the refused list must hold lowercase types without
                // parameters.
                if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    sendError(intent, "Unacceptable content type " + type);
                    return;
                }
                send(reply("DOWNLOADING", intent));
                // getContentLength gives -1 when the server sends no length, and that -1 goes out
                // as TOTAL_BYTES.
                long total = connection.getContentLength();
                long bytes = 0;
                // Starting at 0 makes the first chunk report progress at once.
                long reported = 0;
                boolean cancelled = false;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check runs before each read, so a cancel stops the download
                    // within one 8192-byte read.
                    while (!(cancelled = isCancelled(intent)) && ((count = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // at most two progress reports a second
                        if (System.currentTimeMillis() - reported >= 500) {
                            reported = System.currentTimeMillis();
                            send(reply("PROGRESS", intent)
                                    .putExtra("com.brametix.ringtonesmobilelegends.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.brametix.ringtonesmobilelegends.extra.TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    // Both streams close on every path out of the loop, and the output is closed
                    // before the .part file is renamed or deleted.
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    part.delete();
                    send(reply("CANCELLED", intent));
                } else if (part.renameTo(target)) {
                    send(reply("DOWNLOADED", intent));
                } else {
                    throw new IOException("Unable to write " + toPath);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Removes any partial file, so a later request starts with a fresh .part.
            part.delete();
            sendError(intent, e.toString());
        }
    }

    private static boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.brametix.ringtonesmobilelegends.extra.FROM_URI"));
        // A request counts as cancelled when its link's cancel time is at or after its TIMESTAMP;
        // a request without TIMESTAMP counts as 0, so any cancel of its link covers it.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra("com.brametix.ringtonesmobilelegends.extra.TIMESTAMP", 0));
    }

    private static Intent reply(String result, Intent request) {
        Intent outbound = new Intent("com.brametix.ringtonesmobilelegends.FileDownloader.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        return outbound.putExtras(request);
    }

    private void sendError(Intent request, String message) {
        send(reply("ERROR", request).putExtra("com.brametix.ringtonesmobilelegends.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent outbound) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(outbound);
    }
}
