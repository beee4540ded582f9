/*
 * Foreground service that writes the map AudioCacheService holds for a filename to that private
 * file, then broadcasts SAVED or ERROR with the request's extras.
 */
package com.elvezo.jojosiwaalbummp3offine;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses the same ID, so both services share one notification slot.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Minimal notification on the audio_cache channel that shows the system upload icon.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_upload).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Going foreground first keeps the process running while the file is written.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String filename = intent.getStringExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
        String action = "com.elvezo.jojosiwaalbummp3offine.AudioCacheSaver.broadcast.ERROR";
        // When no map is registered, the file is left untouched and ERROR is reported.
        AudioCacheMap map = AudioCacheService.getCacheMapFor(filename);
        if (map != null) {
            try {
                // A write failure skips the next line, so action stays at ERROR.
                map.writeTo(this, filename);
                action = "com.elvezo.jojosiwaalbummp3offine.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.replyTo(intent, action));
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
