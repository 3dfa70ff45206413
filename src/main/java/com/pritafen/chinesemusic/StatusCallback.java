/*
 * Callback receiving a cache item's reference and its new CacheState.
 */
package com.pritafen.chinesemusic;

import com.pritafen.chinesemusic.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap whenever an item's status changes.
 */
public interface StatusCallback {
    void onStatusChanged(String ref, CacheState status);
}
