/*
 * Keeps an in-memory map of audio cache entries for one selected cache file, and delegates
 * loading, saving and downloading to separate services started by intent. Clients reach it through
 * start intents handled in onStartCommand or through the binder returned by onBind. Results come
 * back as local broadcasts to four inner receivers, which update the current map, adjust the
 * pending-operation state and rebroadcast the outcome under this service's own actions. A static
 * registry keyed by cache file name hands map instances between this service and the worker
 * services. A set of pending source URIs and a download counter keep the service in the foreground
 * until every download started here ends; at that point a modified cache is saved, with
 * lastChangeTime and lastSaveTime deciding what counts as modified.
 */
package com.zensator.mcbruninho.vocemeconquistou;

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

public class AudioCacheService extends Service implements CacheConnectionState {
    /**
     * Actions matched with equals in onStartCommand; only the save, load, download and delete
     * actions lead to work there.
     */
    private static final String ACTION_START = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DELETE";

    /**
     * Actions this service sends to its clients through the local broadcast manager, always with
     * the default category.
     */
    static final String BROADCAST_LOADED = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.broadcast.LOADED";
    static final String BROADCAST_SAVED = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.broadcast.ERROR";
    static final String BROADCAST_DOWNLOADING = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DELETED = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.broadcast.DELETED";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_STATUS_CHANGE = "com.zensator.mcbruninho.vocemeconquistou.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Load results broadcast by AudioCacheLoader and handled by AudioCacheLoaderReceiver; the
     * private cancelled action is still part of the receiver's filter.
     */
    static final String LOADER_BROADCAST_LOADED = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheLoader.broadcast.LOADED";
    static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheLoader.broadcast.CANCELLED";
    static final String LOADER_BROADCAST_ERROR = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheLoader.broadcast.ERROR";

    /**
     * Save results broadcast by AudioCacheSaver, accepted by AudioCacheSaverReceiver only when
     * their file name matches pendingSaveFile.
     */
    static final String SAVER_BROADCAST_SAVED = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheSaver.broadcast.SAVED";
    static final String SAVER_BROADCAST_CANCELLED = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheSaver.broadcast.CANCELLED";
    static final String SAVER_BROADCAST_ERROR = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheSaver.broadcast.ERROR";

    /**
     * The set-downloaded action hands a finished download that belongs to another cache file to
     * AudioCacheUpdater; its results return to AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String UPDATER_BROADCAST_SAVED = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheUpdater.broadcast.CANCELLED";
    static final String UPDATER_BROADCAST_ERROR = "com.zensator.mcbruninho.vocemeconquistou.AudioCacheUpdater.broadcast.ERROR";

    /**
     * The cancel action is sent to FileDownloader by cancelDownload; the other five are the
     * downloader's progress and result broadcasts registered in onCreate.
     */
    static final String DOWNLOADER_ACTION_CANCEL = "com.zensator.mcbruninho.vocemeconquistou.FileDownloader.action.CANCEL";
    static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.zensator.mcbruninho.vocemeconquistou.FileDownloader.broadcast.DOWNLOADED";
    static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.zensator.mcbruninho.vocemeconquistou.FileDownloader.broadcast.DOWNLOADING";
    static final String DOWNLOADER_BROADCAST_PROGRESS = "com.zensator.mcbruninho.vocemeconquistou.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADER_BROADCAST_CANCELLED = "com.zensator.mcbruninho.vocemeconquistou.FileDownloader.broadcast.CANCELLED";
    static final String DOWNLOADER_BROADCAST_ERROR = "com.zensator.mcbruninho.vocemeconquistou.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys shared by this service, the worker services and clients; FileDownloaderReceiver
     * copies every extra of a finished download into the updater intent, so these names must agree
     * across all of them.
     */
    static final String EXTRA_FILENAME = "com.zensator.mcbruninho.vocemeconquistou.extra.FILENAME";
    static final String EXTRA_ERROR_MESSAGE = "com.zensator.mcbruninho.vocemeconquistou.extra.ERROR_MESSAGE";
    private static final String EXTRA_MERGE_AND_DELETE = "com.zensator.mcbruninho.vocemeconquistou.extra.MERGE_AND_DELETE";
    static final String EXTRA_FROM_URI = "com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.zensator.mcbruninho.vocemeconquistou.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.zensator.mcbruninho.vocemeconquistou.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.zensator.mcbruninho.vocemeconquistou.extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = "com.zensator.mcbruninho.vocemeconquistou.extra.TIMESTAMP";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.zensator.mcbruninho.vocemeconquistou.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_STATUS = "com.zensator.mcbruninho.vocemeconquistou.extra.STATUS";
    private static final String EXTRA_FILE = "com.zensator.mcbruninho.vocemeconquistou.extra.FILE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zensator.mcbruninho.vocemeconquistou.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY_INTENT";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zensator.mcbruninho.vocemeconquistou.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.zensator.mcbruninho.vocemeconquistou.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.zensator.mcbruninho.vocemeconquistou.extra.TOTAL_BYTES";
    static final String EXTRA_KEY = "com.zensator.mcbruninho.vocemeconquistou.extra.KEY";
    static final String EXTRA_PATH = "com.zensator.mcbruninho.vocemeconquistou.extra.PATH";


