/*
 * Keeps the live audio cache map for one cache file and drives the services that load, save,
 * download and update it. Bound clients and start intents call download, delete, save and load.
 * Each call starts a helper service, and the results come back as local broadcasts that the inner
 * receivers turn into status changes, a foreground progress notification and this service's own
 * AudioCache broadcasts. A static registry keyed by file name holds maps where helper services can
 * look them up. savingFile and loadingFile allow one save and one load in flight. The map counts
 * as unsaved when the last item activity is newer than the last confirmed save.
 */
package com.elvezo.jojosiwaalbummp3offine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service. download and requestDownload are its AudioCacheCallback overrides,
 * and the other public methods read or change the live map, falling back to empty results while no
 * map exists.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * Shared by every instance and reached through registerMap and getCacheMapFor.
     * ConcurrentHashMap accepts no null keys or values, so registerMap turns a null map into a
     * removal and ignores empty ids.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every broadcast method and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The map for currentFile. It is replaced by setCurrentFile and mergeAndDelete, and cleared in
     * onDestroy.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the cache file that cacheMap belongs to. It is passed to the downloader so that
     * replies can be matched back to it.
     */
    String currentFile = "";
    /**
     * Turns a map's delete result into a DELETED broadcast on success, or an ERROR broadcast with
     * a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Set when the saver confirms SAVED. Together with lastActivityTime it decides isDirty.
     */
    private long lastSaveTime;
    private long lastActivityTime;
    /**
     * Name of the save in flight, or empty when there is none. Replies for any other name are
     * ignored, and startSave refuses to start the same name twice.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty when there is none. Plain LOADED, CANCELLED and error
     * replies only count when they match it.
     */
    private String loadingFile;
    /**
     * A load to run once the current save ends. Each saver reply outcome starts it and then clears
     * it.
     */
    private String queuedLoad = "";
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys with a download started or reported by this service. It stays null while empty, and
     * trackDownload and removePendingDownload create and drop it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground. download raises it and
     * finishOneDownload lowers it.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheCallback.ItemStatusListener statusListener;
    /**
     * Wraps every status change from the live map. It stamps lastActivityTime, which makes the map
     * dirty, broadcasts the change and then forwards it to statusListener if one is set.
     */
    private AudioCacheCallback.ItemStatusListener itemListener = new AudioCacheCallback.ItemStatusListener() {
        @Override
        public final void onStatusChanged(String fileId, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(fileId, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileId, status);
            }
        }
    };

    /**
     * Passes a finished download that belongs to another cache file to AudioCacheUpdater as a
     * foreground service. Nothing happens unless the file name, url and path are all non-empty.
     * The downloader's extras, autoplay among them, are copied first, so the three explicit extras
     * put afterwards replace any entries with the same name.
     */
    private void startDownloadedUpdate(String originalFilename, String url, String path, Intent originalIntent) {
        if (originalFilename == null || originalFilename.isEmpty() || url == null || url
                .isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent(
                "com.elvezo.jojosiwaalbummp3offine.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (originalIntent != null) {
            updateIntent.putExtras(originalIntent.getExtras());
        }
        updateIntent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.AUDIO_CACHE_FILENAME",
                originalFilename);
        updateIntent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.KEY", url);
        updateIntent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.PATH",
                path);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Makes a map findable by file name for this service and for helper services. Passing null
     * removes the entry. The registry is created on first use.
     */
    public static void registerMap(String fileId, AudioCacheMap map) {
        if (fileId == null || fileId.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheMaps.put(fileId, map);
        } else {
            cacheMaps.remove(fileId);
        }
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the id. For example, id
     * "a.cache" is read from key "notfound_a.cache" and defaults to false. fileId must not be
     * null.
     */
    static boolean isNotFound(Context context, String fileId) {
        if (fileId.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return sp != null && sp.getBoolean("notfound_" + fileId, false);
        }
        return false;
    }

    /**
     * Only a map with activity since the last confirmed save is written.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, so that the saver can
     * fetch it by that name. If the name is already being saved the call is dropped. A save for a
     * different name replaces savingFile, and replies for the earlier name then fail the
     * savingFile check in the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename
                .equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty id, or before any map was ever registered.
     */
    public static AudioCacheMap getCacheMapFor(String fileId) {
        if (fileId != null && fileId.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileId);
        }
        return null;
    }

    /**
     * Stores true under "notfound_" plus the name, the same key isNotFound reads. apply writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For example, activity at 1000 ms and the last save at 900 ms makes the map dirty. A SAVED
     * reply at 1100 ms makes it clean until the next status change.
     */
    private boolean isDirty() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * The status goes out as its enum constant name, so receivers compare strings and not enum
     * values.
     */
    final void broadcastStatusChange(String fileId, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.STATUS",
                status.name());
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FILE", fileId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs when the loader reports a file with MERGE_AND_DELETE. The current file and unregistered
     * names return false. Otherwise the loaded map gets this service's listeners, takes in the
     * live map's entries if it is a different object, and becomes the live map under currentFile.
     * The old file in the app's private files directory is deleted asynchronously, flagged not
     * found and dropped from the registry.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
            return false;
        }
        AudioCacheMap map = getCacheMapFor(filename);
        if (map == null) {
            return false;
        }
        map.deleteListener = mapListener;
        map.statusListener = itemListener;
        if (map != cacheMap && cacheMap != null) {
            map.mergeFrom(cacheMap);
        }
        cacheMap = map;
        registerMap(currentFile, cacheMap);

        // getFileStreamPath resolves the name inside the app's private files directory.
        File fileToDelete = getFileStreamPath(filename);
        final String path = fileToDelete.getAbsolutePath();
        if (fileToDelete.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                }
            });
            task.execute(path);
        }
        markNotFound(this, filename);
        cacheMaps.remove(filename);
        return true;
    }

    /**
     * Built once and reused, so progress updates change the same notification. It posts to the
     * "audio_cache" channel, which onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                            .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set back to null once its last key is removed, matching the lazy creation in
     * trackDownload.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero, so an extra finish call cannot push the count below zero. When the last
     * download ends, an unsaved map is saved and the foreground notification is removed.
     */
    private void finishOneDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last '/' and falls back to '\' only if there is no '/'. For
     * example, "/data/cache/song.mp3" gives "song.mp3" and "dir\song.mp3" gives "song.mp3". Text
     * with no separator is returned unchanged, and null gives "".
     */
    private static String fileNameOf(String urlOrPath) {
        if (urlOrPath == null) {
            return "";
        }
        String filename = urlOrPath;
        int iSlash = urlOrPath.lastIndexOf('/');
        if (iSlash < 0) {
            iSlash = urlOrPath.lastIndexOf('\\');
        }
        if (iSlash >= 0) {
            filename = urlOrPath.substring(iSlash + 1);
        }
        return filename;
    }

    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true as soon as the key has a cache file, before any deletion finishes. The outcome
     * is reported later as a DELETED or ERROR broadcast. If the file is already gone from disk,
     * the item is reset to not downloaded and READY with no broadcast. An empty path changes
     * nothing and still returns true.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!cacheMap.hasCacheFile(key)) {
            return false;
        }
        final String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
            File fileToDelete = new File(path);
            if (fileToDelete.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    // Runs when the asynchronous delete finishes. The item is reset only if the
                    // file was really removed.
                    @Override
                    public void onDeleteFinished(boolean deleted) {
                        if (deleted) {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file,
                                            path));
                        }
                    }
                });
                task.execute(path);
            } else {
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, used when no specific message is
     * available.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast carrying the key or file name and a readable message.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.ERROR_MESSAGE",
                errorMessage);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe against both an empty set and a null key.
     */
    final boolean isDownloadPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Falls back to CacheItem.empty() while no map is loaded, so callers always get an item.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    public final boolean hasCacheFile(String key) {
        if (cacheMap != null) {
            return cacheMap.hasCacheFile(key);
        } else {
            return false;
        }
    }

    public final String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * LOADED and CANCELLED broadcasts report a cache file name. The DOWNLOADING, DOWNLOADED and
     * DELETED broadcasts below report a key and a path instead.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI",
                key);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH",
                path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI",
                key);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH",
                path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI",
                key);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH",
                path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands in-process clients a LocalBinder holding this service, so they can call its methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * broadcastManager has to exist before any receiver is registered. The channel has to exist
     * before download calls startForeground with the "audio_cache" builder.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Starts with a fresh map whenever the field is null or holds the shared EMPTY map. Item
        // changes are then routed through itemListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        // Each receiver is registered only while its field is null. onDestroy clears the fields,
        // so a later onCreate registers them again.
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter(
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(
                    fileDownloaderReceiver, fileDownloaderIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(
                    saverReceiver, saverIntentFilter);
            // Resets to empty, so neither slot is seen as busy and the equals checks never meet a
            // null field.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(
                    loaderReceiver, loaderIntentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(
                    updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Receivers are unregistered before the final saveCurrent. The map's listeners are then
     * detached, because the map can outlive the service in the static registry.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elvezo.jojosiwaalbummp3offine.AudioCache.action.START")) {
        } else if (action.equals(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.action.SAVE_CACHE")) {
            String filenameToSave = intent.getStringExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
            // A missing or empty file name falls back to currentFile. If that is empty too,
            // startSave ignores the call.
            if (filenameToSave == null || filenameToSave
                    .length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filenameToSave =
                            currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // isDirty is true.
            if (!onlyIfChanged || isDirty()) {
                saveFile(filenameToSave);
            }
        } else if (action.equals(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.action.LOAD_CACHE")) {
            String fileToLoad = intent.getStringExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
            // Same fallback to currentFile as for a save. An empty result is ignored by loadFile.
            if (fileToLoad == null || fileToLoad
                    .length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileToLoad =
                            currentFile;
                }
            }
            loadFile(fileToLoad);
        } else if (action.equals(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.action.SET_ITEM")) {
        } else if (action.equals(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.AUTOPLAY", false);
            // Optional PendingIntent that is passed to the downloader and fired when the download
            // completes with AUTOPLAY set.
            PendingIntent autoPlayIntent =
                    intent.getParcelableExtra(
                            "com.elvezo.jojosiwaalbummp3offine.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals(
                "com.elvezo.jojosiwaalbummp3offine.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    public final void updateProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * If no map is registered for the name, a fresh one is created, registered and filled by
     * starting the loader. Otherwise the registered map is adopted with this service's listeners.
     * With delayImport, the previous live map's entries are merged into it first. currentFile
     * changes last, after the map is in place.
     */
    final void setCurrentFile(String filename, boolean delayImport) {
        AudioCacheMap map = getCacheMapFor(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if (delayImport) {
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Checks run in order. A key already pending returns true with nothing started. An existing
     * file is reused when overwrite is false, giving READY and an ALREADY_IN_CACHE broadcast. No
     * connectivity returns false. Otherwise a new download is queued in the foreground.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                                  PendingIntent autoPlayIntent) {
        if (isDownloadPending(key)) {
            return true;
        }
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!overwrite && cacheMap.hasCacheFile(key)) {
            String resolvedPath = cacheMap.getPath(key);
            // The map can list a cache file whose file has since disappeared. In that case the
            // code falls through to a fresh download.
            if (new File(resolvedPath).exists()) {
                cacheMap.setStatus(key, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction(
                        "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI",
                        key);
                intent.putExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH",
                        resolvedPath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each increment here is matched by one finishOneDownload in a receiver when the download
        // ends, is cancelled or fails.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);
        File fileCacheDir = new File(cacheMap.getDirectory());
        fileCacheDir.mkdirs();
        // A new path is generated and stored before the intent is built, so TO_PATH reads the path
        // just set.
        String outputPath = cacheMap.newPath(key);
        cacheMap.setPath(key, outputPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI", key);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH", cacheMap.getPath(key));
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.AUTOPLAY", autoplay);
        // Marks which cache file requested the download. The receivers compare it with currentFile
        // to decide whether a reply belongs to the live map.
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The downloader always gets OVERWRITE false. The overwrite argument only decides whether
        // the existing-file shortcut above is skipped.
        intent.putExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimes = new ArrayList<>();
        unacceptableMimes.add("text/html");
        intent.putStringArrayListExtra(
                "com.elvezo.jojosiwaalbummp3offine.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimes);
        startService(intent);
        // The key is tracked only after the downloader has been started. Calling again for the
        // same key now returns early at the pending check.
        trackDownload(key);
        return true;
    }

    @Override
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * A name that is already loading is ignored. Starting a load also clears queuedLoad if it
     * names the same file, so the save receivers do not start that load a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME",
                    filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedLoad)) {
                queuedLoad = "";
            }
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * isCurrent is true when a reply carries the current cache file name. Replies for other files
     * are still applied when the live map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String originalFilename = intent.getStringExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = originalFilename != null && originalFilename
                    .equals(currentFile);
            if ("com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI");
                // A DOWNLOADING report also tracks the key, so later finish handling counts it
                // even if this service did not start it.
                if (key != null && key.length() > 0 && (isCurrent || cacheMap
                        .hasItem(key))) {
                    String path = intent.getStringExtra(
                            "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    trackDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marks the item downloaded, fires the autoplay PendingIntent if one was
                    // requested, and ends one foreground download.
                    if (isCurrent || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra(
                                "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.elvezo.jojosiwaalbummp3offine.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra(
                                            "com.elvezo.jojosiwaalbummp3offine.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before removePendingDownload, because after the removal
                        // isDownloadPending would always be false.
                        boolean hadPendingDownload = isCurrent || isDownloadPending(key);
                        removePendingDownload(key);
                        broadcastDownloaded(
                                key,
                                path);
                        if (hadPendingDownload) {
                            finishOneDownload();
                        }
                    }
                    // A download for another cache file also goes to AudioCacheUpdater, which
                    // records it in that file. If the live map holds the key too, both branches
                    // run.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(
                                "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH");
                        startDownloadedUpdate(originalFilename, key, path, intent);
                    }
                }
            } else if ("com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap
                        .hasItem(key))) {
                    long progressBytes = intent.getLongExtra(
                            "com.elvezo.jojosiwaalbummp3offine.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.elvezo.jojosiwaalbummp3offine.extra.TOTAL_BYTES", 0);

                    String contentText = "";
                    String urlOrPath = intent.getStringExtra(
                            "com.elvezo.jojosiwaalbummp3offine.extra.TO_PATH");
                    if (urlOrPath != null) {
                        contentText = fileNameOf(urlOrPath);
                    }

                    // Uses the target path's file name as the text and byte counts for the bar.
                    // For example, 2,000,000 of 5,000,000 bytes shows 40 percent. Both counts
                    // default to 0 when missing.
                    Notification notification = getNotificationBuilder().setContentText(contentText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (
                    "com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.CANCELLED"
                            .equals(action)) {
                String key = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap
                        .hasItem(key))) {
                    // A cancellation marks the item CANCELLED and releases its foreground slot
                    // only if it was pending or belongs to the current file.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isDownloadPending(key)) {
                        removePendingDownload(key);
                        finishOneDownload();
                    }
                }
            } else if ("com.elvezo.jojosiwaalbummp3offine.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap
                        .hasItem(key))) {
                    // The item goes to ERROR. A non-empty downloader message is relayed in an
                    // ERROR broadcast, and otherwise the generic error is sent.
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(
                            "com.elvezo.jojosiwaalbummp3offine.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(
                                "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(
                                "com.elvezo.jojosiwaalbummp3offine.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastGenericError();
                    }
                    if (isCurrent || isDownloadPending(key)) {
                        removePendingDownload(key);
                        finishOneDownload();
                    }
                }
            }
        }
    }

    /**
     * Only replies for savingFile count. Every outcome frees the save slot and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvezo.jojosiwaalbummp3offine.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Recording the save time here, and not when the save starts, keeps the map
                    // dirty until the write is confirmed.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if (
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheSaver.broadcast.CANCELLED"
                            .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if (
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheSaver.broadcast.ERROR"
                            .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }

        final void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction(
                    "com.elvezo.jojosiwaalbummp3offine.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME",
                    filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Replies flagged MERGE_AND_DELETE are handled whatever loadingFile holds. Plain replies only
     * count when they match loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.elvezo.jojosiwaalbummp3offine.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename
                                .equals(loadingFile)) {
                            // setCurrentFile with delayImport true adopts the map registered for
                            // this name and merges the previous live entries into it. The activity
                            // stamp then leaves the result marked unsaved.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedLoad)) {
                                queuedLoad = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if (
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.CANCELLED"
                            .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if (
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                            .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
                // For a merge, a missing file only gets its not-found flag, and no error is
                // broadcast.
                if (intent.getBooleanExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            } else if (
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheLoader.broadcast.ERROR"
                            .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.FILENAME");
                // Errors from merge loads are ignored. Only the tracked plain load reports a
                // generic error and frees the slot.
                if (!intent.getBooleanExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that belong to other cache files. A
     * success fires autoplay and broadcasts DOWNLOADED. Any outcome ends a foreground download
     * only if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvezo.jojosiwaalbummp3offine.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                            "com.elvezo.jojosiwaalbummp3offine.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.elvezo.jojosiwaalbummp3offine.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra(
                                        "com.elvezo.jojosiwaalbummp3offine.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a pending key also releases its
                    // foreground slot.
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishOneDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheUpdater.broadcast.CANCELLED"
                            .equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishOneDownload();
                    }
                }
            } else if (
                    "com.elvezo.jojosiwaalbummp3offine.AudioCacheUpdater.broadcast.ERROR"
                            .equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.elvezo.jojosiwaalbummp3offine.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishOneDownload();
                    }
                }
            }
        }
    }
}
