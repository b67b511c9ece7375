/*
 * doInBackground fetches and parses the page on a worker thread. A failure is recorded by fail in
 * errorText and errorCode and returned as null. On the main thread, onPostExecute reads those
 * fields to call onError before onResult. Each task reports once, to the listener given at
 * construction.
 */
package com.brametix.ringtonesmobilelegends;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its Shoutcast status page (the stream URL's /7.html) and hands
 * the figures to a ResultListener on the main thread. A page it cannot read is reported through
 * onError, then null is handed to onResult, so the screen shows the track without stream figures.
 */
final class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    /** The server answered the request with an HTTP error; the text is its status line. */
    static final int ERROR_HTTP = -1;
    /** The server could not be reached or read; the text is the exception. A later try may work. */
    static final int ERROR_NETWORK = -2;
    /** The page is not a status page; the text is the page. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Both the connect and the read give up after 15 seconds, so a silent server ends as
     * ERROR_NETWORK instead of holding the task open.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    interface ResultListener {
        void onResult(StreamMetadata metadata);

        void onError(String text, int code);
    }

    private final ResultListener listener;
    /**
     * Set only by fail on the worker thread and read in onPostExecute, where they count only when
     * the result is null.
     */
    private String errorText;
    private int errorCode;

    StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        try {
            URL statusUrl = new URL(new URL(streamUrls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // Shoutcast servers send the page only to a browser's user agent.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    return fail(status + " " + connection.getResponseMessage(), ERROR_HTTP);
                }
                String page = read(connection.getInputStream());
                StreamMetadata metadata = StreamMetadata.parse(page);
                // A page that parse rejects is kept whole as the error text, so the report shows
                // what the server sent.
                return metadata != null ? metadata : fail(page, ERROR_BAD_PAGE);
            } finally {
                // disconnect runs on every way out of the block, including the early return on an
                // HTTP error.
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(e.toString(), ERROR_NETWORK);
        }
    }

    private StreamMetadata fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(errorText, errorCode);
        }
        listener.onResult(metadata);
    }
}
