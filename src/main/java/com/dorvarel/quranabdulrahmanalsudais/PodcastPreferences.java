/*
 * Hosts the podcast settings screen: it places PodcastPreferencesFragment in the layout and sets
 * the toolbar as the action bar with an up arrow that closes the activity. getDefaultPlayMode lets
 * other code read the chosen play mode without opening the screen.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when DEFAULT_PLAY_MODE was never set; a stored value must be a PlayMode
     * constant name, or valueOf throws IllegalArgumentException, so the list preference's values
     * have to match the enum names.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        String name;
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);

        if (sp != null) {
            name = sp.getString(
                "DEFAULT_PLAY_MODE",
                PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(name);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().
                beginTransaction()
                .replace(R.id.podcast_pref_content,
                        new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity, and the item is still passed to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        PlaybackNotifier.onActivityStopped(this);
    }
}
