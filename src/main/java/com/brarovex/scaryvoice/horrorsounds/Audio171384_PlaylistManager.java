/*
 * Work arrives as intents with a LOAD, EXPAND, SAVE or CANCEL action. onHandleIntent runs the
 * first three one at a time on the IntentService worker thread, while onStartCommand catches
 * CANCEL on the main thread so it can stop the current loader or expander at once. Each step
 * records a PlaylistStatus through setStatus, both in a field and in shared preferences, and other
 * components poll it through readStatus and the is… helpers. The static currentPlaylist holds the
 * last loaded or expanded playlist; EXPAND reads it as its source and SAVE writes it out. Results
 * go out as broadcasts carrying the file name, playlist id or status name as extras.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**{@link IntentService} that loads, expands and saves playlists and broadcasts the results.*/
public class Audio171384_PlaylistManager extends IntentService {
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent changes it on
     * the worker thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so it outlives each service instance. Successful LOAD and EXPAND requests set it,
     * and so does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in a field so that CANCEL or onDestroy can mark the current load or save as CANCELLED
     * from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Kept in a field so that onStartCommand and onDestroy can call cancel() on an expansion in
     * progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset on this instance, so any LOAD or EXPAND handled
     * afterwards reports a cancellation.
     */
    private volatile boolean cancelRequested = false;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Audio171384_PlaylistManager() {
        super("Audio171384_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Loads the file and parses it only if it is fresh; otherwise it returns null with the reason
     * left in status. A cancelled load that has not failed returns null and leaves status as the
     * caller's LOADING.
     */
    private Playlist loadPlaylist(String location, long maxAge) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started and not from when the load finished.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, location);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long fileAge = currentTime - playlistLoader.lastModified;
                    // Example: maxAge is one day (86,400,000 ms) and the file was modified
                    // 90,000,000 ms ago, so the result is STALE and null. A negative age, meaning
                    // lastModified lies in the future, also counts as stale. A maxAge of 0 or less
                    // turns the age check off.
                    if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**Reads the status of the {@link Audio171384_PlaylistManager} from the specified source.
     *
     * @param source
     * The Activity, Service, Context or similar from which to read the settings
     * @return The status of the {@link Audio171384_PlaylistManager} as registered in its shared preferences*/
     static PlaylistStatus readStatus(ContextWrapper source) {
        // Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if
        // the stored text names no PlaylistStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and key that setStatus writes, so the two names must stay
        // in step.
        final SharedPreferences sharedPreferences = source.getSharedPreferences("com.example.scaryvoice.horrorsounds.Audio171384.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other components choose the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**Saves a playlist to a file location.
     *
     * @param playlist
     * The playlist to save
     * @param location
     * The file that the playlist should be saved to*/
    private void savePlaylist(Playlist playlist, String location) {
        // A null playlist, or a null or empty location, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (location != null) && (!"".equals(location))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, so a CANCEL that arrives during the save marks this writer
            // as cancelled.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, location);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast an Intent to inform listeners of the event.
                Intent eventIntent = new Intent();
                eventIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_SAVED");
                eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                eventIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", location);
                sendBroadcast(eventIntent);
                // Returns early so that a successful save never reaches the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or after an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(location, null);
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously.
     * readStatus elsewhere therefore sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.scaryvoice.horrorsounds.Audio171384.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers call setStatus before this. A null
     * location or id leaves that extra out.
     */
    private void broadcastError(final String location, final String playlistId) {
        // Broadcast an Intent to inform any listeners.
        final Intent eventIntent = new Intent();
        eventIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.ERROR");
        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eventIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS", status.name());
        if (location != null) eventIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", location);
        if (playlistId != null) eventIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(eventIntent);
    }

    /**
     * These helpers read the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * When the service is destroyed, an active load is marked CANCELLED unless status is SAVING,
     * and a running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        // Do not cancel the playlist file while saving.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {
            playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Each branch first sets an in-progress status, so pollers see LOADING, EXPANDING or SAVING
     * while the work runs.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age defaults to one day; a value of 0 or
                // less disables the staleness check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends in ERROR_LOADING with an error broadcast.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any cancellation, whether by the flag, the loader state or the expander
                    // state, wins over a loaded result: status becomes CANCELLED_LOADING even if
                    // newPlaylist was built.
                    if ((!cancelRequested) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                // Broadcast an Intent to inform listeners of the event.
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success and before the
                                // broadcast, so receivers can read it through getCurrentPlaylist.
                                currentPlaylist = newPlaylist;
                                loadedIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist, so the whole branch uses the same
                // instance even if currentPlaylist changes meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // A missing resource id defaults to 0, and getStringArray on id 0 throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");
                    // Example: with the flag true and filename null, this evaluates to true, and
                    // savePlaylist then rejects the null with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast and Intent to inform any listeners
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source's id and name, gets description,
                            // artist, image URL and album from the source, and expand receives the
                            // arrays in files, titles, descriptions, types order.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] fileArray = resources.getStringArray(filesResId);
                                String[] titleArray = resources.getStringArray(titlesResId);
                                String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                String[] typeArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.artist = sourcePlaylist.artist;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.album = sourcePlaylist.album;
                                expandedPlaylist = playlistExpander.expand(fileArray, titleArray, descriptionArray, typeArray).build();
                            }
                        }
                    }

                    // A cancel during expansion takes priority over any result that was built. One
                    // seen before the expansion started was reported above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    } else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast an Intent to inform listeners of the event.
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // a later SAVE writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Broadcast an Intent to inform listeners of the event.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save happens after PLAYLIST_EXPANDED has been sent, and it moves
                        // status on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        // Reached when resources were unavailable or when expand and build
                        // produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancel action is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread for every start request, so a CANCEL takes effect while
     * onHandleIntent is still busy with earlier work. The CANCEL intent is still passed to super
     * and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the system to stop the service, which then runs onDestroy and its own
            // cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
