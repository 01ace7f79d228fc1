/*
 * Builds the start screen's list from string resources and starts the matching screen activity
 * when a row is tapped; the tapped position is used directly as an index into the class table.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the sound screens by their titles and opens the chosen one.
 */
public class HomeActivity extends ActionBarListDashboardActivity {
    /**
     * Runs parallel to SCREEN_CLASSES: title i labels the row that opens class i, so both arrays
     * must keep the same length and order.
     */
    private static final int[] SCREEN_TITLES = {
        R.string.Audio171384_activity_title,
        R.string.Audio171408_activity_title,
        R.string.Audio171415_activity_title,
        R.string.Audio214631_activity_title,
        R.string.Audio214639_activity_title
    };

    private static final Class<?>[] SCREEN_CLASSES = {
        Audio171384.class,
        Audio171408.class,
        Audio171415.class,
        Audio214631.class,
        Audio214639.class
    };

    @Override
    protected void setContentView() {
        // The dashboard layout must contain the dashboard_list ListView that onCreate looks up.
        setContentView(R.layout.dashboard);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        String[] titles = new String[SCREEN_TITLES.length];

        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }

        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        // This activity is the list's click listener, so taps arrive in onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the adapter built over SCREEN_TITLES, so it stays within the
        // class array as long as the two arrays have equal length.
        startActivity(new Intent(this, SCREEN_CLASSES[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
