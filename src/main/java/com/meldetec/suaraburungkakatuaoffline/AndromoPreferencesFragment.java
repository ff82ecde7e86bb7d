/*
 * Preference fragment whose onCreatePreferences is final and empty, so it adds no preferences.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment
		extends PreferenceFragmentCompat {

	@Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}
}
