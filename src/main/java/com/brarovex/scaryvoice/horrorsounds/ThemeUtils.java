/*
 * Resolves single theme attributes through obtainStyledAttributes and derives icon colours from a
 * text colour. Each TypedArray is recycled in a finally block, so it returns to the pool even if
 * the lookup throws. getThemeStyle wraps the context in the requested theme, so it reads that
 * theme rather than the context's own.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and styles taken from the current theme. */
public class ThemeUtils {

    /** @return the colour the current theme gives attrId, 0 if unset */
    public static int getAttrColor(Context context, int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
        try {
            // With 0 as the default, an unset attribute and a colour that resolves to fully
            // transparent black both give 0.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** @return the resource id the current theme gives attrId, 0 if unset */
    public static int resolveThemeAttr(Context context, int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** @return the text colour (android:textColorPrimary) of the theme themeResId, 0 if none */
    public static int getThemeStyle(Context context, int themeResId) {
        return getAttrColor(new ContextThemeWrapper(context, themeResId), android.R.attr.textColorPrimary);
    }

    /** @return the active icon colour for a text colour */
    public static int getThemeColor(int textColor) {
        return textColor;
    }

    /** @return the inactive icon colour: textColor at 50 % alpha, fallbackColor when textColor is 0 */
    public static int getThemeColor(int textColor, int fallbackColor) {
        if (textColor == 0) return fallbackColor;
        // Keeps the RGB part and sets alpha to 0x80: 0xFF336699 becomes 0x80336699. Because 0
        // means "no colour", fully transparent black also takes the fallback.
        return (textColor & 0x00ffffff) | 0x80000000;
    }
}
