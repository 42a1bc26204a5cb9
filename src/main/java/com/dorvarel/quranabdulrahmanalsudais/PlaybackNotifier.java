/*
 * Gives screens ad hooks that do no ad work: loadAd only empties the given container, and
 * showAdThen runs the launcher at once. resume and onActivityStopped do nothing.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad wrapper. No ad network is built into this build: the ad area stays
 * empty and an ad that would show before opening a screen is skipped, so the screen opens at once.
 */
public final class PlaybackNotifier {
    private PlaybackNotifier() {
    }

    /** Loads an ad into the container; with no ad network the container stays empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /** Shows an interstitial ad, then runs the launcher; with no ad network it runs at once. */
    public static void showAdThen(Activity activity, Runnable launcher) {
        // This runs synchronously on the caller's thread, so the screen opens before showAdThen
        // returns; the activity argument is not used.
        launcher.run();
    }

    /** Called when a screen with ads comes back; nothing to resume without an ad network. */
    public static void resume() {
    }

    /** Called when a screen stops; nothing to pause without an ad network. */
    public static void onActivityStopped(Activity activity) {
    }
}
