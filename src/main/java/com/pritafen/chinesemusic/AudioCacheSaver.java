/*
 * Writes one registered AudioCacheMap as a JSON file in the app's private files folder on a worker
 * thread, then reports SAVED or ERROR by local broadcast. writeCache is the counterpart of
 * AudioCacheLoader.readCache, and AudioCacheUpdater calls it too. startInForeground is shared with
 * that updater, so both show an ongoing notification with a download icon while they work.
 */
package com.pritafen.chinesemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that file in the app's
 * files folder and broadcasts SAVED or ERROR with the filename. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PACKAGE_NAME = "com.pritafen.chinesemusic";
    static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * One JSON object keyed by ref, each item with its path, size, complete flag and timestamp.
     */
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        // Only path, size, complete and timestamp are written. progress and status are left out,
        // and the loader derives status again from complete.
        JSONObject json = new JSONObject();
        try {
            // Iterating a ConcurrentHashMap does not throw if another thread changes it meanwhile,
            // though such a change may or may not end up in the file.
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("path", item.path);
                value.put("size", item.size);
                value.put("complete", item.complete);
                value.put("timestamp", item.timestamp);
                json.put(entry.getKey(), value);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier file of the same name. The bytes are UTF-8 to match
        // what readCache reads.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * The "audio_cache" channel is created by AudioCacheService, which starts this service.
     */
    static void startInForeground(android.app.Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground runs in onCreate, before any intent is handled, and each of the two
        // services passes its own notification id.
        startInForeground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A filename with no registered map writes nothing and ends as ERROR.
        if (cache != null) {
            try {
                writeCache(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(PACKAGE_NAME + ".AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
