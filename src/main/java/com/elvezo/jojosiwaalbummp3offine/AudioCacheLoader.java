/*
 * Background service that reads a saved cache map from an app-private file, registers it with
 * AudioCacheService and then broadcasts LOADED, ERROR or FILE_NOT_FOUND locally.
 */
package com.elvezo.jojosiwaalbummp3offine;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
        String action = "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        // Loading is skipped when no filename is given, when the file is missing, or when
        // MERGE_AND_DELETE is set and AudioCacheService.isNotFound returns true.
        if (filename != null && getFileStreamPath(filename).exists() && !(intent.getBooleanExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.MERGE_AND_DELETE", false)
                && AudioCacheService.isNotFound(this, filename))) {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(this, filename));
                action = "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                action = "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // The reply carries every extra of the request, so a receiver can tell which file the
        // result belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.replyTo(intent, action));
    }
}
