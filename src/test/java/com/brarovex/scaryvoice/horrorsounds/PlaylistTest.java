/*
 * Checks the Playlist rules that the screens and AudioService use, on playlists built from asset
 * entries: manual and automatic advancing under the repeat and shuffle modes, the three kinds of
 * comparison, and which resource lists can be expanded. The tests are independent, and within each
 * test the assertions depend on the index the earlier steps left.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Uses the file names as titles and descriptions too, and marks every entry as an asset.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "x").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndPlayOrder() {
        Playlist p = playlist("F/x", "a", "b", "c");
        // A fresh playlist has no current track, so a manual next gives 0.
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        // Previous from 0 wraps to the last index, 2.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        p.setCurrentIndex(2);
        // With repeat OFF, an automatic advance past the last track returns -1 and leaves the
        // index at 2.
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2, and ALL_TRACKS wraps an automatic advance to 0.
        assertEquals(2, p.next(Playlist.AdvanceMode.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        int[] order = new int[4];
        // Four manual steps through three shuffled tracks: the fourth wraps back to the first in
        // play order.
        for (int i = 0; i < 4; i++) order[i] = p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(order[0], order[3]);
        assertEquals(3, Arrays.stream(order).distinct().count());
        // Previous walks back through the shuffle order: from order[3], which equals order[0], it
        // gives order[2], then order[1].
        assertEquals(order[2], p.previous());
        assertEquals(order[1], p.previous());
    }

    @Test
    public void identityAndTracks() {
        Playlist p = playlist("F/x", "a", "b");
        Playlist same = playlist("F/x", "a", "b");
        Playlist other = playlist("F/y", "a", "c");
        assertTrue(p.isSameAs(same));
        assertFalse(p.isSameAs(other) || p.isSameAs(null));
        // equalsPlaylist holds for the same instance but not for a separately built playlist with
        // the same id and tracks.
        assertTrue(p.equalsPlaylist(p));
        assertFalse(p.equalsPlaylist(same));
        assertTrue(p.hasSameTracks(same));
        assertFalse(p.hasSameTracks(other));
    }

    @Test
    public void onlyListsWithAPlaylistEntryAreExpandable() {
        Context app = RuntimeEnvironment.getApplication();
        // The Audio171408 arrays can be expanded and the Audio171384 arrays cannot, as the test
        // name says only lists with a playlist entry are.
        assertTrue(Playlist.isExpandable(app, R.array.Audio171408_track_types, R.array.Audio171408_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio171384_track_types, R.array.Audio171384_track_files));
    }
}
