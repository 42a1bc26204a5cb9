/*
 * Shows one stored feed entry. onCreate reads the entry's row through the content resolver, using
 * the URI in the intent's data, and fills the title, date and body views. It then closes the
 * cursor. The Up button starts the home intent that the list screen put in the extras and finishes
 * this screen.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The detail screen of one feed entry (the intent's data, an entries/# URI): its title, date and
 * content. Up starts the list's home intent, passed as {@link #EXTRA_HOME_INTENT}.
 */
public class RSSClassicContentActivity extends AndromoActivity {
    static final String EXTRA_HOME_INTENT = "home_intent";

    /**
     * The base activity is expected to call this hook to set the layout, so the views below exist
     * by the time onCreate queries them.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Without a data URI no query runs and the views keep their layout defaults.
        Cursor entry = getIntent().getData() == null ? null
                : getContentResolver().query(getIntent().getData(), null, null, null, null);
        try {
            // An empty result, such as an entry deleted after the list was shown, also leaves the
            // views unfilled.
            if (entry != null && entry.moveToFirst()) {
                ((TextView) findViewById(R.id.rss_content_title)).setText(
                        entry.getString(entry.getColumnIndexOrThrow("title")));
                ((TextView) findViewById(R.id.rss_content_date)).setText(
                        DefaultItemBindingUtils.formatDate(entry.getString(entry.getColumnIndexOrThrow("pubdate"))));
                ((TextView) findViewById(R.id.rss_content_body)).setText(
                        Html.fromHtml(entry.getString(entry.getColumnIndexOrThrow("content"))));
            }
        } finally {
            // Closed in finally, so a missing column does not leave the cursor open.
            if (entry != null) {
                entry.close();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent home = getIntent().getParcelableExtra(EXTRA_HOME_INTENT);
            if (home != null) {
                startActivity(home);
            }
            // Always finishes, so this screen leaves the back stack even when no home intent was
            // passed.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
