/*
 * Declares the download entry points keyed by string and a nested listener told of each item's
 * status change.
 */
package com.elvezo.jojosiwaalbummp3offine;

import android.app.PendingIntent;

public interface AudioCacheCallback {
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    boolean requestDownload(String key);

    interface ItemStatusListener {
        void onStatusChanged(String fileId, CacheItem.Status status);
    }
}
