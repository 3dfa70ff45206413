/*
 * Keeps the per-track cache records of one cache file in memory and holds finished downloads to a
 * size limit. Setters create a record for an unknown ref through obtainItem, while getters use
 * findItem and never add one. setItemComplete and merge both end in trimToSize, which marks the
 * oldest complete records as not complete and READY and deletes their files through
 * FileDeleteTask. Status changes go to statusCallback and deletion outcomes go to deleteListener.
 */
package com.pritafen.chinesemusic;

import android.os.Environment;
import android.webkit.URLUtil;

import com.pritafen.chinesemusic.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks of one cache file, keyed by their URL (the ref). When the complete items
 * together pass maxSizeMb, the oldest downloads are deleted and reported to deleteListener.
 */
public class AudioCacheMap {

    /**
     * With a limit of 0 bytes, any complete item with a size above 0 is trimmed as soon as
     * setItemComplete or merge runs on this map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String ref, String path, boolean success);
    }

    public StatusCallback statusCallback;
    public DeleteListener deleteListener;

    /**
     * Read by the loader, saver and updater on their worker threads, hence concurrent.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    private final long maxSizeBytes;

    public AudioCacheMap(int maxSizeMb, DeleteListener deleteListener) {
        // The long factors keep the product from overflowing int: 2048 MB gives 2147483648 bytes,
        // one more than Integer.MAX_VALUE.
        this.maxSizeBytes = maxSizeMb * 1024L * 1024L;
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's items join this one; for a ref in both, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // putAll stores the same CacheItem objects, so after a merge an item from other is held by
        // both maps.
        items.putAll(other.items);
        trimToSize();
    }

    /**
     * The folder on external storage that the app's own external files folder would be, found
     * without a Context.
     */
    public String getCacheDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio");
        return directory.getAbsolutePath();
    }

    /**
     * A path in the cache folder that no file has yet, named after the ref's file name.
     * Example: "http://host/a/song.mp3" gives ".../files/audio/1f3a2b_lx3k9z_song.mp3".
     */
    public String createItemFile(String ref) {
        String name = URLUtil.guessFileName(ref, null, null);
        String prefix = Integer.toHexString(ref.hashCode()) + "_";
        long stamp = System.currentTimeMillis();
        File file;
        do {
            // Base 36 keeps the stamp short. If a name is taken, the stamp goes up by one and the
            // loop tries again.
            file = new File(getCacheDirectory(), prefix + Long.toString(stamp++, 36) + "_" + name);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    public void setItemFile(String ref, String path) {
        CacheItem item = obtainItem(ref);
        if (item != null) {
            // A null path is stored as an empty string, which getItemFile treats as having no
            // file.
            item.path = path != null ? path : "";
        }
    }

    public String getFilePath(String ref) {
        CacheItem item = findItem(ref);
        return item != null ? item.path : "";
    }

    /**
     * The name of the item's file, without its folder.
     */
    public String getItemFile(String ref) {
        String path = getFilePath(ref);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public boolean isCached(String ref) {
        // True for any record, even one that is not complete or was trimmed back to READY;
        // isAvailable also needs complete.
        return findItem(ref) != null;
    }

    public boolean isAvailable(String ref) {
        CacheItem item = findItem(ref);
        return item != null && item.complete;
    }

    public CacheItem getItem(String ref) {
        CacheItem item = findItem(ref);
        // An unknown ref gets a new detached item with status READY, and changing that item does
        // not touch the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheState getItemStatus(String ref) {
        return getItem(ref).status;
    }

    public void setItemSize(String ref, int size) {
        CacheItem item = obtainItem(ref);
        if (item != null) {
            item.size = size;
        }
    }

    public void setItemState(String ref, int progress, CacheState status) {
        CacheItem item = obtainItem(ref);
        if (item != null) {
            item.progress = progress;
            // progress is stored even when the status does not change, but statusCallback hears
            // only an actual change.
            setItemStatus(ref, status);
        }
    }

    public void setItemStatus(String ref, CacheState status) {
        CacheItem item = obtainItem(ref);
        if (item != null && item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(ref, status);
            }
        }
    }

    /**
     * A completed item takes its file's size and the time, then the size limit is applied.
     */
    public void setItemComplete(String ref, boolean complete) {
        CacheItem item = obtainItem(ref);
        if (item == null) {
            return;
        }
        item.complete = complete;
        // Only marking an item complete stamps the time and size; clearing complete leaves both as
        // they are and does not trim. If the file is missing, the old size is kept.
        if (complete) {
            item.timestamp = System.currentTimeMillis();
            File file = new File(item.path);
            if (file.exists()) {
                item.size = file.length();
            }
            trimToSize();
        }
    }

    private CacheItem findItem(String ref) {
        // ConcurrentHashMap does not accept null keys, so a null ref is answered here without
        // touching the map, and every setter ignores it through obtainItem.
        return ref != null ? items.get(ref) : null;
    }

    private CacheItem obtainItem(String ref) {
        if (ref == null) {
            return null;
        }
        CacheItem item = items.get(ref);
        if (item == null) {
            item = new CacheItem();
            items.put(ref, item);
        }
        return item;
    }

    /**
     * Deletes the oldest complete items until the rest fit the limit. Each deleted item is no
     * longer available and back to READY; its file is deleted in the background and the outcome
     * goes to deleteListener.
     */
    private void trimToSize() {
        // Only complete items count. Example: with a 10 MB limit and complete items of 4, 5 and 6
        // MB stamped in that order, the total of 15 MB is over the limit. The 4 MB item goes first
        // (11 MB, still over), then the 5 MB item (6 MB), and the loop stops.
        long total = 0;
        List<Map.Entry<String, CacheItem>> complete = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().complete) {
                total += entry.getValue().size;
                complete.add(entry);
            }
        }
        if (total <= maxSizeBytes) {
            return;
        }

        Collections.sort(complete, new Comparator<Map.Entry<String, CacheItem>>() {
            @Override
            public int compare(Map.Entry<String, CacheItem> a, Map.Entry<String, CacheItem> b) {
                return Long.compare(a.getValue().timestamp, b.getValue().timestamp);
            }
        });
        for (Map.Entry<String, CacheItem> entry : complete) {
            if (total <= maxSizeBytes) {
                break;
            }
            total -= entry.getValue().size;
            deleteItem(entry.getKey(), entry.getValue());
        }
    }

    private void deleteItem(final String ref, CacheItem item) {
        final String path = item.path;
        // The record stays in the map with its old path and only complete is cleared, so isCached
        // stays true while isAvailable turns false.
        item.complete = false;
        setItemStatus(ref, CacheState.READY);

        // FileDeleteTask does the deletion and calls back with its outcome, which goes to
        // deleteListener together with the ref and the path captured before.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(ref, path, success);
                }
            }
        }).execute(path);
    }
}
