/*
 * Shows one RSS feed as a list on top of RSSActivityBase, answering its hooks with this feed's
 * URL, title, adapter, layout numbers, detail activity and home intent. The swipe container found
 * in onCreate links the pull gesture to refreshFeed(true), and the startRefreshing and
 * stopRefreshing hooks show or hide its spinner.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * An RSS activity that lists the items of a feed.
 */
public class Rss83154 extends RSSActivityBase {
    /**
     * Static and shared by all instances; isParentReachable uses it.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Static, so one instance is created and then reused by every instance of this activity.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    private boolean showImages = true;
    private SwipeRefreshLayout swipeContainer;

    RSSActivityBase.ContentMode contentMode = RSSActivityBase.ContentMode.SHOW_RSS_CONTENT;

    @Override
    protected final RSSActivityBase.ContentMode getContentMode() {
        return contentMode;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83154_rss_feed_url);
    }

    @Override
    protected final boolean isShowingImages() {
        return showImages;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Images are shown in a 16:9 ratio, and this activity serves as the context, the entry click
        // listener and the item binding provider.
        return new RssListAdapter(this, this, this, showImages, "16:9");
    }

    @Override
    protected final String getFeedType() {
        return "RSS";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss83154_activity_title);
    }

    @Override
    protected final void stopRefreshing() {
        // The swipe container is null when the layout lacks swipe_container, and then both refresh
        // hooks do nothing.
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    protected final void startRefreshing() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(true);
        }
    }
    
    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and returned on each later call.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    /**
     * The layout values are fixed: four columns, at least four spans, at most four in portrait and
     * five in landscape.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent createHomeIntent() {
        Intent intent = new Intent(this, Rss83154.class);
        // With NEW_TASK and CLEAR_TOP, an existing instance of this activity is brought to the
        // front and the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme check for "material" passes.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the title is shown in the toolbar
        super.setToolbarTitle(R.string.Rss83154_activity_title);

        // set swipe refresh layout
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Passes true to the base class's refreshFeed on each pull gesture.
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // onCreate looks up swipe_container, so it has to be in this layout for pull-to-refresh to
        // work.
        setContentView(R.layout.rss_main);
    }
}
