package com.dorvarel.quranabdulrahmanalsudais;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from internal storage. On success the map is registered with
 * AudioCacheService under FILENAME and LOADED is sent, both on the main thread; otherwise
 * FILE_NOT_FOUND or ERROR. Each reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.dorvarel.quranabdulrahmanalsudais.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = null;
        String action = "LOADED";
        try (InputStream in = openFileInput(fileName)) {
            map = AudioCacheMap.readFrom(in, AudioCacheService.getCacheCapacity());
        } catch (FileNotFoundException e) {
            action = "FILE_NOT_FOUND";
        } catch (Exception e) {
            action = "ERROR";
        }
        final Intent reply = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCacheLoader.broadcast." + action);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        final AudioCacheMap loaded = map;
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loaded != null) {
                    AudioCacheService.registerCacheMap(fileName, loaded);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
            }
        });
    }
}
