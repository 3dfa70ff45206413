/*
 * Runs playlist work queued as intents on a background worker: it loads a playlist file with a
 * freshness check, expands the loaded playlist with track data from string-array resources, and
 * saves a playlist to a file. Each outcome is reported as a local broadcast, and each status
 * change is also written to SharedPreferences so that the static isLoading, isExpanding and
 * isSaving helpers can read it from other components. The static loadedPlaylist links the steps: a
 * successful load or expand replaces it, and EXPAND and SAVE read it, so EXPAND fails unless a
 * load or setLoadedPlaylist came first. A cancel request is handled in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker thread is still busy.
 */
package com.pritafen.chinesemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService class that can load, expand and save a playlist.
 */
public class Radio247831_PlaylistManager extends IntentService {

    // the "live" playlist (assuming there is only one)
    private static Playlist loadedPlaylist;
    // playlist loader
    private volatile Playlist.PlaylistLoader loader;
    // playlist expander
    private volatile Playlist.PlaylistExpander expander;
    // tracks whether loading/expanding was cancelled
    private volatile boolean cancelled;
    // most recent status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // local broadcaster
    private LocalBroadcastManager broadcaster;
    /**
     * action to load a stream's playlist.
     */
    public static final String ACTION_LOAD = "com.pritafen.chinesemusic.Radio247831.PlaylistManager.action.LOAD";
    /**
     * action to expand a stream's playlist.
     */
    public static final String ACTION_EXPAND = "com.pritafen.chinesemusic.Radio247831.PlaylistManager.action.EXPAND";
    /**
     * action to save a stream's playlist.
     */
    public static final String ACTION_SAVE = "com.pritafen.chinesemusic.Radio247831.PlaylistManager.action.SAVE";
    /**
     * action to cancel loading and expanding.
     */
    public static final String ACTION_CANCEL = "com.pritafen.chinesemusic.Radio247831.PlaylistManager.action.CANCEL";

    /**
     * action upon successful playlist loading.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.pritafen.chinesemusic.Radio247831.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * action upon successful playlist expanding.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.pritafen.chinesemusic.Radio247831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * action when playlist saved.
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.pritafen.chinesemusic.Radio247831.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * action when a playlist could not be loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.pritafen.chinesemusic.Radio247831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * action upon an error or a cancellation.
     */
    public static final String ACTION_ERROR = "com.pritafen.chinesemusic.Radio247831.PlaylistManager.broadcast.ERROR";

