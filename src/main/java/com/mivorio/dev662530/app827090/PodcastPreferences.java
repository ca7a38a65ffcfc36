/*
 * Hosts the podcast settings screen by placing PodcastPreferencesFragment over the window's
 * content view, and reads the stored default play mode for other classes.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

/**
 * Activity that shows the podcast settings (PodcastPreferencesFragment).
 */
public class PodcastPreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PodcastPreferencesFragment())
                    .commit();
        } // end if
    } // end onCreate method

    /**
     * The play mode chosen in DEFAULT_PLAY_MODE; STREAM until one is chosen.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        // The setting holds a PlaybackMode constant's name, read from the default shared
        // preferences, so renaming a constant stops older stored values from matching.
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    } // end getPlaybackMode method
} // end class PodcastPreferences
