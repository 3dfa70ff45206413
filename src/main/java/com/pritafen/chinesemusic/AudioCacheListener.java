package com.pritafen.chinesemusic;

/**
 * Implemented by AudioCacheService; nothing calls through it.
 */
public interface AudioCacheListener {
}
