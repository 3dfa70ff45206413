/*
 * Callback through which the track data read from a fetched track reaches a section's display; the
 * data passed in may be null.
 */
package com.pritafen.chinesemusic;

/**
 * Receives the track data read from a fetched track, or null when there is none.
 */
interface PlaylistDataListener {
    void onPlaylistData(PlaylistData data);
}
