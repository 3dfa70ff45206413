/*
 * Loads a saved cache file in the background. readCache turns the JSON text into an AudioCacheMap,
 * and onHandleIntent registers that map with AudioCacheService under the same filename. The
 * outcome is then sent as a local broadcast whose action ends in the result. AudioCacheUpdater
 * also calls readCache directly when no map is registered yet.
 */
package com.pritafen.chinesemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritafen.chinesemusic.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache file from the app's files folder, registers its map with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PACKAGE_NAME = "com.pritafen.chinesemusic";
    static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + ".extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the file written by AudioCacheSaver.writeCache. Complete items come back DOWNLOADED,
     * the rest READY.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }

        // The map gets the default size limit and no delete listener. Items are put straight into
        // items, so no trimming happens while loading.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> refs = json.keys(); refs.hasNext(); ) {
                String ref = refs.next();
                JSONObject entry = json.getJSONObject(ref);
                CacheItem item = new CacheItem();
                // Missing fields fall back to an empty path, size 0, not complete and timestamp 0.
                // progress is not stored in the file, so it stays 0.
                item.path = entry.optString("path", "");
                item.size = entry.optLong("size");
                item.complete = entry.optBoolean("complete");
                item.timestamp = entry.optLong("timestamp");
                item.status = item.complete ? CacheState.DOWNLOADED : CacheState.READY;
                cache.items.put(ref, item);
            }
        } catch (JSONException e) {
            // Malformed JSON becomes an IOException, so onHandleIntent reports it as ERROR like
            // any other read failure.
            throw new IOException(e);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        // A null or empty filename skips reading and ends as ERROR, with a null filename in the
        // broadcast.
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerCache(filename, readCache(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Because of the added category, a receiver's IntentFilter must list CATEGORY_DEFAULT to
        // match this action.
        Intent broadcast = new Intent(PACKAGE_NAME + ".AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
