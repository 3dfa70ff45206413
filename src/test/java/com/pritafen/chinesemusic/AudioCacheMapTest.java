/*
 * Robolectric tests for AudioCacheMap eviction and for FileDownloader cancel matching. The
 * eviction test completes three 600 KB items with timestamps. Through callbacks that log into one
 * list, it checks that the oldest item is set to READY and that its undeletable folder is reported
 * as a failed delete. The cancel test starts a FileDownloader, sends cancels and downloads through
 * the same controller, and records broadcasts with a local receiver. Downloads point at a local
 * port that refuses connections, so any download that is not cancelled ends in ERROR.
 */
package com.pritafen.chinesemusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pritafen.chinesemusic.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The rules the audio cache rests on: eviction, and which download a cancel matches.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Prefix of intent extra keys such as FROM_URI and TIMESTAMP.
     */
    static final String X = "com.pritafen.chinesemusic.extra.";
    /**
     * Prefix of FileDownloader actions and broadcasts.
     */
    static final String FD = "com.pritafen.chinesemusic.FileDownloader.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each received broadcast, stored as the last segment of its action followed by its FROM_URI
     * extra, for example CANCELLED and the URL.
     */
    final List<String> seen = new ArrayList<>();
    final List<ServiceController<?>> controllers = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The greedy pattern strips everything up to the last dot, and only from the action.
            seen.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(X + "FROM_URI"));
        }
    };

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without the default category in the filter, broadcasts whose intents carry it would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Before
    public void setUp() throws Exception {
        // Resets the shared LocalBroadcastManager so receivers from earlier tests do not get this
        // test's broadcasts.
        AudioCacheServiceTest.fresh();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every FileDownloader built here so none keeps running into the next test.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), and idles the main looper each time so
     * posted work and broadcasts run. It returns without failing on timeout and leaves the
     * assertions that follow to catch that.
     */
    void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each item counts 600 KB once complete; the third completion passes the 1 MB limit. */
    void completeAt(AudioCacheMap map, String ref, String path, long timestamp) {
        // Size and timestamp are written only after setItemComplete, so a completing item's own
        // 600 KB is not yet counted. At the second call the total is 600 KB; at the third it is
        // 600 + 600 = 1200 KB, over 1024 KB.
        map.setItemFile(ref, path);
        map.setItemStatus(ref, CacheState.DOWNLOADED);
        map.setItemComplete(ref, true);
        map.getItem(ref).size = 600 * 1024;
        map.getItem(ref).timestamp = timestamp;
    }

    @Test
    public void evictsTheOldestAndReportsFilesThatCannotBeDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The delete callback and the status callback log into the same list, so the final
        // assertion also checks their relative order.
        AudioCacheMap map = new AudioCacheMap(1, (ref, path, success) -> deleted.add(ref + " " + success));
        map.statusCallback = (ref, status) -> deleted.add(ref + " " + status);
        File folder = new File(app.getFilesDir(), "full");
        // The folder holds a file, so deleting it as the evicted item's path fails and the
        // callback reports false.
        assertTrue(new File(folder, "x").mkdirs());

        completeAt(map, "newer", "/none/a.mp3", 2000);
        completeAt(map, "older", folder.getPath(), 1000);
        // Drops the entries from the first two completions so only the eviction round is checked.
        deleted.clear();
        completeAt(map, "newest", "/none/c.mp3", 3000);
        // Deletion is reported asynchronously, so the test waits for all three entries.
        idleUntil(() -> deleted.size() == 3);

        // The oldest item (timestamp 1000) stays in the map but is no longer available; the two
        // newer ones are kept.
        assertFalse(map.isAvailable("older"));
        assertTrue(map.isCached("older"));
        assertTrue(map.isAvailable("newer") && map.isAvailable("newest"));
        // A non-empty folder cannot be deleted
        assertEquals("[newest DOWNLOADED, older READY, older false]", deleted.toString());
    }

    @Test
    public void cancelMatchesItsUrlAndANotOlderTimestampWhenTheDownloadsTurnComes() throws Exception {
        // Only the downloader's cancel and error broadcasts are recorded.
        listen(FD + "broadcast.CANCELLED", FD + "broadcast.ERROR");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        controllers.add(controller);
        // Three cancels that must not match the later a.mp3 download at timestamp 1000: the same
        // URL with the older timestamp 999, another URL, and an empty URL.
        Object[][] cancels = {{"http://127.0.0.1:1/a.mp3", 999L}, {"http://127.0.0.1:1/b.mp3", 1000L}, {"", 1000L}};
        for (Object[] cancel : cancels) {
            controller.withIntent(new Intent(FD + "action.CANCEL").putExtra(X + "FROM_URI", (String) cancel[0])
                    .putExtra(X + "TIMESTAMP", (Long) cancel[1])).startCommand(0, 1);
        }
        // A refused port fails the download that is not skipped
        Intent download = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", "http://127.0.0.1:1/a.mp3")
                .putExtra(X + "TO_PATH", new File(app.getFilesDir(), "a.mp3").getPath()).putExtra(X + "TIMESTAMP", 1000L);
        // Sent after the cancels, so it starts only when its turn comes; none of them applies, so
        // it fails and reports ERROR.
        controller.withIntent(download).startCommand(0, 2);
        // Waiting for that ERROR ensures the next cancel cannot affect this first download.
        idleUntil(() -> !seen.isEmpty());
        // Same URL and an equal timestamp, queued before the repeat download, so that download is
        // reported CANCELLED.
        controller.withIntent(new Intent(FD + "action.CANCEL").putExtra(X + "FROM_URI", "http://127.0.0.1:1/a.mp3")
                .putExtra(X + "TIMESTAMP", 1000L)).startCommand(0, 3);
        controller.withIntent(download).startCommand(0, 4);
        // Same timestamp but another URL: no cancel matches, so c.mp3 fails with ERROR.
        controller.withIntent(new Intent(download).putExtra(X + "FROM_URI", "http://127.0.0.1:1/c.mp3")).startCommand(0, 5);
        idleUntil(() -> seen.size() == 3);
        assertEquals("[ERROR http://127.0.0.1:1/a.mp3, CANCELLED http://127.0.0.1:1/a.mp3, ERROR http://127.0.0.1:1/c.mp3]",
                seen.toString());
    }
}
