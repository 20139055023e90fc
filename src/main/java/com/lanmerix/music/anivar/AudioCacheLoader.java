/*
 * Runs on IntentService's worker thread, one intent at a time. readFile, which AudioCacheUpdater
 * also uses, fills a fresh map with AudioCacheMap.read. The volatile destroyed flag, set on the
 * main thread in onDestroy, keeps a map from being registered once the service is going and turns
 * any outcome into CANCELLED.
 */
package com.lanmerix.music.anivar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file EXTRA_FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCache() before it broadcasts LOADED. Other outcomes are FILE_NOT_FOUND,
 * ERROR and CANCELLED. Every broadcast gives back EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        // try-with-resources closes the stream even when read throws, for example an EOFException
        // on a cut-short file.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            cache.read(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR when the read fails with anything but FileNotFoundException.
        String result = "ERROR";
        try {
            AudioCacheMap cache = readFile(this, filename);
            if (!destroyed) {
                AudioCacheService.putCache(filename, cache);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Checked after the try as well, so CANCELLED replaces any earlier result, LOADED
        // included.
        if (destroyed) {
            result = "CANCELLED";
        }

        Intent broadcastIntent = new Intent("com.lanmerix.music.anivar.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Echoed back unchanged, and false when the request had none.
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

}  //  class AudioCacheLoader
