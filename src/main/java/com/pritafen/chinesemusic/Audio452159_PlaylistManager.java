/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers can read
 * progress from other components without a service instance. A loaded or expanded playlist is kept
 * in the static loadedPlaylist, which expand and plain save then work from, so a load or
 * setLoadedPlaylist must come first. A cancel intent is caught in onStartCommand on the main
 * thread, where it can mark the loader or expander that the worker is still using.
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

public class Audio452159_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.pritafen.chinesemusic.Audio452159.PlaylistManager.";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extra carrying the current status name in error and not-loaded broadcasts.
	 */
	public static final String STATUS = "com.pritafen.chinesemusic.PlaylistManager.extra.STATUS";
	public static final String FILENAME = "com.pritafen.chinesemusic.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID = "com.pritafen.chinesemusic.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onDestroy and onStartCommand read state on the main thread while the worker
	 * thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader for either a load or a save; onStartCommand and onDestroy mark it cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * ACTION_PREFIX without its trailing dot, e.g.
	 * "com.pritafen.chinesemusic.Audio452159.PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String SHARED_PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel intent and never cleared in this class, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance within the
	 * process.
	 */
	private static Playlist loadedPlaylist;

	public Audio452159_PlaylistManager() {
		super("Audio452159_PlaylistManager");
	}

	/**
	 * Returns the playlist only if it loaded and its timestamp is within maxAge; a maxAge of zero
	 * or less accepts any age. Example: maxAge 86,400,000 ms and a file saved 172,800,000 ms ago
	 * gives status STALE and null. A timestamp later than now also counts as stale unless the age
	 * check is off.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load so the time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// Cancel returns null and leaves the caller's LOADING status in place.
				if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) return null;
				final long age = now - playlistFile.timestamp;
				if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
					final Playlist playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before the broadcast that stores it in
					// loadedPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				setStatus(PlaylistStatus.STALE);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Sends a max age of 0, which turns the age check off; without that extra onHandleIntent falls
	 * back to one day.
	 */
	static Intent createLoadIntent(final Context ctx, final String playlistName)  {
		final Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, ctx, Audio452159_PlaylistManager.class);
		i.putExtra(FILENAME, playlistName);
		i.putExtra("com.pritafen.chinesemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME);
				final long maxAge = intent.getLongExtra("com.pritafen.chinesemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins even when a playlist was returned, and then loadedPlaylist
					// is not updated.
					if (cancelled || (((playlistFile != null) && playlistFile.isCancelled())) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
						// The STATUS extra tells listeners why, such as STALE or NOT_FOUND.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local copy so a concurrent setLoadedPlaylist cannot change the source playlist
				// partway through.
				final Playlist localLoadedPlaylist = loadedPlaylist;
				if (localLoadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = localLoadedPlaylist.id;

				final int filesResId = intent.getIntExtra("com.pritafen.chinesemusic.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.pritafen.chinesemusic.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.pritafen.chinesemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.pritafen.chinesemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pritafen.chinesemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localLoadedPlaylist.id);
					return;
				} else if (localLoadedPlaylist != null) {

					final Resources res = getResources();
					if (res != null) {
						// The expander takes the loaded playlist's id and name, and the lines
						// below copy its remaining metadata.
						expander = new Playlist.PlaylistExpander(localLoadedPlaylist.id, localLoadedPlaylist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = localLoadedPlaylist.description;
							expander.author = localLoadedPlaylist.author;
							expander.category = localLoadedPlaylist.category;
							expander.version = localLoadedPlaylist.version;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand returns, since a cancel from the main thread can arrive
				// while it runs.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The broadcast below stores it in
					// loadedPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// Saving comes after the expanded broadcast, so listeners see EXPANDED before
					// SAVED or a save error.
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// Saves whatever loadedPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(loadedPlaylist, filename);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader, replacing playlistFile, and writes it to the named file.
	 */
	private void savePlaylist(final Playlist plist, final String filename) {
		if ((plist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(plist);
		if (playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status from shared preferences so any context in the process can check it; UNKNOWN
	 * until a status is first written. A stored name matching no constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_STATUS)) return PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return defaultStatus;
	}

	private void writeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The field is set first, so broadcasts built right after carry this status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(SHARED_PREFS_STATUS, status);
	}

	private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// loadedPlaylist changes only here and in the expanded broadcast, that is, only on
			// success.
			loadedPlaylist = playlist;
			i.putExtra(FILENAME, fileName);
			i.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(final String fileName) {
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS, status.name());
		i.putExtra(FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			i.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Either extra is left out when its value is null; expand errors pass only the playlist id.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS, status.name());
		if (fileName != null) i.putExtra(FILENAME, fileName);
		if (playlistId != null) i.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Like the two checks below, these read the persisted status, not a live service field.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)  {
		final PlaylistStatus status = readStatus(ctx);
		return (PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx)  {
		final PlaylistStatus status = readStatus(ctx);
		return (PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
	}

	static boolean isExpanding(final ContextWrapper ctx)  {
		final PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.EXPANDING.equals(status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before handling any intent, so the broadcast methods always
		// have a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio452159_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while the worker may be busy: the loader's state is set
			// directly and the expander is told to cancel. The cancel intent is still queued by
			// super, where onHandleIntent ignores it.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not marked cancelled on shutdown; only a running or
		// pending load is.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
