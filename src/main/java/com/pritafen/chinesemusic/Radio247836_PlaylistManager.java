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

/**
 * <p />
 * This class in an IntentService that manages playlists, which is
 * to say that it loads them, saves them, and applies the expansion
 * algorithm to them.
 */
public class Radio247836_PlaylistManager extends IntentService {
    /**
     * This field holds the current playlist that is loaded in memory
     * and being played, or null if none.
     */
    static private Playlist currentPlaylist = null;

    /** Broadcast manager based on the android.support.v4 package */
    private LocalBroadcastManager broadcastManager = null;

    /** Current status of this playlist manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** PlaylistLoader used for playlist load and save operations */
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    /** Playlist expander used to expand the current playlist */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /** Flag indicating whether we were cancelled */
    private volatile boolean cancelled = false;

    /**
     * Default constructor that defines the name of the worker thread.
     */
    public Radio247836_PlaylistManager() {
        // IntentService hands every queued intent, one at a time, to a single worker thread with
        // this name. So a long expand delays any later LOAD or SAVE until it returns.
        super("Radio247836_PlaylistManager");
    }

    // Functions:
    /**
     * This function will create an intent that can be used to instruct
     * the playlist manager to load the playlist.
     * @param ownerContext Context passed back so that we can set the intent
     * @param filename filename holding the playlist information
     * @return the intent object
     */
    static Intent createLoadIntent(Context ownerContext, String filename) {
        // Build intent
        Intent intent = new Intent(Radio247836_PlaylistManager.Actions.LOAD, null,
                ownerContext, Radio247836_PlaylistManager.class);
        // Add extras to it
        intent.putExtra(Radio247836_PlaylistManager.Extras.FILENAME, filename);
        // Set the default maximum age for the playlist to zero, which means don't check
        // whether the file is deemed "stale".
        intent.putExtra(Radio247836_PlaylistManager.Extras.MAX_AGE_MILLISECS, 0L);
        // The explicit 0 turns the age check off. The one-day default in onHandleIntent only
        // applies to LOAD intents built without this extra.
        return intent;
    }

