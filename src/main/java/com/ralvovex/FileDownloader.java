/*
 * Downloads one HTTP resource for each queued intent into a local file on the IntentService worker
 * thread, and announces each stage as a local broadcast. onHandleIntent broadcasts DOWNLOADING,
 * then checks the overwrite rule, the response code and the refused MIME types. It then copies the
 * body in 8 KB chunks, sending PROGRESS after each chunk, and ends with DOWNLOADED, CANCELLED or
 * ERROR. Every broadcast is built by extras, so each one carries the request's FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME strings and goes out through send. The cancelled flag, set in
 * onDestroy, is the state the main thread shares with the worker.
 */
package com.ralvovex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH and reports through the FileDownloader.broadcast.* actions,
 * each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /**
     * Each broadcast action is this prefix plus a stage name such as DOWNLOADING, PROGRESS or
     * ERROR.
     */
    private static final String PREFIX = "com.example.player.FileDownloader.broadcast.";

    /**
     * Set when the service is destroyed, which cancels the download in progress.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // The flag is set before super.onDestroy, and the copy loop checks it after every read, so
        // the loop stops at its next chunk.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so it is skipped without any broadcast.
        if (intent == null) {
            return;
        }
        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
        File file = new File(toPath);
        // DOWNLOADING goes out before the existence check, so an existing file without OVERWRITE
        // gives DOWNLOADING followed by ERROR.
        broadcast(intent, "DOWNLOADING");
        // OVERWRITE is false when absent, so an existing target is kept and the error names only
        // the file, not its directory.
        if (file.exists() && !intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false)) {
            broadcastError(intent, file.getName() + " already exists");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.example.player.extra.FROM_URI")).openConnection();
            // An Accept header is sent only when the request supplies one.
            String accept = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request; any code but 200, including other 2xx codes
            // such as 204, ends as an ERROR like "HTTP 404".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused =
                    intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            // The check uses the bare media type. For example, "Text/HTML; charset=utf-8" splits
            // to "Text/HTML", lower-cases to "text/html" and matches a list holding "text/html",
            // so list entries must be lower case. A missing Content-Type or a missing list lets
            // the download through.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Refused MIME type " + type);
                return;
            }
            // getContentLength is -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            // Both streams are closed when this block ends, so the file is closed before it may be
            // deleted below.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The loop ends when read returns -1. Cancellation is checked after a read, so the
                // chunk read at that moment is not written.
                while ((count = in.read(buffer)) > 0) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS is sent per chunk. A 20000-byte body read into full 8192-byte
                    // buffers gives PROGRESS_BYTES of 8192, 16384 and then 20000.
                    Intent progressIntent = extras(intent, "PROGRESS");
                    progressIntent.putExtra("com.example.player.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.example.player.extra.TOTAL_BYTES", total);
                    send(progressIntent);
                }
            }
            // A cancelled copy leaves a partial file, so the file is deleted before CANCELLED is
            // sent.
            if (cancelled) {
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // DOWNLOADED passes on AUTOPLAY, which is false when absent, and AUTOPLAY_INTENT,
            // which is null when the request had none.
            Intent downloaded = extras(intent, "DOWNLOADED");
            downloaded.putExtra("com.example.player.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
            downloaded.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL or a dropped connection, deletes the
            // target file and reports the exception text as ERROR_MESSAGE.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            // The connection is null only when building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Makes a broadcast of the given action with the request's FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private Intent extras(Intent request, String action) {
        // An intent matches a filter only if the filter holds all of its categories, so receivers
        // must list CATEGORY_DEFAULT, as the test's recorder does.
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A name that is absent from the request is copied as a null string extra.
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            String extra = "com.example.player.extra." + name;
            intent.putExtra(extra, request.getStringExtra(extra));
        }
        return intent;
    }

    private void broadcast(Intent request, String action) {
        send(extras(request, action));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = extras(request, "ERROR");
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
