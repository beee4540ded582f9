/*
 * Foreground service that marks one key as downloaded at a given path in a cache map and saves
 * that map to its private file. It prefers the map registered with AudioCacheService and otherwise
 * falls back to the file on disk or to a new empty map.
 */
package com.elvezo.jojosiwaalbummp3offine;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String action = "com.elvezo.jojosiwaalbummp3offine.AudioCacheUpdater.broadcast.ERROR";
        String filename = intent.getStringExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elvezo.jojosiwaalbummp3offine.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMapFor(filename);
            if (map == null) {
                // A map read or created here is not registered anywhere, so only the file receives
                // the change.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.readFrom(this, filename) : new AudioCacheMap(null);
            }
            // The record is created if it is absent, and its status and progress keep their
            // previous values.
            map.setPath(key, intent.getStringExtra("com.elvezo.jojosiwaalbummp3offine.extra.PATH"));
            map.setDownloaded(key, true);
            map.writeTo(this, filename);
            // Any read or write failure skips this line and leaves action at ERROR.
            action = "com.elvezo.jojosiwaalbummp3offine.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.replyTo(intent, action));
        stopForeground(true);
    }
}
