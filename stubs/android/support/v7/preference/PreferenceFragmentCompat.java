/*
 * Stand-in for the support PreferenceFragmentCompat: a framework Fragment whose onCreate calls
 * onCreatePreferences.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
