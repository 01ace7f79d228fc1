/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued request at a
 * time, and reports each outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads
 * a file through Playlist.PlaylistFile and checks its age, EXPAND builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander, and SAVE writes the current playlist. A
 * successful load or expansion replaces the process-wide current playlist, which later EXPAND and
 * SAVE requests read. Each status change is written to private shared preferences so other
 * components can poll it through the static query methods, while CANCEL is handled in
 * onStartCommand, outside the queue.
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

public class Audio171415_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives any one service instance and is shared by the whole process. It is
     * written after a successful LOAD or EXPAND and read by EXPAND and SAVE, so SAVE or EXPAND
     * before any load finds null and reports an error.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * In-memory copy of the last value passed to updateStatus. broadcastError reads it for the
     * STATUS extra, and onDestroy reads it to decide whether to cancel.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and may touch the file
     * object while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistFile storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL request. Nothing in this class clears it, so it stays true until this
     * service instance is destroyed.
     */
    private volatile boolean cancelled = false;
    
    public Audio171415_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio171415_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These static checks read the persisted status, so any component holding a ContextWrapper
        // can call them without binding to the service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
            
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and also as saving in isSaving below.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
            
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable. A cancelled
     * open leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        
        // A fresh file object for every load, kept in the field so that a CANCEL arriving on the
        // main thread can mark it cancelled.
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // Taken before the read, so the time the load itself takes is not counted toward
                // the file's age.
                final long now = System.currentTimeMillis();
        
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // Ignore a cancel; a failure is a load error
                    if (storage.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Check that the playlist is fresh enough
                    final long lastModified = storage.lastModified;
                    final long elapsed = now - lastModified;
                    // A max age of zero or less turns the freshness check off. A negative elapsed
                    // time, meaning a modification time later than now, counts as stale. With the
                    // default of one day (86,400,000 ms), a file modified two hours ago has
                    // elapsed 7,200,000, which is within the limit, so it is read and marked
                    // FRESH.
                    if (maxAgeMilliseconds <=0L || (elapsed >= 0L && elapsed <= maxAgeMilliseconds)) {
                        playlist = storage.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Non-null only on the FRESH path.
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The contains check means a missing key yields UNKNOWN without reaching valueOf.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
            
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename and a null playlist all skip the write and drop to the error
        // path at the bottom.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            
            // Replaces the load's file object, so a later CANCEL or onDestroy acts on this save
            // instead.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
            
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
                
                sendBroadcast(savedIntent);
                
                // Returning here keeps a successful save from also reaching the error broadcast
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Fall through and broadcast an error's been encountered
            }
        }
        
        // A missing playlist, a blank filename or a failed write is an error
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        // Update the preferences...
        SharedPreferences prefs = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so the new status is persisted
                // before any broadcast sent right after this call. Receivers calling readStatus
                // then see the matching value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller updates status just before calling this method, so the STATUS extra names
        // the specific failure or cancellation.
        errorIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS", status.name());
        
        // Filename and playlist id are added only when given. LOAD and SAVE errors pass a
        // filename, and EXPAND errors pass an id.
        if (filename != null) {
            errorIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            errorIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(errorIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Cancel any read or write still running, unless a save is in progress
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isLoading() || storage.isSaving()) {
                storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            // Only an expander that is running or pending is cancelled; one that has already
            // finished is left alone.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before the filename is checked, so even an invalid request briefly shows
                // LOADING to readStatus callers.
                updateStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");
                // With no extra given, the default max age is a day.
                final long maxAgeMilliseconds = intent.getLongExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename goes straight to ERROR_LOADING with no file access.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // The && operators bind tighter than ||, so these are three separate checks.
                    // The expander may be left over from an earlier EXPAND on this instance, so a
                    // cancelled one also makes this load report cancellation.
                    if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                        // Report the cancellation instead of a result
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent successIntent = new Intent();
                            successIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set this as the current playlist
                            setCurrentPlaylist(playlist);

                            // Send the intent with the filename as an extra
                            successIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(successIntent);
                        } else {
                            // The STATUS extra tells receivers why: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            final Intent failureIntent = new Intent();
                            failureIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failureIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS", status.name());
                            failureIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(failureIntent);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    // Kept for the error broadcasts below, which report the source playlist's id
                    // rather than the expanded one's.
                    final String id = playlist.id;
                    // Each of these must name a string-array resource. An absent extra falls back
                    // to 0, and getStringArray throws Resources.NotFoundException for an id with
                    // no resource.
                    final int filesResourceId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");
                    // Saving needs the boolean extra set to true and a filename that is not empty.
                    // A null filename passes the emptiness test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled == true) {
                        // Don't bother creating new objects if we cancelled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                // Stored in the field before the slow work starts, so a CANCEL on
                                // the main thread can call cancel on it mid-expansion.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    // Obtain each of the arrays
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                    // Copy the playlist's sources to the expander
                                    expander.description = playlist.description;
                                    expander.artist = playlist.artist;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.album = playlist.album;

                                    // A null result here, or any path that skipped building, ends
                                    // in ERROR_EXPANDING below.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, since a cancel can arrive while it runs. One
                    // seen before the expansion started was reported above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    } else if (expander != null && expander.isCancelled() == true) {
                        // The expander was cancelled part-way
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);

                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set this as the current playlist
                            setCurrentPlaylist(expandedPlaylist);

                            // Send the intent with the id as an extra
                            expandedIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            // The broadcast goes out before the optional save, so receivers learn
                            // of the expansion even if the save then fails.
                            sendBroadcast(expandedIntent);

                            // Save after expanding if the intent asked for it
                            if (saveAfterExpanding) {
                                // savePlaylist moves the status on to SAVING and then SAVED or
                                // ERROR_SAVING, so the persisted value does not stay EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist means there is no id to report.
                    broadcastError(null, null);
                }
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.action.SAVE".equals(action)) {
                // Set here so readStatus reflects the request even when savePlaylist rejects its
                // arguments at once.
                updateStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.brarovex.scaryvoice.horrorsounds.Audio171415.PlaylistManager.action.CANCEL".equals(action)) {
                // We want to cancel whatever operation is happening
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop. Its onDestroy then cancels any expander that is still
                // running or pending.
                stopSelf();
            }
        }
        
        // Hands every intent, CANCEL included, to IntentService for queuing. CANCEL later reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