    private static final String PREF_FILE = "AudioCacheService";            // Name of the preference file
    /**
     * Each marker is stored under this prefix followed by the cache file name, so "notfound_" plus
     * "old.cache" flags the file "old.cache".
     */
    private static final String FLG_NOTFOUND = "notfound_";                 // Prefix for files marked as not found

    private static final int DEFAULT_CAPACITY = 1024;       // Capacity of a newly created cache map

    /**
     * Built in onCreate and attached to each map that becomes current, so any status change bumps
     * lastChangeTime and sends a status-change broadcast.
     */
    private CacheConnectionState.StatusCallback statusCallback;
    /**
     * Optional extra receiver of status changes, called by statusCallback after its broadcast and
     * only when not null.
     */
    private CacheConnectionState.StatusCallback listener;

    /**
     * Created and registered once in onCreate and unregistered in onDestroy; the null checks there
     * prevent a second registration of the same receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The manager comes from onCreate; the builder is created lazily and reused, so every progress
     * update only changes text and progress on the same builder.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted since the service entered the foreground; each finished, cancelled or
     * failed download that is still pending lowers it, and reaching zero or below resets it to 0,
     * saves a changed cache and leaves the foreground.
     */
    private int activeDownloadCount;

    /**
     * Name the current map is registered and saved under; empty means no file chosen yet, which
     * makes switchToFile merge the existing entries into the first file selected.
     */
    private String currentFileName = "";
    /**
     * File name waiting for a load; each saver result starts that load once the pending save ends,
     * and loadCache clears it when it loads the same name.
     */
    private String queuedFileName = "";
    /**
     * Name of the save or load in progress, reset to an empty string when it ends; a repeat
     * request for the same name is ignored, and only results for this name are accepted.
     */
    private String pendingSaveFile;
    private String pendingLoadFile;
    /**
     * Source URIs of downloads in progress; created lazily and set back to null when its last
     * entry is removed, so every reader must check for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Both hold System.currentTimeMillis values; the cache counts as modified while lastChangeTime
     * is greater than lastSaveTime, and lastSaveTime is set only when a save completes.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so maps survive this service instance and other components can fetch them by file
     * name; it stays null until the first registerCache with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Turns delete results reported by a map into a deleted broadcast carrying key and path, or an
     * error broadcast carrying the key and a formatted message.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Until onCreate runs this map has no status callback; onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

    /**
     * Every call raises activeDownloadCount by one, so it is called just before a download starts.
     * The notification id is shared with the progress updates, so they replace this notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Register the cache map of a file name, or unregister it when the map is null
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        // Null and empty names are ignored, so nothing can be registered under an empty name;
        // saveCurrentCache with no current file therefore registers nothing.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                // Passing a null map removes the entry, which is how a file name is unregistered.
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    // Retrieve the cache registered for a file name by registerCache (above). This method
    // may return null
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before the registry exists, or when nothing is
        // registered under the name.
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    // Mark a cache file as being not found
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        // Mode 0 is Context.MODE_PRIVATE; apply writes the change to disk asynchronously, while
        // the in-memory value is visible to isMarkedNotFound at once.
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean(FLG_NOTFOUND + filename, true);
                editor.apply();
            }
        }
    }

    // Check whether a file has been marked as not found by a previous call to markNotFound
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return false;
        }
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, 0);
        // Defaults to false, so a name never marked is not treated as missing.
        return (settings != null) ? settings.getBoolean(FLG_NOTFOUND + filename, false) : false;
    }

    // Check whether the current cache's state has changed since
    // it was last saved
    private boolean isModifiedSinceSave() {
        // For example, a change at 1000 after a save finished at 900 counts as modified, while a
        // save finishing at 1200 clears it.
        return lastChangeTime > lastSaveTime;
    }

    // Start saving the cache to the specified file name
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // A null or empty name, or a null map, starts nothing and leaves pendingSaveFile
        // unchanged.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        // While a save of this name is pending a second request is dropped, even if the map
        // changed in between; the later change is caught by the next saveIfChanged.
        if (filename.equals(pendingSaveFile)) {
            // Already being saved, ignore
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is registered under that name first
        // for the saver to find it in the registry.
        registerCache(filename, cacheMap);
        saverIntent.putExtra(EXTRA_FILENAME, filename);
        // Set before the saver starts so AudioCacheSaverReceiver accepts its result; a save of a
        // different name replaces this value.
        pendingSaveFile = filename;
        // On Android O and later, a service started this way has to call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    // Save the current cache to a file
    private void saveCache(String filename) {
        // Always saves the current map, whatever name is passed, so callers choose only the target
        // file name.
        startSaver(filename, currentCache);
    }

    // Register and save the current cache
    private void saveCurrentCache() {
        // Registering again under currentFileName keeps the registry pointing at the map being
        // saved after a switch or merge changed it.
        if (currentCache != null) {
            registerCache(currentFileName, currentCache);
            saveCache(currentFileName);
        }
    }

    // Save the current cache if it has been modified since the last save
    private void saveIfChanged() {
        // Called when the last active download ends and in onDestroy; it saves under
        // currentFileName, so with no current file startSaver does nothing.
        if (isModifiedSinceSave()) {
            System.currentTimeMillis();
            saveCache(currentFileName);
        }
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current, is registered and
     * an asynchronous load of the file starts; the previous map is replaced without merging. With
     * a registered map, its callbacks are redirected to this service and, when loadIfNotFound is
     * true, the previous current map's entries are merged into it with mergeFrom before it becomes
     * current. The load result calls this again with true and finds whatever map is registered
     * under the name by then.
     */
    private void selectCache(String filename, boolean loadIfNotFound) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            // Create an empty cache
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
            // The constructor takes the delete callback, but the status callback must be attached
            // by hand so status changes on the new map reach this service.
            currentCache.statusCallback = statusCallback;
            registerCache(filename, currentCache);
            // Load the cache (asynchronously)
            loadCache(filename);
        }
        else {
            // Use the existing cache as the current cache
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusCallback = statusCallback;
            // Merging is skipped when the registered map already is the current one, which avoids
            // merging a map into itself.
            if (loadIfNotFound && currentCache != null && cacheMap != currentCache) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        // Set last, so the load started above still runs while the old name is current; by the
        // time its LOADED broadcast arrives, currentFileName holds this name and the result is
        // accepted.
        currentFileName = filename;
    }

    /**
     * Starts AudioCacheLoader with a plain startService and returns at once; the outcome arrives
     * as a loader broadcast handled in AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // A second load of the name already loading is ignored; any other name replaces
        // pendingLoadFile, so a result for the earlier name is then dropped by the cancelled,
        // not-found and error branches.
        if (filename.equals(pendingLoadFile)) {
            // Already loading, ignore
            return;
        }
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        pendingLoadFile = filename;
        startService(loaderIntent);
        // A queued load of the same name is now running, so it is cleared to keep the saver
        // receiver from starting it a second time.
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * ArraySet ignores duplicates, so adding a URI both here from downloadFile and from the
     * downloading broadcast keeps one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI, so callers may pass a null URI.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Tells clients a load has finished for the named file; after a merge load this is the temp
     * file's name, not the current file.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by load and save cancellations; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an error with an empty file extra and no message, so clients cannot tell which
     * operation or file failed.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Clients receive the source URI and the local file path; the updater receiver reuses this for
     * downloads finished through AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by downloadFile when the map marks the URI as downloaded and its file still exists,
     * instead of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * For map deletes the extras hold the key and its file path; for a merged temp cache file both
     * hold the same absolute path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The file extra holds whichever identifier the caller has, a source URI for downloads or a
     * path for file deletes.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles two kinds of load: plain loads started by loadCache, which switch to the loaded map,
     * and merge loads started by mergeAndDelete, flagged by the merge-and-delete extra, which fold
     * a temp cache into the current one and then delete the temp file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Fetch the specified temp cache
                        boolean merged = false;
                        // A merge load naming the current file is skipped, so the current cache
                        // file is never deleted by this branch.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The map loaded from the temp file is taken from the registry; if
                            // none is registered nothing is merged, nothing is deleted and no
                            // broadcast is sent.
                            AudioCacheMap tempCache = getCache(filename);
                            if (tempCache != null) {
                                tempCache.deleteCallback = deleteCallback;
                                tempCache.statusCallback = statusCallback;
                                if (tempCache != currentCache && currentCache != null) {
                                    // The current entries are merged into the temp map, which then
                                    // becomes current and is registered under currentFileName,
                                    // replacing the old map for that name.
                                    tempCache.mergeFrom(currentCache);
                                }
                                currentCache = tempCache;
                                registerCache(currentFileName, currentCache);
                                merged = true;
                                // Delete temp cache file and mark filename as not found
                                File itemFile = getFileStreamPath(filename);
                                final String fromPath = itemFile.getAbsolutePath();
                                if (itemFile.exists()) {
                                    AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                // Broadcast successful delete
                                                broadcastDeleted(fromPath, fromPath);
                                            }
                                            else {
                                                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, fromPath));
                                            }
                                        }
                                    });
                                    fileDeleter.execute(fromPath);
                                }
                                // The name is marked not found even if the delete later fails, so
                                // mergeAndDelete will not load it again; removing it from the
                                // registry stops the temp name pointing at the map that is now
                                // current.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                            }
                        }
                        // Bumping lastChangeTime makes the merged state count as unsaved, so the
                        // next saveIfChanged writes it under the current file name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load result for a file that is no longer current is dropped
                        // without switching; a result for the current file reaches selectCache
                        // with true, which merges the previous map's entries into the loaded one
                        // when they differ.
                        if (filename.equals(currentFileName)) {
                            // Select the new cache
                            selectCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Marks the loaded and merged state as changed, so it is saved when
                            // downloads end or the service is destroyed.
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast loaded
                            broadcastLoaded(filename);
                            pendingLoadFile = "";
                        }
                    }
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation is reported only for the load this service is waiting for; others
                // are dropped.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            }
            else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // File not found, so can't be merged, mark as not found
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // For a plain load a missing file is reported as a generic error, and
                    // pendingLoadFile is cleared so the same name can be loaded again.
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        // Broadcast result
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge loads are ignored and, unlike not-found results, leave the file
                // unmarked, so a later mergeAndDelete tries it again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        // Broadcast result
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * All three save outcomes follow the same steps: accept only the result for pendingSaveFile,
     * report it, clear pendingSaveFile, then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Taken when the save completes, which is what makes isModifiedSinceSave false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast result
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    pendingSaveFile = "";
                    // Load any queued filename
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Broadcast result
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    // Load any queued filename
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Broadcast result
                    broadcastError();
                    pendingSaveFile = "";
                    // Load any queued filename
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is applied to the current map when the download was
     * started for the current cache file, or when the current map holds the same source URI; each
     * download counted as pending lowers activeDownloadCount once, and the last one saves a
     * changed cache and leaves the foreground. Finished downloads belonging to another cache file
     * are also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // The cache file name was put on the download intent by downloadFile, so after a
            // switch to another file a late result no longer counts as current.
            boolean currentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Update the cacheMap
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Update the cacheMap
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The pending intent travels with the download intent, so playback starts
                        // only after the file is on disk; a cancelled pending intent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // Execute the pending intent if some extra was set
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the set below, since
                        // isPendingDownload would return false afterwards.
                        boolean finished = currentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads running, the first result brings the
                        // counter from 2 to 1 and keeps the notification; the second brings it to
                        // 0, saves the cache if changed and removes the notification with
                        // stopForeground(true).
                        if (finished) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the download belongs to another cache file, even if the block
                    // above also applied it to the current map. All extras of the received intent
                    // are copied, then the cache file name, key and path extras are set explicitly
                    // for AudioCacheUpdater, whose result reaches AudioCacheUpdaterReceiver.
                    if (!currentFile) {
                        // Hand the downloaded file over to the updater of its cache
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copy all extras of the received intent
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        // Both values default to 0 when missing, which shows an empty bar.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        int index;
                        String filename = "";
                        if (toPath != null) {
                            // Keeps the text after the last slash, or after the last backslash
                            // when there is none; "/files/audio_cache/a1.mp3" becomes "a1.mp3",
                            // and a path with neither separator is shown whole.
                            index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            filename = (index >= 0) ? toPath.substring(index + 1) : toPath;
                        }
                        // Update the download progress notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the id passed to startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        // Mark the download as cancelled
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Same bookkeeping as a finished download, but the pending set is touched
                        // only when the download is counted, and no downloaded broadcast or
                        // autoplay follows.
                        boolean finished = currentFile || isPendingDownload(fromUri);
                        if (finished) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        // Mark the download as failed
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is forwarded with the source URI; without
                        // one only the generic error is sent.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        boolean finished = currentFile || isPendingDownload(fromUri);
                        if (finished) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads of another cache file. If the current
     * map also held the URI, FileDownloaderReceiver already removed it from the pending set and
     * lowered the counter, so a saved result here only rebroadcasts; otherwise the bookkeeping
     * happens here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // Execute the pending intent if some extra was set
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // For example, a download started for "a.cache" finishes after a switch to
                    // "b.cache" whose map lacks the URI: the downloader receiver skips the count,
                    // and this branch removes the URI, broadcasts and brings the counter down.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Downloads not tracked here are still reported, so clients learn the file
                        // arrived even without this service's bookkeeping.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                // Cancelled and failed updates only finish the bookkeeping; clients get no
                // broadcast from these two branches.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string after onDestroy has cleared the current map.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * The name must not be null. Switching to the current name does nothing. With a current file
     * named, its map is registered and saved first, then the target is selected without merging.
     * With no current file yet, the entries gathered so far are merged into the target's
     * registered map. With no current map at all the target is selected without merging.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save the current cache before switching
                    saveCurrentCache();
                }
                else {
                    // No current file yet: keep the current entries in the new cache
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    /**
     * These accessors and setters forward to the current map and return false, CacheItem.empty()
     * or an empty string when there is none, which is the case after onDestroy.
     */
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isFileCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getItemName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getName(fromUri);
        }
        return "";
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * The flag passed here is the map's downloaded flag, the same one isFileCached reads.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, flag);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * Downloads without overwriting and without autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true when a download is already pending, the file is already cached, or a new
     * download was started; false for a null or empty URI, no current map, or no network. Results
     * arrive later through FileDownloaderReceiver.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null checks; isPendingDownload itself returns false for a null URI.
        if (isPendingDownload(fromUri)) {
            // Already being downloaded
            return true;
        }

        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        boolean exists;
        // A downloaded entry whose file is gone from disk falls through and is downloaded again;
        // one whose file exists is set to READY without any network access.
        if (!overwrite && currentCache.isDownloaded(fromUri)) {
            String toPath = currentCache.getFilePath(fromUri);
            File itemFile = new File(toPath);
            exists = itemFile.exists();
            if (exists) {
                // Fix cache item state
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                // File exists
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Offline requests return false without changing the entry's status.
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        // Set cacheMap state
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        String cacheDirectory = currentCache.getDirectory();
        File folder = new File(cacheDirectory);
        folder.mkdirs();
        // The generated name is stored on the entry, so getFilePath below returns the download
        // target inside the cache directory created above.
        String toUri = currentCache.generateName(fromUri);
        currentCache.setName(fromUri, toUri);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The current file name travels with the download so its result can later be matched to
        // the cache it was started for, even after a switch.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        // The downloader receives text/html as a MIME type it must not accept.
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter is raised and the foreground started before startService, which only queues
        // the downloader's start, so the URI is in the pending set before any result can arrive.
        startForegroundNotification(notification);
        startService(intent);
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Requires a current map, a non-empty URI, a network connection and an entry marked
     * downloaded. It returns true once deletion has started, when a missing file's entry has been
     * reset, or when the entry has no file path; the outcome of an existing file is reported later
     * by broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        if (!currentCache.isDownloaded(fromUri)) {
            return false;
        }
        final String filePath = currentCache.getFilePath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            File itemFile = new File(filePath);
            if (itemFile.exists()) {
                AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // The entry is reset only after the file is actually gone, and it goes
                            // back to READY.
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, filePath);
                        }
                        else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                fileDeleter.execute(filePath);
            }
            else {
                // A missing file resets the entry at once, with no broadcast.
                currentCache.setDownloaded(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Must match the channel id created in onCreate, or the notification cannot be shown on
        // Android O and later.
        String notificationChannel = "audio_cache";
        // Built once and then reused: settings such as the progress bar stay on the builder until
        // a later caller changes them.
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel)
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Only entries in QUEUED or DOWNLOADING get a cancel request; the downloader's answer comes
     * back as a cancelled broadcast, which updates status and counters.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState itemStatus = currentCache.getStatus(fromUri);
            if (itemStatus == CacheItem.CacheState.QUEUED || itemStatus == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    // Load the cache saved to the specified file to merge it into the current cache
    // and delete the file afterwards. Files marked as not found and the current file are skipped.
    public final void mergeAndDelete(String filename) {
        // The name must not be null. The outcome is handled in the merge branch of
        // AudioCacheLoaderReceiver, which is why the merge-and-delete extra is set on the load
        // intent.
        if (filename.length() <= 0 || isMarkedNotFound(this, filename)) {
            return;
        }
        if (filename.equals(currentFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loaderIntent);
    }

    /**
     * Exposes the initial map capacity to other classes of the package.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both are static fields, so the network context and the cache directory are set for every
        // user of those classes; the directory must be set before any map builds a file path.
        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later; the id must match the one used
        // by getNotificationBuilder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_LOW;
            String notificationChannel = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    notificationChannel,
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map the field initializer created is kept; only a null or EMPTY map is replaced.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
        }

        // Built here, not in a field initializer, so the field map receives it below and every map
        // selected later receives it in selectCache.
        statusCallback = new CacheConnectionState.StatusCallback() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                lastChangeTime = System.currentTimeMillis();
                // Broadcast status change
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILE, key);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Notify listener of status change
                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        };
        currentCache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverIntentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverIntentFilter.addAction(SAVER_BROADCAST_ERROR);
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // A new registration starts with no pending save; the load receiver below does the
                // same for loads.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderIntentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderIntentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderIntentFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                pendingLoadFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterIntentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterIntentFilter.addAction(UPDATER_BROADCAST_ERROR);
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results arriving during shutdown no longer touch the map
        // that is cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of a changed cache before the map is released; the saver finds the map
        // through the static registry, not through this instance.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching the callbacks stops a map still in the registry from calling into this
            // destroyed instance; the public methods then see no current map and return their
            // defaults.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are expected to be non-null; START_NOT_STICKY below means the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save or load without a file name uses the current file; with neither, the call
            // ends in the empty-name check and does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With the only-if-changed flag set, an unmodified cache is not saved; without it the
            // save starts regardless.
            if (!onlyIfChanged || isModifiedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The overwrite and autoplay flags default to false when missing, and a missing
            // pending intent is passed as null.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            // Delete the file
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Nothing is released on low memory; the maps stay in the static registry.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task stops nothing here; downloads and pending saves carry on.
        super.onTaskRemoved(rootIntent);
    }

}
