/*
 * Holds the mutable state of one cached track. AudioCacheMap changes it, and only path, size,
 * complete and timestamp survive a save and load.
 */
package com.pritafen.chinesemusic;

/**
 * One track in an AudioCacheMap: where its file is, how big it is, whether its download is
 * complete and its current status.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public long size;
    public int progress;
    public boolean complete;
    /**
     * When the download completed (ms); the size limit deletes the oldest first.
     */
    public long timestamp;
    /**
     * New items start READY, which is also what getItemStatus reports for unknown refs.
     */
    public CacheState status = CacheState.READY;

    /**
     * A fresh item that belongs to no map, for refs that are not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
