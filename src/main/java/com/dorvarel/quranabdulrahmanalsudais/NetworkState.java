/*
 * Answers connectivity and storage questions from one static application context that init() sets;
 * until then the checks fall back to fixed answers. isAvailable and isAutoDownloadAllowed read the
 * active network through ConnectivityManager. getStorageDirectory picks external app storage when
 * it is mounted and otherwise a folder under internal files.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

/**
 * Whether the network and the storage for downloaded audio can be used now. AudioCacheService
 * hands it the application context when it is created; until then the network counts as
 * available and there is no storage directory.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        // Keeping only the application context stops the static field from holding an activity
        // alive.
        NetworkState.context = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager manager = connectivity();
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when external storage is mounted for downloaded files. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when downloads may start without the user asking: connected and not metered. */
    public static boolean isAutoDownloadAllowed() {
        ConnectivityManager manager = connectivity();
        // Without init the manager is null, so automatic downloads are refused even though
        // isAvailable() reports true.
        return isAvailable() && manager != null && !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
    }

    /** The directory for downloaded audio: app storage on external media, else internal. */
    static String getStorageDirectory() {
        if (context == null) {
            return "";
        }
        // getExternalFilesDir can return null even when storage is mounted, which falls back to
        // the internal folder; neither directory is created here.
        File dir = isStorageAvailable() ? context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : null;
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio");
        }
        return dir.getAbsolutePath();
    }
}
