/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling one
 * queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent sends
 * LOAD intents to loadPlaylist, runs expansion inline, and sends SAVE intents to savePlaylist.
 * Every step records a PlaylistStatus in a volatile field and also in private shared preferences,
 * so the static isLoading-style helpers can read progress from any context. The loaded or expanded
 * playlist sits in a static field that EXPAND and SAVE read, so those intents only work after a
 * successful load or expand. Cancel intents are acted on in onStartCommand on the main thread,
 * because onHandleIntent would only reach them after the running job finishes.
 */
package com.pritafen.chinesemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio247837_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.pritafen.chinesemusic.Radio247837.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pritafen.chinesemusic.PlaylistManager.";
    private static final String PREFS_NAME = "com.pritafen.chinesemusic.Radio247837.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Extra keys use EXTRA_PREFIX rather than PREFIX, so they never collide with the action and
     * broadcast names below.
     */
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";

    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String LOAD_ACTION = PREFIX + "action.LOAD";
    public static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    public static final String SAVE_ACTION = PREFIX + "action.SAVE";
    public static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

    public static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";

    /**
     * Static, so it survives between service instances; the broadcast helpers and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives, every later LOAD or EXPAND in this same
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    static Intent loadIntent(Context context, String filename) {
        Intent i = new Intent(LOAD_ACTION, null, context, Radio247837_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 makes loadPlaylist accept the saved file however old it is.
        i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return i;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // Falls back to UNKNOWN when nothing is stored; valueOf throws if the stored text is
            // not a constant name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus already
                // sees the new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as both loading and saving, because an expansion can end in a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio247837_PlaylistManager() {
        super("Radio247837_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach a loader
        // or expander while the worker is still busy. The cancel intent is still queued by
        // super.onStartCommand, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A destroy during a save leaves the loader alone; any pending or running expander is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio247837_PlaylistManager.LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio247837_PlaylistManager.FILENAME_EXTRA);
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if (filename != null && !filename.equals("")) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as ERROR_ACTION with CANCELLED_LOADING, even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Status here was set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                        // and travels in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio247837_PlaylistManager.EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Radio247837_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistID = currentPlaylist.id;
                // Callers must supply all four resource IDs; a missing one defaults to 0, which is
                // not a valid resource ID for getStringArray.
                final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                Playlist expandedPlaylist = null;
                // Checked before building an expander, so a cancel that arrived earlier skips the
                // resource reads.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            final String[] files = r.getStringArray(filesResID);
                            final String[] titles = r.getStringArray(titlesResID);
                            final String[] descriptions = r.getStringArray(descriptionsResID);
                            final String[] trackTypes = r.getStringArray(trackTypesResID);
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.creator = currentPlaylist.creator;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            // The four arrays are passed side by side, and the expander copies its
                            // metadata from the current playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a built result, as in the load path.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPlaylist != null) {
                    // Order: AudioService is told first, then the broadcast replaces the current
                    // playlist, then the optional save moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (Radio247837_PlaylistManager.SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Radio247837_PlaylistManager.FILENAME_EXTRA);
                // Saves whatever the static field holds; if no playlist was loaded or expanded,
                // the result is ERROR_SAVING.
                savePlaylist(Radio247837_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (Radio247837_PlaylistManager.CANCEL_ACTION.equals(action)) {
                //Do nothing. Handled in onStartCommand.
            }
        }
    }

    /**
     * errorStatus stays UNKNOWN on success, so the finally block only overwrites the FRESH or
     * STALE status when a failure was seen.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
                // A cancelled load sets no status here, so it stays LOADING until onHandleIntent
                // sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = now - loader.timestamp;
                    // Example: with maxAge 86400000, a timestamp 1000 ms before now gives fileAge
                    // 1000, which is accepted as FRESH. A timestamp in the future gives a negative
                    // age, which is STALE. A maxAge of 0 or less accepts any age.
                    if (maxAgeMillisecs <= 0 || fileAge >= 0 && fileAge <= maxAgeMillisecs) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or
                // NOT_FOUND would never be reported.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
                if (errorStatus != PlaylistStatus.UNKNOWN) {
                    setStatus(errorStatus);
                }
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so a cancel during a save reaches this loader through
        // onStartCommand.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; the broadcast helpers read the field, so
     * status must be set before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting the current playlist here means EXPAND and SAVE only see a loaded playlist
            // once this broadcast has been built.
            setCurrentPlaylist(p);
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, p.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p);
            intent.putExtra(PLAYLIST_ID_EXTRA, p.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status name to tell STALE from NOT_FOUND or ERROR_LOADING.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist ID extras are added only when non-null, so receivers must handle
     * either being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }
}
