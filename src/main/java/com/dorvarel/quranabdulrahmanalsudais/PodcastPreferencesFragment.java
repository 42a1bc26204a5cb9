/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its chosen entry label, listening for changes only while the fragment is resumed.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sp != null) {
            // Pairs with the registration in onResume, so no summary updates run while the
            // fragment is paused.
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed before the listener is registered, so a change made while paused is still
        // reflected. This needs onCreatePreferences to have found DEFAULT_PLAY_MODE.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // findPreference returns null for a key that is not on this screen, which fails the
        // instanceof test, so such changes are ignored.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference lsOptionsPref = (ListPreference) preference;
            // getEntry gives the human-readable label for the stored value, not the value itself.
            lsOptionsPref.setSummary(lsOptionsPref.getEntry());
        }
    }
}
