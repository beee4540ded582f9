/*
 * Keeps per-key cache records in a concurrent map and persists them as JSON in an app-private
 * file. Setters create a record on first use through itemFor. Getters return a new blank record
 * for an unknown key without storing it. readFrom and writeTo round-trip the same four fields.
 * mergeFrom folds another map in and deletes that map's file when it duplicates a downloaded entry
 * already held here, reporting each deletion to the delete listener.
 */
package com.elvezo.jojosiwaalbummp3offine;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap {
    /**
     * Shared instance built with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * ConcurrentHashMap rejects null keys and values, so every key passed to these methods must be
     * non-null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    AudioCacheCallback.ItemStatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    final boolean hasItem(String key) {
        return items.containsKey(key);
    }

    final CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The blank record is not stored, so changes made to it do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    final boolean hasCacheFile(String key) {
        CacheItem item = getItem(key);
        // A record counts as cached only when it is marked downloaded and has a non-empty path, so
        // a blank record fails both tests.
        return item.downloaded && item.path.length() > 0;
    }

    final String getPath(String key) {
        return getItem(key).path;
    }

    private CacheItem itemFor(String key) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent setters on one key share a
        // single record.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    final void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    final void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    /**
     * The listener runs synchronously on the caller's thread, after the record has already
     * changed.
     */
    final void setStatus(String key, CacheItem.Status status) {
        itemFor(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    final void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Every generated path sits in an AudioCache folder under the shared public Music directory.
     */
    final String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    final String newPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(),
                Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getAbsolutePath();
    }

    /**
     * The local record wins whenever this map already has a downloaded file for the key.
     */
    final void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            if (!hasCacheFile(key)) {
                // The record object itself is stored, so both maps then share it.
                items.put(key, item);
            } else if (other.hasCacheFile(key) && !item.path.equals(getPath(key))) {
                File duplicate = new File(item.path);
                // A file that no longer exists counts as a successful delete.
                boolean success = !duplicate.exists() || duplicate.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, item.path, success);
                }
            }
        }
    }

    /**
     * Writes one JSON object keyed by cache key, with each value holding path, downloaded, the
     * status name and progress. MODE_PRIVATE replaces the file rather than appending to it.
     */
    final void writeTo(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the whole file into memory before parsing it; the returned map has no listeners
     * attached.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.itemFor(key);
                // A missing field throws JSONException and aborts the whole read, so no partial
                // map is ever returned.
                item.path = entry.getString("path");
                item.downloaded = entry.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown status name; it is caught
                // below with JSON errors, so a corrupt file always ends in an IOException.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }
}
