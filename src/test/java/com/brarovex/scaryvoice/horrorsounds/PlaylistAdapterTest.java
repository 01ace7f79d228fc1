/*
 * Puts a PlaylistAdapter, filled from the Audio171384 resource arrays, into a RecyclerView inside
 * a bare activity. The test lays the view out at a fixed size, then checks the rows' titles and
 * that clicking a row reports its position. Clicks are collected through the adapter's selection
 * callback; the menu callback does nothing.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PlaylistAdapter in a RecyclerView: one row per track, and row clicks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsOneRowPerTrackAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The key is set before withResources reads the four resource arrays into the playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.key = "Audio171384/playlist_644751_633959_171384";
        Playlist playlist = expander.withResources(activity, R.array.Audio171384_track_files, R.array.Audio171384_track_titles,
                R.array.Audio171384_track_descriptions, R.array.Audio171384_track_types).build();
        List<Integer> selected = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Each selection callback adds the clicked position to the list; row menus are ignored.
        recycler.setAdapter(new PlaylistAdapter(activity, selected::add, (menu, position) -> { }, playlist,
                R.layout.audio_list_row_audio171384));
        activity.setContentView(recycler);
        // A RecyclerView creates no child views until it is measured and laid out, so an exact 480
        // by 800 size is forced here.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // All three tracks fit in 800 pixels, so every track has a row view.
        assertEquals(3, recycler.getChildCount());
        String[] titles = {"Scream", "Evil Laugh", "Witch Cackle"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView)recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Clicking the third row must report exactly position 2.
        recycler.getChildAt(2).performClick();
        assertEquals(List.of(2), selected);
    }
}
