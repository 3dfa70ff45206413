package com.pritafen.chinesemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * AudioService with ShadowMediaPlayer: each source has its own duration, so getDuration() tells
 * which one plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AudioService service;

    @Before
    public void setUp() {
        addSource("http://127.0.0.1/one.mp3", 1000);
        addSource("http://127.0.0.1/two.mp3", 2000);
        addSource("/data/cache/one.mp3", 3000);
        Playlist playlist = new Playlist("Radio247832", "Radio");
        playlist.items.add(new AudioItem("http://127.0.0.1/one.mp3", "One", "", ""));
        playlist.items.add(new AudioItem("http://127.0.0.1/two.mp3", "Two", "", ""));
        AudioService.onPlaylistExpanded(new Playlist("Radio247832", "Old"));
        AudioService.onPlaylistLoaded(playlist);
        service = Robolectric.setupService(AudioService.class);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    private static void addSource(String path, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private void send(String action, int index, String path) {
        Intent intent = new Intent(action).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio247832")
                .putExtra(AudioService.EXTRA_INDEX, index).putExtra(AudioService.EXTRA_PATH, path);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsByIdAndIndexThenNextOnCompletion() {
        assertEquals("Radio", AudioService.getPlaylist("Radio247832").name);
        send(AudioService.ACTION_PLAY, 0, null);
        assertTrue(AudioService.isPlaying());
        assertEquals(1000, AudioService.getDuration());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(AudioService.isPlaying());
        assertEquals(2000, AudioService.getDuration());

        // the last item ends: nothing more plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(AudioService.isPlaying());
        assertEquals(0, AudioService.getDuration());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cachedPathPauseResumeStop() {
        send(AudioService.ACTION_PLAY, 0, "/data/cache/one.mp3");
        assertEquals(3000, AudioService.getDuration());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(AudioService.ACTION_PAUSE, 0, null);
        assertFalse(AudioService.isPlaying());
        int position = AudioService.getPosition();
        assertTrue(position >= 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(position, AudioService.getPosition());

        send(AudioService.ACTION_RESUME, 0, null);
        assertTrue(AudioService.isPlaying());

        send(AudioService.ACTION_STOP, 0, null);
        assertFalse(AudioService.isPlaying());
        assertEquals(0, AudioService.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unknownPlaylistOrIndexPlaysNothing() {
        Intent intent = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Other");
        service.onStartCommand(intent, 0, 1);
        send(AudioService.ACTION_PLAY, 2, null);
        assertFalse(AudioService.isPlaying());
        assertSame(null, AudioService.getPlaylist("Other"));
    }
}
