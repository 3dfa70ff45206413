/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is caught earlier, in onStartCommand on the main thread, and flags the running
 * loader or expander. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so other components can poll it through the static readStatus helpers. Outcomes go out as local
 * broadcasts carrying the file name, playlist id or status. A loaded or expanded playlist becomes
 * the static current playlist, which EXPAND and SAVE read, so one must be loaded or set before
 * those requests.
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

// A service which loads, expands and saves playlists in the background.
public class Audio452152_PlaylistManager extends IntentService {
	/**
	 * Shared across the process. It is written by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader and
	 * expander while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Intent createLoadIntent(final Context packageContext, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + PlaylistManagerActions.action_LOAD, null, packageContext, Audio452152_PlaylistManager.class);
		
		intent.putExtra(getExtraFilename(), filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
		// extra is checked against one day instead.
		intent.putExtra(getExtraMaxAgeMillisecs(), 0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IO error.
	 * Cancellation returns without changing the status; failure stores ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (this.playlistLoader != null) {
			try {
				// The clock is read before loading, so the load time itself does not add to the
				// measured age.
				final long now = System.currentTimeMillis();
				
				this.playlistLoader.load(this, filename);
				
				if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
					if (this.playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				final long age_millisecs = now - this.playlistLoader.timestamp;
				
				// A timestamp in the future gives a negative age and also counts as stale.
				// Example: a max age of one day (86,400,000 ms) and a file written 2 days ago give
				// an age of 172,800,000 ms, so the status is STALE.
				if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = this.playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Only a fresh playlist reaches AudioService. The current playlist is set later,
				// in broadcastPlaylistLoaded.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = false;
		
		// A null playlist, or a null or empty name, skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			ok = true;
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException ex) {
					ex.printStackTrace();
					// An IO failure is reported the same way as bad input.
					ok = false;
				}
			}
		}
		
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(getSettingsName(), Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(getKeyStatus())) {
			// The stored text comes from saveStatus as an enum name. valueOf throws
			// IllegalArgumentException for any other text.
			status = PlaylistStatus.valueOf(prefs.getString(getKeyStatus(), PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		// Keeps the field, which the broadcasts report, in step with the persisted copy that other
		// components read.
		this.status = newStatus;
		saveStatus(getKeyStatus(), newStatus);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(getSettingsName(), Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
		
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio452152_PlaylistManager() {
		super("Audio452152_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During SAVING the loader is not marked cancelled; otherwise a pending or running load
		// is. A pending or running expansion is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + PlaylistManagerActions.action_LOAD).equals(action)) {
				// Set first so isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(getExtraFilename());
				final long max_age_millisecs = intent.getLongExtra(getExtraMaxAgeMillisecs(), DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					
					// A cancel overrides whatever status loadPlaylist stored and reports
					// CANCELLED_LOADING, even if a playlist was returned.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// The not-loaded broadcast carries the status left by loadPlaylist, such
						// as NOT_FOUND, STALE or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if ((getActionPrefix() + PlaylistManagerActions.action_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// Expansion works on the current playlist, so a LOAD or setCurrentPlaylist must
				// come first. Without one the request ends in ERROR_EXPANDING.
				final Playlist inPlaylist = Audio452152_PlaylistManager.currentPlaylist;
				String playlist_id = null;
				
				if (inPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlist_id = inPlaylist.id;
					
					final int filesResId = intent.getIntExtra(getExtraFilesResId(), 0);
					final int titlesResId = intent.getIntExtra(getExtraTitlesResId(), 0);
					final int descriptionsResId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
					final int trackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
					final String filename = intent.getStringExtra(getExtraFilename());
					// An empty file name turns saving off. A null one passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(getExtraSaveAfterExpanding(), false);
					
					// A cancel that arrived before expansion starts returns early, without
					// building an expander.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					}
					else {
						expandedPlaylist = expandPlaylist(inPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and the current playlist use the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(filename, saveAfterExpand, expandedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			}
			else if ((getActionPrefix() + PlaylistManagerActions.action_SAVE).equals(action)) {
				// For valid input, savePlaylist sets SAVING again and then moves to SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio452152_PlaylistManager.currentPlaylist, intent.getStringExtra(getExtraFilename()));
			}
			else if ((getActionPrefix() + PlaylistManagerActions.action_CANCEL).equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	private Playlist expandPlaylist(final Playlist inPlaylist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist outPlaylist = null;
		
		if (inPlaylist != null) {
			final Resources resources = getResources();
			
			if (resources != null) {
				// Kept in the field so onStartCommand and onDestroy can cancel it mid-expansion.
				this.playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
				
				if (this.playlistExpander != null) {
					// All four ids must name string-array resources. getStringArray throws
					// Resources.NotFoundException otherwise, including for the default id 0.
					final String[] urlPaths = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// The base, fallback and image URLs and the artist carry over from the input
					// playlist. expand then builds the new playlist from the four arrays.
					this.playlistExpander.baseUrl = inPlaylist.baseUrl;
					
					this.playlistExpander.fallbackUrl = inPlaylist.fallbackUrl;
					this.playlistExpander.imageUrl = inPlaylist.imageUrl;
					this.playlistExpander.artist = inPlaylist.artist;
					
					outPlaylist = this.playlistExpander.expand(urlPaths, titles, descriptions, trackTypes).build();
				}
			}
		}
			
		return outPlaylist;
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		
		intent.setAction(getBroadcastPlaylistSaved());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraFilename(), filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			
			intent.setAction(getBroadcastPlaylistLoaded());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending so a receiver calling getCurrentPlaylist sees the new playlist.
			setCurrentPlaylist(playlist);
			
			intent.putExtra(getExtraFilename(), filename);
			intent.putExtra(getExtraPlaylistId(), playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		
		intent.setAction(getBroadcastPlaylistNotLoaded());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(getExtraStatus(), status.name());
		intent.putExtra(getExtraFilename(), filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final String filename, final boolean saveAfterExpand, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			
			intent.setAction(getBroadcastPlaylistExpanded());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			setCurrentPlaylist(playlist);
			
			intent.putExtra(getExtraPlaylistId(), playlist.id);
			
			broadcastManager.sendBroadcast(intent);
			
			// Saving happens after the expanded broadcast, so receivers hear of the expansion
			// before any saved or error broadcast for the file.
			if (saveAfterExpand) {
				savePlaylist(playlist, filename);
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlist_id) {
		final Intent intent = new Intent();
		
		intent.setAction(getBroadcastError());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status is always attached; the file name and playlist id are attached only when not
		// null.
		intent.putExtra(getExtraStatus(), status.name());
		
		if (filename != null) {
			intent.putExtra(getExtraFilename(), filename);
		}
		
		if (playlist_id != null) {
			intent.putExtra(getExtraPlaylistId(), playlist_id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
			// cancel reaches a load or expansion already in progress. The cancelled flag stays set
			// for the rest of this service instance.
			if ((getActionPrefix() + PlaylistManagerActions.action_CANCEL).equals(action)) {
				this.cancelled = true;
				
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.pritafen.chinesemusic.Audio452152.PlaylistManager.";
	}

	private static String getKeyStatus() {
		return "STATUS";
	}

	private static String getSettingsName() {
		// Drops the trailing dot, so the settings file is named by the action prefix without its
		// last character.
		return getActionPrefix().substring(0, getActionPrefix().length() - 1);
	}

	private static String getBroadcastPlaylistLoaded() {
		return getBroadcastPrefix() + "PLAYLIST_LOADED";
	}

	private static String getBroadcastPlaylistNotLoaded() {
		return getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	}

	private static String getBroadcastPlaylistSaved() {
		return getBroadcastPrefix() + "PLAYLIST_SAVED";
	}
	
	private static String getBroadcastPlaylistExpanded() {
		return getBroadcastPrefix() + "PLAYLIST_EXPANDED";
	}

	private static String getExtraPrefix() {
		return "com.pritafen.chinesemusic.PlaylistManager.extra.";
	}

	private static String getExtraFilename() {
		return getExtraPrefix() + "FILENAME";
	}

	private static String getExtraMaxAgeMillisecs() {
		return getExtraPrefix() + "MAX_AGE_MILLISECS";
	}

	private static String getExtraStatus() {
		return getExtraPrefix() + "STATUS";
	}

	private static String getBroadcastError() {
		return getBroadcastPrefix() + "ERROR";
	}

	private static String getBroadcastPrefix() {
		return getActionPrefix() + "broadcast.";
	}

	private static String getExtraPlaylistId() {
		return getExtraPrefix() + "PLAYLIST_ID";
	}

	private static String getExtraTrackTypesResId() {
		return getExtraPrefix() + "TRACK_TYPES_RES_ID";
	}

	private static String getExtraDescriptionsResId() {
		return getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	}

	private static String getExtraTitlesResId() {
		return getExtraPrefix() + "TITLES_RES_ID";
	}

	private static String getExtraFilesResId() {
		return getExtraPrefix() + "FILES_RES_ID";
	}
	
	private static String getExtraSaveAfterExpanding() {
		return getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	}

	/**
	 * Suffixes joined to getActionPrefix to form the intent actions.
	 */
	private class PlaylistManagerActions {
		static final String action_LOAD = "action.LOAD";
		static final String action_CANCEL = "action.CANCEL";
		static final String action_EXPAND = "action.EXPAND";
		static final String action_SAVE = "action.SAVE";
	}
}
