/*
 * Acts as the single-track counterpart of the loader and saver. It reuses
 * AudioCacheLoader.readCache, AudioCacheSaver.writeCache and startInForeground, so the file format
 * and the notification are shared with them.
 */
package com.pritafen.chinesemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritafen.chinesemusic.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: EXTRA_KEY becomes
 * downloaded at EXTRA_PATH in the map of EXTRA_AUDIO_CACHE_FILENAME (read from its file when no
 * map is registered), which is then saved. SAVED or ERROR is broadcast with the extras it was
 * given. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PACKAGE_NAME = "com.pritafen.chinesemusic";
    static final String ACTION_SET_DOWNLOADED = PACKAGE_NAME + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_KEY = PACKAGE_NAME + ".extra.KEY";
    static final String EXTRA_PATH = PACKAGE_NAME + ".extra.PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map with the default limit. Any other read
                    // failure, such as malformed JSON, jumps to the outer catch and ends as ERROR
                    // with nothing registered.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                AudioCacheService.registerCache(filename, cache);
            }
            // The path must be set first, because setItemComplete takes the item's size from the
            // file at that path. A null key makes all three calls do nothing, yet the map is still
            // written and SAVED is sent.
            cache.setItemFile(key, path);
            cache.setItemComplete(key, true);
            cache.setItemStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, cache);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(PACKAGE_NAME + ".AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get the key, path and cache
        // filename back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
