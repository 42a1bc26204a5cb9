/*
 * Wraps a context and an intent in a Runnable so starting the activity can be put off and handed
 * on; each call to run() starts the activity again on that context.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;
import android.content.Intent;

/**
 * Starts one activity intent when run; PlaybackNotifier runs it once the ad step is over.
 */
public class IntentLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
