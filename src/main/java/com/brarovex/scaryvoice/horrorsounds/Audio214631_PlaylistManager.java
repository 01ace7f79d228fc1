/*
 * Runs playlist jobs on a background service: loading a stored playlist with an age limit,
 * expanding the current playlist from string-array resources, saving it, and cancelling work
 * already under way. Each job moves a status value that setStatus both keeps in a field and writes
 * to shared preferences, so other components can poll it through the static helpers. Results go
 * out as broadcasts carrying the file name, playlist id or status. The loaded or expanded playlist
 * is kept in a static field that EXPAND and SAVE read later, so EXPAND and SAVE each need a prior
 * successful LOAD or EXPAND.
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

public class Audio214631_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and replaced only after a successful load or
     * expansion, so a failed job leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel a running load or save.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Assigned just before an expansion starts so that a CANCEL arriving during expand can reach
     * it; it then stays set, so a later LOAD also sees its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and checked after a load and before an expansion begins.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value handed to setStatus; broadcastError reads it, so setStatus must run
     * before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio214631_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio214631_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is young enough. A zero or negative ms turns the age
     * check off. Ends in STALE, FRESH, NOT_FOUND or ERROR_LOADING, but keeps the caller's status
     * when storage reports cancelled.
     */
    private Playlist loadPlaylist(String fileName, long ms) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistFile();
        
        if (this.storage != null) {
            try {
                // The time is taken before loading, so age counts from the request. With the
                // default day of 86,400,000 ms, a file modified 90,000,000 ms earlier gives age >
                // ms and ends STALE; a negative age, meaning a modification time after now, is
                // also treated as stale.
                long now = System.currentTimeMillis();

                storage.load(this, fileName);

                // A cancelled load sets no status here, so the caller's LOADING stays until
                // onHandleIntent reports the cancellation.
                if (!(storage.isCancelled() || storage.hasFailed())) {
                    long age = now - storage.lastModified;
                
                    // A stored playlist older than the allowed age is not used
                    if (ms > 0 && (age < 0 || age > ms)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can check progress without a
     * reference to the service; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;

        settings = context.getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            // The stored string is an enum constant name written by setStatus, which valueOf maps
            // back.
            status = Enum.valueOf(PlaylistStatus.class, settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * An empty or null file name, or no playlist, ends in ERROR_SAVING with an error broadcast
     * whose file name may be null. Otherwise status goes SAVING, then SAVED plus a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so that a CANCEL or onDestroy during the write can see it.
            storage = new Playlist.PlaylistFile(playlist);
        
            if (storage != null) {
                try {
                    storage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
            
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is updated before the preferences, and commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings;

        settings = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager", Context.MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();

            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status always, and the file name and playlist id only when they are
     * non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS", this.status.name());

        if (fileName != null) {
            broadcast.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, an in-progress file operation is left alone; otherwise a load or
        // save still running is marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
            storage != null &&
            (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // Only a running or pending expander is cancelled; a finished one keeps its state.
        if (expander != null &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the service's worker thread, one queued intent at a time, so jobs never overlap,
     * while CANCEL is acted on earlier in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");
                // Defaults to a day.
                long ms = intent.getLongExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, ms);
                    
                    // Cancellation is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING instead of a not-loaded broadcast.
                    if (cancelled ||
                        (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                }            
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The local copy shadows the static field, so the whole expansion works on the
                // playlist that was current when it began.
                Playlist currentPlaylist = Audio214631_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylist.id;
                    
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");
                    boolean save = false;

                    // A null file name passes this test, so save can be true with no name;
                    // savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            // The expander gets the id and name of the current playlist, and the
                            // lines below copy the remaining metadata, so the expanded playlist
                            // keeps them.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                // The four arrays come from the ids in the intent and are handed
                                // to expand in this order: files, titles, descriptions, track
                                // types.
                                files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                trackTypes = resources.getStringArray(trackTypesId);

                                expander.description = currentPlaylist.description;
                                expander.artist = currentPlaylist.artist;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING and not ERROR_EXPANDING. A cancel seen before
                    // the expansion started was reported above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The new playlist replaces the static one before the PLAYLIST_EXPANDED
                        // broadcast, which carries its id.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio214631_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                    
                        // Saving runs after the broadcast, so status moves on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                }
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static playlist; savePlaylist sets SAVING again and may replace it
                // with ERROR_SAVING when the playlist or file name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME"));
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.action.CANCEL".equals(action)) {
                // noop.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the two cancel calls stop a load, save or expansion in progress,
                // and stopSelf ends the service afterwards.
                this.cancelled = true;
            
                if (this.storage != null) {
                    storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
