package com.dorvarel.quranabdulrahmanalsudais;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps the play mode list in step with the stored value while the screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private ListPreference playModePreference;

    @Override
    public final void a() {
        PreferenceScreen preferenceScreen;

        if (this.a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        preferenceScreen = this.a_4.a(d_3, b());

        // replace the manager's screen, detaching the previous one
        PreferenceManager preferenceManager = this.a_4;
        boolean screenChanged;
        if (preferenceScreen != preferenceManager.c_3) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }

        if (screenChanged && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up by the same key that getDefaultPlayMode reads. It is null if the screen has no
        // such entry.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // The listener is removed on pause and added again on resume, so changes are handled only
        // while the screen is shown.
        super.onPause();

        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed before the listener is registered, so a change made while paused is still
        // reflected. This needs a() to have found DEFAULT_PLAY_MODE.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Preference preference = a(key);

        // A null preference, or one that is not a list, is ignored.
        if (preference instanceof ListPreference) {
            ListPreference lsOptionsPref = (ListPreference) preference;
            lsOptionsPref.a(lsOptionsPref.f());
        }
    }
}
