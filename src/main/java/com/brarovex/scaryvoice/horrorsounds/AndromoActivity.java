package com.brarovex.scaryvoice.horrorsounds;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content through the {@link #setContentView()} hook, shows the action bar's Up
 * button when a parent screen is reachable, and hands the theme's primary colour to {@link #onToolbarSwatchReady}.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells whether an activity's parent screen can be reached with Up. */
    public static class ParentNavigator {
        public ParentNavigator() {
        }

        /** True when the activity names a parent class that can be loaded. */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();

            if (parents == null || parents.length == 0) {
                return false;
            }

            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();

        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            TypedArray attributes = obtainStyledAttributes(new int[] { android.R.attr.colorPrimary });
            int swatchColor = attributes.getColor(0, -1);
            attributes.recycle();

            onToolbarSwatchReady(swatchColor, -1);

            if (getHandleCustomWindowColor() && swatchColor != -1) {
                getWindow().setStatusBarColor(swatchColor);
            }
        }
    }

    /** Called once the toolbar colours are known; -1 means none for either argument. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        }
    }

    /** Finishes a screen's options menu; this build adds no app-wide items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();

            if (!isDetailActivity() && parents.length > 0) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }
}