    /**
     * This code will load a playlist from a file, as long as the file exists
     * and has not expired.
     * @param filename filename holding playlist data
     * @param maxAgeMillisecs maximum age that the data is allowed to be before
     *                        it is purged, in milliseconds; if zero or negative,
     *                        then the playlist file never expires
     * @return the playlist object loaded, or null if an error occurred
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The time is read before the file is loaded, so time spent reading the file does not
        // count toward the playlist's age.
        long      currentTime = 0L;

        // Set up the playlist loader
        playlistLoader = new Playlist.PlaylistLoader();
        // Stored in the field before loading so that a CANCEL seen in onStartCommand, or
        // onDestroy, can set this loader's state while load() is running.
        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Fetch the current time
            currentTime = System.currentTimeMillis();

            // Now, load the playlist
            playlistLoader.load(this,
                    filename);

            // Stop here if the loader was cancelled or reported an error
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                // A cancel leaves the status as the caller last set it, so the not-loaded
                // broadcast that follows carries that earlier status. A failure stores
                // ERROR_LOADING.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Test whether this playlist is considered to be stale
            long timeSinceModified = currentTime - playlistLoader.timestamp;
            // Example: with maxAge 86400000 and a file modified 90000000 ms ago, the playlist is
            // stale. A modified time later than now (negative age) is stale too. A maxAge of zero
            // or less skips the whole test.
            if ((maxAgeMillisecs > 0) &&
                    ((timeSinceModified < 0) ||
                            (timeSinceModified > maxAgeMillisecs))) {
                // Playlist is not considered current age-wise
                setStatus(PlaylistStatus.STALE);

                return null;
            }

            // Set the status for the playlist manager and save
            // the status of the playlist to persistent storage
            playlist = playlistLoader.toPlaylist(this);
            // Status is FRESH and the audio service is told before currentPlaylist changes. The
            // field is only updated later, in broadcastPlaylistLoaded.
            setStatus(PlaylistStatus.FRESH);

            // Let the audio service know about the loaded playlist
            AudioService.onPlaylistLoaded(playlist);
        }

        // Handle a missing playlist file
        catch (FileNotFoundException e1) {
            // This catch must stay ahead of the IOException one. FileNotFoundException is a
            // subclass, and Java rejects a catch that can never be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        // Handle a general IO error when trying to load the playlist...
        catch (IOException ioe) {
            // Assume that this is an error loading the playlist
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Non-null only when toPlaylist completed; every caught exception and every early exit
        // yields null.
        return playlist;
    }

    /**
     * This function retrieves the status of the playlist manager from
     * persistent storage, even if the service was stopped.
     * @param ctxWrapper context wrapper object used to retrieve preferences
     *                   object from persistent storage
     * @return retrieved status value or PlaylistStatus.UNKNOWN if there was
     * no status stored in persistent storage
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        // Must match the key passed by setStatus, and the preferences name must match
        // persistStatus, or UNKNOWN is always returned.
        String key = "STATUS";
        PlaylistStatus defaultVal = PlaylistStatus.UNKNOWN;

        // Set up the return value to be the default value
        PlaylistStatus value = defaultVal;

        // Static so other components can read the last persisted status while this service is not
        // running.
        SharedPreferences sharedPreferences =
                ctxWrapper.getSharedPreferences("com.pritafen.chinesemusic.Radio247836.PlaylistManager",
                        Context.MODE_PRIVATE);
        // If the process ended mid-operation, the persisted value can still read LOADING,
        // EXPANDING or SAVING.
        if (sharedPreferences != null) {
            // Check whether the preference exists
            if (sharedPreferences.contains(key)) {
                // Load the value from persistent storage
                value = PlaylistStatus.valueOf(sharedPreferences.getString(key,
                        defaultVal.name()));
            }
        }

        return value;
    }

    /**
     * Return the common prefix for actions issued by this class.
     * @return prefix string
     */
    public static String getActionPrefix() {
        return Actions.PREFIX;
    }

    /**
     * Set the current playlist in this class to the one specified...
     * @param previouslyLoadedPlaylist the previously loaded playlist object
     */
    static void setCurrentPlaylist(Playlist previouslyLoadedPlaylist) {
        // Static, so the playlist outlives this service instance for as long as the process lives;
        // the EXPAND and SAVE actions read it from here.
        currentPlaylist = previouslyLoadedPlaylist;
    }

