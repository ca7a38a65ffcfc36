/*
 * Checks that the play-mode list on the podcast settings screen shows the chosen mode as its
 * summary, and that PodcastPreferences.getPlaybackMode reads that same stored choice. The steps
 * run in a fixed order: read the default while nothing is stored, start the activity, find its
 * fragment in android.R.id.content, set a new value, then check the summary and the stored mode
 * again.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeSummaryFollowsTheChoice() {
        // Nothing chosen yet: the preference file is empty.
        Context app = RuntimeEnvironment.getApplication();
        // While the preference file is still empty, getPlaybackMode gives STREAM.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(app));
        PodcastPreferences activity =
                Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // setValue is what the list's dialog calls when an entry is chosen.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        // Read with the activity as context, the value that setValue wrote comes back as DOWNLOAD,
        // so the list and the static getter are expected to share one store.
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(activity));
    }
}
