/*
 * onStartCommand runs on the main thread and puts the service in the foreground before
 * IntentService queues the intent; onHandleIntent then runs on a worker thread. The map comes from
 * AudioCacheService's registry by filename, and writeFile, also used by AudioCacheUpdater,
 * overwrites the private file through AudioCacheMap.write. A volatile destroyed flag, set in
 * onDestroy, skips the write and reports CANCELLED.
 */
package com.lanmerix.music.anivar;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to the private file of
 * that name, then broadcasts SAVED, CANCELLED or ERROR with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground workers, on the channel that AudioCacheService
     * creates.
     */
    static Notification getNotification(Context context) {
        // Ongoing, so the user cannot swipe it away while the worker runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    static void writeFile(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE without MODE_APPEND replaces the file's earlier contents.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            cache.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, getNotification(this));
        // The superclass call queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when nothing is registered under this name, which leads to ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null && !destroyed) {
            try {
                writeFile(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Overrides even SAVED when onDestroy came during the write.
        if (destroyed) {
            result = "CANCELLED";
        }

        Intent broadcastIntent = new Intent("com.lanmerix.music.anivar.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

}  //  class AudioCacheSaver
