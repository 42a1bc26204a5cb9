/*
 * Checks the preferences screen: its toolbar title and back icon, the default play mode list
 * preference before and after the user picks another entry in its dialog, and that the toolbar's
 * home item finishes the activity.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void picksPlayModeStoresAndShowsIt() {
        // setup() brings the activity to resumed, so the preferences fragment is attached and can
        // be looked up by its container id.
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // With nothing stored yet, both the summary and getDefaultPlayMode report the stream mode.
        ListPreference list = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", list.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The user taps the list and picks the second entry in its dialog.
        list.performClick();
        // Runs the queued main-thread work so the dialog opened by the click exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second entry, "Download first"; the row view comes from the dialog's
        // own adapter, as a real tap would supply.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        // The pick is applied through queued main-thread work, so the looper is idled before the
        // stored value and summary are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayMode.DOWNLOAD_FIRST, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download first", list.getSummary().toString());

        // android.R.id.home is the item the toolbar's navigation icon sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
