/*
 * Runs one section screen. On create it asks the section's manager service to load the section's
 * playlist file and listens for the manager's local broadcasts. PLAYLIST_NOT_LOADED makes it ask
 * the manager to expand the playlist from the section's arrays and save it under the same name.
 * After LOADED or EXPANDED it reads the playlist from the manager and lists it. Tapping a row
 * sends play to AudioService and opens the player dialog, either at once or after the section's
 * info fetch.
 */
package com.pritafen.chinesemusic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * Shared base of the twelve sections. A section names its playlist manager (through that
 * manager's own static API), its four track arrays and its track-info helpers; this class loads
 * the section's playlist through the manager, or expands it from the arrays and saves it, lists
 * its tracks and plays a tapped track through AudioService. Dialog 3 shows while a track's info
 * is fetched, dialog 2 is the player. Audio sections also offer per track downloads through
 * AudioCacheService.
 */
abstract class PlaylistActivity extends Activity {

	/** Extra keys shared by the playlist managers */
	private static final String EXTRA_PREFIX = "com.pritafen.chinesemusic.PlaylistManager.extra.";
	/** Extra key of AudioCacheService's error broadcast */
	private static final String CACHE_EXTRA_ERROR_MESSAGE = "com.pritafen.chinesemusic.extra.ERROR_MESSAGE";

	/**
	 * Ids of the Activity's managed dialogs. showDialog creates each one only once, through
	 * onCreateDialog, and calls onPrepareDialog every time it is shown.
	 */
	static final int DIALOG_PLAYER = 2;
	static final int DIALOG_LOADING = 3;
	private static final long PROGRESS_INTERVAL_MS = 500L;

	/** Playlist shown, null until the manager has loaded or expanded it */
	private Playlist playlist;
	/**
	 * Null until the cache service is bound and again after it disconnects; every use checks for
	 * null, and it stays null in sections without a cache.
	 */
	AudioCacheService cacheService;

	private final TrackAdapter adapter = new TrackAdapter();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable progressUpdater = this::updateProgress;
	private final BroadcastReceiver receiver = new SectionReceiver();
	private final ServiceConnection cacheConnection = new CacheConnection();
	private LocalBroadcastManager broadcastManager;
	private TextView nowPlaying;
	/**
	 * Text of dialog 2, kept here because it may be built before the dialog's views exist;
	 * onPrepareDialog copies it in.
	 */
	private String trackInfo = "";
	/**
	 * Mirrors the player state as this screen last set it. playTrack resets it and togglePause
	 * flips it, and it chooses the button label.
	 */
	private boolean paused;
	// Views of dialog 2, set when it is created
	private TextView trackInfoView;
	private SeekBar positionBar;
	private Button pausePlay;

	/** @return the section's title */
	abstract int getSectionTitle();

	/** @return the manager's load intent for the given file */
	abstract Intent createLoadIntent(String filename);

	/** @return the prefix of the manager's action and broadcast names */
	abstract String getActionPrefix();

	abstract Class<? extends Service> getManagerClass();

	abstract Playlist getLoadedPlaylist();

	abstract void setLoadedPlaylist(Playlist playlist);

	/** @return the string arrays of files, titles, descriptions and track types */
	abstract int[] getTrackArrays();

	/** @return the listener of a track-info fetch for the item, or null when the section has none */
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return null;
	}

	PlaylistDataListener createDataListener(AudioItem item) {
		return null;
	}

	/** @return what runs when the fetch worked but found no tags */
	Runnable createNoTagsRunnable(AudioItem item) {
		return null;
	}

	/** @return what runs when the fetch failed */
	Runnable createErrorRunnable(AudioItem item) {
		return null;
	}

	/** @return true in sections that download tracks through AudioCacheService */
	boolean hasCache() {
		return false;
	}

	/** @return the section's name, also its playlist's id */
	final String getSectionId() {
		// Also names the playlist file and the cache, for example Radio247831.playlist and
		// Radio247831.cache.
		return getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getSectionTitle());
		setContentView(R.layout.activity_playlist);
		Glide.with(this).load(R.drawable.header).into((ImageView) findViewById(R.id.header));
		nowPlaying = findViewById(R.id.now_playing);
		RecyclerView tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new LinearLayoutManager(this));
		tracks.setAdapter(adapter);

		String broadcast = getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter();
		// A filter with a category still matches intents that carry no category, so broadcasts
		// sent without one are not excluded.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(broadcast + "PLAYLIST_LOADED");
		filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
		filter.addAction(broadcast + "PLAYLIST_EXPANDED");
		// hasCache must give the same answer in onDestroy, which unbinds only when it is true.
		if (hasCache()) {
			filter.addAction(AudioCacheService.ServiceActions.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.ServiceActions.BROADCAST_ERROR);
			// Started as well as bound, so downloads finish and are recorded after the section closes
			startService(new Intent(AudioCacheService.ServiceActions.ACTION_START, null, this, AudioCacheService.class));
			// The service arrives asynchronously through CacheConnection; rows drawn before then
			// show an empty cache state.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Registered before the load request is sent, so a reply broadcast cannot arrive with no
		// receiver.
		broadcastManager.registerReceiver(receiver, filter);
		// Uses the same file name that expandPlaylist saves under, so only a visit with no saved
		// file has to expand.
		startService(createLoadIntent(getSectionId() + ".playlist"));
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(progressUpdater);
		broadcastManager.unregisterReceiver(receiver);
		if (hasCache()) {
			unbindService(cacheConnection);
		}
		super.onDestroy();
	}

	void onBroadcast(Intent intent) {
		String action = intent.getAction();
		String broadcast = getActionPrefix() + "broadcast.";
		// Both outcomes are handled alike: the playlist is taken from the manager through
		// getLoadedPlaylist and all rows are redrawn.
		if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
			playlist = getLoadedPlaylist();
			adapter.notifyDataSetChanged();
		} else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
			// When no playlist could be loaded, it is built from the section's arrays instead.
			expandPlaylist();
		} else if (AudioCacheService.ServiceActions.BROADCAST_STATUS_CHANGE.equals(action)) {
			adapter.notifyDataSetChanged();
		} else if (AudioCacheService.ServiceActions.BROADCAST_ERROR.equals(action)) {
			String message = intent.getStringExtra(CACHE_EXTRA_ERROR_MESSAGE);
			if (message != null && message.length() > 0) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sets a new, empty playlist as the manager's loaded one and has the manager expand it from
	 * the section's arrays and save it.
	 */
	private void expandPlaylist() {
		// The empty playlist takes the section id as its id and the section's title string as its
		// name.
		setLoadedPlaylist(new Playlist(getSectionId(), getString(getSectionTitle())));
		int[] arrays = getTrackArrays();
		Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass());
		// getTrackArrays must return exactly four ids, in the order files, titles, descriptions,
		// track types; each goes under its own extra key.
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", getSectionId() + ".playlist");
		// Asks for the expanded playlist to be written to the file named above, so later visits
		// can load it.
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Plays the track (its cached file when there is one) and, where the section has track-info
	 * helpers, fetches its info while dialog 3 shows; elsewhere dialog 2 shows the item at once.
	 */
	void playTrack(int index) {
		// Reached only from a row tap, and rows exist only once playlist is set, so playlist is
		// non-null here.
		AudioItem item = playlist.items.get(index);
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
		intent.putExtra(AudioService.EXTRA_INDEX, index);
		// A cached copy is preferred: its path travels with the play intent, while the playlist id
		// and index still identify the track.
		if (cacheService != null && cacheService.isAvailable(item.url)) {
			intent.putExtra(AudioService.EXTRA_PATH, cacheService.getFilePath(item.url));
		}
		startService(intent);
		paused = false;
		nowPlaying.setText(item.title);
		Fetcher.FetchListener listener = createFetchListener(item);
		if (listener != null) {
			// The fetch calls the listener on its own thread, so any view work must go through
			// runOnUiThread, as applyFetchResult does.
			showDialog(DIALOG_LOADING);
			new Fetcher(item.url, listener).start();
		} else {
			clearTrackInfo();
			appendTrackInfo(item.title, item.description);
			resetProgress();
			showDialog(DIALOG_PLAYER);
		}
	}

	/**
	 * Runs the section's data listener with the result's tags, its no-tags runnable when there
	 * are none, or its error runnable when the fetch failed; on the UI thread.
	 */
	void applyFetchResult(AudioItem item, FetchResult result) {
		// Fetch listeners run on the fetch thread, so the whole handling moves to the UI thread.
		runOnUiThread(() -> {
			if (result == null) {
				// These create methods are called without a null check, so a section whose
				// createFetchListener returns non-null must also override all three used here.
				createErrorRunnable(item).run();
				return;
			}
			// Tags win over icy headers. A stream with only an icy-name header still gives data,
			// with that name as its title, so the no-tags path is not taken.
			PlaylistData data = PlaylistData.from(result);
			if (data != null) {
				createDataListener(item).onPlaylistData(data);
			} else {
				createNoTagsRunnable(item).run();
			}
		});
	}

	void clearTrackInfo() {
		trackInfo = "";
	}

	/** Sections with track info build dialog 2's text from their fields with appendTrackInfo. */
	void showTrackInfo() {
	}

	/** Adds the non-empty lines to dialog 2's text. */
	final void appendTrackInfo(String... lines) {
		// Appends to the text already there, with a newline only between lines; appending "A",
		// null and "B" to empty text gives A, then a newline, then B.
		StringBuilder text = new StringBuilder(trackInfo);
		for (String line : lines) {
			if (line != null && line.length() > 0) {
				text.append(text.length() > 0 ? "\n" : "").append(line);
			}
		}
		trackInfo = text.toString();
		// Before dialog 2 exists the text is only stored; onPrepareDialog applies it when the
		// dialog opens.
		if (trackInfoView != null) {
			trackInfoView.setText(trackInfo);
		}
	}

	void resetProgress() {
		if (positionBar != null) {
			positionBar.setProgress(0);
		}
	}

	private void updateProgress() {
		// Removing the pending post first keeps a single polling chain, even when this is called
		// again, as it is on every show of dialog 2.
		handler.removeCallbacks(progressUpdater);
		positionBar.setMax(AudioService.getDuration());
		positionBar.setProgress(AudioService.getPosition());
		// Reposts itself until dialog 2 is dismissed or the activity is destroyed, both of which
		// remove it.
		handler.postDelayed(progressUpdater, PROGRESS_INTERVAL_MS);
	}

	private void sendToPlayer(String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	private void togglePause() {
		// Sends the opposite of the current state and then flips it: when paused is false it sends
		// pause, and the button then reads play.
		sendToPlayer(paused ? AudioService.ACTION_RESUME : AudioService.ACTION_PAUSE);
		paused = !paused;
		pausePlay.setText(paused ? R.string.play : R.string.pause);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_LOADING) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == DIALOG_PLAYER) {
			Dialog dialog = new Dialog(this);
			dialog.setTitle(getSectionTitle());
			dialog.setContentView(R.layout.dialog_player);
			// The views are looked up once here and kept in fields, because the managed dialog is
			// reused by later showDialog calls.
			trackInfoView = dialog.findViewById(R.id.track_info);
			positionBar = dialog.findViewById(R.id.position);
			pausePlay = dialog.findViewById(R.id.pause_play);
			pausePlay.setOnClickListener(view -> togglePause());
			dialog.findViewById(R.id.stop).setOnClickListener(view -> {
				sendToPlayer(AudioService.ACTION_STOP);
				dialog.dismiss();
			});
			// Polling runs only while the dialog is visible: it starts on show and stops on
			// dismiss.
			dialog.setOnShowListener(shown -> updateProgress());
			dialog.setOnDismissListener(dismissed -> handler.removeCallbacks(progressUpdater));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_PLAYER) {
			// Runs on every showDialog, so a reused dialog shows the current track's text and the
			// right button label.
			trackInfoView.setText(trackInfo);
			pausePlay.setText(paused ? R.string.play : R.string.pause);
		}
	}

	private final class SectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcast(intent);
		}
	}

	private final class CacheConnection implements ServiceConnection {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast, unchecked, to a ServiceBinder of AudioCacheService. The cache is
			// pointed at this section's ".cache" name, and then the rows are redrawn to show cache
			// states.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrent(getSectionId() + ".cache");
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Rows bound after this show an empty cache state, and their download buttons do
			// nothing.
			cacheService = null;
		}
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title, description, cacheState;
		final View cacheControls, download, cancelDownload, deleteDownload;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			cacheState = view.findViewById(R.id.cache_state);
			cacheControls = view.findViewById(R.id.cache_controls);
			download = view.findViewById(R.id.download);
			cancelDownload = view.findViewById(R.id.cancel_download);
			deleteDownload = view.findViewById(R.id.delete_download);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = playlist.items.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			// Reads the position at tap time, so the click follows the holder if rows move after
			// binding.
			holder.itemView.setOnClickListener(view -> playTrack(holder.getAdapterPosition()));
			holder.cacheControls.setVisibility(hasCache() ? View.VISIBLE : View.GONE);
			// Empty while the cache service is unbound; otherwise it is the name of the status
			// that getItem reports for the item's URL.
			holder.cacheState.setText(cacheService != null ? cacheService.getItem(item.url).status.name() : "");
			// The download buttons capture this item and check cacheService at click time, so a
			// tap before binding does nothing.
			holder.download.setOnClickListener(view -> {
				if (cacheService != null) {
					cacheService.enqueueDownload(item.url);
				}
			});
			holder.cancelDownload.setOnClickListener(view -> {
				if (cacheService != null) {
					cacheService.cancelDownload(item.url);
				}
			});
			holder.deleteDownload.setOnClickListener(view -> {
				if (cacheService != null) {
					cacheService.deleteCached(item.url);
				}
			});
		}

		@Override
		public int getItemCount() {
			// Zero rows until a LOADED or EXPANDED broadcast sets playlist.
			return playlist != null ? playlist.items.size() : 0;
		}
	}
}
