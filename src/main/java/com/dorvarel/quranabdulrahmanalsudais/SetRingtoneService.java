/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * sound type from prefixed extras. It copies the audio into the app's external files folder for
 * that type and sets the copy as the system default for the type. It reports the outcome as a
 * local broadcast with the default category.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies the audio (an asset
 * under the playlist's folder, a local file or a URL) into the app's sound folder of that type and
 * sets the copy as the default, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra names and the result actions, so senders and receivers must use
     * the same full strings.
     */
    private static final String PREFIX = "com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than alarm or notification also goes
        // to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null || item.uri == null) {
                throw new IOException("No audio item");
            }
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
            // Null when external storage is not available, which is reported as an error before
            // anything is copied.
            File dir = getExternalFilesDir(directory);
            if (dir == null) {
                throw new IOException(getString(R.string.error_external_storage_not_available));
            }
            // Named after the last path segment of the item's URI, e.g. "tracks/surah1.mp3"
            // becomes surah1.mp3, so a copy with the same name is overwritten.
            File target = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
            // Asset paths are taken relative to the folder when one is given; http and https URIs
            // are streamed; a file: URI is reduced to its path, and anything else is opened as a
            // plain file path.
            InputStream in = item.isAsset() ? getAssets().open(folder != null ? folder + "/" + item.uri : item.uri)
                : item.uri.startsWith("http") ? new URL(item.uri).openStream()
                : new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            // Both streams are closed even when the copy fails; a failure can leave a partial file
            // in the target folder.
            try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Setting the default for the type may be refused by the system, for example without
            // permission to write settings, and that exception becomes an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
