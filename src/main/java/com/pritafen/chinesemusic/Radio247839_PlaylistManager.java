/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves a playlist back to a file, handling queued intents one at
 * a time on its worker thread. Progress is kept in a status field and mirrored into a private
 * SharedPreferences file, so other components can poll it through the static readStatus helpers
 * without binding to the service. Results go out as local broadcasts, and each successfully loaded
 * or expanded playlist is stored in a static field and passed to AudioService. A cancel intent is
 * caught in onStartCommand on the main thread, so it can flag the loader or expander that the
 * worker is running.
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

public class Radio247839_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.pritafen.chinesemusic";
    private static final String CLASS_NAME = "PlaylistManager";
    /**
     * Action and broadcast names include ".Radio247839." but the extra keys below do not, so an
     * extra key looks like "com.pritafen.chinesemusic.PlaylistManager.extra.FILENAME".
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Radio247839." + CLASS_NAME + ".";
    /**
     * Drops the trailing dot, so the preference file is
     * "com.pritafen.chinesemusic.Radio247839.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.replaceAll("\\.$", "");
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions are package-visible so receivers in the app can register filters for them.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + "." + CLASS_NAME + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "." + CLASS_NAME + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE_NAME + "." + CLASS_NAME + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE_NAME + "." + CLASS_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE_NAME + "." + CLASS_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE_NAME + "." + CLASS_NAME + ".extra.SAVE_AFTER_EXPANDING";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it outlives any single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; it is only ever set to true, so it stays set for the life of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
     * their STATUS extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of each expand, load or save; volatile so onStartCommand and onDestroy
     * see the one the worker is using.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Radio247839_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio247839_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio247839_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillis is above 0, so a playlist of any age is accepted; the one-day default
        // applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Only the
     * stale, missing, unreadable and failed cases change the status; a cancelled loader leaves it
     * at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus tmpStatus = null;

            try {
                // Taken before load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    tmpStatus = PlaylistStatus.ERROR_LOADING;
                }

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, well
                    // under the one-day default, so the playlist is fresh; a timestamp after now
                    // gives a negative age, which is treated as stale.
                    long playlistAge = now - loader.timestamp;

                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        tmpStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.toPlaylist(this);
                        // FRESH is set and AudioService is told before onHandleIntent sends the
                        // loaded broadcast.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                tmpStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                tmpStatus = PlaylistStatus.ERROR_LOADING;
            }
            // tmpStatus stays null on a fresh load, where FRESH was already set, and when the
            // loader was cancelled.
            if (tmpStatus != null) {
                setStatus(tmpStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the value written by saveStatus under the key "STATUS"; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; success sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveFailed = true;

        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onStartCommand can flag this save's loader, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                saveFailed = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes both copies, so the worker's broadcasts and other components' readStatus calls agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current in-memory status, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than an instance field, so they work without
     * a running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus tmpStatus = readStatus(ctx);
        return tmpStatus == PlaylistStatus.LOADING || tmpStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus tmpStatus = readStatus(ctx);
        return tmpStatus == PlaylistStatus.SAVING || tmpStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, which needs it for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while a save is in progress; a pending or running load
        // is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because queued intents run one after another,
        // so a cancel queued behind the running work would arrive only after that work had
        // finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        long maxAgeMillis;

        if (intent != null) {
            final String action = intent.getAction();

            // Load playlist from file
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so pollers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // The expander checked here may be left over from an earlier expand in this same
                // instance.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Notify listeners that playlist was loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // Notify listeners that playlist was not loaded
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader was
                    // cancelled.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }

                return;
            }

            // Expand playlist with tracks from string array resources
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a later setCurrentPlaylist call cannot change the playlist this
                // expand is working on.
                Playlist existingPlaylist = currentPlaylist;

                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = existingPlaylist.id;
                // All four ids must be supplied; 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename and the flag true, this is true, and savePlaylist then
                // reports ERROR_SAVING because the filename is null.
                boolean saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                } else if (existingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander keeps the existing id and name; the metadata copied
                        // below carries the description, category, author and version into the
                        // expanded playlist.
                        expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Expand playlist
                            expander.description = existingPlaylist.description;
                            expander.category = existingPlaylist.category;
                            expander.author = existingPlaylist.author;
                            expander.version = existingPlaylist.version;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expanding, so a cancel that arrived during expand discards the
                // result and sends CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify listeners that playlist was expanded
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // The save runs after the expanded broadcast, moving the status from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            // Save playlist to file
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; a null current
                // playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // Cancelling is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand has already flagged the work and called stopSelf, so nothing is
                // left to do here.
                return;
            }
        }
    }
}
