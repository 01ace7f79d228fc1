/*
 * Preference fragment whose onCreatePreferences is final and empty, so subclasses cannot add
 * preferences at that step.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {}
}
