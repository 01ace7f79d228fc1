/*
 * Starts the Audio171408 playlist manager with LOAD and EXPAND intents through Host, and checks
 * the broadcasts each run ends with and the current playlist it leaves. The first test runs in
 * order. First a load finds no file. Then an expand from resource arrays saves the file, a load
 * reads it back, and the file is backdated so a load rejects it as stale. The second test covers
 * all five screens' managers. For each, it sends CANCEL through onStartCommand, then calls
 * onHandleIntent with EXPAND directly, and expects exactly one cancellation error.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio171408_PlaylistManager driven by its intents: LOAD, EXPAND with save, LOAD fresh and stale; CANCEL in each manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.brarovex.scaryvoice.horrorsounds.";
    /**
     * Actions and broadcasts are named under the manager's prefix, while extras share one prefix
     * across all managers.
     */
    private static final String MANAGER = P + "Audio171408.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * The playlist file in the app's private files directory; getFileStreamPath finds it.
     */
    private static final String FILE = "Audio171408_playlist.json";

    private final List<Intent> received = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        collect(received, MANAGER, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /** Adds the manager's broadcasts of the given names to a list as they arrive. */
    private void collect(List<Intent> into, String manager, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(manager + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** Starts the manager with an action and waits for the broadcast it should end with. */
    private Intent run(Intent intent, String expected) {
        // Cleared first, so the last intent checked below belongs to this run.
        received.clear();
        app.startService(intent.setClass(app, Audio171408_PlaylistManager.class));
        // The wait result is not asserted; if nothing arrives in time, the get or the assertEquals
        // below fails.
        Host.waitFor(() -> received.stream().anyMatch(i -> i.getAction().endsWith(expected)));
        Intent last = received.get(received.size() - 1);
        // The expected broadcast must be the last one, so an EXPAND run must end on
        // PLAYLIST_SAVED, not on PLAYLIST_EXPANDED.
        assertEquals(MANAGER + "broadcast." + expected, last.getAction());
        return last;
    }

    private Intent load(long maxAge, String expected) {
        // Clears the current playlist, so afterwards it holds only what this load produced.
        Audio171408_PlaylistManager.setCurrentPlaylist(null);
        return run(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), expected);
    }

    @Test
    public void loadExpandSaveAndReload() {
        // No file has been written yet, so a load reports NOT_FOUND.
        assertEquals("NOT_FOUND", load(DateUtils.DAY_IN_MILLIS, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A playlist that has only a key; the EXPAND below fills in its tracks from the four
        // resource arrays.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.key = "Audio171408/playlist_644751_633959_171408";
        Audio171408_PlaylistManager.setCurrentPlaylist(skeleton.build());
        run(new Intent(MANAGER + "action.EXPAND").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio171408_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio171408_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio171408_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio171408_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");
        // EXPANDED arrives before SAVED, because saving was requested after expanding.
        assertTrue(received.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = Audio171408_PlaylistManager.getCurrentPlaylist();
        // The folder is the key's part before the slash.
        assertEquals("Audio171408", expanded.folder);
        assertEquals(4, expanded.size());
        String[] titles = {"Wolf Howl", "Creaking Door", "Owl Hoot", "Howling Wind"};
        String[] urls = {"wolf_howl.wav", "door_creak.wav", "owl_hoot.wav", "wind_howl.wav"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], expanded.getItem(i).title);
            assertEquals(urls[i], expanded.getItem(i).url);
            assertEquals(AudioItem.Source.ASSET, expanded.getItem(i).source);
        }
        assertTrue(app.getFileStreamPath(FILE).isFile());

        load(DateUtils.DAY_IN_MILLIS, "PLAYLIST_LOADED");
        Playlist loaded = Audio171408_PlaylistManager.getCurrentPlaylist();
        // The reloaded playlist must be the same playlist with the same tracks as the one that was
        // saved.
        assertTrue(loaded.isSameAs(expanded));
        assertTrue(loaded.hasSameTracks(expanded));
        assertEquals("Howling Wind", loaded.getItem(3).title);

        // Sets the file two days old against a one-day maximum age, so the next load reports STALE
        // and leaves no current playlist.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        assertEquals("STALE", load(DateUtils.DAY_IN_MILLIS, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio171408_PlaylistManager.getCurrentPlaylist());
    }

    /** Each screen's manager: a CANCEL handled before an EXPAND is reported once, as CANCELLED_EXPANDING. */
    @Test
    public void cancelBeforeExpandIsReportedOnce() throws Exception {
        for (String screen : new String[] {"Audio171384", "Audio171408", "Audio171415", "Audio214631", "Audio214639"}) {
            String manager = P + screen + ".PlaylistManager.";
            List<Intent> errors = new ArrayList<>();
            collect(errors, manager, "ERROR");
            // Each manager is the class named after its screen plus "_PlaylistManager", reached by
            // reflection.
            Class<? extends IntentService> cls = Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
            // Every manager gets a current playlist first, so the expand has something to work on.
            cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist.PlaylistExpander("Test/list", "list").build());
            IntentService service = Robolectric.buildService(cls).create().get();
            // CANCEL goes in through onStartCommand, while EXPAND is called directly on
            // onHandleIntent on the test thread, so the expand comes after the cancel.
            service.onStartCommand(new Intent(manager + "action.CANCEL"), 0, 1);
            cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, new Intent(manager + "action.EXPAND"));
            // Idling delivers anything still queued; a second error report would then show as a
            // count of 2.
            Host.idle();
            assertEquals(screen, 1, errors.size());
            assertEquals(screen, "CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
