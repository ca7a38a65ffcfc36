package com.mivorio.dev662530.app827090;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Settings screen that listens for preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // inflate the preference screen and attach it to the preference manager
        PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager manager = this.a_4;
        boolean screenChanged;
        // screenChanged is true only when a different screen replaces the current one. The old one
        // gets l() first, and passing the same screen changes nothing.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            // post a bind request unless one is already pending
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The key must exist and be a ListPreference. The cast throws otherwise, and onResume
        // dereferences this field without a null check.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
    } // end onResume method

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // a(key) may return null or a non-list preference. instanceof is false for null, so those
        // keys are ignored.
        Preference pref = a(key);

        if(pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    } // end onSharedPreferenceChanged method

} // end class PodcastPreferencesFragment
