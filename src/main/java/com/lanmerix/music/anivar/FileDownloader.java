/*
 * Handles one request at a time on IntentService's worker thread. It announces DOWNLOADING,
 * connects, and rejects an HTTP status of 400 or more or a listed MIME type by throwing
 * IOException; it then copies the body up to 8192 bytes at a time with throttled PROGRESS
 * broadcasts. Every IOException lands in one handler that deletes the target and broadcasts ERROR
 * with a message. The volatile destroyed flag, set on the main thread in onDestroy, ends the copy
 * loop early, and the connection is always disconnected in finally.
 */
package com.lanmerix.music.anivar;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI into the file EXTRA_TO_PATH, replacing a file there. Each broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) carries every extra it was started with.
 * After ERROR or CANCELLED nothing is left at EXTRA_TO_PATH.
 */
public class FileDownloader extends IntentService {

    static private final String BROADCAST_PREFIX = "com.lanmerix.music.anivar.FileDownloader.broadcast.";

    /**
     * PROGRESS is sent at most once in this many milliseconds.
     */
    static private final long PROGRESS_INTERVAL = 500;

    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Copies the request's extras onto each broadcast, so receivers can match it to the request.
     */
    private Intent createBroadcast(Intent request, String name) {
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void send(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        String accept = intent.getStringExtra("com.lanmerix.music.anivar.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lanmerix.music.anivar.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so receivers hear it even when the connection then fails.
        send(createBroadcast(intent, "DOWNLOADING"));

        URLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, so it reaches the
            // ERROR path too.
            connection = new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request; a 4xx or 5xx answer becomes an IOException
                // carrying the code and message.
                if (http.getResponseCode() >= 400) {
                    throw new IOException("The server answered " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be lower-case
                // bare types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }

            // -1 when the server gave no length; it is passed on as TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting the clock here means the first PROGRESS comes only after 500 ms, so a quick
            // download may send none.
            long lastProgressTime = System.currentTimeMillis();
            // FileOutputStream truncates any existing file; both streams are closed before the
            // final broadcast.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // destroyed is checked before each read, so a cancel takes effect within one
                // chunk; read returns -1 at the end of the body.
                while (!destroyed && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Reads at 100, 300 and 499 ms send nothing; one at 520 ms sends PROGRESS and
                    // restarts the 500 ms wait from there.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        Intent progressIntent = createBroadcast(intent, "PROGRESS");
                        progressIntent.putExtra("com.lanmerix.music.anivar.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.lanmerix.music.anivar.extra.TOTAL_BYTES", totalBytes);
                        send(progressIntent);
                    }
                }
            }

            if (destroyed) {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                send(createBroadcast(intent, "CANCELLED"));
            }
            else {
                send(createBroadcast(intent, "DOWNLOADED"));
            }
        }
        catch (IOException e) {
            file.delete();
            Intent errorIntent = createBroadcast(intent, "ERROR");
            // Falls back to toString() when the exception has no message.
            errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            send(errorIntent);
        }
        finally {
            // Runs on every path, including after an error.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

}  //  class FileDownloader
