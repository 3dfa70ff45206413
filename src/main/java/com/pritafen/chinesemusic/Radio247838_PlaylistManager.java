/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. A load reads a saved file through a PlaylistLoader and accepts it
 * only if it is recent enough. An expand builds a fuller playlist from four string-array resources
 * around the current playlist. A save writes a playlist to a file. The current playlist sits in a
 * static field that is set just before a loaded or expanded broadcast goes out. Each status change
 * is also written to SharedPreferences, so static helpers can read it from any context. A cancel
 * is seen in onStartCommand, so it can flag a job that is already running.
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

public class Radio247838_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.pritafen.chinesemusic.Radio247838.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pritafen.chinesemusic.Radio247838.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pritafen.chinesemusic.Radio247838.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pritafen.chinesemusic.Radio247838.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are suffixes; the broadcast methods prepend getPackagePrefix, so receivers
     * must register for the full string.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * EXTRA_FILENAME and EXTRA_STATUS are read from incoming intents and also written into
     * outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.pritafen.chinesemusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.chinesemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pritafen.chinesemusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.chinesemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "com.pritafen.chinesemusic.Radio247838.PlaylistManager";
    /**
     * 86,400,000 ms is 24 hours. It is the maximum age used only when a LOAD intent has no max-age
     * extra; createLoadIntent always sets 0 instead.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. broadcastError and broadcastLoadingFailure send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never reset here, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel them from the main thread.
     * savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    public Radio247838_PlaylistManager() {
        super("Radio247838_PlaylistManager");
    }
    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, loader is the one savePlaylist created, so it is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field and is read once, so a later
                // setCurrentPlaylist does not change which playlist is expanded.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // A missing extra gives resource id 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID,            0);
                int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID,           0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,   0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,      0);
                String filename     = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING. For example: filename null with the flag true leads
                // to the expand broadcast, then an ERROR_SAVING broadcast.
                boolean saveAfter   = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // This is checked before the expander exists, so no resources are read after a
                // CANCEL.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    playlist = null;
                    return;
                } else {
                    playlist = null;
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                expander.description = currentPlaylist.description;
                                expander.source      = currentPlaylist.source;
                                expander.category    = currentPlaylist.category;
                                expander.options     = currentPlaylist.options;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types.
                                playlist = expander.expand(
                                                resources.getStringArray(filesResId),
                                                resources.getStringArray(titlesResId),
                                                resources.getStringArray(descriptionsResId),
                                                resources.getStringArray(trackTypesResId)
                                ).build();
                            }
                        }
                    }
                }
                // Cancellation wins over a built result, because CANCEL can call expander.cancel()
                // while expand is still running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which also becomes current in
                    // broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // The save runs only after the expanded broadcast, and it sends its own SAVED
                    // or error broadcast.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist may be null; savePlaylist then sets ERROR_SAVING and sends
                // an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, since CANCEL may arrive while load or
                // toPlaylist is running.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // At this point the status is FRESH. broadcastPlaylistLoaded also makes this
                    // playlist the current one.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING if the loader was cancelled.
                    broadcastLoadingFailure(filename);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every startService call, before super queues the intent. A
     * CANCEL can therefore flag the loader or expander of the job now running instead of waiting
     * behind it. super still queues the CANCEL, and onHandleIntent ignores it. stopSelf leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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

    /**
     * Returns the playlist only when it was loaded and is within maxAge, and sets FRESH in that
     * case. Otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND. If the loader
     * was cancelled, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began, not from when
                // it finished.
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: a timestamp 25 hours before the start gives 90,000,000 ms, which is
                // above 86,400,000, so the result is STALE. A timestamp after the start gives a
                // negative age, which is rejected whenever maxAge is positive.
                long playlistAge = loadStartTime - loader.timestamp;
                // A positive maxAge rejects playlists older than it (or dated in the future).
                if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename and a null playlist are reported the same way. The broadcast
        // carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before loader is replaced, so an onDestroy during the write sees SAVING and leaves
        // this loader alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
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

    /**
     * Updates both the field, which broadcasts send, and the stored value, which the static
     * helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        if (preferenceEditor == null) {
            return;
        }
        preferenceEditor.putString(key, status.name());
        // commit writes synchronously, so the status can be read through getStatus as soon as
        // setStatus returns. Blocking here is acceptable on the worker thread.
        preferenceEditor.commit();
    }

    /**
     * For example, the error action becomes this prefix followed by "broadcast.ERROR".
     */
    public static String getPackagePrefix() {
        return "com.pritafen.chinesemusic.Radio247838.PlaylistManager.";
    }

    /**
     * The status sent tells receivers why the load failed.
     */
    private void broadcastLoadingFailure(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist sees this playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Makes the expanded playlist current, replacing the one it was built from.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }


    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio247838_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        {
            return (getStatus(context) == PlaylistStatus.EXPANDING);
        }
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, because an expand may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
