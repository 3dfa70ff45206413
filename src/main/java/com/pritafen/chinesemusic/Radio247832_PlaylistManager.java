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
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Results go out as local broadcasts, and the latest status is also stored in shared preferences
 * so other components can read it through getStatus.
 */
public class Radio247832_PlaylistManager extends IntentService {
	// Loading or expanding
	public static final String ACTION_LOAD = "com.pritafen.chinesemusic.Radio247832.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.pritafen.chinesemusic.Radio247832.PlaylistManager.action.EXPAND";
	// Saving or cancelling
	public static final String ACTION_SAVE = "com.pritafen.chinesemusic.Radio247832.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.pritafen.chinesemusic.Radio247832.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.pritafen.chinesemusic.Radio247832.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.pritafen.chinesemusic.Radio247832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.pritafen.chinesemusic.Radio247832.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.pritafen.chinesemusic.Radio247832.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.pritafen.chinesemusic.Radio247832.PlaylistManager.broadcast.ERROR";

	// Extra data codes
	public static final String EXTRA_FILENAME =
		"com.pritafen.chinesemusic.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.pritafen.chinesemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
		"com.pritafen.chinesemusic.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.pritafen.chinesemusic.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
		"com.pritafen.chinesemusic.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.pritafen.chinesemusic.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.pritafen.chinesemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.pritafen.chinesemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.pritafen.chinesemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	// Preferences
	private static final String PREFS_NAME = "com.pritafen.chinesemusic.Radio247832.PlaylistManager";
	private static final String STATUS = "STATUS";

	// Default maximum age of a loaded playlist
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000L; // 1 day
	// Program's current loaded (and expanded) playlist
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Set if user wants to cancel loading the playlist
	private volatile boolean cancelled;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Status
	private volatile PlaylistStatus status;

	/**
	 * Try to load the playlist from file if the file was loaded between the desired maximum
	 * age. Note the playlist is not expanded here.
	 * @param filename file from which to try to load the playlist
	 * @param maxAgeMillisecs maximum age (between now and the last modification)
	 * @return loaded playlist, if loaded right. null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before the load, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMillisecs = now - playlistLoader.timestamp;
					// A max age of 0 or less accepts any age. A negative age (file modified after
					// now) counts as stale. Example: with 86,400,000, a file 2 h old (7,200,000)
					// is fresh; one 25 h old is stale.
					if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; a stale one leaves the
						// result null.
						AudioService.onPlaylistLoaded(playlist);
					}
					else setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	} // loadPlaylist

	/**
	 * Makes a load intent for this PlaylistManager
	 * @param filename Filename to load this playlist from
	 * @return load intent ready to be passed to this PlaylistManager
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio247832_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the freshness check in loadPlaylist, so any readable file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // createLoadIntent

	/**
	 * Get the status of loading and expanding
	 * @param context application context
	 * @return loading status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reports UNKNOWN.
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	} // getStatus

	/**
	 * Preferences name followed by a dot, used as a name prefix
	 */
	public static String getPrefsName() {
		// Example: the preferences name with a trailing dot, for callers building prefixed names.
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // setCurrentPlaylist

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and goes straight to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy sees it; onDestroy leaves the loader alone
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return keeps a successful save from falling through to the error path.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist

	/**
	 * Send intent indicating that a playlist was saved
	 * @param filename File saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistSaved

	/**
	 * Send intent indicating that an error occurred while loading/expanding/saving
	 * a playlist
	 * @param filename Filename being loaded
	 * @param playlistId ID of the playlist being loaded/expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	} // broadcastError

	/**
	 * Return currently loaded, expanded playlist
	 * @return currently loaded, expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist

	/**
	 * Save the playlist status in preferences
	 * @param newStatus playlist status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		putStatus(STATUS, newStatus);
	} // setStatus

	/**
	 * Save a status in preferences
	 * @param key preference key
	 * @param newStatus status to store
	 */
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	} // putStatus

	/**
	 * True if the playlist is currently being expanded
	 * @param context application context
	 * @return true if a playlist is current being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	} // isExpanding

	/**
	 * Return true if we're currently in the process of loading or expanding
	 * @param context application context
	 * @return true if we're loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	} // isLoadingOrExpanding

	/**
	 * Return true if we're currently in the process of saving or expanding
	 * @param context application context
	 * @return true if we're saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	} // isSavingOrExpanding

	/**
	 * constructor
	 */
	public Radio247832_PlaylistManager() {
		super("Radio247832_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	} // constructor

	/**
	 * Setup broadcast manager for IPC
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate

	/**
	 * Cancel any loading or expanding still in progress
	 */
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only loading and expanding get cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	} // onDestroy

	/**
	 * Retrieve and load the program's playlist in background or expand the playlist.
	 * Alternatively save the current playlist
	 * @param intent Requested load or expand
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// The cancel flag is checked before any result, so a cancelled load never
					// broadcasts success.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if ((playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else broadcastPlaylistNotLoaded(filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the static currentPlaylist, which must already be set by a load
				// broadcast or setCurrentPlaylist.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured first, so error broadcasts still name the unexpanded
				// playlist.
				String unexpandedPlaylistId = unexpandedPlaylist.id;
				// Callers must supply all four array resource ids; each one defaults to 0 when
				// absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still honours the extra, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ?
						false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Expand the playlist
						if ((playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
								unexpandedPlaylist.name)) != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Metadata is copied from the unexpanded playlist before expand builds
							// the result.
							playlistExpander.title = unexpandedPlaylist.title;
							playlistExpander.subtitle = unexpandedPlaylist.subtitle;
							playlistExpander.description = unexpandedPlaylist.description;
							playlistExpander.version = unexpandedPlaylist.version;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation takes precedence over any playlist produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService, the broadcast and currentPlaylist all get the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// Saving happens after the expanded broadcast, so receivers get EXPANDED
					// before SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if it is null the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	} // onHandleIntent

	/**
	 * Called every time a client starts the service by calling startService(Intent).
	 * @param intent The Intent supplied to startService(Intent) , as given. This may be
	 *  null if the service is being restarted after its process has gone away, and it had
	 *  previously returned anything except START_STICKY_COMPATIBILITY.
	 * @param flags Additional data about this start request. Currently either 0,
	 *  START_FLAG_REDELIVERY , or START_FLAG_RETRY .
	 *  startId A unique integer representing this specific request to start.
	 *  Use with stopSelfResult(int) .
	 * @param startId Id assigned to the request
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent only sees an intent after
			// earlier queued work has finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which repeats the cancel for any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is also queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	/**
	 * Send intent indicating that a playlist was loaded
	 * @param playlist Playlist just loaded
	 * @param filename File from which it was loaded
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current before receivers are notified.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	} // broadcastPlaylistLoaded

	/**
	 * Send intent indicating that a playlist was not loaded and indicating the
	 * status of load
	 * @param filename File being loaded
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistNotLoaded

	/**
	 * Send intent indicating that a playlist was expanded
	 * @param playlist Playlist just expanded
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one before receivers are notified.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	} // broadcastPlaylistExpanded

} // Radio247832_PlaylistManager
