/*
 * Each of the twelve manager classes is found by name and run through the same tests. The test
 * builds the service with Robolectric and calls its protected onHandleIntent directly, so no
 * request runs on IntentService's worker thread. It then idles the main looper so the local
 * broadcasts reach the receiver registered in setUp. The managers expose their static helpers
 * under differing names, so call tries every alternative in a "|"-separated list. handle clears
 * the captured broadcasts before each request, so broadcast only ever sees what the latest request
 * sent.
 */
package com.pritafen.chinesemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What each of the twelve playlist managers does (load, expand, save, cancel), run through the service as Android runs it:
 * intents handed to onHandleIntent (CANCEL to onStartCommand), results read from the local
 * broadcasts, the stored status and the manager's own static methods; with them the cancels of the
 * loader and expander that the managers rest on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix for every manager, while actions and broadcasts carry the
     * section in their names (see prefix), so one EXTRA works for all twelve parameter runs.
     */
    private static final String EXTRA = "com.pritafen.chinesemusic.PlaylistManager.extra.";
    /**
     * Only these actions pass the filter; a name checked with broadcast() must be listed here, or
     * it is never received and broadcast() throws.
     */
    private static final String[] BROADCASTS =
            {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
    // four entries; serves as files, titles, descriptions and track types alike
    private static final int ARRAY = android.R.array.emailAddressTypes;
    /**
     * 24 * 60 * 60 * 1000 ms; as the max age it is far below the age of the "old" file, whose
     * timestamp is 0.
     */
    private static final long DAY = 86400000L;

    /**
     * The name pattern labels each run with its section string, so a failure shows which manager
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() {
        List<Object[]> sections = new ArrayList<>();
        // setUp turns each entry into the class name section + "_PlaylistManager", so a misspelt
        // entry fails in setUp with ClassNotFoundException.
        for (String section : new String[]{"Radio247831", "Radio247832", "Radio247833", "Radio247834",
                "Radio247835", "Radio247836", "Radio247837", "Radio247838", "Radio247839", "Radio247840",
                "Audio452152", "Audio452159"}) {
            sections.add(new Object[]{section});
        }
        return sections;
    }

    private final String section;
    /**
     * The per-section file the tests save and load, e.g. "Radio247831.playlist".
     */
    private final String file;
    /**
     * Filled by the receiver when the main looper is idled in handle, and cleared at the start of
     * every handle call.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    /**
     * Every static helper reached through call() is looked up on this class.
     */
    private Class<?> manager;

    public PlaylistManagerTest(String section) {
        this.section = section;
        this.file = section + ".playlist";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = Class.forName("com.pritafen.chinesemusic." + section + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // An intent with no categories still matches, because IntentFilter only requires the
        // intent's categories to be in the filter; the category does not exclude the managers'
        // broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : BROADCASTS) {
            filter.addAction(prefix() + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager keeps one instance per application, so the receiver is removed
        // after each test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadsSavedPlaylistOrReportsItMissing() throws Exception {
        // The file is written with PlaylistLoader itself, so the load reads exactly the format the
        // loader produces.
        Playlist saved = new Playlist(section, "Name");
        saved.items.add(new AudioItem("http://a/1.mp3", "One", "first", "mp3"));
        new Playlist.PlaylistLoader(saved).save(app, file);

        // The intent comes from the manager's own static factory, which loadIntent finds by one of
        // its possible names.
        handle(service(), loadIntent(file));
        assertEquals(PlaylistStatus.FRESH, status());
        Intent loaded = broadcast("PLAYLIST_LOADED");
        assertEquals(file, loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(section, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        assertEquals("http://a/1.mp3", playlist.items.get(0).url);
        // assertSame shows that AudioService is handed the very object the manager holds, not an
        // equal copy.
        assertSame(playlist, AudioService.getPlaylist(section));

        // A missing file answers with PLAYLIST_NOT_LOADED carrying NOT_FOUND, not with the ERROR
        // broadcast.
        handle(service(), loadIntent("missing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadChecksAgeAndReportsErrors() throws Exception {
        write("old", "{\"id\":\"x\",\"name\":\"n\",\"timestamp\":0,\"items\":[]}");
        // Long.MAX_VALUE / 2 lies far ahead of the clock; the test expects STALE here too, so a
        // timestamp in the future fails the age check just as an old one does.
        write("future", "{\"id\":\"x\",\"name\":\"n\",\"timestamp\":" + Long.MAX_VALUE / 2 + ",\"items\":[]}");
        // The JSON is cut off, so parsing fails and the status is ERROR_LOADING rather than
        // NOT_FOUND or STALE.
        write("bad", "{\"id\":");
        assertNotLoaded("old", DAY, PlaylistStatus.STALE);
        assertNotLoaded("future", DAY, PlaylistStatus.STALE);
        assertNotLoaded("bad", 0, PlaylistStatus.ERROR_LOADING);
        // the load intent of the section accepts any age
        handle(service(), loadIntent("old"));
        assertEquals(PlaylistStatus.FRESH, status());

        // A bare LOAD has no FILENAME extra; it ends as ERROR_LOADING with the ERROR broadcast,
        // not PLAYLIST_NOT_LOADED.
        handle(service(), intent("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsLoadedPlaylistThenSavesIt() throws Exception {
        Playlist unexpanded = new Playlist(section, "Name");
        unexpanded.title = "Title";
        // The expansion fills this current playlist; the name "Name" must survive it (checked
        // below).
        setCurrent(unexpanded);

        // With SAVE_AFTER_EXPANDING set, one request both expands and writes the file, so it must
        // send both the EXPANDED and the SAVED broadcast.
        handle(service(), expandIntent().putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = current();
        assertEquals("Name", expanded.name);
        // All four resource ids point at ARRAY, whose four entries give one item each, so the item
        // count equals the array length.
        assertEquals(app.getResources().getStringArray(ARRAY).length, expanded.items.size());
        assertSame(expanded, AudioService.getPlaylist(section));
        assertEquals(section, broadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(file, broadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), file).exists());

        // With no current playlist there is nothing to expand, so the request stores
        // ERROR_EXPANDING.
        setCurrent(null);
        handle(service(), expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesLoadedPlaylist() throws Exception {
        setCurrent(new Playlist(section, "Name"));
        handle(service(), intent("SAVE").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(file, broadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), file).exists());

        // SAVE without FILENAME fails; broadcast("ERROR") is called only so that a missing
        // broadcast throws.
        handle(service(), intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        broadcast("ERROR");
        // A file name without a current playlist fails the same way.
        setCurrent(null);
        handle(service(), intent("SAVE").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        broadcast("ERROR");
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistLoader(new Playlist(section, "Name")).save(app, file);
        IntentService service = service();
        // CANCEL goes through onStartCommand, as the running service would receive it, and reaches
        // the manager before the load below is handled; that load then ends as CANCELLED_LOADING.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        handle(service, loadIntent(file));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        // A loader with no playlist, used to drive the cancel flag by hand.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // the manager's main thread cancels while the worker is reading the file
        Context cancelling = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // The state must already be running when the file is opened, or a cancel from
                // another thread could not be told apart from one before the start.
                assertTrue(loader.isRunning());
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                return super.openFileInput(name);
            }
        };
        loader.load(cancelling, file);
        assertTrue(loader.isCancelled());
        // The cancel arrived mid-read, so the finished read is discarded: isCancelled holds and
        // toPlaylist yields null.
        assertNull(loader.toPlaylist(app));

        Playlist unexpanded = new Playlist(section, "Name");
        setCurrent(unexpanded);
        // A new service instance, which receives its own CANCEL before the expand.
        service = service();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        handle(service, expandIntent());
        // the error tells of the cancel, and no expansion follows
        assertEquals("CANCELLED_EXPANDING", broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertSame(unexpanded, current());
        // Cancelled before expand, the expander keeps reporting cancelled and builds a playlist
        // without the one track it was given.
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Name");
        cancelled.cancel();
        assertTrue(cancelled.expand(new String[]{"1.mp3"}, new String[]{"One"}, new String[]{"first"},
                new String[]{"mp3"}).isCancelled());
        assertEquals(0, cancelled.build().items.size());
    }

    @Test
    public void statusHelpersReadStoredStatus() throws Exception {
        IntentService service = service();
        setCurrent(new Playlist(section, "Name"));
        // each request stops where it fails, leaving its own status stored
        assertThrows(IllegalArgumentException.class,
                () -> handle(service, intent("SAVE").putExtra(EXTRA + "FILENAME", "a/b")));
        assertHelpers(PlaylistStatus.SAVING, false, true, false);
        // EXPAND without the four array ids fails looking up its resources, leaving EXPANDING
        // stored.
        assertThrows(Resources.NotFoundException.class, () -> handle(service, intent("EXPAND")));
        // EXPANDING counts as true for all three helpers; this also fits the managers that name
        // them isLoadingOrExpanding and isSavingOrExpanding.
        assertHelpers(PlaylistStatus.EXPANDING, true, true, true);
        handle(service, loadIntent("missing.playlist"));
        assertHelpers(PlaylistStatus.NOT_FOUND, false, false, false);
    }

    /**
     * maxAge is the limit in milliseconds passed as MAX_AGE_MILLISECS; the status is checked both
     * as stored and as sent in the broadcast.
     */
    private void assertNotLoaded(String name, long maxAge, PlaylistStatus expected) throws Exception {
        handle(service(), intent("LOAD").putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        assertEquals(expected, status());
        assertEquals(expected.name(), broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    private void assertHelpers(PlaylistStatus expected, boolean loading, boolean saving, boolean expanding)
            throws Exception {
        assertEquals(expected, status());
        assertEquals(loading, call("isLoading|isLoadingOrExpanding", app));
        assertEquals(saving, call("isSaving|isSavingOrExpanding", app));
        assertEquals(expanding, call("isExpanding", app));
    }

    private String prefix() {
        // e.g. "com.pritafen.chinesemusic.Radio247831.PlaylistManager." followed by "action.LOAD"
        // or "broadcast.ERROR".
        return "com.pritafen.chinesemusic." + section + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action);
    }

    private Intent expandIntent() {
        // Files, titles, descriptions and track types all read ARRAY, so item i takes every field
        // from entry i.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", ARRAY).putExtra(EXTRA + "TITLES_RES_ID", ARRAY)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAY).putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAY);
    }

    private Intent loadIntent(String name) throws Exception {
        // The factory is static and takes the context and the file name.
        return (Intent) call("createLoadIntent|loadIntent|buildLoadIntent", app, name);
    }

    private IntentService service() {
        // create() runs only onCreate; requests are then given to the instance through handle,
        // never through a start command.
        return (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
    }

    /** Runs the intent on the service, then delivers the broadcasts it sent. */
    private void handle(IntentService service, Intent intent) throws Exception {
        received.clear();
        // onHandleIntent is protected, so it is reached by reflection on the manager class.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        try {
            onHandleIntent.invoke(service, intent);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets assertThrows see the manager's own
            // IllegalArgumentException or Resources.NotFoundException rather than
            // InvocationTargetException.
            throw (RuntimeException) e.getCause();
        }
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver sees
        // nothing until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent broadcast(String name) {
        for (Intent intent : received) {
            if (intent.getAction().equals(prefix() + "broadcast." + name)) {
                return intent;
            }
        }
        throw new AssertionError("no " + name + " among " + received);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus|getStatus", app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getLoadedPlaylist|getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call("setLoadedPlaylist|setCurrentPlaylist", playlist);
    }

    /** Calls the manager's own static method, whichever of the names it has. */
    private Object call(String names, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (Arrays.asList(names.split("\\|")).contains(method.getName())) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError(manager + " has none of " + names);
    }

    private void write(String name, String text) throws Exception {
        // Raw text bypasses the loader, which makes files it would never write: timestamp 0 or
        // truncated JSON.
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
