package com.syribex.ben.atik;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Overrides a() with an empty final body, so subclasses cannot change it.
     */
    @Override
    public final void a() {

    }
}
