package com.mivorio.dev662530.app827090;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Settings screen that listens for preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // inflate the preference screen and attach it to the preference manager
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The key must exist and be a ListPreference. The cast throws otherwise, and onResume
        // dereferences this field without a null check.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Paired with registration in onResume, so changes made while paused are not delivered
        // here; onResume re-reads the play-mode value for that reason.
        if(prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
    } // end onPause method

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
    } // end onResume method

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference(key) may return null or a non-list preference. instanceof is false for
        // null, so those keys are ignored.
        Preference pref = findPreference(key);

        if(pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    } // end onSharedPreferenceChanged method

} // end class PodcastPreferencesFragment
