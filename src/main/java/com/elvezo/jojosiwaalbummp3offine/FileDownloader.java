/*
 * Background service that fetches a URL into a local path and reports each stage through local
 * broadcasts built by replyTo. The body is streamed into a .part file next to the target and
 * renamed into place only after the stream ends, so a failed transfer leaves the target unchanged.
 * A request yields DOWNLOADING, then one PROGRESS per chunk read, then DOWNLOADED or ERROR. An
 * existing target without OVERWRITE goes straight to DOWNLOADED.
 */
package com.elvezo.jojosiwaalbummp3offine;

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

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The reply gets the DEFAULT category and a copy of the request's extras, and the callers add
     * stage-specific extras on top.
     */
    static Intent replyTo(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI");
        String toPath = intent.getStringExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH");
        File outputFile = new File(toPath);
        // Without OVERWRITE an existing file counts as done, and no connection is opened.
        if (!intent.getBooleanExtra("com.elvezo.jojosiwaalbummp3offine.extra.OVERWRITE", false)
                && outputFile.exists()) {
            broadcastManager.sendBroadcast(replyTo(intent,
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed URI raises MalformedURLException, which is an IOException, so it also
            // ends as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // Any status outside 2xx becomes an IOException and takes the ERROR path; a 404, for
            // example, gives a message that starts with HTTP 404.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes
                    .contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            broadcastManager.sendBroadcast(replyTo(intent,
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.DOWNLOADING"));
            // This is -1 when the server sends no length, so receivers must allow for an unknown
            // total.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One broadcast goes out per read of up to 8192 bytes, and progressBytes is
                    // the running total.
                    broadcastManager.sendBroadcast(replyTo(intent,
                            "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.elvezo.jojosiwaalbummp3offine.extra.PROGRESS_BYTES",
                                    progressBytes)
                            .putExtra("com.elvezo.jojosiwaalbummp3offine.extra.TOTAL_BYTES",
                                    totalBytes));
                }
            }
            // renameTo reports failure by returning false instead of throwing, so the failure is
            // turned into an IOException to reach the ERROR path.
            if (!partFile.renameTo(outputFile)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcastManager.sendBroadcast(replyTo(intent,
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // Removes any partial file, and the result is ignored because the file may never have
            // been created.
            partFile.delete();
            broadcastManager.sendBroadcast(replyTo(intent,
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.ERROR")
                    .putExtra("com.elvezo.jojosiwaalbummp3offine.extra.ERROR_MESSAGE",
                            e.getMessage()));
        } finally {
            // The connection is closed on every exit, including the early-return path's absence of
            // one.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
