/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving it. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read progress without a service instance.
 * Results go out as local broadcasts. A loaded or expanded playlist becomes the static
 * currentPlaylist that later expand and save intents work on. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is still busy with an earlier intent.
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

public class Radio247833_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built on this prefix, while the extra keys below use the
	 * separate PREFIX string.
	 */
	static private final String ACTION_PREFIX = "com.pritafen.chinesemusic.Radio247833.PlaylistManager.";
	static public final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX
			+ "action.LOAD";
	static public final String ACTION_EXPAND_PLAYLIST_STRING_RESOURCES = ACTION_PREFIX
			+ "action.EXPAND";
	static public final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX
			+ "action.SAVE";
	static public final String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX
			+ "action.CANCEL";

	/**
	 * Name of the private preferences file where writeStatus stores the status under STATUS_KEY.
	 */
	static private final String PREFERENCES_NAME = "com.pritafen.chinesemusic.Radio247833.PlaylistManager";

	static final String PREFIX = "com.pritafen.chinesemusic.PlaylistManager.";
	static public final String EXTRA_STATUS = PREFIX + "extra.STATUS";
	static public final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	static public final String EXTRA_MAX_AGE_MILLISECS = PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_FILES_RES_ID = PREFIX
			+ "extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = PREFIX
			+ "extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_PLAYLIST_ID = PREFIX
			+ "extra.PLAYLIST_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	static private final String STATUS_KEY = "STATUS";

	static private final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static public final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	static public final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist; expand and save intents act on whatever it holds when they run.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand and checked by load and expand handling on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds a load intent with a max age of 0, which loadPlaylist treats as no age limit; an
	 * intent sent without the extra gets one day instead from onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		long maxAgeMillis = 0; // no maximum age
		Intent intent = new Intent(
				ACTION_LOAD_PLAYLIST, null, context,
				Radio247833_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	public Radio247833_PlaylistManager() {
		super("Radio247833_PlaylistManager");
	}

	/**
	 * Returns null whenever the playlist can't be used. Stale, not found and read errors set their
	 * own status, while a cancelled read leaves it as LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null; // default to not loaded
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled or failed read yields no playlist; the age check runs only for a
				// complete read.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from when loading began. With maxAgeMillis of one day
					// (86,400,000) and a file stamped two days earlier, age is 172,800,000, so the
					// playlist is reported STALE and null is returned; a timestamp in the future
					// gives a negative age and is also stale.
					long ageMillis = startTimeMillis - loader.timestamp;
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// report stale playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						// report fresh playlist
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller publishes the playlist as current
						// and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND instead of a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored; the stored text must be a PlaylistStatus
	 * name, since valueOf throws IllegalArgumentException on anything else.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio247833_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a loader that wraps it. The new loader replaces the field, which
	 * is why onDestroy skips cancelling it while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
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
	}

	/**
	 * Keeps the in-memory status and the stored copy in step; the stored one is what the static
	 * status checks see.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must call setStatus first for the broadcast to carry
	 * the right reason; filename and playlist ID are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	static boolean isExpanding(final ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
	 * an expand.
	 */
	static boolean isLoading(final ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast, since every result is sent through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading playlist
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// cancel expanding playlist
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a playlist older than one day is treated as stale.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancel signals wins over the load result: the service flag, the
					// loader state, or a cancelled expander left from an earlier expand.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						// loading was cancelled by
						// onStartCommand() or onDestroy()
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Publishing the playlist as current lets later expand and save
								// intents act on it.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME,
										filename);
								playlistLoadedIntent.putExtra(
										EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager
										.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// EXTRA_STATUS carries the status loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent
									.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastManager
									.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				} else {
					// A null or empty filename fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST_STRING_RESOURCES.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist most recently loaded, expanded or set, read once
				// into a local.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// Each resource ID must name a string-array resource; they default to 0 when
					// the extra is absent.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test and reads the flag, in which case
					// savePlaylist later reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;

					// A cancel seen here stops before any resources are read.
					if (cancelled) {
						// expanding was cancelled by onStartCommand()
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// Metadata is copied from the current playlist, while the
									// tracks come from the four arrays.
									expander.title = playlist.title;
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expandedPlaylist = expander
											.expand(files, titles,
													descriptions,
													trackTypes)
											.build();
								}
						}
					}

					// A cancel during the expand discards any result and leaves currentPlaylist
					// unchanged.
					if (expander != null && expander.isCancelled()) {
						// the expander was cancelled by
						// onStartCommand() or onDestroy()
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before receivers
								// hear of it.
								currentPlaylist = expandedPlaylist;
								playlistExpandedIntent
										.putExtra(EXTRA_PLAYLIST_ID,
												expandedPlaylist.id);
								broadcastManager
										.sendBroadcast(playlistExpandedIntent);
							}
							// Saving moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Reached when expansion gives no playlist, for example when resources
							// are unavailable.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// nothing to do; cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives and before it is queued, so a cancel
		// reaches a load or expand already running on the worker thread.
		if (intent != null
				&& ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without an ID stops the service even with intents still queued.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
