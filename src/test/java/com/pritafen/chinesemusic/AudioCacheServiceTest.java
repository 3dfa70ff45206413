/*
 * Robolectric tests that drive AudioCacheService end to end. The service is bound through its
 * ServiceBinder, and pump collects every service it starts from the shadow application and runs
 * each through its own ServiceController. Tracks come from an in-process HTTP server on a free
 * loopback port, and the request path picks the reply: 404, an HTML page, a slow response held on
 * a latch, or 1000 bytes of audio. A receiver logs local broadcasts into events, which count, all
 * and statuses filter. Each test starts with a uniquely named cache file and a reset broadcast
 * manager.
 */
package com.pritafen.chinesemusic;

import static com.pritafen.chinesemusic.AudioCacheService.ServiceActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService bound as the Audio sections bind it; the services it starts run through
 * ServiceControllers; tracks come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of all intent extra keys read and written here.
     */
    static final String X = "com.pritafen.chinesemusic.extra.";
    /**
     * FileDownloader's cancel broadcast, which is not one of the service's own actions.
     */
    static final String FD_CANCELLED = "com.pritafen.chinesemusic.FileDownloader.broadcast.CANCELLED";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> events = new ArrayList<>();
    /**
     * Controllers for started services, keyed by class name so each service is created once and
     * then reused.
     */
    final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /**
     * Holds the slow response open until the cancel test or tearDown counts it down.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    /**
     * nanoTime makes the cache file name unique per test, so no file exists for it yet.
     */
    String base, cacheFile = "Audio" + System.nanoTime() + ".cache";
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    /** LocalBroadcastManager is a singleton that outlives each test (and other test classes): start a fresh one. */
    static void fresh() throws Exception {
        // Clears the private static instance by reflection so the next getInstance builds a new
        // manager; this depends on that field name.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        fresh();
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A thread pool lets other requests be served while the slow one waits on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR, BROADCAST_STATUS_CHANGE, FD_CANCELLED}) {
            filter.addAction(action);
        }
        // Without the default category, broadcasts whose intents carry it would not match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The controller creates and binds the service, and bind() below fetches the service
        // object through onBind.
        controller = Robolectric.buildService(AudioCacheService.class).create().bind();
        service = bind();
        service.setCurrent(cacheFile);
        // A cache file that does not exist yet loads as an error
        await(() -> count(BROADCAST_ERROR, null) == 1);
        // Drops the setup broadcasts so each test counts only its own.
        events.clear();
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // The unchecked cast expects onBind to return a ServiceBinder for AudioCacheService and
        // throws ClassCastException otherwise.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Services are destroyed first; the latch is then released so a held slow response can end
        // before the server stops.
        controller.destroy();
        for (ServiceController<? extends Service> sc : started.values()) {
            sc.destroy();
        }
        release.countDown();
        server.stop(0);
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Paths starting with /page are sent as HTML, all others as MP3 audio.
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // Every reply body is 1000 zero bytes, which is why a normal finished download measures
        // 1000.
        byte[] body = new byte[1000];
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/slow")) {
                // Length 0 makes the server send a chunked body of open length, so the reply stays
                // open after the first 1000 bytes are flushed.
                exchange.sendResponseHeaders(200, 0);
                out.write(body);
                out.flush();
                // Blocks for up to 10 s until release, after which the write below adds another
                // 1000 bytes.
                release.await(10, TimeUnit.SECONDS);
            } else {
                // 404 for /missing and 200 otherwise, both with a fixed 1000-byte length.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            }
            out.write(body);
        } catch (InterruptedException e) {
            // Wrapped because the handler may throw only IOException.
            throw new IOException(e);
        }
    }

    /** Runs the services started so far as Android would, then the main looper. */
    void pump() throws Exception {
        // Queued start intents are taken in order. The first intent for a class builds and creates
        // its controller, and later ones reuse it. The startId passed is the number of distinct
        // services so far. Idling the main looper afterwards delivers posted callbacks and local
        // broadcasts.
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> sc = started.get(name);
            if (sc == null) {
                sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                started.put(name, sc);
            }
            sc.withIntent(next).startCommand(0, started.size());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void await(BooleanSupplier done) throws Exception {
        // The 8 s deadline fails with the collected events, so a hang shows what did arrive.
        long end = System.currentTimeMillis() + 8000;
        // Pumps before the first check and after each 10 ms wait, so started services keep running
        // while the condition is polled.
        for (pump(); !done.getAsBoolean(); pump()) {
            assertTrue("timed out " + events, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    List<Intent> all(String action, String ref) {
        List<Intent> list = new ArrayList<>();
        for (Intent e : events) {
            // A null ref matches any URL; otherwise FROM_URI must equal it.
            if (e.getAction().equals(action) && (ref == null || ref.equals(e.getStringExtra(X + "FROM_URI")))) {
                list.add(e);
            }
        }
        return list;
    }

    int count(String action, String ref) {
        return all(action, ref).size();
    }

    List<String> statuses(String ref) {
        List<String> list = new ArrayList<>();
        for (Intent e : events) {
            // Status broadcasts name the item in the FILE extra, not in FROM_URI.
            if (e.getAction().equals(BROADCAST_STATUS_CHANGE) && ref.equals(e.getStringExtra(X + "FILE"))) {
                list.add(e.getStringExtra(X + "STATUS"));
            }
        }
        return list;
    }

    boolean foregroundEnded() {
        // True once the shadow service has recorded a stop of its foreground state.
        return shadowOf(service).isForegroundStopped();
    }

    @Test
    public void downloadsFindsCachedAndDeletes() throws Exception {
        String url = base + "ok.mp3";
        assertTrue(service.enqueueDownload(url));
        // Enqueuing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        await(() -> count(BROADCAST_DOWNLOADED, url) == 1);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(1, count(BROADCAST_DOWNLOADING, url));
        assertTrue(service.isAvailable(url));
        File file = new File(service.getFilePath(url));
        assertEquals(1000, file.length());
        // The foreground state has ended once the only download finished.
        assertTrue(foregroundEnded());

        // Sent straight to the service for a URL that is already cached, so it is answered with
        // ALREADY_IN_CACHE.
        controller.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(X + "FROM_URI", url)).startCommand(0, 1);
        pump();
        assertEquals(1, count(BROADCAST_ALREADY_IN_CACHE, url));
        assertTrue(foregroundEnded());

        // Delete through an intent: the item becomes unavailable and its file is removed.
        controller.withIntent(new Intent(ACTION_DELETE).putExtra(X + "FROM_URI", url)).startCommand(0, 2);
        await(() -> count(BROADCAST_DELETED, url) == 1);
        assertFalse(service.isAvailable(url));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheQueuedAndTheRunningDownloadAndNotTheOneBehind() throws Exception {
        // Three downloads on one queue: slow.mp3 runs first and is held by the server, and the
        // other two wait behind it.
        String running = base + "slow.mp3", queued = base + "one.mp3", behind = base + "two.mp3";
        service.enqueueDownload(running);
        service.enqueueDownload(queued);
        service.enqueueDownload(behind);
        File partial = new File(service.getFilePath(running));
        // The partial file appearing shows that the slow download has started writing.
        await(partial::exists);

        // The queued download is cancelled before the running one.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        pump();
        // Releasing the latch lets the held response end so the queue moves on to two.mp3.
        release.countDown();
        await(() -> service.isAvailable(behind));
        // Each cancelled download gets exactly one cancel broadcast, ends in CANCELLED and leaves
        // no file behind.
        for (String url : new String[]{running, queued}) {
            assertEquals(1, count(FD_CANCELLED, url));
            List<String> states = statuses(url);
            assertEquals("CANCELLED", states.get(states.size() - 1));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        // Cancelling is never reported as an error.
        assertEquals(0, count(BROADCAST_ERROR, null));
    }

    @Test
    public void failuresReportErrorsAndOfflineQueuesNothing() throws Exception {
        // A 404 reply and an HTML reply each fail with one ERROR broadcast carrying a non-empty
        // message, leave the item in ERROR and leave no file.
        for (String url : new String[]{base + "missing.mp3", base + "page.mp3"}) {
            service.enqueueDownload(url);
            await(() -> count(BROADCAST_ERROR, null) == 1);
            Intent error = all(BROADCAST_ERROR, null).get(0);
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
            // Cleared so the next URL's wait counts a fresh error.
            events.clear();
        }

        // Drains the services still queued before going offline, so the null check below sees only
        // what the offline enqueue starts.
        pump();
        // With no active network, enqueueDownload refuses: it records nothing, starts no service
        // and leaves the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(base + "ok.mp3"));
        assertFalse(service.isCached(base + "ok.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(foregroundEnded());
    }

    @Test
    public void savesAndLoadsTheCacheFile() throws Exception {
        String url = base + "ok.mp3";
        service.enqueueDownload(url);
        await(() -> service.isAvailable(url));
        // Saving through an intent writes the cache file and broadcasts SAVED.
        controller.withIntent(new Intent(ACTION_SAVE_CACHE)).startCommand(0, 1);
        await(() -> count(BROADCAST_SAVED, null) == 1);

        // As after a restart: nothing registered, the file is read again
        controller.destroy();
        // Passing null drops the in-memory registration, so the next setCurrent reads the saved
        // file.
        AudioCacheService.registerCache(cacheFile, null);
        controller = Robolectric.buildService(AudioCacheService.class).create().bind();
        service = bind();
        // an entry gathered before the first file is chosen is kept
        service.setItemComplete(base + "before.mp3", true);
        service.setCurrent(cacheFile);
        await(() -> count(BROADCAST_LOADED, null) == 1);
        assertTrue(service.isAvailable(url));
        // Both the saved entry and the one set before loading are available after the load.
        assertTrue(service.isAvailable(base + "before.mp3"));

        // Loading a file that was never saved reports ERROR.
        controller.withIntent(new Intent(ACTION_LOAD_CACHE).putExtra(X + "FILENAME", "none.cache")).startCommand(0, 2);
        await(() -> count(BROADCAST_ERROR, null) == 1);
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        String url = base + "ok.mp3";
        service.enqueueDownload(url);
        // The current file changes while the download is still queued or running.
        service.setCurrent("Other.cache");
        await(() -> count(BROADCAST_DOWNLOADED, url) == 1 && foregroundEnded());
        // The finished download is not among Other.cache's entries.
        assertFalse(service.isCached(url));

        // Back to the first file, read again from disk: the download was written to the file that
        // was current when it was enqueued.
        AudioCacheService.registerCache(cacheFile, null);
        service.setCurrent(cacheFile);
        await(() -> count(BROADCAST_LOADED, null) == 1);
        assertTrue(service.isAvailable(url));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFile() throws Exception {
        // A cache file in the app's files directory, in the JSON shape the service reads: URL
        // mapped to path, size, complete and timestamp.
        File other = app.getFileStreamPath("Old.cache");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write("{\"http://old/a.mp3\":{\"path\":\"/a.mp3\",\"size\":1,\"complete\":true,\"timestamp\":1}}".getBytes());
        }
        // Merging loads the entries into the current cache and deletes the file.
        service.mergeAndDelete("Old.cache");
        await(() -> count(BROADCAST_LOADED, null) == 1 && !other.exists());
        assertTrue(service.isAvailable("http://old/a.mp3"));

        // With the file gone, a second merge starts no service.
        service.mergeAndDelete("Old.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
