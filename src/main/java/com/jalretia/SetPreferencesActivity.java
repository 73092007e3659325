/*
 * Shows PreferencesFragment as the whole screen by placing it in the root content view, replacing
 * any fragment already there.
 */
package com.jalretia;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SetPreferencesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PreferencesFragment())
                .commit();
    }
}
