package com.dorvarel.quranabdulrahmanalsudais;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of every screen: puts up the subclass's layout through the {@link #setContentView()}
 * hook, sets the support Toolbar as the action bar, offers Up to the parent screen and calls the
 * delayed ad hook once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a named theme is the one this screen runs with. "material" is the Material
     * (AppCompat) theme, recognised by its colorPrimary attribute.
     */
    public static class ThemeChecker {
        public boolean hasTheme(Context context, String themeName) {
            if (!"material".equals(themeName)) {
                return false;
            }
            TypedValue value = new TypedValue();
            return context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        }
    }

    /** Puts up the screen's layout; called by onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Class names, relative to the package, of the screens Up may lead to; the first is home. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The toolbar's colours, -1 for none, once the screen and its toolbar are up. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called a little after the screen is created; subclasses load their ad here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView instanceof Toolbar) {
            if (isToolbarEnabled()) {
                setSupportActionBar((Toolbar) toolbarView);
            } else {
                toolbarView.setVisibility(View.GONE);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && getParentComponent() != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView != null) {
            Drawable background = toolbarView.getBackground();
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color, -1);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes the options menu that a subclass inflated. showsPreferences tells whether that
     * menu holds the preferences item.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showsPreferences) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = getParentComponent();
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The home screen Up leads to, or null when Up is not offered or this is the home screen. */
    private ComponentName getParentComponent() {
        String[] parents = getParentClassNamesArray();
        if (!isParentReachable() || parents == null || parents.length == 0) {
            return null;
        }
        String parentClass = getPackageName() + "." + parents[0];
        if (parentClass.equals(getClass().getName())) {
            return null;
        }
        return new ComponentName(this, parentClass);
    }
}
