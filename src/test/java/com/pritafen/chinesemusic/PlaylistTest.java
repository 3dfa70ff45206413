package com.pritafen.chinesemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The rules the playlist managers rest on: what the loader saves it reads back, it fails on a
 * missing or malformed file and stops once cancelled; the expander stops once cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loaderReadsBackWhatItSaved() throws Exception {
        Playlist playlist = new Playlist("id", "Name");
        playlist.items.add(new AudioItem("http://a/1.mp3", "One", null, "mp3"));
        playlist.items.add(new AudioItem("http://a/2.mp3", "Two", "second", "aac"));
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "p.playlist");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        assertTrue(loader.isPending());
        loader.load(app, "p.playlist");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(Playlist.PlaylistLoader.LoaderState.FINISHED, loader.state);
        Playlist read = loader.toPlaylist(app);
        assertEquals("id", read.id);
        assertEquals("Name", read.name);
        assertEquals(2, read.items.size());
        AudioItem first = read.items.get(0), second = read.items.get(1);
        assertEquals("http://a/1.mp3", first.url);
        assertEquals("One", first.title);
        assertNull(first.description);
        assertEquals("second", second.description);
        assertEquals("aac", second.trackType);
    }

    @Test
    public void loaderFailsOnMissingOrMalformedFile() throws Exception {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        assertThrows(FileNotFoundException.class, () -> missing.load(app, "missing.playlist"));
        assertTrue(missing.isFailed());

        for (String text : new String[]{"not a playlist", "{\"id\":\"x\",\"name\":\"n\",\"items\":[]}"}) {
            try (FileOutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            Playlist.PlaylistLoader malformed = new Playlist.PlaylistLoader();
            IOException e = assertThrows(IOException.class, () -> malformed.load(app, "bad.playlist"));
            assertFalse(e instanceof FileNotFoundException);
            assertTrue(malformed.isFailed());
            assertNull(malformed.toPlaylist(app));
        }
    }

    @Test
    public void loaderStopsWhenCancelledWhileLoading() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("id", "Name")).save(app, "p.playlist");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // the manager's main thread cancels while the worker is reading the file
        Context cancelling = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                assertTrue(loader.isRunning());
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                return super.openFileInput(name);
            }
        };
        loader.load(cancelling, "p.playlist");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(app));
    }

    @Test
    public void expanderBuildsOneItemPerFileUnlessCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
        expander.baseUrl = "http://a/";
        expander.enabled = true;
        assertTrue(expander.isPending());
        Playlist playlist = expander.expand(new String[]{"1.mp3", "2.mp3"}, new String[]{"One", "Two"},
                new String[]{"first", "second"}, new String[]{"mp3", "aac"}).build();
        assertFalse(expander.isPending() || expander.isRunning());
        assertEquals("id", playlist.id);
        assertEquals("Name", playlist.name);
        assertEquals("http://a/", playlist.baseUrl);
        assertTrue(playlist.enabled);
        assertEquals(2, playlist.items.size());
        AudioItem second = playlist.items.get(1);
        assertEquals("2.mp3", second.url);
        assertEquals("Two", second.title);
        assertEquals("second", second.description);
        assertEquals("aac", second.trackType);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Name");
        cancelled.cancel();
        assertFalse(cancelled.isPending());
        assertTrue(cancelled.expand(new String[]{"1.mp3"}, new String[]{"One"}, new String[]{"first"},
                new String[]{"mp3"}).isCancelled());
        assertEquals(0, cancelled.build().items.size());
    }
}
