/*
 * Works on the file alone, never on a map that AudioCacheService holds, and reuses
 * AudioCacheLoader.readFile and AudioCacheSaver.writeFile. Like AudioCacheSaver, it enters the
 * foreground with the shared notification in onStartCommand and handles each intent later on a
 * worker thread.
 */
package com.lanmerix.music.anivar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current: reads the file (a missing
 * one gives an empty map), marks KEY downloaded at PATH and writes it back. The SAVED, CANCELLED
 * or ERROR broadcast carries every extra it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action returns with no broadcast.
        if (intent == null || !"com.lanmerix.music.anivar.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lanmerix.music.anivar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanmerix.music.anivar.extra.KEY");
        String path = intent.getStringExtra("com.lanmerix.music.anivar.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache;
            try {
                // Only a missing file falls back to an empty map; any other read failure goes to
                // the outer catch and gives ERROR.
                cache = AudioCacheLoader.readFile(this, filename);
            }
            catch (FileNotFoundException e) {
                cache = new AudioCacheMap(null);
            }
            // Each setter creates the KEY entry if it is absent; the map has no statusCallback, so
            // setStatus notifies no one.
            cache.setFilePath(key, path);
            cache.setAvailable(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Once the service is destroyed the file is left as it was.
            if (!destroyed) {
                AudioCacheSaver.writeFile(this, filename, cache);
                result = "SAVED";
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (destroyed) {
            result = "CANCELLED";
        }

        Intent broadcastIntent = new Intent("com.lanmerix.music.anivar.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, so receivers get the filename, KEY and PATH back.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

}  //  class AudioCacheUpdater
