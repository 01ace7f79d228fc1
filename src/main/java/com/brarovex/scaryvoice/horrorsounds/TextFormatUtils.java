/*
 * Reads app-wide values from ApplicationInfo: the manifest theme's resource id and the label
 * loaded through the package manager.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.content.Context;

/** Texts about the app shown by the audio screens. */
public class TextFormatUtils {

    /** @return the application's theme id */
    public static int getThemeIndex(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** @return the application label (what is listened to when no track plays) */
    public static String getAppName(Context context, int themeIndex) {
        // themeIndex is not read, so every theme gets the same label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
