/*
 * Runs playlist load, expand and save jobs as an IntentService, handling one intent at a time on
 * its worker thread and reporting each outcome as a local broadcast. Each step writes a
 * PlaylistStatus both to a volatile field and to a private SharedPreferences file, so other
 * components can read progress through the static readStatus helpers without binding. The loaded
 * or expanded playlist lives in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist. EXPAND and SAVE work on whatever that field holds, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on the main thread,
 * where it sets flags that the worker checks between steps.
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

import com.pritafen.chinesemusic.Playlist.PlaylistExpander;
import com.pritafen.chinesemusic.Playlist.PlaylistLoader;
import com.pritafen.chinesemusic.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Playlist manager service for Radio247840 app.
 */
public class Radio247840_PlaylistManager extends IntentService {

    //actions for intents dealing with the PlaylistManager service
    private static final String ACTION_PREFIX =
        "com.pritafen.chinesemusic.Radio247840.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //actions for local broadcast intents sent by PlaylistManager service
    public static final String
    	BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Payloads: LOADED carries the filename and playlist id, NOT_LOADED carries the status and
     * filename, EXPANDED carries the playlist id, SAVED carries the filename, and ERROR carries
     * the status plus the filename and/or playlist id when they are known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	//extras Intent can carry with them
	public static final String PREFIX = "com.pritafen.chinesemusic.PlaylistManager.";
    public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The RES_ID extras are integer ids of string-array resources that EXPAND reads into the
     * expander, one array each for files, titles, descriptions and track types.
     */
    public static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String
		EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * readStatus reads the persisted copy rather than this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset in this class, so for the rest of this service instance every
     * later LOAD ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING; SAVE does not
     * check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance and is shared with the static accessors
     * below.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander of the current job are kept in fields so that onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    // build a Load Intent to call the PlaylistManager service.
    static Intent createLoadIntent(Context context, String filename)    {
        Intent theIntent = new Intent(ACTION_LOAD, null, context, Radio247840_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, filename);
        //a max age of 0 disables the staleness check
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return theIntent;
    }

    // read the current status of the PlaylistManager from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
                context.getSharedPreferences(
                		ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
            		"STATUS",
            		PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio247840_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they see the last value written by any instance
	 * of the service, including one that has already been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	//save a playlist to the file system
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        //Save playlist into a local file
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field with one built around the playlist. Because onDestroy
        // skips loader cancellation while the status is SAVING, that write is left to finish.
        loader = new PlaylistLoader(playlist);
        if (loader ==  null) {
        	return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,  null);
        }
    }

    //save current status to both class instance and shared preferences
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
	}

	//save an individual status/string value to shared preferences
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                          Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    //broadcast an error together with the current status
    private void broadcastError(String filename, String playlistId) {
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

    //called when a playlist is saved to local file system
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public Radio247840_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Radio247840_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, then fails fast with ERROR_LOADING on a null or empty
            // filename. After loadPlaylist, a cancellation outranks any result; the expander test
            // means an expander cancelled earlier in this instance also marks the load as
            // cancelled.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS,
                		DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                if (cancelled 
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                    return;
                }
                // The status sent here is whatever loadPlaylist left. That is STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the loader was cancelled.
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		String playlistId = playlist.id;
            		Playlist newPlaylist = null;
            		// All four ids are needed: the default 0 is not a resource id, and
            		// getStringArray throws Resources.NotFoundException for an unknown id.
            		int rawFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A save happens only with the flag set and a non-empty filename. A null
            		// filename passes the first test, because "".equals(null) is false, and
            		// savePlaylist then reports ERROR_SAVING.
            		boolean saveAfterExpanding = !("".equals(filename))
            				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		} else if (playlist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            				expander = new PlaylistExpander(playlist.id, playlist.name);
            				if (expander != null) {
            					String[] rawFiles = resources.getStringArray(rawFilesArrayId);
            					String[] titles = resources.getStringArray(titlesArrayId);
            					String[] descriptions = resources.getStringArray(descriptionsArrayId);
            					String[] trackTypes = resources.getStringArray(trackTypeArrayId);
            					expander.category = playlist.category;
            					expander.language = playlist.language;
            					expander.version = playlist.version;
            					expander.artwork = playlist.artwork;
            					newPlaylist = expander
            							.expand(rawFiles, titles, descriptions, trackTypes)
            							.build();
            				}
            			}
            		}
            		// This is checked after expand returns, so a cancel that arrives from the main
            		// thread mid-expansion turns the result into CANCELLED_EXPANDING even when a
            		// playlist was built.
            		if ((expander != null) && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		}
            		if (newPlaylist != null) {
            			// Order: EXPANDED is stored, broadcastExpanded makes newPlaylist the
            			// current playlist, and only then does the optional save run, moving the
            			// status on to SAVING and then SAVED or ERROR_SAVING.
            			setStatus(PlaylistStatus.EXPANDED);
                		// AudioService and listeners receive the expanded playlist.
                		AudioService.onPlaylistExpanded(newPlaylist);
            			broadcastExpanded(newPlaylist);
            			if (saveAfterExpanding) {
            				savePlaylist(newPlaylist, filename);
            			}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            	} else {
        			// With no current playlist there is no id to report, so the error broadcast
        			// carries neither a filename nor an id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            	return;
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set here and again inside savePlaylist, which overrides it with
            	// ERROR_SAVING when there is no current playlist or filename.
            	setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    //BROADCAST_PLAYLIST_LOADED
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //update the service's current playlist
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    //BROADCAST_PLAYLIST_EXPANDED
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //update the service's current playlist
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    //load playlist that was saved to file
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now, ageMillisecs;
            	// Taken before load, so the time spent reading the file does not count toward the
            	// file's age.
            	now = System.currentTimeMillis();
            	loader.load(this, filename);
                // A cancelled loader returns null and leaves the status at LOADING; a failed
                // one stores ERROR_LOADING.
                if (loader.isFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled()||loader.isFailed()) {
                	//loader is no good, do not try to use it
                } else {
                	// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
                	// now, the age exceeds the limit, so the result is STALE and null. A timestamp
                	// later than now gives a negative age, which is stale as well.
                	ageMillisecs = now - loader.timestamp;
                    // A limit of 0 or below skips the age test entirely.
                    if (maxAgeMillisecs > 0L) {
                        if (ageMillisecs < 0L ||
                            ageMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                	playlist = loader.toPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
            		AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                //if a loader was active, stop it immediately
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                //if expander was active, stop it gracefully
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation pass.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