    /**
     * extra holding the current status.
     */
    public static final String STATUS = "com.pritafen.chinesemusic.PlaylistManager.extra.STATUS";
    /**
     * extra holding the id of the playlist.
     */
    public static final String PLAYLIST_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * extra holding the file name of the playlist.
     */
    public static final String FILENAME = "com.pritafen.chinesemusic.PlaylistManager.extra.FILENAME";
    /**
     * extra holding the resource id of the files for the playlist.
     */
    public static final String FILES_RES_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.FILES_RES_ID";
    /**
     * extra holding the resource id of the titles for the playlist.
     */
    public static final String TITLES_RES_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * extra holding the resource id of the descriptions for the playlist.
     */
    public static final String DESCRIPTIONS_RES_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * extra holding the resource id of the track types for the playlist.
     */
    public static final String TRACK_TYPES_RES_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * extra holding the maximum age of a loaded playlist.
     */
    public static final String MAX_AGE_MILLISECS = "com.pritafen.chinesemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * extra telling whether to save the playlist after expanding it.
     */
    public static final String SAVE_AFTER_EXPANDING = "com.pritafen.chinesemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * constructor class for the playlist manager.
     */
    public Radio247831_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio247831_PlaylistManager");
    }

    /**
     * Creates an intent for a playlist load action.
     *
     * @param context  context for the intent.
     * @param filename name of the playlist file.
     * @return intent configured for the requested action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that targets this service, so it is delivered to onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,  Radio247831_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // 0 disables the freshness check
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from a file and checks that it is not older than the given age.
     *
     * @param filename name of the playlist file.
     * @param maxAgeMillis maximum age of the playlist; 0 or less disables the check.
     * @return playlist object for the file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field, not a local, so that onStartCommand and onDestroy on the main
        // thread can mark it cancelled while load runs here.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before reading, so the age is measured from the start of the load.
            // For example, a start time of 100000 and a file timestamp of 40000 give an age of
            // 60000 ms, which passes a one-day limit of 86400000.
            long timeLoadStarted = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // unless the loader was cancelled or failed
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = timeLoadStarted - loader.timestamp;
                // negative age means file is from the future
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // A stale file returns null, so the caller broadcasts PLAYLIST_NOT_LOADED with
                    // STATUS set to STALE.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // notify the audio service
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file is not an error broadcast; the caller sends PLAYLIST_NOT_LOADED with
            // NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, giving UNKNOWN when none has been written yet.
     * The preferences name and the "STATUS" key must match the ones putStatus and setStatus use.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.pritafen.chinesemusic.Radio247831.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        // The common prefix of the action and broadcast strings; the extra names use a different
        // prefix.
        return "com.pritafen.chinesemusic.Radio247831.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Installs the playlist that a later EXPAND or SAVE intent will work on.
        Radio247831_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps an existing playlist for writing. onDestroy leaves it alone while
            // the status is SAVING, so a write in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // save to filename
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below. An IOException falls through to them.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory field feeds broadcastError and onDestroy, while the persisted copy serves
        // readStatus in other components.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String name, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        SharedPreferences prefs = getSharedPreferences("com.pritafen.chinesemusic.Radio247831.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so every caller sets the specific error or cancel status
        // before calling this.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current "global'' playlist.
     *
     * @return playlist object.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as saving, as well as SAVING itself.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast in this class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in a save is not cancelled, so a partly written file is not left behind. A
        // pending or running load is marked cancelled, and any expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoading reports true for the
                // whole attempt.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported as ERROR_LOADING without trying to read
                // anything.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if it returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast success/failure
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The global playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one for EXPAND and SAVE.
                            loadedPlaylist = playlist;
                            newIntent.putExtra(FILENAME, filename);
                            newIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the loader was cancelled.
                        newIntent.putExtra(STATUS, status.name());
                        newIntent.putExtra(FILENAME, filename);
                        broadcaster.sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the global playlist, not on a file named in the intent.
                Playlist playlist = loadedPlaylist, expandedPlaylist = null;
                String id = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    id = playlist.id;
                    // Each id names a string-array resource. The four arrays are read together
                    // below and passed in order to the expander.
                    int filesId = intent.getIntExtra(FILES_RES_ID, 0),  // file names
                            titlesId = intent.getIntExtra(TITLES_RES_ID, 0),
                            descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0),
                            trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(FILENAME);
                    // saveAfter needs the flag and a filename that is not empty. A missing
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion began stops here without touching
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a cancel from onStartCommand can reach
                            // it during expand. It copies the base URL, prefix, suffix and format,
                            // so the expanded tracks are built the same way as the loaded
                            // playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId),
                                        titles = resources.getStringArray(titlesId),
                                        descriptions = resources.getStringArray(descriptionsId),
                                        trackTypes = resources.getStringArray(trackTypesId);
                                expander.baseUrl = playlist.baseUrl;
                                expander.filePrefix = playlist.filePrefix;
                                expander.fileSuffix = playlist.fileSuffix;
                                expander.format = playlist.format;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel can land while it is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // broadcast success/failure
                        if (expandedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the global one, so a later SAVE writes
                            // the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            newIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                        if (saveAfter) {
                            // The final status becomes SAVED or ERROR_SAVING, which replaces
                            // EXPANDED.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here as well covers the read
                // of the intent extras.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                // A null global playlist, from no prior load or expand, ends in ERROR_SAVING and
                // an error broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // would only see the cancel after the current work ended. The volatile fields make these
        // writes visible to the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service; onDestroy then cancels any loader or expander still pending.
            stopSelf();
        }
        // The cancel intent is still queued as usual, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
