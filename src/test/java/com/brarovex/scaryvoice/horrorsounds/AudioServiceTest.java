/*
 * Drives the real AudioService with start intents and checks the broadcasts it sends for each
 * step. Playback runs on Robolectric's MediaPlayer shadow, which Host sets to report a 400 ms
 * duration for any source. send starts an intent, and endOfTrack moves the main looper clock past
 * the track's end. Both then idle through Host and return the joined broadcast texts, clearing
 * them so each assertion sees only the broadcasts its own step caused. Playlists are built from
 * asset entries, and their repeat and shuffle modes are changed between steps.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioService driven by its intents, with the MediaPlayer shadow playing the asset tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.brarovex.scaryvoice.horrorsounds.";

    /**
     * Broadcasts as short tokens: a state name, the now-playing text in quotes, "@" plus a seek
     * position, or ERROR.
     */
    private final List<String> events = new ArrayList<>();
    private Context app;
    private AudioService service;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A missing SEEK_POSITION shows as "@-1", and a missing text shows as "'null'".
                events.add(action.endsWith("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.endsWith("TEXT_CHANGED") ? "'" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT") + "'"
                        : action.endsWith("POSITION_CHANGED") ? "@" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : "ERROR");
            }
        }, filter);
        // The instance that also receives the started intents and whose binder Host gives to
        // bindService.
        service = Host.service(AudioService.class);
    }

    /** A playlist of asset files of Audio171384, each titled by its name without ".wav". */
    private Playlist playlist(String... files) {
        // Titles are the file names without ".wav", descriptions are empty, and every type is
        // "asset".
        String[] titles = new String[files.length];
        String[] blanks = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = files[i].replace(".wav", "");
        }
        Arrays.fill(blanks, "");
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("Audio171384/playlist_test", "playlist_test")
                .expand(files, titles, blanks, types).build();
    }

    /** Sends an action (PLAY with the index) and returns the broadcasts it caused. */
    private String send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // TRACK_INDEX is always put; callers pass -1 for actions other than PLAY.
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        app.startService(intent);
        Host.idle();
        return take();
    }

    private String endOfTrack() {
        // Advances the main looper clock by the track's duration so the shadow player reaches
        // completion. With Host's 400 ms sources, that is 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration()));
        Host.idle();
        return take();
    }

    private String take() {
        // Joins and clears, so the next step starts from no broadcasts.
        String text = String.join(" ", events);
        events.clear();
        return text;
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        service.setPlaylist(playlist("scream.wav", "evil_laugh.wav"));
        // The first play goes through Preparing before Playing, then announces the title.
        assertEquals("Preparing Playing 'scream'", send(service.getPlayAction(), 0));
        assertTrue(service.isPlaying() && service.getPosition() == 0 && service.getDuration() > 0);
        assertEquals("Paused", send(service.getPauseAction(), -1));
        // Resuming a paused track sends only Playing: no new preparing and no text change.
        assertEquals("Playing", send(service.getPlayAction(), 0));
        service.seekTo(100);
        Host.idle();
        assertEquals("@100", take());
        // Stopping clears the now-playing text, which shows as empty quotes.
        assertEquals("Stopped ''", send(service.getStopAction(), -1));
        assertTrue(service.isStopped() && !service.hasTrack());
    }

    @Test
    public void nextPreviousAndEndOfTrackFollowTheModes() {
        Playlist playlist = playlist("scream.wav", "evil_laugh.wav", "witch_cackle.wav");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // With ONE_TRACK, the end of track 1 prepares track 1 again and the index stays 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("Preparing Playing 'evil_laugh'", endOfTrack());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals("Preparing Playing 'witch_cackle'", send(service.getNextAction(), -1));
        // With repeat OFF, the end of the last track stops the player instead of advancing.
        assertEquals("Stopped ''", endOfTrack());
        // Manual next from the last track wraps to 0, and previous from 0 wraps back to 2.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        // A fresh shuffled playlist: its play order is read by stepping it from "none" (ending on
        // the last track); the service must walk the same order and stop after its last track.
        playlist = playlist("scream.wav", "evil_laugh.wav", "witch_cackle.wav");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        int[] order = new int[3];
        for (int i = 0; i < 3; i++) {
            order[i] = playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        // The service is given the playlist whose order was just read. Its steps must match the
        // order array.
        service.setPlaylist(playlist);
        send(service.getNextAction(), -1);
        assertEquals(order[0], playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(order[1], playlist.getCurrentIndex());
        // An automatic advance at the end of a track follows the shuffle order too.
        endOfTrack();
        assertEquals(order[2], playlist.getCurrentIndex());
        assertEquals("Stopped ''", endOfTrack());
        send(service.getPreviousAction(), -1);
        assertEquals(order[1], playlist.getCurrentIndex());
    }

    @Test
    public void unopenableItemBroadcastsError() {
        service.setPlaylist(playlist("no_such_sound.wav"));
        // An asset that cannot be opened stops the player and broadcasts ERROR, with no Preparing
        // or Playing before it.
        assertEquals("Stopped ERROR", send(service.getPlayAction(), 0));
        assertTrue(service.isStopped());
    }
}
