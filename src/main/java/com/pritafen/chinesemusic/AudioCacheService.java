/*
 * Keeps a working map of audio cache entries keyed by reference strings, and runs downloads, saves
 * and loads by starting helper services with intents. Those helpers report back through local
 * broadcasts. Four receivers registered in onCreate turn these reports into changes to the working
 * map, the set of pending URLs and the foreground progress notification, and then send the
 * service's own broadcasts. A static registry keyed by file name holds a map before a save starts
 * and is read back when a load finishes. The saving, loading and queued file names drop repeated
 * requests, and a change time compared with a save time decides whether the working map needs
 * saving.
 */
package com.pritafen.chinesemusic;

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

import com.pritafen.chinesemusic.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate sets up the notification channel, the working map and the receivers. onDestroy
 * unregisters the receivers, saves if anything changed and detaches the map's callbacks, so the
 * public methods do nothing once it has run.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * The same id is used for startForeground and for the progress notify calls, so progress
     * updates replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Passed as the size argument to every AudioCacheMap this class creates.
     */
    private static final int DEFAULT_AUDIOCACHE_SIZE_MB = 1024;

    /**
     * currentFilename starts empty, so the first setCurrent call takes the branch that merges the
     * working map into the chosen file's map. loadingFilename and savingFilename hold the file
     * currently with the loader or saver, and empty means idle. queuedFilename, when non-empty, is
     * loaded after the pending save reports back.
     */
    private String currentFilename = "", loadingFilename, savingFilename, queuedFilename = "";
    /**
     * Set in onCreate. Every broadcast sent or received here goes through this local manager, so
     * it stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * statusListener updates lastChangeTime on every status change, and the loader receiver
     * updates it after loads. lastSaveTime is updated only when the saver confirms the file being
     * saved. Example: a change at 1000 and a save confirmed at 1500 make isChanged false; a later
     * change at 2000 makes it true again.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Shared by all instances and created lazily by registerCache. Because ConcurrentHashMap
     * rejects null keys and values, registerCache filters out empty names and turns a null map
     * into a removal.
     */
    private static Map<String, AudioCacheMap> caches;
    private StatusCallback listener;

    /**
     * Counts foreground starts not yet matched by onDownloadFinished. The notification is removed
     * only when this count falls back to zero.
     */
    private int activeDownloads;
    /**
     * Null whenever no URL is pending. removePendingUrl drops an emptied set and trackPendingUrl
     * creates a new one, so isQueued has to check for null.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message includes the path. It is attached to every map the service makes the working one.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String ref, String path, boolean success) {
            if (success) {
                broadcastDeleted(ref, path);
            } else {
                broadcastErrorMessage(ref, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The field initializer runs before onCreate, so this map has no status callback yet. onCreate
     * attaches one, and replaces the map if it is the shared EMPTY instance.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Each status change reported by a map updates lastChangeTime, which makes isChanged true
     * until the next confirmed save. The new state is broadcast by its enum name, and the optional
     * listener is told afterwards.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public final void onStatusChanged(String ref, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction(ServiceActions.BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(IntentExtras.EXTRA_STATUS, status.name());
            statusIntent.putExtra(IntentExtras.EXTRA_FILE, ref);
            broadcastManager.sendBroadcast(statusIntent);

            if (listener != null) {
                listener.onStatusChanged(ref, status);
            }
        }
    };

    static int getDefaultCacheSize() {
        return DEFAULT_AUDIOCACHE_SIZE_MB;
    }

    /**
     * Increments the counter before going foreground. Every call from download is matched by
     * exactly one onDownloadFinished, either right away on an early exit or later from a receiver.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Does nothing unless the file name, key and path are all non-empty. The extras from the
     * downloader's broadcast are copied first, so the explicit name, key and path set after them
     * overwrite any entries with the same keys.
     */
    private void startUpdate(String filename, String key, String path, Intent intent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        Intent updaterIntent = new Intent("com.pritafen.chinesemusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra(IntentExtras.EXTRA_AUDIO_CACHE_FILENAME, filename);
        updaterIntent.putExtra(IntentExtras.EXTRA_KEY, key);
        updaterIntent.putExtra(IntentExtras.EXTRA_PATH, path);

        // ContextCompat uses startForegroundService on API 26 and later and plain startService on
        // earlier releases.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * An empty name is ignored, a null map removes the entry for the name, and registering under
     * an existing name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (caches != null) {

            if (cache != null) {
                caches.put(filename, cache);

            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is held
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (caches == null) {
            return null;
        }

        return caches.get(filename);
    }

    /**
     * Stores a true flag under the prefixed name in the private "AudioCacheService" preferences,
     * so the flag outlasts the process. apply writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * A request for the file already being saved is dropped until the saver reports SAVED,
     * CANCELLED or ERROR. The map is registered under the name because the intent carries only the
     * name. Starting a save for a different name replaces savingFilename, and the saver receiver
     * then ignores the earlier file's result.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saverIntent.putExtra(IntentExtras.EXTRA_FILENAME, filename);
        savingFilename = filename;

        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * When no map is registered for filename, an empty map (with update, holding the working map's
     * entries) is registered at once and the loader is started to fill it. When LOADED arrives,
     * this method runs again with update true. If the registered map is then a different object,
     * it takes in whatever the placeholder gathered meanwhile.
     */
    private void switchToFile(String filename, boolean update) {

        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {

            // The old working map is kept only so that its entries can be merged into the new
            // placeholder when update is true.
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusCallback = statusListener;
            if (update) {
                currentCache.merge(previousCache);
            }
            // Registered before the load starts, so getCache finds a map under this name while the
            // loader runs.
            registerCache(filename, currentCache);

            loadFile(filename);
        } else {

            // A map taken from the registry gets this service's callbacks, so its changes are
            // broadcast and update lastChangeTime like those of any working map.
            newCache.deleteListener = deleteListener;
            newCache.statusCallback = statusListener;

            if (update && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }

            currentCache = newCache;
        }

        // Set in both branches after the map switch. The loader receiver compares incoming names
        // with this field to decide whether a LOADED result is still wanted.
        currentFilename = filename;
    }

    /**
     * Returns false for an empty name and for names that were never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }

        boolean notFound = false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {

            notFound = preferences.getBoolean(NOT_FOUND_PREFIX + filename, false);
        }

        return notFound;
    }

    /**
     * Merges another file into the current one. The other file's map takes in the working map's
     * entries, becomes the working map and is registered under the current name. The other file is
     * then deleted, marked not found and removed from the registry. It returns true only when a
     * merge happened. Example: with current "a", mergeAndDelete("b") loads b; LOADED calls this
     * method, so b's map holds a's entries and is saved as "a", and file b is deleted.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        // Merging the current file into itself is refused, since the last step would delete the
        // file now being used.
        if (filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            return false;
        }
        if (cache != null) {

            cache.deleteListener = deleteListener;
            cache.statusCallback = statusListener;
            if (cache != currentCache && currentCache != null) {
                cache.merge(currentCache);
            }

            currentCache = cache;
            registerCache(currentFilename, currentCache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        // FileDeleteTask deletes the file in the background, so this method returns before the
        // deletion finishes.
        File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            String[] filePaths = {path};

            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                @Override
                public final void onDeleted(boolean success) {
                }
            });
            deleteTask.execute(filePaths);
        }

        // Once marked, the name is skipped by later mergeAndDelete calls.
        markNotFound(this, filename);

        if (filename != null && filename.length() > 0 && caches != null) {
            caches.remove(filename);
        }
        return true;
    }

    /**
     * Starts a save only if a status change happened after the last confirmed save. If no current
     * file name has been chosen yet, saveCache drops the request because the name is empty.
     */
    private void saveIfChanged() {
        if (isChanged()) {

            System.currentTimeMillis();

            saveCache(currentFilename, currentCache);
        }
    }

    private void broadcastAlreadyCached(String ref, String path) {

        Intent alreadyCachedIntent = new Intent();
        alreadyCachedIntent.setAction(ServiceActions.BROADCAST_ALREADY_IN_CACHE);
        alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyCachedIntent.putExtra(IntentExtras.EXTRA_FROM_URI, ref);
        alreadyCachedIntent.putExtra(IntentExtras.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(alreadyCachedIntent);
    }

    /**
     * Used by setCurrent before it switches away, so the outgoing file's entries are written under
     * its own name.
     */
    private void persistCurrent() {

        registerCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * The counter is clamped at zero, so an extra finish cannot push it negative. When the last
     * download ends, changes are saved and the foreground notification is removed. Example: with
     * two downloads running, the first finish leaves 1 and does nothing more; the second reaches
     * 0, saves and stops.
     */
    private void onDownloadFinished() {

        if (--activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/', or after the last backslash if the path has no '/'.
     * Example: "/dir/song.mp3" gives "song.mp3", and "song.mp3" is returned unchanged. A null path
     * gives "". The result is used as the progress notification text.
     */
    private static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }

        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = filePath.lastIndexOf('\\');
        }

        if (lastSlash >= 0) {
            filePath = filePath.substring(lastSlash + 1);
        }

        return filePath;
    }

    /**
     * Actions this service accepts in onStartCommand and broadcasts it sends. The helper services'
     * own actions are written out inline where they are used.
     */
    static class ServiceActions {
        private static final String PACKAGE_NAME = "com.pritafen.chinesemusic";

        final static String ACTION_START = PACKAGE_NAME + ".AudioCache.action.START";
        final static String ACTION_SAVE_CACHE = PACKAGE_NAME + ".AudioCache.action.SAVE_CACHE";
        final static String ACTION_LOAD_CACHE = PACKAGE_NAME + ".AudioCache.action.LOAD_CACHE";
        final static String ACTION_SET_ITEM = PACKAGE_NAME + ".AudioCache.action.SET_ITEM";
        final static String ACTION_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
        final static String ACTION_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";

        final static String BROADCAST_DOWNLOADING = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADING";
        final static String BROADCAST_DOWNLOADED = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";
        final static String BROADCAST_ALREADY_IN_CACHE = PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";
        final static String BROADCAST_DELETED = PACKAGE_NAME + ".AudioCache.broadcast.DELETED";
        final static String BROADCAST_SAVED = PACKAGE_NAME + ".AudioCache.broadcast.SAVED";
        final static String BROADCAST_LOADED = PACKAGE_NAME + ".AudioCache.broadcast.LOADED";
        final static String BROADCAST_ERROR = PACKAGE_NAME + ".AudioCache.broadcast.ERROR";
        final static String BROADCAST_STATUS_CHANGE = PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE";
        final static String BROADCAST_CANCELLED = PACKAGE_NAME + ".AudioCache.broadcast.CANCELLED";
    }

    /**
     * Keys for extras shared by the intents sent to and received from the helper services. The
     * outer class can read them even though they are private.
     */
    private static class IntentExtras {
        private static final String PACKAGE_NAME = "com.pritafen.chinesemusic";

        private static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
        private static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
        private static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
        private static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";
        private static final String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";
        private static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
        private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
        private static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
        private static final String EXTRA_FILE = PACKAGE_NAME + ".extra.FILE";
        private static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
        private static final String EXTRA_KEY = PACKAGE_NAME + ".extra.KEY";
        private static final String EXTRA_PATH = PACKAGE_NAME + ".extra.PATH";
        private static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";
        private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
        private static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";
        private static final String EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + ".extra.MERGE_AND_DELETE";
        private static final String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
        private static final String EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + ".extra.ONLY_IF_CHANGED";
        private static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";

    }

    /**
     * For file name b, the preference key is "notfound_b".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Always saves the working map, even when filename is not the current file, as happens for
     * ACTION_SAVE_CACHE with an explicit name.
     */
    private void saveFile(String filename) {
        saveCache(filename, currentCache);
    }

    /**
     * Adding the same URL twice has no effect because the collection is a set.
     */
    private void trackPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * A request for the file already being loaded is dropped. loadingFilename is cleared by the
     * loader receiver. If this file was the queued one, the queue is cleared so it is not loaded a
     * second time after a save.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(IntentExtras.EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(loaderIntent);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * These setters pass straight to the working map and do nothing after onDestroy has cleared
     * it.
     */
    public final void setItemSize(String ref, int size) {
        if (currentCache != null) {
            currentCache.setItemSize(ref, size);
        }
    }

    public final void setItemState(String ref, int progress, CacheState status) {
        if (currentCache != null) {
            currentCache.setItemState(ref, progress, status);
        }
    }

    public final void setItemStatus(String ref, CacheState status) {
        if (currentCache != null) {
            currentCache.setItemStatus(ref, status);
        }
    }

    final void broadcastDownloaded(String ref, String filePath) {
        Intent allDoneIntent = new Intent();
        allDoneIntent.setAction(ServiceActions.BROADCAST_DOWNLOADED);
        allDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        allDoneIntent.putExtra(IntentExtras.EXTRA_FROM_URI, ref);
        allDoneIntent.putExtra(IntentExtras.EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(allDoneIntent);
    }

    public final void setItemComplete(String ref, boolean complete) {
        if (currentCache != null) {
            currentCache.setItemComplete(ref, complete);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or
     * handed to the downloader. Returns false for a missing map or empty ref, and when the device
     * is offline. Every path after the foreground start either calls onDownloadFinished at once or
     * leaves a pending URL that a receiver later finishes.
     */
    public final boolean download(String ref, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // Returns before the foreground start, so a repeated request does not add a count that
        // nothing would balance.
        if (isQueued(ref)) {
            return true;
        }

        // The builder is shared with the progress updates, so the text left by the previous
        // download is cleared here.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        if (currentCache == null || ref == null || ref.length() <= 0) {
            onDownloadFinished();
            return false;
        }

        // An entry marked available whose file has been removed falls through to a fresh download.
        if (!overwrite && currentCache.isAvailable(ref)) {

            String filePath = currentCache.getFilePath(ref);
            File file = new File(filePath);
            if (file.exists()) {

                currentCache.setItemStatus(ref, CacheState.READY);
                broadcastAlreadyCached(ref, filePath);
                onDownloadFinished();
                return true;
            }
        }

        if (NetworkChecker.isConnected()) {

            currentCache.setItemStatus(ref, CacheState.QUEUED);
            File cachePath = new File(currentCache.getCacheDirectory());
            // Creates the cache directory if needed. A directory that already exists is fine.
            cachePath.mkdirs();

            String filePath = currentCache.createItemFile(ref);
            currentCache.setItemFile(ref, filePath);

            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra(IntentExtras.EXTRA_FROM_URI, ref);
            downloaderIntent.putExtra(IntentExtras.EXTRA_TO_PATH, currentCache.getFilePath(ref));
            downloaderIntent.putExtra(IntentExtras.EXTRA_ACCEPT_HEADER, "audio/*");
            downloaderIntent.putExtra(IntentExtras.EXTRA_AUTOPLAY, autoPlay);
            // The receiver compares this name with currentFilename. If the user has switched files
            // in the meantime, the finished download is passed to the updater for this file
            // instead.
            downloaderIntent.putExtra(IntentExtras.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            downloaderIntent.putExtra(IntentExtras.EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoPlayIntent != null) {
                downloaderIntent.putExtra(IntentExtras.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
            downloaderIntent.putExtra(IntentExtras.EXTRA_OVERWRITE, false);
            // The downloader receives text/html as a type to reject.
            ArrayList<String> badMimes = new ArrayList<>();
            badMimes.add("text/html");
            downloaderIntent.putStringArrayListExtra(IntentExtras.EXTRA_UNACCEPTABLE_MIME_TYPES, badMimes);

            startService(downloaderIntent);

            // Tracked after the downloader starts. The DOWNLOADING broadcast tracks it again,
            // which the set ignores.
            trackPendingUrl(ref);
            return true;
        }
        onDownloadFinished();
        return false;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String ref, String filePath) {

        Intent deleteDoneIntent = new Intent();
        deleteDoneIntent.setAction(ServiceActions.BROADCAST_DELETED);
        deleteDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteDoneIntent.putExtra(IntentExtras.EXTRA_FROM_URI, ref);
        deleteDoneIntent.putExtra(IntentExtras.EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(deleteDoneIntent);
    }

    /**
     * Sends an ERROR broadcast with an empty file extra and no message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ServiceActions.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(IntentExtras.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Skips empty names, names marked not found, and the current file. Asks the loader to load the
     * file with the merge flag, and the LOADED result is handled by mergeCache. loadingFilename is
     * left alone, so this neither blocks nor is blocked by a normal load.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(IntentExtras.EXTRA_FILENAME, filename);
            loaderIntent.putExtra(IntentExtras.EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
        }
    }

    final void broadcastErrorMessage(String ref, String errorMessage) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(ServiceActions.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(IntentExtras.EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(IntentExtras.EXTRA_FILE, ref);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Choosing the current name again does nothing. On the first choice, when no name is current
     * yet, entries gathered before any file was chosen are merged into the file's map. Otherwise
     * the outgoing file is saved first and the switch is made without merging. Example:
     * setCurrent("a") merges; a later setCurrent("b") saves a and then switches.
     */
    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;

                } else {
                    persistCurrent();
                }
            }
            switchToFile(filename, false);
        }
    }

    final boolean isQueued(String ref) {
        return pendingUrls != null && ref != null && pendingUrls.contains(ref);
    }

    /**
     * Downloads with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String ref) {
        return download(ref, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The result comes back as the downloader's
     * CANCELLED broadcast, which balances the foreground count.
     */
    public final void cancelDownload(String ref) {
        if (currentCache == null || ref == null || ref.length() <= 0) {
            return;
        }

        CacheState status = currentCache.getItemStatus(ref);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {

            Intent intent = new Intent("com.pritafen.chinesemusic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(IntentExtras.EXTRA_FROM_URI, ref);
            intent.putExtra(IntentExtras.EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(IntentExtras.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(intent);
        }
    }

    /**
     * Needs a network connection and an available entry, and returns true once either is handled.
     * When the file exists, the entry is reset to incomplete and READY only after a successful
     * delete, and then DELETED is broadcast. When the file is already gone, the entry is reset at
     * once with no broadcast.
     */
    public final boolean deleteCached(String ref) {
        if (currentCache == null || ref == null || ref.length() <= 0) {
            return false;
        }

        if (NetworkChecker.isConnected()) {
            if (currentCache.isAvailable(ref)) {

                final String filePath = currentCache.getFilePath(ref);
                if (filePath != null && filePath.length() > 0) {

                    File file = new File(filePath);
                    if (file.exists()) {

                        String[] filePaths = {filePath};

                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result) {
                                if (result) {
                                    currentCache.setItemComplete(ref, false);
                                    currentCache.setItemStatus(ref, CacheState.READY);

                                    broadcastDeleted(ref, filePath);
                                } else {
                                    broadcastErrorMessage(ref, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleteTask.execute(filePaths);
                    } else {
                        currentCache.setItemComplete(ref, false);
                        currentCache.setItemStatus(ref, CacheState.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * With no working map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String ref) {
        if (currentCache != null) {
            return currentCache.getItem(ref);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String ref) {
        if (currentCache != null) {
            return currentCache.isCached(ref);
        }
        return false;
    }

    public final boolean isAvailable(String ref) {
        if (currentCache != null) {
            return currentCache.isAvailable(ref);
        }
        return false;
    }

    public final String getFilePath(String ref) {
        if (currentCache != null) {
            return currentCache.getFilePath(ref);
        }
        return "";
    }

    public final String getItemFile(String ref) {
        if (currentCache != null) {
            return currentCache.getItemFile(ref);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent loaderDoneIntent = new Intent();
        loaderDoneIntent.setAction(ServiceActions.BROADCAST_LOADED);
        loaderDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loaderDoneIntent.putExtra(IntentExtras.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loaderDoneIntent);
    }

    final void broadcastCancelled(String filename) {

        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(ServiceActions.BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(IntentExtras.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Built once and reused. It posts to the "audio_cache" channel that onCreate creates on API 26
     * and later. Only the first post alerts, so the frequent progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. A low-importance channel with no lights,
        // vibration or badge, hidden on the lock screen, keeps download progress unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map. This replaces a missing map or the
        // shared EMPTY instance and then attaches the status callback, which the initializer could
        // not do.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {

            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusCallback = statusListener;

        // Each receiver is created and registered at most once. The downloader, saver, loader and
        // updater each get a filter for their own result actions.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.pritafen.chinesemusic.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pritafen.chinesemusic.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pritafen.chinesemusic.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.pritafen.chinesemusic.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pritafen.chinesemusic.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pritafen.chinesemusic.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pritafen.chinesemusic.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pritafen.chinesemusic.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Set to "" so the equals checks in saveCache and the saver receiver start from
                // the idle state.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pritafen.chinesemusic.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pritafen.chinesemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pritafen.chinesemusic.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pritafen.chinesemusic.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFilename starts as null. It is reset to "" here so the loader receiver's
                // equals checks compare against the idle value.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pritafen.chinesemusic.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pritafen.chinesemusic.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pritafen.chinesemusic.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {

                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive late cannot touch the map while
        // it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Has to run before the map is cleared below, because saveCache needs the map.
        saveIfChanged();

        if (currentCache != null) {

            // Callbacks are detached so that anything else still holding the map no longer calls
            // back into this service.
            currentCache.statusCallback = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action, and START and SET_ITEM do nothing. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless start intents are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals(ServiceActions.ACTION_START)) {

        } else if (action.equals(ServiceActions.ACTION_SAVE_CACHE)) {

            String filename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
            // When no name is given, the current file is used. If no current file exists either,
            // saveCache drops the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save happens only if a status change followed the last
            // confirmed save.
            if (!intent.getBooleanExtra(IntentExtras.EXTRA_ONLY_IF_CHANGED, false) || isChanged()) {
                saveFile(filename);
            }
        } else if (action.equals(ServiceActions.ACTION_LOAD_CACHE)) {

            String filename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadFile(filename);
        } else if (action.equals(ServiceActions.ACTION_SET_ITEM)) {

        } else if (action.equals(ServiceActions.ACTION_DOWNLOAD)) {

            download(intent.getStringExtra(IntentExtras.EXTRA_FROM_URI),
                    intent.getBooleanExtra(IntentExtras.EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(IntentExtras.EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(IntentExtras.EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ServiceActions.ACTION_DELETE)) {

            deleteCached(intent.getStringExtra(IntentExtras.EXTRA_FROM_URI));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * A result counts as being for the current cache when its cache file name equals
     * currentFilename. Results for another file still update the working map when it holds the
     * same ref.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentCache;
            String action = intent.getAction();
            String fileName = intent.getStringExtra(IntentExtras.EXTRA_AUDIO_CACHE_FILENAME);
            boolean finishDownload = true;
            if (fileName == null || !fileName.equals(currentFilename)){
                isCurrentCache = false;
            } else {
                isCurrentCache = true;
            }   

            if ("com.pritafen.chinesemusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {

                    // Marks the entry DOWNLOADING, tracks the URL and repeats the event under the
                    // service's own action, adding the target path.
                    if (isCurrentCache || currentCache.isCached(fromUri)) {

                        String toPath = intent.getStringExtra(IntentExtras.EXTRA_TO_PATH);

                        currentCache.setItemStatus(fromUri, CacheState.DOWNLOADING);
                        trackPendingUrl(fromUri);

                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction(ServiceActions.BROADCAST_DOWNLOADING);
                        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        serviceIntent.putExtra(IntentExtras.EXTRA_FROM_URI, fromUri);
                        serviceIntent.putExtra(IntentExtras.EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(serviceIntent);

                    }
                }
            }
            if ("com.pritafen.chinesemusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isCached(fromUri)) {

                        String toPath = intent.getStringExtra(IntentExtras.EXTRA_TO_PATH);

                        // The entry is marked complete before its status is set to DOWNLOADED. A
                        // cancelled autoplay PendingIntent is ignored.
                        currentCache.setItemComplete(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(IntentExtras.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(IntentExtras.EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A result for another file that was never tracked here leaves nothing to
                        // balance, so the count is not decremented.
                        if (!isCurrentCache && !isQueued(fromUri)) {
                            finishDownload = false;
                        }

                        // Removing the URL here means that the updater's later SAVED for the same
                        // key finds it not queued and only rebroadcasts, so the count is
                        // decremented only once.
                        removePendingUrl(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (finishDownload) {
                            onDownloadFinished();
                        }
                    }

                    // Downloads for another cache file are written into that file
                    if (!isCurrentCache) {
                        // Runs for every result from another file, whether or not the working map
                        // holds the ref.
                        String toPath = intent.getStringExtra(IntentExtras.EXTRA_TO_PATH);
                        startUpdate(fileName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.pritafen.chinesemusic.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isCached(fromUri)) {

                        long completedBytes = intent.getLongExtra(IntentExtras.EXTRA_PROGRESS_BYTES, 0L);
                        long totalBytes = intent.getLongExtra(IntentExtras.EXTRA_TOTAL_BYTES, 0L);

                        String toPath = intent.getStringExtra(IntentExtras.EXTRA_TO_PATH);

                        // Shows only the target file's name. Example: "/cache/track.mp3" is shown
                        // as "track.mp3".
                        String notificationMessage = toPath != null ? AudioCacheService.getFileName(toPath) : "";

                        // Reposting under the foreground id updates the existing notification.
                        // Example: a total of 4,000,000 bytes and 1,000,000 completed fill a
                        // quarter of the bar.
                        Notification notification = getNotificationBuilder()

                                .setContentText(notificationMessage)

                                .setProgress((int) totalBytes, (int) completedBytes, false)

                                .build();

                        notificationManager.notify(AudioCacheService.NOTIFICATION_ID, notification);
                    }
                }
            }

            if ("com.pritafen.chinesemusic.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isCached(fromUri)) {

                        // The entry is marked CANCELLED. The count is decremented only for the
                        // current file or a tracked URL, so an untracked result for another file
                        // leaves it unchanged.
                        currentCache.setItemStatus(fromUri, CacheState.CANCELLED);

                        if (isCurrentCache || isQueued(fromUri)) {
                            removePendingUrl(fromUri);

                            onDownloadFinished();

                        }
                    }
                }
            }

            if ("com.pritafen.chinesemusic.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isCached(fromUri)) {

                        currentCache.setItemStatus(fromUri, CacheState.ERROR);

                        // A non-empty message is sent under the service's ERROR action without a
                        // file extra. Otherwise broadcastError sends an empty file extra.
                        String errorMessage = intent.getStringExtra(IntentExtras.EXTRA_ERROR_MESSAGE);

                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ServiceActions.BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(IntentExtras.EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isQueued(fromUri)) {
                            removePendingUrl(fromUri);

                            onDownloadFinished();

                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the file in savingFilename are acted on, and all three outcomes clear it
     * and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pritafen.chinesemusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    // Makes isChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction(ServiceActions.BROADCAST_SAVED);
                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    serviceIntent.putExtra(IntentExtras.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(serviceIntent);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pritafen.chinesemusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pritafen.chinesemusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A merge-flagged LOADED goes to mergeCache and updates lastChangeTime so the merged entries
     * are saved later. Any other LOADED is used only if its file is still current: switchToFile
     * with update true adopts the registered map. A LOADED for a file that is no longer current is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pritafen.chinesemusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(IntentExtras.EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.pritafen.chinesemusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.pritafen.chinesemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
                // For merge loads, the name is marked so that mergeAndDelete skips it from then
                // on. This does not depend on loadingFilename, because merge loads never set it.
                if (intent.getBooleanExtra(IntentExtras.EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.pritafen.chinesemusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
                if (intent.getBooleanExtra(IntentExtras.EXTRA_MERGE_AND_DELETE, false)) {

                } else if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * A SAVED result from the updater fires autoplay, and the key is rebroadcast as downloaded in
     * both branches. CANCELLED and ERROR only balance the count. In every case the count is
     * decremented only when the key is still pending, which avoids a second decrement after the
     * downloader receiver has already removed it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pritafen.chinesemusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra(IntentExtras.EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra(IntentExtras.EXTRA_PATH);

                    if (intent.getBooleanExtra(IntentExtras.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(IntentExtras.EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isQueued(key)) {
                        removePendingUrl(key);

                        broadcastDownloaded(key, path);

                        onDownloadFinished();

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.pritafen.chinesemusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra(IntentExtras.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removePendingUrl(key);

                        onDownloadFinished();
                    }
                }
            } else if ("com.pritafen.chinesemusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra(IntentExtras.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removePendingUrl(key);

                        onDownloadFinished();

                    }
                }
            }
        }

    }

}