    /**
     * This method saves the playlist passed back to disk (DO NOT EXECUTE ON UI
     * THREAD)
     * @param playlistToSave playlist to save
     * @param filename filename to use when saving the playlist
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null or empty filename, or a null playlist, is reported as ERROR_SAVING. A null
        // filename is left out of the error broadcast.
        if ((playlistToSave == null) ||
            (filename == null) || "".equals(filename)) {
            // Error saving the playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // Let the client know we are saving the playlist
        setStatus(PlaylistStatus.SAVING);

        // Create a playlist loader based on the playlist passed in
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null) {
            return;
        }

        try {
            // Lastly, attempt to save the playlist passed back in
            playlistLoader.save(this, filename);

            // Indicate to client that the playlist has been saved
            setStatus(PlaylistStatus.SAVED);
            // SAVED is persisted before the broadcast, so receivers that call readStatus already
            // see it.
            broadcastPlaylistSaved(filename);
        } catch (IOException e1) {
            e1.printStackTrace();

            // Indicate that we had an error saving the playlist...
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * This method sets the status flag and persists it also to persistent
     * storage.
     * @param newStatus new status to set
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Ensure status is set...
        status = newStatus;

        // Persist status value
        persistStatus("STATUS", status);
    }

    /**
     * This method sends a broadcast message about the playlist that was
     * saved.
     * @param filename filename used when saving the playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast a playlist-related message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio247836_PlaylistManager.Broadcasts.PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Indicate that no errors occurred
        broadcastIntent.putExtra(Radio247836_PlaylistManager.Extras.FILENAME, filename);

        // Submit broadcast event
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This method persists the status value passed in to persisted
     * storage.  IMPORTANT: Synchronous call!
     * @param unique_key key to use to store the status
     * @param status status to persist
     */
    private void persistStatus(String unique_key, PlaylistStatus status) {
        // The preferences name and key must stay in step with readStatus.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.pritafen.chinesemusic.Radio247836.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                // Set the preference
                prefsEditor.putString(unique_key, status.name());
                // commit() writes synchronously before returning. That is why status readers see
                // the new value once setStatus returns, and why this must not run on the UI
                // thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * This method sends a broadcast message about some error that occurred
     * when updating the playlist.
     * @param filename filename to include in broadcast
     * @param playlistId playlist ID to include in broadcast
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast a playlist-related message
        Intent broadcastIntent = new Intent();
        // The STATUS extra copies the current field, so each caller sets its error or cancel
        // status before calling this.
        broadcastIntent.setAction(Radio247836_PlaylistManager.Broadcasts.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Let the client (if any) know what happened...
        broadcastIntent.putExtra(Radio247836_PlaylistManager.Extras.STATUS, this.status.name());
        // Filename and playlist ID extras are only added when non-null; receivers must allow for
        // either being absent.
        if (filename != null)
            broadcastIntent.putExtra(Radio247836_PlaylistManager.Extras.FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(Radio247836_PlaylistManager.Extras.PLAYLIST_ID, playlistId);

        // Submit broadcast event
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Fetch the current playlist.
     * @return current playlist if one is set, null otherwise
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This function indicates whether the playlist manager is currently expanding
     * a playlist.
     * @param ctxWrapper context wrapper object used to retrieve preferences
     *                   object from persistent storage
     * @return true if the playlist manager is expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        // All three tests read the persisted value, not the status field, so they work from any
        // component.
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * This function indicates whether the playlist manager is currently expanding
     * or loading a playlist.
     * @param ctxWrapper context wrapper object used to retrieve preferences
     *                   object from persistent storage
     * @return true if the playlist manager is loading or expanding a playlist,
     * false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus readStatus = readStatus(ctxWrapper);
        return ((readStatus == PlaylistStatus.LOADING) ||
                (readStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * This function indicates whether the playlist manager is currently saving
     * or expanding a playlist.
     * @param ctxWrapper context wrapper object used to retrieve preferences
     *                   object from persistent storage
     * @return true if the playlist manager is saving or expanding a playlist,
     * false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus readStatus = readStatus(ctxWrapper);
        return ((readStatus == PlaylistStatus.SAVING) ||
                (readStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        // Created here because every broadcast method uses it, and onCreate always runs before any
        // intent reaches onHandleIntent.
        super.onCreate();

        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading or expanding, if active
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() ||
                    playlistLoader.isPending()) {
                    // The state is assigned directly; the loader's isCancelled() is what
                    // loadPlaylist and onHandleIntent then see.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() ||
                playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    /**
     * This method handles playlist requests passed in to this
     * intent service (Note: onHandleIntent runs on a background
     * thread, so we can do the playlist operations synchronously
     * here).
     * @param intent Intent object holding information about the
     *               current operation (LOAD, EXPAND, SAVE or CANCEL).
     */
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent; there is no action to run.
        if (intent == null) {
            return;
        }

        // Dig up the action of the intent
        final String playlistAction = intent.getAction();

        // Test whether the intent is a load request
        if (Actions.LOAD.equals(playlistAction)) {
            // Let the client know that the playlist is being loaded
            setStatus(PlaylistStatus.LOADING);

            // If this action holds a command to load a playlist
            // into memory, then dig up the filename and load the
            // playlist into memory....

            // Load the intent extras
            String filename = intent.getStringExtra(Extras.FILENAME);
            // Intents from createLoadIntent carry 0 here, which turns off the staleness test in
            // loadPlaylist.
            long maxAgeMillisecs =
                    intent.getLongExtra(Extras.MAX_AGE_MILLISECS,
                            ONE_DAY_MILLISECS);

            // If the filename is null or empty, just return an error...
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                
                // Error loading the playlist
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            final Playlist playlist = loadPlaylist(filename,
                    maxAgeMillisecs);

            // If the thread is not currently cancelled, then
            // broadcast an event about the playlist that has
            // been loaded...
            if (!cancelled &&
                (playlistLoader == null || !playlistLoader.isCancelled()) &&
                (playlistExpander == null || !playlistExpander.isCancelled())) {
                if (playlist != null) {
                    // Send the broadcast event about the playlist that has been
                    // loaded...
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Broadcast that the playlist was not loaded into memory
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                // Mark playlist as "cancelled"
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                // Broadcast the cancellation
                broadcastError(filename, null);
            }
        }

        // OK, try for expand...
        else if (Radio247836_PlaylistManager.Actions.EXPAND.equals(playlistAction)) {
            // Let the client know that the playlist is being expanded
            setStatus(PlaylistStatus.EXPANDING);

            // Grab the current playlist
            final Playlist inputCurrentPlaylist = getCurrentPlaylist();

            // Without a current playlist there is nothing to expand
            if (inputCurrentPlaylist == null) {
                // Status is set before the broadcast because broadcastError copies the current
                // status into the intent.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Remember the ID of the playlist being expanded
            final String playlistId = inputCurrentPlaylist.id;

            // Start off the playlist object as null, which is what we return
            // when an error occurs
            Playlist playlist = null;

            // Grab the resource IDs for the files, titles, descriptions and
            // track types to expand
            final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
            // A missing extra gives 0, which is not a valid resource ID; getStringArray would then
            // throw Resources.NotFoundException, which this method does not catch.
            final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Extras.FILENAME);
            // Only an empty filename disables saving here. A null filename still reaches
            // savePlaylist when the flag is set, and ends as ERROR_SAVING.
            final boolean saveAfterExpanding =
                    ("".equals(filename)?
                            false: intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));

            // If we are cancelled, it can be assumed that no loading will take place
            if (cancelled) {
                // Mark playlist as "cancelled"
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // Broadcast the cancellation with the known playlist ID
                broadcastError(null, inputCurrentPlaylist.id);
                return;
            }

            // Otherwise expand the current playlist
            else if (inputCurrentPlaylist != null) {
                // Try to load the resources
                final Resources resources = getResources();
                // Leaves playlist null, so the result is reported as ERROR_EXPANDING below.
                if (resources == null) {
                    // Return the default result for an error...
                }

                else {
                    // Create a playlist expander to use for expanding the playlist
                    // in memory at runtime
                    playlistExpander = new Playlist.PlaylistExpander(
                            inputCurrentPlaylist.id,
                            inputCurrentPlaylist.name);

                    // The expander is kept in the field before expand() runs so that a CANCEL seen
                    // in onStartCommand on the main thread can reach it mid-expansion.
                    if (playlistExpander != null) {
                        final String[] contentFiles = resources.getStringArray(filesResId);
                        final String[] contentTitles = resources.getStringArray(titlesResId);
                        final String[] contentDescriptions = resources.getStringArray(descriptionsResId);
                        final String[] contentTrackTypes = resources.getStringArray(trackTypesResId);

                        // Transfer the current "start", "enabled", and "order" values
                        playlistExpander.start = inputCurrentPlaylist.start;
                        // These settings are copied from the current playlist so the expanded one
                        // keeps them.
                        playlistExpander.enabled = inputCurrentPlaylist.enabled;
                        playlistExpander.order = inputCurrentPlaylist.order;

                        // Transfer the current offline mode
                        playlistExpander.offlineMode = inputCurrentPlaylist.offlineMode;

                        // Expand the playlist in memory
                        playlist = playlistExpander.expand(contentFiles, contentTitles,
                                contentDescriptions, contentTrackTypes).build();
                    }
                }
            }

            // If playlist expansion was cancelled...
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                // Mark playlist as "cancelled"
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // Broadcast the cancellation
                broadcastError(null, playlistId);
            }

            // If no errors occurred, send notification to those listening. Otherwise,
            // return the default value for an error.
            else if (playlist != null) {
                // Set the status of the playlist to expanded
                setStatus(PlaylistStatus.EXPANDED);

                // Let the audio service know about the expanded playlist
                AudioService.onPlaylistExpanded(playlist);

                // Test whether the playlist returned is valid
                if (playlist != null) {
                    // Send the broadcast event about the playlist's track items
                    // having been expanded
                    broadcastPlaylistExpanded(playlist);
                }

                // If the playlist should now be saved to disk, then instruct
                // the playlist manage to do so
                if (saveAfterExpanding) {
                    // Request the playlist manager do a saved operation to
                    // disk
                    savePlaylist(playlist, filename);
                }
            } else {
                // Set the error status
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Broadcast the error
                broadcastError(null, playlistId);
            }
        }

        // Test for "save"...
        else if (Radio247836_PlaylistManager.Actions.SAVE.equals(playlistAction)) {
            // Set the status of the playlist manager to "saving"
            setStatus(PlaylistStatus.SAVING);

            // Grab the current playlist and save it to disk
            final Playlist playlistToSave = getCurrentPlaylist();
            // A null current playlist or a null or empty filename makes savePlaylist report
            // ERROR_SAVING.
            final String filename = intent.getStringExtra(Extras.FILENAME);

            // Actually save the playlist
            savePlaylist(playlistToSave, filename);
        }

        // Test for "cancel"...
        else if (Radio247836_PlaylistManager.Actions.CANCEL.equals(playlistAction)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * This method sends a broadcast message about the playlist that was
     * loaded into memory.
     * @param filename filename to include in broadcast
     * @param playlist playlist object loaded that is broadcast to all listening
     *                 parties
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Broadcast a playlist-related message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio247836_PlaylistManager.Broadcasts.PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set the current playlist so that the receiver of this message has access
        // to the latest/current playlist for the application's runtime
        setCurrentPlaylist(playlist);

        // Indicate that no errors occurred
        broadcastIntent.putExtra(Radio247836_PlaylistManager.Extras.FILENAME, filename);
        // Callers only pass a non-null playlist. currentPlaylist has already been replaced, so
        // receivers that read it get this one.
        broadcastIntent.putExtra(Radio247836_PlaylistManager.Extras.PLAYLIST_ID,
                playlist.id);

        // Submit broadcast event
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This method sends a broadcast message about the playlist that was
     * not loaded into memory.
     * @param filename filename to include in broadcast
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Broadcast a playlist-related message
        Intent broadcastIntent = new Intent();
        // The STATUS extra tells receivers why loading failed, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        broadcastIntent.setAction(Radio247836_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Let the client (if any) know what happened...
        broadcastIntent.putExtra(Radio247836_PlaylistManager.Extras.STATUS, this.status.name());
        // Never null here: onHandleIntent rejects a null or empty filename before loading.
        broadcastIntent.putExtra(Radio247836_PlaylistManager.Extras.FILENAME, filename);

        // Submit broadcast event
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This method sends a broadcast message about the playlist that was
     * expanded in memory.
     * @param playlist playlist object to send out via the broadcast
     *                 event
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast a playlist-related message
        Intent broadcastIntent = new Intent();
        // currentPlaylist is replaced before the broadcast, so a receiver that calls
        // getCurrentPlaylist sees the expanded playlist.
        broadcastIntent.setAction(Radio247836_PlaylistManager.Broadcasts.PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set the current playlist so that the receiver of this message has access
        // to the latest/current playlist for the application's runtime
        setCurrentPlaylist(playlist);

        // Indicate that no errors occurred
        broadcastIntent.putExtra(Radio247836_PlaylistManager.Extras.PLAYLIST_ID,
                playlist.id);

        // Submit broadcast event
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This runs on the main thread, so it can flag the running loader or expander while the worker
     * thread is still inside an operation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the "cancel" action was issued to this service, then
        // we will need to not only add it to the command queue, but
        // also process it right away (if possible).  That is because
        // the "cancelled" flag will not be read if the only intent
        // service thread is busy in processing an expand pattern.
        if (intent != null) {
            // Also, dig up the action of the intent
            final String playlistAction = intent.getAction();
            // stopSelf() with no start ID stops the service even if other intents are still
            // queued.
            if (Radio247836_PlaylistManager.Actions.CANCEL.equals(playlistAction)) {
                // Mark this service as cancelled
                cancelled = true;

                // Set the loader state to cancelled
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // Cancel the playlist expander
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Once we've processed the intent, we can consume the intent...
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    // Declarations:
    /** This is the number of milliseconds in twenty four hours, the default
     * maximum age of a playlist object, in milliseconds (can be overridden via
     * Extras.MAX_AGE_MILLISECS in intent).
     */
    static public final long  ONE_DAY_MILLISECS = 86400000L;

    // Constants
    /**
     * This class defines the static constants for the sub-actions of
     * the playlist manager.
     */
    static public class Actions {
        /**
         * getActionPrefix returns this; changing it renames every action and broadcast string that
         * clients match on.
         */
        static public final String PREFIX =
                "com.pritafen.chinesemusic.Radio247836.PlaylistManager.";

        static public final String LOAD = PREFIX + "action.LOAD";
        static public final String EXPAND = PREFIX + "action.EXPAND";
        static public final String SAVE = PREFIX + "action.SAVE";
        static public final String CANCEL = PREFIX + "action.CANCEL";
    }

    /**
     * This class defines the static constants for the broadcasts
     * of the playlist manager.
     */
    static public class Broadcasts {
        /** The intent parameters supplied will be: filename, playlist ID */
        static public final String PLAYLIST_LOADED = Actions.PREFIX + "broadcast.PLAYLIST_LOADED";
        /**
         * This broadcast is sent if the playlist passed in could not be loaded into memory.
         * The intent parameters supplied will be: status, filename
         */
        static public final String PLAYLIST_NOT_LOADED = Actions.PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        /** This broadcast is sent if loading, expanding or saving a playlist failed or was cancelled */
        static public final String ERROR = Actions.PREFIX + "broadcast.ERROR";
        /** This broadcast is sent if a playlist has been successfully saved to disk. */
        static public final String PLAYLIST_SAVED = Actions.PREFIX + "broadcast.PLAYLIST_SAVED";
        /** This broadcast is sent if a playlist has been successfully expanded. */
        static public final String PLAYLIST_EXPANDED = Actions.PREFIX + "broadcast.PLAYLIST_EXPANDED";
    }

    /**
     * This class defines the static constants for the intent extras
     * of the playlist manager.
     */
    static public class Extras {
        /**
         * This prefix differs from Actions.PREFIX. Extra keys use only this one, so senders and
         * receivers must build keys from these constants.
         */
        static public final String PREFIX = "com.pritafen.chinesemusic.PlaylistManager.";

        /** Key to use to store a filename that is specified */
        static public final String FILENAME = PREFIX + "extra.FILENAME";
        /** Key to use to return a playlist ID value from the playlist manager */
        static public final String PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
        /** Key to use to store a resource ID for the list of content files to expand */
        static public final String FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
        /** Key to use to store a resource ID for the titles of the content files to expand */
        static public final String TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
        /** Key to use to store a resource ID for the list of descriptions to expand */
        static public final String DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
        /** Key to use to store a resource ID for the list of track types */
        static public final String TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
        /** Key to use to store a Status enum value */
        static public final String STATUS = PREFIX + "extra.STATUS";
        /**
         * Key identifying the maximum allowed age of a playlist file, in milliseconds
         * (if zero or negative, the playlist is not checked for age)
         */
        static public final String MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
        /** Indicates whether the expanded playlist should be saved after being expanded */
        static public final String SAVE_AFTER_EXPANDING =
                PREFIX + "extra.SAVE_AFTER_EXPANDING";
    }
}
