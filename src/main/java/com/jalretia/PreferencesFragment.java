/*
 * Shows the app's settings screen by inflating the preferences XML resource, starting at the
 * requested root key.
 */
package com.jalretia;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.hsfcu.banking.R;

public class PreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
