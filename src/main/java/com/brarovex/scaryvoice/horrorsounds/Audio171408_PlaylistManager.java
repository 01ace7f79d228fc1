package com.brarovex.scaryvoice.horrorsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.brarovex.scaryvoice.horrorsounds.Playlist.PlaylistExpander;
import com.brarovex.scaryvoice.horrorsounds.Playlist.PlaylistFile;
import com.brarovex.scaryvoice.horrorsounds.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Service that loads, expands and saves the current playlist on a worker thread.
 * Its progress is kept as a status in the shared preferences and reported through
 * broadcasts.</p>
 */
public class Audio171408_PlaylistManager extends IntentService {

	/* Status values for the playlist manager service to indicate it is working on a task */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* The playlist that is currently loaded */
	private static Playlist currentPlaylist;
	
	/* file reference for the loading and storing of playlist files */ 
	private volatile PlaylistFile storage;
	/* expander used to process the playlist*/
	private volatile PlaylistExpander expander;

	/* flag indicating that the current task was cancelled */
	private volatile boolean cancelled;
	
	/**
	 * An empty constructor that merely delegates to superclass, passing
	 * along a suitable value to serve as the name of the worker thread
	 */
	public Audio171408_PlaylistManager() {
		// The name given here becomes the name of the IntentService worker thread that runs
		// onHandleIntent.
		super("Audio171408_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		// This is static, so activities can read the playlist after the service instance has
		// stopped.
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager", Context.MODE_PRIVATE);
		// UNKNOWN is returned when no status was ever stored. A stored name that is not in
		// PlaylistStatus makes valueOf throw.
		if(preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		// cancel the work of the playlist file if not saving
		if(status != PlaylistStatus.SAVING && storage != null && ( storage.isLoading() || storage.isSaving() )) {
			storage.state = LoadState.CANCELLED;
		}

		// cancel the expansion of the current playlist if running
		if(expander != null && ( expander.isPending() || expander.isRunning() )) {
			expander.cancel();
		}
		
		super.onDestroy();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so
		// the flags set here interrupt a running task. The cancel intent is still queued and is
		// ignored when it reaches onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing in this class clears the flag, so it stays set for the rest of this service
			// instance.
			cancelled = true;
			if(storage != null) storage.state = LoadState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			// loading an existing playlist
			if(ACTION_LOAD.equals(action)) {
				// signal the status
				setStatus(PlaylistStatus.LOADING);
				// get the expected parameters of the load
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used when the extra is missing. Zero or less turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// check for valid parameters
				if(filename != null && !"".equals(filename)) {
					// delegate the load of the playlist to a helper method
					final Playlist result = loadPlaylist(filename, maxAge);
					// the result is null if not loaded; do not broadcast success if cancelled
					if(!cancelled && 
						(( storage == null || !storage.isCancelled() ) 
						&& ( expander == null || !expander.isCancelled() ))
					) {
						if(result != null) {

							if(result != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}

						} else {
							// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);							
						}
					} else {
						// Cancellation covers the flag, the playlist file, and any expander left
						// from an earlier expand.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			// expanding the current list
			} else if(ACTION_EXPAND.equals(action)) {
				// signal the status
				setStatus(PlaylistStatus.EXPANDING);
				// get the current playlist to expand
				final Playlist basic = currentPlaylist;
				if(basic != null) {
					// The id is kept so that the error broadcasts after expansion name the
					// playlist that was expanded.
					final String basicId = basic.id;
					// whether the expanded playlist is saved afterwards
					boolean shouldSave = false;
					// the resulting playlist
					Playlist result = null;
					// the file to store the expanded playlist
					String saveFilename = null;
					// get the expected parameters to expand the track metadata
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test. With the save flag set, saveFilename is
					// then null, and savePlaylist reports ERROR_SAVING.
					if(!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if(shouldSave) saveFilename = filename;
					} 				
					// A cancel that arrived before the expansion started skips the expansion
					// entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basic.id);
					} else if(basic != null) {
						// get the resources to help expand the current playlist
						final Resources resources = getResources();
						if(resources != null) {
							// create the expander
							expander = new PlaylistExpander(basic.id, basic.name);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// set the fields of the expander
								expander.description = basic.description;
								expander.artist = basic.artist;
								expander.imageUrl = basic.imageUrl;
								expander.album = basic.album;
								// expand the playlist
								result = expander.expand(files, titles, descriptions, trackTypes).build();								
							}
						}
					}
					// do not broadcast success if error/cancelled; a cancel seen before the
					// expansion started was reported above
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
					} else if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicId);
					} else if(result != null) {
						// EXPANDED is set before the optional save. The save then replaces it with
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// notify about the expanded playlist
						if(result != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when the expansion produced a
							// result.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(broadcast);							
						}
						// was saving the expanded playlist requested? do so
						if(shouldSave) savePlaylist(result, saveFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basicId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			// saving the current list
			} else if(ACTION_SAVE.equals(action)) {
				// signal the status
				setStatus(PlaylistStatus.SAVING);
				// The current playlist may be null here. savePlaylist then reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				// the file to store the playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand
			}
		}
	}

	/**
	 * Loads a stored playlist file. If maxAgeMilliSecs is zero or less, the age of
	 * the stored playlist is not checked. Otherwise, older playlists are reported as stale.
	 * @param filename - the name of the file to load
	 * @param maxAgeMilliSecs - maximum allowable age of stored playlist
	 * @return the playlist that was loaded (if any); the status is set accordingly
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		// create file interface for internal storage file
		storage = new PlaylistFile();
		if(storage != null) {
			try {
				// The time is taken before the load, so the time spent loading is not counted in
				// the age.
				final long now = System.currentTimeMillis();
				// load the playlist
				storage.load(this, filename);
				// On cancel or failure the result stays null; a failure is an ERROR_LOADING.
				if(storage.isCancelled() || storage.hasFailed()) {
					// nothing to use when cancelled or failed
					if(storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with maxAge at 86,400,000 ms (one day), a playlist saved 25 hours
					// ago has an age of 90,000,000 ms and is STALE.
					final long age = now - storage.lastModified;
					if(maxAgeMilliSecs > 0) {
						// A negative age, where lastModified lies after now, is also treated as stale.
						if(age < 0 || age > maxAgeMilliSecs) {
							// found, but cannot be used 
							setStatus(PlaylistStatus.STALE);
						} else {
							// found, and can be used
							result = storage.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						// found, and playlist age verification disabled
						result = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// IO error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Saves the given playlist to the given file and broadcasts the result.
	 * @param source the playlist to save
	 * @param storeAsFilename the name of the file to store it in
	 */
	private void savePlaylist(Playlist source, String storeAsFilename) {
		// validate the inputs
		if(source != null && storeAsFilename != null && !"".equals(storeAsFilename)) {
			// signal that we are busy saving the current playlist
			setStatus(PlaylistStatus.SAVING);
			// create the storage using the given playlist
			storage = new PlaylistFile(source);
			if(storage == null) {
				return;
			}
			try {
				// store this playlist
				storage.save(this, storeAsFilename);
				setStatus(PlaylistStatus.SAVED);
				// send a broadcast about the saved playlist
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, storeAsFilename);
				sendBroadcast(broadcast);				
				// The return skips the error reporting below, which is reached only on invalid
				// input or IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(storeAsFilename, null);
		
	}

	/**
	 * Used to signal to listeners the current state of the playlist manager.
	 * @param status is the current status
	 */
	private void setStatus(PlaylistStatus status) {
		// update the status
		this.status = status;
		// update the value in the service storage
		final SharedPreferences preferences = 
	 		getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			final Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Used to construct and transmit broadcast used to signal that an error occurred.
	 * @param filename - the file where the error occurred
	 * @param playlistId - the playlist where the error occurred
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the one set just before this call, so setStatus must come first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);					
	}
	
	/**
	 * Predicate used to determine whether the playlist is being expanded.
	 * @param wrapper can be an Activity or Service
	 * @return true if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Predicate used to determine whether the playlist is being loaded (or expanded).
	 * @param wrapper can be an Activity or a Service
	 * @return true if the playlist is being loaded (or expanded), false otherwise
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Predicate used to determine whether the playlist is being saved (or expanded).
	 * @param wrapper can be an Activity or a Service
	 * @return true if the current playlist is being saved (or expanded), false otherwise
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as saving here, whether or not the expand is followed by a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Helper method used to set the current playlist.
	 * 
	 * @param playlist the playlist to set as the current one
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is replaced without a broadcast, and the stored status is not changed.
		currentPlaylist = playlist;
	}

	
	/** Cancels the running task; handled in onStartCommand. */
	private static final String ACTION_CANCEL = "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.action.CANCEL";
	
	/** Saves the current playlist to the file given in EXTRA_FILENAME. */
	private static final String ACTION_SAVE = "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.action.SAVE";
	
	/**
	 * Expands the current playlist with the string array resources given in the
	 * resource id extras, and saves it afterwards if requested.
	 */
	private static final String ACTION_EXPAND = "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.action.EXPAND";

	/** Loads a stored playlist file named in EXTRA_FILENAME. */	
	private static final String ACTION_LOAD = "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.action.LOAD";
	
	/** Broadcast sent when a task failed or was cancelled. */
	private static final String BROADCAST_ERROR = "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.ERROR";
	
	/** Broadcast sent when the current playlist was expanded. */	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast sent when a stored playlist was loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_LOADED";
				
	/** Broadcast sent when a stored playlist could not be loaded; carries the status. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast sent when the playlist was saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Extra with the resource id of the descriptions string array. */	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra with the name of the file to load or store the playlist. */
	private static final String EXTRA_FILENAME = "com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME";
	
	/** Extra with the identifier of the playlist. */ 
	private static final String EXTRA_PLAYLIST_ID = "com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra with the maximum age in milliseconds of a stored playlist to be used;
	 * zero or less disables the check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra with the resource id of the files string array. */
	private static final String EXTRA_FILES_RES_ID = "com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra with the status of the playlist manager. */
	private static final String EXTRA_STATUS = "com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS";
	
	/** Extra telling whether the expanded playlist is saved to EXTRA_FILENAME. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra with the resource id of the titles string array. */
	private static final String EXTRA_TITLES_RES_ID = "com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Extra with the resource id of the track types string array. */ 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

}
