/*
 * The app's real activities are driven under Robolectric with the test standing in for the host.
 * host() repeatedly starts any service the app asked for, replacing a service's controller once it
 * has stopped itself, and idles the main looper until a condition holds or about 10 s pass.
 * AudioCacheService is created by the test and handed to bindService; close() destroys it with the
 * section unless the app also started it. A static HttpServer on a thread pool serves the tracks,
 * the slow one blocking on release so a download can be cancelled, while ShadowMediaPlayer gets a
 * fake duration for each other URL. Tests save a playlist with PlaylistLoader before opening a
 * section, so it loads from that file.
 */
package com.pritafen.chinesemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The screens through the real activities: the test plays the host's part, running the services
 * the app starts or binds and the main looper. A server on 127.0.0.1 serves a track with an ID3v2
 * tag, one without, and an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ScreensTest {

    private static HttpServer server;
    /**
     * Full URLs, set in startServer once the server's port is known.
     */
    private static String tagged, plain, missing, slow;
    /** The slow track's body waits for this, so its download can be cancelled */
    private static final CountDownLatch release = new CountDownLatch(1);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name; host() replaces an entry when its service has stopped
     * itself.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Grows with every startCommand, so each start carries a new id as it does on a device.
     */
    private int startId;
    /**
     * Set once the app starts the cache service with an action, not just binds it; close() then
     * keeps that instance.
     */
    private boolean cacheStarted;
    /**
     * The section now open; open() closes it before building the next, and close() relies on it
     * not being null.
     */
    private ActivityController<?> opened;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] tag = id3("TIT2", "Tagged Title", "TPE1", "Tag Artist", "TALB", "Tag Album", "TCON", "Tag Genre");
        serve("/tagged.mp3", 200, tag);
        // A body that does not begin with an ID3 header.
        serve("/plain.mp3", 200, new byte[] {(byte) 0xFF, (byte) 0xFB, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // The tests look for "404" in the error text this response produces.
        serve("/missing.mp3", 404, "gone".getBytes(StandardCharsets.UTF_8));
        // Sends 1024 bytes with length 0, that is chunked with no end, then holds the body open
        // until release fires or 20 s pass, so the download stays in progress.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The slow handler blocks; with a pool the other tracks are still served, since the
        // default executor runs every handler on the server's one dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        tagged = base + "/tagged.mp3";
        plain = base + "/plain.mp3";
        missing = base + "/missing.mp3";
        slow = base + "/slow.mp3";
    }

    @AfterClass
    public static void stopServer() {
        // The latch is counted down first so the blocked slow handler returns before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private static void serve(String path, int status, byte[] body) {
        server.createContext(path, exchange -> {
            // The exact length lets the client see the end of the body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** An ID3v2.3 tag of ISO-8859-1 text frames (id, text, id, text ...), then a little audio. */
    private static byte[] id3(String... frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each frame header is the id, a plain 4-byte big-endian size and two zero flag bytes; the
        // seven bytes written after the id also hold the encoding byte 0.
        for (int i = 0; i < frames.length; i += 2) {
            byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            // The +1 counts the encoding byte: "Tagged Title" has 12 bytes, giving size 13,
            // written as 00 00 00 0D.
            int size = text.length + 1;
            body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
            body.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
            body.write(text);
        }
        int size = body.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // The tag's size is syncsafe, 7 bits per byte: a body of 200 bytes is written as 0, 0, 1,
        // 72, since 1 * 128 + 72 = 200.
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F),
                (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        body.writeTo(tag);
        // These bytes lie outside the declared tag size, so a parser that respects the size never
        // reads them as frames.
        tag.write(new byte[64]);
        return tag.toByteArray();
    }

    @Before
    public void setUp() {
        int duration = 500000;
        // Each URL gets 100000 more than the last: missing 600000, plain 700000, tagged 800000,
        // the value tapPlaysAndPlayerPausesResumesStops expects.
        for (String url : new String[] {missing, plain, tagged}) {
            duration += 100000;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
        newCacheService();
    }

    /** bindService hands the activity the binder of the service the test runs */
    private void newCacheService() {
        // Only onCreate runs here; its onBind result is registered so that bindService hands the
        // activity this instance's binder.
        ServiceController<?> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent(app, AudioCacheService.class)));
    }

    /**
     * Runs the started services (a new instance once one has stopped itself) and the main looper
     * until done (or 10 s).
     */
    private void host(BooleanSupplier done) throws Exception {
        // Round 0 always runs, so host(() -> true) means one round; 500 rounds of 10 ms looper
        // time plus a 10 ms sleep give the 10 s limit.
        for (int round = 0; round == 0 || round < 500 && !done.getAsBoolean(); round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioCacheService.class.getName())) {
                    // bindService also records an intent, with no action; skipping it keeps the
                    // bound instance from being started.
                    if (intent.getAction() == null) {
                        continue; // recorded by bindService: the test runs that service itself
                    }
                    cacheStarted = true;
                }
                ServiceController<?> controller = services.get(name);
                // A service that called stopSelf is destroyed, and the next start creates a new
                // instance, as Android does.
                if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    controller = null;
                }
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                } else {
                    // A running service gets the new intent and another start command, keeping its
                    // state.
                    controller.withIntent(intent);
                }
                controller.startCommand(0, ++startId);
            }
            // idleFor advances the looper clock and runs posts due within 10 ms; the sleep gives
            // the server and the app's worker threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int position) {
        // Null until the list has laid out that position, which is what open() waits for.
        RecyclerView.ViewHolder holder = list(activity, R.id.tracks).findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /** Closes the open section; as on Android, a cache service that was only bound goes with it. */
    private void close() {
        // Runs the activity's pause, stop and destroy callbacks in order, as when the user leaves
        // the section.
        opened.pause().stop().destroy();
        opened = null;
        if (!cacheStarted) {
            services.remove(AudioCacheService.class.getName()).destroy();
            newCacheService();
        }
    }

    /** Opens the section in place of the one open before, and waits until its first track shows. */
    private PlaylistActivity open(Class<?> section) throws Exception {
        if (opened != null) {
            close();
        }
        // setup() takes the activity through create, start, resume and visible, so its list is
        // laid out and it binds the cache service.
        opened = Robolectric.buildActivity(section.asSubclass(Activity.class)).setup();
        PlaylistActivity activity = (PlaylistActivity) opened.get();
        host(() -> row(activity, 0) != null);
        return activity;
    }

    private void save(String section, String... urls) throws Exception {
        Playlist playlist = new Playlist(section, section);
        for (String url : urls) {
            // The title is "Saved " plus the last path segment, e.g. "Saved plain.mp3".
            playlist.items.add(new AudioItem(url, "Saved " + url.substring(url.lastIndexOf('/') + 1), "About " + url, "mp3"));
        }
        new Playlist.PlaylistLoader(playlist).save(app, section + ".playlist");
    }

    @Test
    public void launcherListsTheSectionsAndOpensOne() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView sections = list(launcher, R.id.sections);
        host(() -> sections.getChildCount() > 0);
        // Twelve sections, and the first row is labelled "Radio 1".
        assertEquals(12, sections.getAdapter().getItemCount());
        assertEquals("Radio 1", ((TextView) sections.getChildAt(0)).getText().toString());
        // Position 11 is the last section, Audio452159.
        sections.findViewHolderForAdapterPosition(11).itemView.performClick();
        assertEquals(Audio452159.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** Every section: without a saved file, tracks come from its arrays and get saved; with one, from it. */
    @Test
    public void sectionsShowTracksFromArraysThenFromSavedFile() throws Exception {
        for (Class<?> section : MainActivity.SECTIONS) {
            String name = section.getSimpleName();
            File file = app.getFileStreamPath(name + ".playlist");
            PlaylistActivity activity = open(section);
            // Entry 1 of getTrackArrays() holds the titles, whose first entry must be row 0's
            // title.
            String[] titles = app.getResources().getStringArray(activity.getTrackArrays()[1]);
            assertEquals(name, titles[0], text(row(activity, 0), R.id.title));
            assertEquals(name, titles.length, list(activity, R.id.tracks).getAdapter().getItemCount());
            // A section loaded from its arrays writes its file, which the second open then finds.
            host(file::exists);

            // Overwrites that file with a single plain track, so the reopened section must show 1
            // row with its saved title.
            save(name, plain);
            activity = open(section);
            assertEquals(name, "Saved plain.mp3", text(row(activity, 0), R.id.title));
            assertEquals(name, 1, list(activity, R.id.tracks).getAdapter().getItemCount());
        }
    }

    /** Taps a track of the section and waits until the fetch of its info has removed dialog 3. */
    private void tap(PlaylistActivity activity, int position) throws Exception {
        row(activity, position).performClick();
        // The loading dialog shows as soon as the row is clicked, before any fetch completes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host(() -> shadowOf(activity).getDialogById(PlaylistActivity.DIALOG_LOADING) == null);
    }

    /** Radio 1 has no track-info helpers: a tap opens the player at once with the item's own text. */
    @Test
    public void tapPlaysAndPlayerPausesResumesStops() throws Exception {
        save("Radio247831", plain, tagged);
        PlaylistActivity activity = open(Radio247831.class);
        // Row 1 is the tagged track, whose fake duration is 800000.
        row(activity, 1).performClick();
        host(AudioService::isPlaying);
        assertEquals(800000, AudioService.getDuration());
        assertEquals("Saved tagged.mp3", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());

        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        // Without helpers the info is the item's title, a newline, then its description.
        assertEquals("Saved tagged.mp3\nAbout " + tagged,
                ((TextView) player.findViewById(R.id.track_info)).getText().toString());
        TextView pausePlay = player.findViewById(R.id.pause_play);
        pausePlay.performClick();
        host(() -> !AudioService.isPlaying());
        assertEquals("Play", pausePlay.getText().toString());
        pausePlay.performClick();
        host(AudioService::isPlaying);
        assertEquals("Pause", pausePlay.getText().toString());
        player.findViewById(R.id.stop).performClick();
        // After stop the service reports duration 0, and the player dialog is closed with it.
        host(() -> AudioService.getDuration() == 0);
        assertFalse(player.isShowing());
    }

    /** Every section with track-info helpers: tags (data listener), no tags (no-tags runnable), fetch error (error runnable). */
    @Test
    public void trackInfoPathsInEverySectionWithHelpers() throws Exception {
        for (Class<?> section : MainActivity.SECTIONS) {
            if (section == Radio247831.class) {
                continue;
            }
            String name = section.getSimpleName();
            // Positions 0, 1 and 2 are tagged, plain and missing, in that order.
            save(name, tagged, plain, missing);
            PlaylistActivity activity = open(section);

            tap(activity, 0);
            Dialog player = ShadowDialog.getLatestDialog();
            String info = ((TextView) player.findViewById(R.id.track_info)).getText().toString();
            assertTrue(name + ": " + info, player.isShowing() && info.contains("Tag Artist"));
            // The same dialog object is read after the next tap, so the activity must show its
            // player dialog again rather than a new one.
            activity.dismissDialog(PlaylistActivity.DIALOG_PLAYER);

            tap(activity, 1);
            info = ((TextView) player.findViewById(R.id.track_info)).getText().toString();
            assertTrue(name + ": " + info, player.isShowing() && info.contains("plain.mp3") && !info.contains("Tag"));
            activity.dismissDialog(PlaylistActivity.DIALOG_PLAYER);

            // Cleared so the latest toast can only come from the failing tap below.
            ShadowToast.reset();
            tap(activity, 2);
            // The failed fetch shows a toast instead of opening the player.
            assertFalse(name, player.isShowing());
            assertEquals(name, app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertTrue(name, recordsError(activity));
        }
    }

    /** @return true when one of the section's own fields holds the fetch's HTTP 404 message */
    private static boolean recordsError(PlaylistActivity activity) throws IllegalAccessException {
        // Only fields the section class itself declares are read, not those of PlaylistActivity.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (String.valueOf(field.get(activity)).contains("404")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void audioSectionDownloadsCancelsDeletesAndPlaysCachedFile() throws Exception {
        // Rows 0, 1 and 2 are tagged, slow and missing.
        save("Audio452159", tagged, slow, missing);
        PlaylistActivity activity = open(Audio452159.class);
        // Set through the binder registered in newCacheService.
        assertNotNull(activity.cacheService);

        row(activity, 0).findViewById(R.id.download).performClick();
        host(() -> "DOWNLOADED".equals(text(row(activity, 0), R.id.cache_state)));
        // One more round so any start the finished download queued is run before the tap.
        host(() -> true);
        row(activity, 0).performClick();
        // peek leaves the play request queued, so the next host() call still starts AudioService
        // with it.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        // A downloaded track plays from the local file the intent names.
        assertTrue(new File(play.getStringExtra(AudioService.EXTRA_PATH)).exists());
        host(() -> shadowOf(activity).getDialogById(PlaylistActivity.DIALOG_LOADING) == null);

        row(activity, 0).findViewById(R.id.delete_download).performClick();
        host(() -> "READY".equals(text(row(activity, 0), R.id.cache_state)));

        row(activity, 1).findViewById(R.id.download).performClick();
        host(() -> "DOWNLOADING".equals(text(row(activity, 1), R.id.cache_state)));
        row(activity, 1).findViewById(R.id.cancel_download).performClick();
        // One round delivers the cancel while the slow body is still held open.
        host(() -> true);
        // Lets the blocked read return, so the download sees the cancel; the latch is never reset,
        // so slow blocks only until this point.
        release.countDown();
        host(() -> "CANCELLED".equals(text(row(activity, 1), R.id.cache_state)));

        ShadowToast.reset();
        row(activity, 2).findViewById(R.id.download).performClick();
        host(() -> "ERROR".equals(text(row(activity, 2), R.id.cache_state)));
        // The toast may arrive a round after the state changes.
        host(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void downloadStartedBeforeClosingIsShownOnReopening() throws Exception {
        save("Audio452152", tagged);
        PlaylistActivity activity = open(Audio452152.class);
        // Kept so the download can be checked after the section that bound it is gone.
        AudioCacheService cache = activity.cacheService;
        row(activity, 0).findViewById(R.id.download).performClick();
        // The section closes before host runs the download's start, so the download request must
        // outlive the close.
        close();
        host(() -> cache.isAvailable(tagged));
        host(() -> true);

        PlaylistActivity reopened = open(Audio452152.class);
        // The reopened section must learn of the download finished while it was closed.
        host(() -> "DOWNLOADED".equals(text(row(reopened, 0), R.id.cache_state)));
    }
}
