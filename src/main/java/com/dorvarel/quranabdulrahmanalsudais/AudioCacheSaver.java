package com.dorvarel.quranabdulrahmanalsudais;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that internal file and
 * replies SAVED, or ERROR, with FILENAME. It runs in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.dorvarel.quranabdulrahmanalsudais.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification of the cache's foreground writers, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOnlyAlertOnce(true).setShowWhen(false).build();
    }

    /** Writes map to the internal file fileName through a temporary file. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(fileName);
        File temporary = context.getFileStreamPath(fileName + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            map.writeTo(out);
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Unable to write " + target);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                action = "SAVED";
            } catch (IOException e) {
                action = "ERROR";
            }
        }
        Intent reply = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCacheSaver.broadcast." + action);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
