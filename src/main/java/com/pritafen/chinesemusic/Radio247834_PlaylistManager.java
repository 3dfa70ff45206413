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
 * IntentService: requests run one at a time on one worker thread, in arrival order. The status is
 * also stored in shared preferences so other components can query it through the static methods
 * without binding.
 */
public class Radio247834_PlaylistManager extends IntentService {
	/**
	 * Action requesting that a playlist be loaded.
	 */
	private static final String ACTION_LOAD="com.pritafen.chinesemusic.Radio247834.PlaylistManager.action.LOAD";
	/**
	 * Action requesting that the current playlist be saved.
	 */
	private static final String ACTION_SAVE="com.pritafen.chinesemusic.Radio247834.PlaylistManager.action.SAVE";
	/**
	 * Action requesting that the current playlist be expanded.
	 */
	private static final String ACTION_EXPAND="com.pritafen.chinesemusic.Radio247834.PlaylistManager.action.EXPAND";
	/**
	 * Action for cancelling the load, save, or expand operations.
	 */
	private static final String ACTION_CANCEL="com.pritafen.chinesemusic.Radio247834.PlaylistManager.action.CANCEL";
	/**
	 * Action for notifying listeners that the playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED="com.pritafen.chinesemusic.Radio247834.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Action for notifying listeners that the playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED="com.pritafen.chinesemusic.Radio247834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Action for notifying listeners that the playlist has been saved.
	 * Single string extra: FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED="com.pritafen.chinesemusic.Radio247834.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Action for notifying listeners that the playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED="com.pritafen.chinesemusic.Radio247834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action for notifying listeners that some sort of error happened.
	 * Extras: STATUS, plus FILENAME and PLAYLIST_ID where known.
	 */
	private static final String BROADCAST_ERROR="com.pritafen.chinesemusic.Radio247834.PlaylistManager.broadcast.ERROR";
	/**
	 * The playlist currently held by the service.
	 */
	private static Playlist currentPlaylist=null;
	/**
	 * Key under which the status is stored in the shared preferences.
	 */
	private static final String STATUS="STATUS";
	/**
	 * Name of the shared preferences holding the status.
	 */
	private static final String PREFS_NAME="com.pritafen.chinesemusic.Radio247834.PlaylistManager";
	/**
	 * String extra for BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED. String representation of the current status.
	 */
	private static final String EXTRA_STATUS="com.pritafen.chinesemusic.PlaylistManager.extra.STATUS";
	/**
	 * String extra for BROADCAST_ERROR, and for most other actions.
	 * An implementation-specific string identifying the playlist that is being processed.
	 */
	private static final String FILENAME="com.pritafen.chinesemusic.PlaylistManager.extra.FILENAME";
	/**
	 * String extra for BROADCAST_PLAYLIST_LOADED and BROADCAST_PLAYLIST_EXPANDED.
	 * Identifier for the playlist that was loaded or expanded.
	 */
	private static final String PLAYLIST_ID="com.pritafen.chinesemusic.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Int extras for ACTION_EXPAND: string array resources describing the tracks.
	 */
	private static final String EXTRA_FILES_RES_ID="com.pritafen.chinesemusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.pritafen.chinesemusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.pritafen.chinesemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.pritafen.chinesemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra for ACTION_EXPAND: save the expanded playlist under FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.pritafen.chinesemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Status of the current operation.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Used for broadcasting results.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reads and writes playlist files; kept so that it can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builds the expanded playlist; kept so that it can be cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true if processing is cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Long extra for ACTION_LOAD: maximum age of the playlist file, 0 for any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS="com.pritafen.chinesemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Returns an Intent that can be used to start the PlaylistManager service for the purpose of
	 * loading a playlist by filename.
	 * @param ctx The caller's context.
	 * @param filename The filename of the playlist to be loaded.
	 * @return An Intent that can be used to start the load process.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		// Max age 0 accepts a file of any age. Without this extra, a load falls back to the
		// 24-hour default in onHandleIntent.
		Intent intent=new Intent(ACTION_LOAD,null,ctx,Radio247834_PlaylistManager.class);
		intent.putExtra(FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	/**
	 * Constructor.
	 */
	public Radio247834_PlaylistManager() {
		super("Radio247834_PlaylistManager");
	}

	/**
	 * Returns the common prefix of the action names used by this class.
	 * @return Common prefix.
	 */
	public static String getPrefix() {
		// Matches the action and broadcast names only; the extra keys use a different prefix.
		return "com.pritafen.chinesemusic.Radio247834.PlaylistManager.";
	}

	/**
	 * Returns the current Playlist object.
	 * @return The current Playlist object.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives any one service instance for as long as the process
		// lives.
		return currentPlaylist;
	}

	/**
	 * Sets the specified playlist as the current playlist.
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	/**
	 * Returns true if the service is currently expanding.
	 * @param ctx The context needed for SharedPreferences.
	 * @return true if the service is currently expanding.
	 */
	@SuppressWarnings("WeakerAccess")
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted value, so it reports the last stored status even when the service is
		// not running.
		PlaylistStatus status=readStatus(ctx);
		return status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the service is currently loading or expanding.
	 * @param ctx The context needed for SharedPreferences.
	 * @return true if the service is currently loading or expanding.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status=readStatus(ctx);
		// EXPANDING counts here, and also in isSaving, because an expand may end with a save.
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the service is currently saving or expanding.
	 * @param ctx The context needed for SharedPreferences.
	 * @return true if the service is currently saving or expanding.
	 */
	@SuppressWarnings("WeakerAccess")
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status=readStatus(ctx);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets up the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any currently-processing playlist operations.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader unless a save is in progress
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
			// Mark the loader as cancelled
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel expander
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests.
	 * @param intent The intent with the requested action plus any other parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any work so that isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra(FILENAME);
				// Default 24*60*60*1000 = 86,400,000 ms, used only when the extra is absent.
				long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000);
				final Playlist playlist;
				// A null filename gives an error broadcast with no FILENAME extra.
				if (filename==null || "".equals(filename)) {
					playlist=null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					playlist=loadPlaylist(filename,maxAgeMillisecs);
					// Cancellation is checked after the load returns. onStartCommand can set these
					// flags on another thread while the load runs.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist==null) {
						// EXTRA_STATUS tells why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or FRESH if the read returned null.
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(FILENAME,filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist!=null) {
							Intent intentBroadcast=new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							intentBroadcast.putExtra(FILENAME,filename);
							intentBroadcast.putExtra(PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist set by an earlier load or by setCurrentPlaylist.
				// If there is none, ERROR_EXPANDING is broadcast with no extras.
				final Playlist originalPlaylist=getCurrentPlaylist();
				final Playlist expandedPlaylist;
				final String originalId;
				final boolean savePlaylistAfterExpanding;
				if (originalPlaylist!=null) {
					originalId=originalPlaylist.id;
					final int filesResId,titlesResId,descriptionsResId,trackTypesResId;
					// A missing extra defaults to 0, which is not a valid resource id, so
					// getStringArray would throw. All four ids must be supplied.
					filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename=intent.getStringExtra(FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					savePlaylistAfterExpanding=!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					if (cancelled) {
						expandedPlaylist=null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylist.id);
						return;
					} else if (originalPlaylist!=null) {
						final Resources res=getResources();
						if (res!=null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// other threads.
							expander=new Playlist.PlaylistExpander(originalPlaylist.id,originalPlaylist.name);
							if (expander!=null) {
								final String[] files=res.getStringArray(filesResId);
								final String[] titles=res.getStringArray(titlesResId);
								final String[] descriptions=res.getStringArray(descriptionsResId);
								final String[] trackTypeStrings=res.getStringArray(trackTypesResId);
								// Metadata comes from the original playlist; only the tracks come
								// from the resource arrays.
								expander.description=originalPlaylist.description;
								expander.category=originalPlaylist.category;
								expander.author=originalPlaylist.author;
								expander.artwork=originalPlaylist.artwork;
								expandedPlaylist=expander.expand(files,titles,descriptions,trackTypeStrings).build();
							} else {
								expandedPlaylist=null;
							}
						} else {
							expandedPlaylist=null;
						}
					} else {
						expandedPlaylist=null;
					}
					// A cancelled builder wins over a built result, so a cancel during build is
					// reported as CANCELLED_EXPANDING.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalId);
					} else if (expandedPlaylist!=null) {
						// EXPANDED is stored before the optional save, which then moves the status
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Pass the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast that the playlist has been expanded
						if (expandedPlaylist!=null) {
							Intent intentBroadcast=new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is set as current before the broadcast, as in the load
							// branch.
							setCurrentPlaylist(expandedPlaylist);
							intentBroadcast.putExtra(PLAYLIST_ID,expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
						// Save the playlist if requested
						if (savePlaylistAfterExpanding) {
							// Runs on the same worker thread after the EXPANDED broadcast. The
							// outcome goes out as a separate SAVED or ERROR broadcast.
							savePlaylist(expandedPlaylist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current. A null playlist or an empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist=getCurrentPlaylist();
				String filename=intent.getStringExtra(FILENAME);
				savePlaylist(playlist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Starts a command.
	 * @param intent Intent command.
	 * @param flags Flags.
	 * @param startId Start ID.
	 * @return Result of call to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread.
		if (intent!=null) {
			final String action=intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag checked by the worker so that running or queued operations are abandoned.
				cancelled=true;
				if (loader!=null) {
					// Mark the loader as cancelled.
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// Asks the service to stop; the cancel intent itself is still passed to super
				// below.
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent; a queued CANCEL does nothing there.
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Read the current status from the SharedPreferences.
	 * @param ctx The context needed for SharedPreferences.
	 * @return The status read, or UNKNOWN if it wasn't successfully set.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
		// stored string names no constant.
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs!=null) {
			String statusString=PlaylistStatus.UNKNOWN.name();
			if (prefs.contains(STATUS)) {
				statusString=prefs.getString(STATUS,statusString);
				status=PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * Sets the status of the current operation and stores it.
	 * @param status Status of the process to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The volatile field is read by onDestroy and by the broadcasts; the stored copy is read
		// by the static queries.
		this.status=status;
		storeStatus(STATUS,status);
	}

	/**
	 * Stores the current status in the SharedPreferences.
	 * @param key SharedPreference key.
	 * @param status Playlist status.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs!=null) {
			final SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString(key,status.name());
				// commit() writes synchronously, so the status is stored before the next step
				// runs.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message if the loading, saving, or expanding operation didn't succeed.
	 * @param filename Filename of the operation that failed.
	 * @param playlistId Id of the playlist concerned.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before this call, such as CANCELLED_LOADING or ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(FILENAME,filename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Loads the specified playlist.
	 * @param playlistFilename Filename of the playlist to be loaded.
	 * @param maxAgeMillisecs Maximum age of the playlist file before it must be reloaded.
	 * @return Loaded playlist object.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist=null;
		final long timestamp;
		// A new storage object for each load, kept in the field so a cancel can mark it.
		loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// Taken before load(), so time spent opening does not add to the file's age.
				timestamp=System.currentTimeMillis();
				loader.load(this,playlistFilename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed: nothing to return.
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Comparison is in millisecs
					long fileAgeMillisecs=timestamp-loader.timestamp;
					// Example: with maxAge 86,400,000 and a file modified 90,000,000 ms ago, the
					// status is STALE and nothing is read. A negative age is treated as stale
					// unless maxAge is 0 or less.
					if (maxAgeMillisecs<=0 || (fileAgeMillisecs>=0 && fileAgeMillisecs<=maxAgeMillisecs)) {
						playlist=loader.toPlaylist(this);
						// FRESH is stored even if toPlaylist() returns null.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first or it
				// would never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist under the given filename.
	 * @param playlist The playlist to be saved.
	 * @param filename The filename of the playlist to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename or empty filename skip straight to ERROR_SAVING below.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load storage reference; onDestroy leaves it alone while the status is
			// SAVING.
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returns early so the error path below runs only on bad input or an
					// IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * Broadcasts that the requested playlist was saved at the specified filename.
	 * @param filename Filename that was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}

}
