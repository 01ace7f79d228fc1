package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated name under which the app's code calls the support library's menu-item helper
 * (no registry serves that build). It hands on to the framework's {@link MenuItem}.
 */
public final class g {
    private g() {
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
