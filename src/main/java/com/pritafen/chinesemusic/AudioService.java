/*
 * Plays one track at a time from the playlists that the playlist managers register through
 * onPlaylistLoaded and onPlaylistExpanded. Start commands carry a playlist id, an index and,
 * optionally, a cached file path. The player and its prepared flag are static, so the static
 * getters can report playback state without a binding; release clears both.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the items of the playlists that the playlist managers hand on, one MediaPlayer at a time.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.pritafen.chinesemusic.AudioService.action.PLAY";
    static final String ACTION_PAUSE = "com.pritafen.chinesemusic.AudioService.action.PAUSE";
    static final String ACTION_RESUME = "com.pritafen.chinesemusic.AudioService.action.RESUME";
    static final String ACTION_STOP = "com.pritafen.chinesemusic.AudioService.action.STOP";
    static final String EXTRA_PLAYLIST_ID = "com.pritafen.chinesemusic.AudioService.extra.PLAYLIST_ID";
    static final String EXTRA_INDEX = "com.pritafen.chinesemusic.AudioService.extra.INDEX";
    /** A cached local file to play instead of the item's url. */
    static final String EXTRA_PATH = "com.pritafen.chinesemusic.AudioService.extra.PATH";

    /** The latest playlist for each id. */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    /** The player of the running service; prepared once it can report position and duration. */
    private static MediaPlayer player;
    private static boolean prepared;

    static void onPlaylistLoaded(Playlist playlist) {
        keep(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        keep(playlist);
    }

    private static void keep(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            // ConcurrentHashMap rejects null keys, hence the check. A later playlist with the same
            // id replaces the earlier one.
            playlists.put(playlist.id, playlist);
        }
    }

    static Playlist getPlaylist(String id) {
        return id != null ? playlists.get(id) : null;
    }

    static boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /** @return the position in ms, 0 when idle */
    static int getPosition() {
        // Until onPrepared sets prepared, the answer is 0 and the player, which is still
        // preparing, is not queried.
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    /** @return the duration in ms, 0 when idle */
    static int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // An unknown or missing playlist id does nothing, and a missing index means the first
            // item.
            Playlist requested = getPlaylist(intent.getStringExtra(EXTRA_PLAYLIST_ID));
            if (requested != null) {
                play(requested, intent.getIntExtra(EXTRA_INDEX, 0), intent.getStringExtra(EXTRA_PATH));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
            }
        } else if (ACTION_RESUME.equals(action)) {
            // Resume needs only a prepared player, while pause also needs it to be playing.
            if (player != null && prepared) {
                player.start();
            }
        } else if (ACTION_STOP.equals(action)) {
            release();
            stopSelf();
        }
        // START_NOT_STICKY means that if the process is killed, the service is not restarted, so
        // playback does not come back on its own.
        return START_NOT_STICKY;
    }

    /** Plays item index of the playlist, from path when it is given. */
    private void play(Playlist list, int position, String path) {
        // Releasing first keeps at most one MediaPlayer alive and resets prepared to false until
        // the new player is ready.
        release();
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call an
            // OnCompletionListener.
            release();
            return true;
        });
        try {
            // A given path wins over the item's url. An index outside the items list throws
            // IndexOutOfBoundsException, which the RuntimeException catch turns into a release.
            mediaPlayer.setDataSource(path != null ? path : list.items.get(position).url);
            // prepareAsync returns at once, and playback starts in the prepared listener.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
        }
    }

    private static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
