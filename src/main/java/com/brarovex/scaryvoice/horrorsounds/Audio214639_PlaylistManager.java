/*
 * Runs playlist jobs as queued intents on a background worker: it loads a playlist from a file,
 * expands the current playlist from resource string arrays, and saves a playlist to a file, then
 * reports each outcome by broadcast. Every step records a PlaylistStatus in a field and in shared
 * preferences, so the static helpers can ask about progress from any component that has a context.
 * The playlist in use lives in a static field: a successful load or expansion replaces it, and
 * save and expand read it. A CANCEL intent is handled in onStartCommand before it is queued,
 * flagging the service and cancelling the active file loader or expander.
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

/**
 * As an IntentService, it handles intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields carry state between the
 * two.
 */
public class Audio214639_PlaylistManager extends IntentService {
    /**
     * Shared across the process: set by a successful LOAD or EXPAND or by setCurrentPlaylist, and
     * read by EXPAND and SAVE.
     */
    static private Playlist currentPlaylist;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can cancel an expansion
     * that is running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so a status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL intent and checked on the worker thread between steps
     * of LOAD and EXPAND.
     */
    private volatile boolean cancelRequested;

    public Audio214639_PlaylistManager() {
        super("Audio214639_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null for a missing, cancelled, failed or too-old file and records why in the status;
     * only a fresh, readable file yields a playlist.
     */
    private Playlist loadPlaylist(final String filename, final long acceptableAgeMillisec) {
        Playlist playlist = null;

        // Stored in the field before loading starts so a CANCEL arriving meanwhile can mark this
        // loader cancelled.
        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // A cancelled or failed load returns null. A cancel sets no status here; a
                // failure is reported as ERROR_LOADING.
                if (fileLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileLoader.isCancelled() || fileLoader.hasFailed())
                    playlist = null;
                  else {
                    // Example: with the default limit of 86,400,000 ms, a file changed 2 hours ago
                    // has age 7,200,000 and is FRESH, while one changed 25 hours ago has age
                    // 90,000,000 and is STALE.
                    final long playlistAge = now - fileLoader.lastModified;
                    // A limit of zero or less disables the age check; a negative age, meaning a
                    // modification time later than now, counts as too old.
                    if (acceptableAgeMillisec <= 0L || (!(playlistAge < 0) && !(playlistAge > acceptableAgeMillisec))) {
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {     // playlist file is too old (this is (way) to long ago)
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so it must be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING; the playlist stays null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other components read the status that setStatus persisted; returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // This preference file name and the STATUS key must match the ones used in setStatus, or
        // the status written there is never seen here.
        final SharedPreferences preferences = context.getSharedPreferences("com.example.scaryvoice.horrorsounds.Audio214639.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // The stored string is a PlaylistStatus name as written by setStatus, so valueOf
                // turns it back into the constant.
                retval = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
     * otherwise SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if writing
     * throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {


        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field so onDestroy and a CANCEL can see the save in
            // progress.
            fileLoader = new Playlist.PlaylistFile(playlist);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent androidIntent = new Intent();
                    androidIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    androidIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    androidIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(androidIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }
        }
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so a static
     * reader sees the new status as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences("com.example.scaryvoice.horrorsounds.Audio214639.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status current at call time, so callers set the failure status first; the filename
     * and playlist id extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent androidIntent = new Intent();
        androidIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.ERROR");
        androidIntent.addCategory(Intent.CATEGORY_DEFAULT);
        androidIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            androidIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            androidIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(androidIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // An expansion also counts as saving, since it may end by saving the expanded playlist.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
   }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled here only while it is loading or saving and the status is
        // not SAVING, so a save reported as SAVING is left to run.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isLoading() || fileLoader.isSaving())
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // LOAD: sets LOADING, validates the filename, loads, then sends one of
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast.
            if ("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");
                // The default max age is a day.
                final long acceptableAge = intent.getLongExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING and never touches the
                // file system.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, acceptableAge);

                    // A cancel is checked after loading, so a playlist read before the cancel
                    // arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelRequested || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (newPlaylist != null) {

                            if (newPlaylist != null) {
                                final Intent androidIntent = new Intent();
                                androidIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                androidIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful,
                                // uncancelled load.
                                currentPlaylist = newPlaylist;
                                androidIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(androidIntent);
                            }
                        } else {
                            // The status extra tells why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                            final Intent androidIntent = new Intent();
                            androidIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            androidIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            androidIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS", status.name());
                            androidIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(androidIntent);
                        }
                    }
                }
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so the whole expansion works on one
                // playlist even if another component replaces it meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured up front for the error broadcasts sent after the
                    // expansion.
                    final String playlistId = playlist.id;
                    // Each array resource id defaults to 0 when its extra is missing and is passed
                    // as given to getStringArray.
                    final int filesArrayResId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME");
                    // Saving is skipped for an empty filename or when the flag is absent; a null
                    // filename still requests a save, which savePlaylist then reports as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename)) && (intent.getBooleanExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                    } else if (playlist == null) {
                        newPlaylist = null;
                    } else {
                        final Resources resources = getResources();

                        if (resources == null) {
                            newPlaylist = null;
                        } else {

                            // Stored in the field before expanding so a CANCEL or onDestroy can
                            // cancel it from the main thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander == null) {
                                newPlaylist = null;
                            } else {
                                final String[] files = resources.getStringArray(filesArrayResId);
                                final String[] titles = resources.getStringArray(titlesArrayResId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                                // A local copy of the volatile field keeps the calls below on the
                                // same expander.
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.album = playlist.album;
                                // The playlist's description, artist, image URL and album are
                                // copied onto the expander first so the built playlist keeps them.
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel reported by the expander takes priority, even when a playlist was
                    // already built. A cancel seen before the expansion started was reported above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                   } else {
                        // EXPANDED is set before the save, so a requested save then moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            final Intent androidIntent = new Intent();
                            androidIntent.setAction("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            androidIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after an uncancelled expansion
                            // produced a playlist.
                            currentPlaylist = newPlaylist;
                            androidIntent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(androidIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                }
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME"));
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker may be busy with a LOAD or
            // EXPAND; queued behind it, the cancel would arrive too late.
            if ("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The super call still queues this intent, including a CANCEL, which onHandleIntent then
        // receives and ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
