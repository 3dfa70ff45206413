/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps a single static current Playlist shared with the rest of the app. onHandleIntent picks
 * a branch by action. Load runs a PlaylistLoader and checks its timestamp against a maximum age.
 * Expand builds a new playlist from resource string arrays on top of the current one. Save writes
 * a playlist through a loader. Each status change is committed to private SharedPreferences so
 * static helpers such as isLoading can read progress from other components, and results go out as
 * local broadcasts. Cancel requests are acted on in onStartCommand on the main thread by flagging
 * the volatile loader, expander and cancelled fields that the worker checks.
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

public class Radio247835_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix returns it so
     * receivers can match on it.
     */
    private final static String PLAYLIST_MANAGER_ACTIONS_PREFIX = "com.pritafen.chinesemusic.Radio247835.PlaylistManager.";

    private final static String INTENT_EXTRA_PREFIX = "com.pritafen.chinesemusic.PlaylistManager.extra.";

    /**
     * This preferences file holds one key, STATUS, whose value is the name of the latest
     * PlaylistStatus set by setStatus.
     */
    private final static String SHARED_PREFS_FILENAME = "com.pritafen.chinesemusic.Radio247835.PlaylistManager";

    private final static String SHARED_PREFS_KEY_STATUS = "STATUS";

    public final static String ACTION_LOAD = PLAYLIST_MANAGER_ACTIONS_PREFIX + "action.LOAD";
    private final static String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    /**
     * A missing extra means a maximum age of one day, while zero or a negative value turns the
     * staleness check in loadPlaylist off.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public final static String ACTION_EXPAND = PLAYLIST_MANAGER_ACTIONS_PREFIX + "action.EXPAND";
    /**
     * Each of these four extras is the resource id of a string array read during expand; a missing
     * extra reads as 0.
     */
    public final static String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * The flag only takes effect when the filename extra is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public final static String ACTION_SAVE = PLAYLIST_MANAGER_ACTIONS_PREFIX + "action.SAVE";

    /**
     * Intents with this action are handled in onStartCommand before they reach the worker queue.
     */
    private final static String ACTION_CANCEL = PLAYLIST_MANAGER_ACTIONS_PREFIX + "action.CANCEL";

    private final static String BROADCAST_ACTIONS_PREFIX = PLAYLIST_MANAGER_ACTIONS_PREFIX + "broadcast.";

    private final static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_SAVED";

    private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_NOT_LOADED";

    private final static String BROADCAST_ACTION_ERROR = BROADCAST_ACTIONS_PREFIX + "ERROR";
    private final static String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand, so later load and expand requests handled by the
     * same instance bail out as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, from either a load or a save, so onStartCommand and onDestroy
     * can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and static callers can read it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Radio247835_PlaylistManager() {
        super("Radio247835_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTIONS_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it parses the stored enum
     * name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final SharedPreferences sp;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        sp = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SHARED_PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current Playlist.
     */
    static void setCurrentPlaylist(final Playlist in_currentPlaylist) {
        currentPlaylist = in_currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * helpers return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every branch of onHandleIntent may
        // broadcast through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio247835_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Load the playlist even if it is stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // With a null or empty filename no loader is created; the error broadcast carries
                // ERROR_LOADING and, for an empty name, the empty filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Bail if we've been cancelled
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Send broadcast to clients to let them know that the Playlist has been loaded, and that it is
                        // now the current Playlist.
                        Radio247835_PlaylistManager.setCurrentPlaylist(playlist);
                        this.broadcaster.sendBroadcast(new Intent()
                                .setAction(BROADCAST_ACTION_PLAYLIST_LOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_FILENAME, filename)
                                .putExtra(EXTRA_PLAYLIST_ID, playlist.id)
                        );
                    } else {
                        // The status extra carries what loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so clients can tell why nothing was loaded.
                        this.broadcaster.sendBroadcast(new Intent()
                                .setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_STATUS, status.name())
                                .putExtra(EXTRA_FILENAME, filename)
                        );
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist previousPlaylist = currentPlaylist;
                // Expanding needs an existing playlist; without one the request ends with
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                if (previousPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String previousPlaylistId = previousPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The cancelled flag is checked before any resource arrays are read, so a
                // cancelled instance does no expand work.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, previousPlaylist.id);
                    return;
                } else if (previousPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Create new PlaylistExpander, which will do the actual Playlist expanding
                        this.expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
                        if (this.expander != null) {
                            // Get the String arrays for the files and their metadata
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Expand the previous playlist, copying the configuration from it
                            this.expander.description = previousPlaylist.description;
                            this.expander.albumIcon = previousPlaylist.albumIcon;
                            this.expander.artist = previousPlaylist.artist;
                            this.expander.album = previousPlaylist.album;
                            expandedPlaylist = this.expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Bail if we've been cancelled
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, previousPlaylistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the current playlist is replaced and the
                    // expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Make the expanded playlist current and send BROADCAST_ACTION_PLAYLIST_EXPANDED
                    if (expandedPlaylist != null) {
                        Radio247835_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        this.broadcaster.sendBroadcast(new Intent()
                                .setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id)
                        );
                    }

                    // savePlaylist replaces this.loader with one wrapping the expanded playlist,
                    // so the status moves from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // Save the new Playlist to filename; savePlaylist() sets the state and sends the
                        // BROADCAST_ACTION_PLAYLIST_SAVED broadcast
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // A null result from build leaves the previous playlist current and reports
                    // its id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, previousPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if there is none, or the filename is null or
                // empty, savePlaylist ends with ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int in_flags, final int in_startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation requested, so set the cancelled flag, mark the loader as cancelled and cancel
                // the expander
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Then stop the IntentService
                this.stopSelf();
            }
        }
        // Cancel intents are still passed on and queued; when the worker reaches one,
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, in_flags, in_startId);
    }

    @Override
    public void onDestroy() {
        // Mark an unfinished load as cancelled, unless we are saving
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the field and the persisted copy together so the static status readers in other
     * components match this instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.writeStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp;
        // commit writes synchronously, so the new status is on disk before the caller goes on to
        // broadcast.
        sp = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long in_maxAgeMilliseconds) {
        Playlist newPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading. For example, with the default one-day maximum
                // age and a timestamp one hour earlier, the age is 3,600,000 ms, below 86,400,000,
                // so the data counts as FRESH.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A failed loader yields a null playlist with ERROR_LOADING; a cancelled one
                // yields null and leaves the status for the caller to set.
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long loaderAge = now - this.loader.timestamp;
                    // A negative age, meaning the timestamp lies after the request time, counts as
                    // stale just like one older than the limit.
                    if ((in_maxAgeMilliseconds > 0) && ((loaderAge < 0) || (loaderAge > in_maxAgeMilliseconds))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (final FileNotFoundException fnfex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioex) {
                ioex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        boolean saved = false;
        // Any case that skips the save, or a save that throws, leaves saved false and ends in
        // ERROR_SAVING plus an error broadcast with the filename.
        if ((playlistToSave != null) && (filename != null && !"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if (this.loader == null) {
                return;
            } else {
                try {
                    this.loader.save(this, filename);
                    saved = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    // Sent only after the status is committed as SAVED, so a receiver that calls
                    // readStatus sees the final state.
                    this.broadcastPlaylistSaved(filename);
                } catch (final IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        this.broadcaster.sendBroadcast(new Intent()
                .setAction(BROADCAST_ACTION_PLAYLIST_SAVED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
        );
    }

    /**
     * The status extra is always the current field value; filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(final String filename, final String in_playlistId) {
        final Intent broadcastIntent = new Intent()
                .setAction(BROADCAST_ACTION_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (in_playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, in_playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
