/*
 * Base for root screens that overrides two hooks: no parent is reachable, and analytics records
 * the activity type as "Dashboard".
 */
package com.brarovex.scaryvoice.horrorsounds;

/**
 * Base of the root screens: they have no parent to go up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
