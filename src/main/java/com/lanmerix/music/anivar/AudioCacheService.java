/*
 * Keeps one current AudioCacheMap, the record of downloaded audio files, under a cache file name,
 * and drives four helper services through intents: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Their local broadcasts come back to four inner
 * receivers, which update the map and re-send results as this service's own BROADCAST_* actions.
 * The receivers share state with the outer class: currentCache and currentFilename, the in-flight
 * names loadingFilename, savingFilename and pendingFilename, the pendingDownloads set with its
 * activeDownloads counter, and the lastChangeTime and lastSaveTime stamps. download() raises the
 * counter and starts foreground; every terminal download result lowers it, and at zero the cache
 * is saved if changed and foreground ends. A load asked for while a save runs waits in
 * pendingFilename until the save reports back.
 */
package com.lanmerix.music.anivar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered with LocalBroadcastManager run onReceive on the main thread, the same
 * thread as onStartCommand, so the counters and filename fields below are changed from one thread
 * on those paths; Activities reach the public methods through the binder returned by onBind.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheListener {



    /**
     * Handles the five FileDownloader broadcasts. A broadcast concerns this service when its
     * AUDIO_CACHE_FILENAME extra equals currentFilename or its URI is tracked in currentCache;
     * other broadcasts are dropped, except DOWNLOADED, which is forwarded to AudioCacheUpdater
     * when it belongs to a different cache file.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {


        public FileDownloaderReceiver() {}


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // download() stamps each request with the currentFilename of that moment, so a
            // download stays "current" only while the same cache file is active; a missing extra
            // makes isCurrentFilename false.
            String audioCacheFilename = intent.getStringExtra("com.lanmerix.music.anivar.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.lanmerix.music.anivar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A URI that is empty, or that belongs neither to the current file nor to an entry
                // of currentCache, is not this cache's download and is ignored.
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrentFilename && !currentCache.isTracked(fromUri))) {
                    //  Ненужное закачивание
                    return;
                }
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                // setStatus goes through currentCache, whose statusCallback is cacheListener, so
                // this also stamps lastChangeTime and sends BROADCAST_STATUS_CHANGE.
                currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                // The set ignores a duplicate, so a URI already added by download() stays one
                // entry; activeDownloads is not raised here.
                addPending(fromUri);

                //  Пересылаем дальше
                sendDownloading(fromUri, toPath);

                return;
            }

            if ("com.lanmerix.music.anivar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The current map is updated only for downloads it owns; the block further
                    // down can still run for the same broadcast when the file tag differs but the
                    // URI is tracked here.
                    if (isCurrentFilename || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Availability is set before the status, so listeners reacting to the
                        // DOWNLOADED status change already see the file as available.
                        currentCache.setAvailable(fromUri, true);

                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires only when the downloader echoed EXTRA_AUTOPLAY true and
                        // supplied a PendingIntent; a cancelled PendingIntent is ignored and the
                        // rest of the handling goes on.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Computed before the URI is taken out of pendingDownloads below, because
                        // after removal isPending would always report false and the counter would
                        // not be lowered.
                        boolean isPending = ((isCurrentFilename || isPending(fromUri)));

                        // The set is dropped when empty; addPending recreates it and isPending
                        // treats null as "nothing pending".
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //  Пересылаем дальше
                        sendDownloaded(fromUri, toPath);

                        // Each finished download lowers the counter; e.g. with two downloads
                        // running the first DOWNLOADED takes it from 2 to 1, the second to 0,
                        // which saves the cache if changed and removes the foreground
                        // notification.
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    //  Закачка относится к другому файлу кеша - обновляем его через AudioCacheUpdater
                    if (!isCurrentFilename) {
                        // A download tagged with another cache file is handed to AudioCacheUpdater
                        // so that file's record is updated instead of the current map; the
                        // updater's result comes back through AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three of cache file name, URI and target path must be non-empty,
                        // otherwise nothing is forwarded.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.lanmerix.music.anivar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every original extra lets the autoplay flag and
                                // PendingIntent travel with the request; the three puts after it
                                // set the names the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lanmerix.music.anivar.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.lanmerix.music.anivar.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lanmerix.music.anivar.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

                return;
            }

            // Progress only refreshes the notification; the cache map and the counters are left
            // alone.
            if ("com.lanmerix.music.anivar.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrentFilename && !currentCache.isTracked(fromUri))) {
                    //  Не в кеше
                    return;
                }

                long progressBytes = intent.getLongExtra("com.lanmerix.music.anivar.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.lanmerix.music.anivar.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // The notification shows just the file name: "/a/b/song.mp3" becomes "song.mp3".
                // '/' is searched first and '\\' only when no '/' exists; a path with neither
                // stays whole, and a missing path shows as empty text.
                if (toPath == null) {
                    toPath = "";
                } else {
                    int lastSlash = toPath.lastIndexOf('/');
                    if (lastSlash < 0) {
                        lastSlash = toPath.lastIndexOf('\\');
                    }
                    if (lastSlash >= 0) {
                        toPath = toPath.substring(lastSlash + 1);
                    }
                }

                // The shared builder is reused, so the text and progress set here also remain in
                // later builds; both byte counts are cast to int for setProgress, and missing
                // extras give 0.
                Notification notification = getNotificationBuilder()
                        .setContentText(toPath)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Posting with the same id that download() passed to startForeground replaces the
                // foreground notification rather than adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }

            // A cancelled download gets status CANCELLED; unlike DOWNLOADED it sends no broadcast
            // of its own and is not forwarded to the updater.
            if ("com.lanmerix.music.anivar.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrentFilename && !currentCache.isTracked(fromUri))) {
                    //  Не в кеше
                    return;
                }

                currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Either the download was tagged with the current file or it was listed as
                // pending; only then is the counter lowered, so unrelated cancellations leave it
                // unchanged.
                boolean isPending = ((isCurrentFilename || isPending(fromUri)));

                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            // A failed download gets status ERROR and one BROADCAST_ERROR, carrying the
            // downloader's message when one is given, then the same pending bookkeeping as
            // CANCELLED.
            if ("com.lanmerix.music.anivar.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrentFilename && !currentCache.isTracked(fromUri))) {
                    //  Не в кеше
                    return;
                }

                currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {

                    // A non-empty downloader message is relayed in EXTRA_ERROR_MESSAGE, as
                    // sendErrorFor() does.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                    broadcastManager.sendBroadcast(broadcastIntent);

                }
                else {
                    // Without a message the generic error broadcast is sent, whose EXTRA_FILE is
                    // empty.
                    sendError();
                }

                // Same rule as for CANCELLED: only a download of the current file or a listed
                // pending URI lowers activeDownloads, floored at zero.
                boolean isPending = ((isCurrentFilename || isPending(fromUri)));

                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

        }

    }  //  class FileDownloaderReceiver



    /**
     * Static registry from cache file name to map, created on first putCache. saveFile publishes
     * the current map here before starting the saver, and the loader paths read maps back with
     * getCache, so the registry is shared across service instances. ConcurrentHashMap rejects null
     * keys and values, which putCache guards against.
     */
    static private Map<String,AudioCacheMap> sCaches;

    /**
     * An empty or null name is ignored; a null map removes the name's entry instead of storing it.
     */
    public static void putCache(String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (sCaches == null) {
            sCaches = new ConcurrentHashMap<>();
        }
        if (sCaches == null) {
            return;
        }

        if (cache != null) {
            sCaches.put(filename, cache);
        }
        else {
            sCaches.remove(filename);
        }
    }
    /**
     * Returns null for an empty name, before any putCache, or for a name never registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || sCaches == null) {
            return null;
        }

        return sCaches.get(filename);
    }

    /**
     * Reads the boolean "notfound_" + name from the private "AudioCacheService" preferences, false
     * when absent; an empty name always reports false.
     */
    static boolean isNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename.length() <= 0) {
            return false;
        }
        boolean res = false;

        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String key = "notfound_" + audioCacheFilename;
            res = sharedPreferences.getBoolean(key, false);
        }

        return res;
    }
    /**
     * Sets the same "notfound_" flag that isNotFound reads; apply() writes asynchronously, but
     * later reads through the same preferences see the value at once.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                String key = "notfound_" + audioCacheFilename;
                sharedPrefsEditor.putBoolean(key, true);
                sharedPrefsEditor.apply();
            }
        }
    }


    /**
     * Handles the saver's three outcomes only for the file in savingFilename. Each outcome clears
     * savingFilename and then starts a load that was deferred while the save ran; only SAVED
     * stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {


        public AudioCacheSaverReceiver() {}


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanmerix.music.anivar.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped at completion, so a change made while the save ran is also counted
                    // as saved: change at 110, SAVED at 120 gives lastSaveTime 120 > 110 and
                    // hasChanged() false.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    // Must be cleared before loadFile, which defers again whenever savingFilename
                    // is non-empty and would only re-store pendingFilename.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }

                return;
            }

            if ("com.lanmerix.music.anivar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }

                return;
            }

            if ("com.lanmerix.music.anivar.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }

                return;
            }

        }

    }  //  class AudioCacheSaverReceiver


    /**
     * Handles AudioCacheLoader results. With EXTRA_MERGE_AND_DELETE set, another file's cache is
     * folded into the current one and its source file removed; otherwise a load of the current
     * file makes its map current.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanmerix.music.anivar.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // On this path the loaded map replaces the current map but is stored under
                    // currentFilename, so the next save writes the merged data to the current
                    // file, not to the source.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        //  Требуется объединить текущий кеш и кеш из указанного файла,
                        //  а на диске объединенный кеш сохранить и удалить файл-источник
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // AudioCacheService.this.currentCache is the map that is current
                            // before the swap.
                            AudioCacheMap loadedCache = getCache(filename);
                            // Nothing happens if the loader did not leave a map for this name in
                            // sCaches.
                            if (loadedCache != null) {
                                //  Переназначаем слушателей на этот сервис
                                loadedCache.deleteListener = AudioCacheService.this.mapDeleteListener;
                                loadedCache.statusCallback = AudioCacheService.this.cacheListener;

                                // loadedCache.merge receives the old current map; merging is
                                // skipped when both are the same object or there is no current
                                // map.
                                if (loadedCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                    //  Объединяем
                                    loadedCache.merge(AudioCacheService.this.currentCache);
                                }

                                AudioCacheService.this.currentCache = loadedCache;
                                // Registers the merged map under the current file name, replacing
                                // the old current map in sCaches.
                                putCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);

                                //            Удаляем файл-источник
                                File sourceFile = getFileStreamPath(filename);
                                final String sourceFilePath = sourceFile.getAbsolutePath();
                                if (sourceFile.exists()) {
                                    // Deletion runs through FileDeleteTask and its result is not
                                    // acted on; the source is marked not-found below either way.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            //  Результат удаления не используется
                                        }
                                    });
                                    task.execute(sourceFilePath);
                                }

                                // The flag lets isNotFound report the source as gone, and its
                                // sCaches entry is dropped so the merged data exists only under
                                // currentFilename.
                                markNotFound(AudioCacheService.this, filename);
                                putCache(filename, null);

                                // Marks the merged map dirty so saveIfChanged writes it out on the
                                // next save trigger.
                                lastChangeTime = System.currentTimeMillis();

                                sendLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A plain load counts only for the current file. loadingFilename is still
                        // set while setCurrentFile runs, so if no map was registered the loadFile
                        // call inside it returns at once instead of starting a second load.
                        if (filename.equals(currentFilename)) {
                            // keepOld true merges the previous current map into the loaded one, so
                            // entries added before the load finished are kept.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }

                return;
            }

            // A cancelled load is reported only when it is the load in flight, which is then
            // cleared.
            if ("com.lanmerix.music.anivar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }

                return;
            }

            if ("com.lanmerix.music.anivar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // On the merge path a missing source is flagged so isNotFound reports it; no error
                // is broadcast because the current cache is unaffected.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // A missing file for the current load is reported as the generic error and
                    // clears loadingFilename.
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }

                return;
            }

            if ("com.lanmerix.music.anivar.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors while loading a merge source are dropped; the current cache stays as it
                // was.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    //  Ничего не делаем
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }

                return;
            }

        }

    }  //  class AudioCacheLoaderReceiver


    /**
     * Handles results from AudioCacheUpdater, which DOWNLOADED forwards when a download belongs to
     * another cache file. The KEY extra is the source URI; when it is pending here the URI is
     * removed and activeDownloads lowered like a downloader result.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {


        public AudioCacheUpdaterReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanmerix.music.anivar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                //  Проверяем есть ли такая закачка в очереди pendingDownloads
                //  В любом случае кидаем BROADCAST_DOWNLOADED
                String key = intent.getStringExtra("com.lanmerix.music.anivar.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.lanmerix.music.anivar.extra.PATH");

                // The autoplay extras are read from the updater's broadcast, not from the original
                // download request.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {}
                    }
                }

                // SAVED broadcasts BROADCAST_DOWNLOADED in both branches; the pending branch also
                // does the counter bookkeeping.
                boolean isPending = isPending(key);

                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    //  Пересылаем дальше
                    sendDownloaded(key, path);

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // With the counter at zero the current cache is saved if changed and the
                        // download notification removed.
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    sendDownloaded(key, path);
                }

                return;
            }

            // An updater cancel only clears pending state; no broadcast is sent to listeners.
            if ("com.lanmerix.music.anivar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                //  Проверяем есть ли такая закачка в очереди pendingDownloads
                //  Если есть, убираем её из очереди
                String key = intent.getStringExtra("com.lanmerix.music.anivar.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                boolean isPending = isPending(key);

                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            // An updater error is handled like a cancel: no BROADCAST_ERROR is sent, only pending
            // state is cleared.
            if ("com.lanmerix.music.anivar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                //  Проверяем есть ли такая закачка в очереди pendingDownloads
                //  Если есть, убираем её из очереди
                String key = intent.getStringExtra("com.lanmerix.music.anivar.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                boolean isPending = isPending(key);

                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

        }

    }  //  class AudioCacheUpdaterReceiver



    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are recognised there
     * but do nothing.
     */
    static private final String INTENT_PREFIX = "com.lanmerix.music.anivar.AudioCache";

    static private final String ACTION_START = INTENT_PREFIX + ".action.START";
    static private final String ACTION_SAVE_CACHE = INTENT_PREFIX + ".action.SAVE_CACHE";
    static private final String ACTION_LOAD_CACHE = INTENT_PREFIX + ".action.LOAD_CACHE";
    static private final String ACTION_SET_ITEM = INTENT_PREFIX + ".action.SET_ITEM";
    static private final String ACTION_DOWNLOAD = INTENT_PREFIX + ".action.DOWNLOAD";
    static private final String ACTION_DELETE = INTENT_PREFIX + ".action.DELETE";


    /**
     * Extra names shared with the helper services and with listeners of this service's broadcasts.
     */
    static private final String EXTRA_PREFIX = "com.lanmerix.music.anivar.extra";

    static public final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    static public final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + ".MERGE_AND_DELETE";
    static public final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + ".ONLY_IF_CHANGED";
    static public final String EXTRA_FROM_URI = EXTRA_PREFIX + ".FROM_URI";
    static public final String EXTRA_TO_PATH = EXTRA_PREFIX + ".TO_PATH";
    static public final String EXTRA_OVERWRITE = EXTRA_PREFIX + ".OVERWRITE";
    static public final String EXTRA_AUTOPLAY = EXTRA_PREFIX + ".AUTOPLAY";
    static public final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + ".AUTOPLAY_INTENT";

    static public final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + ".ERROR_MESSAGE";
    static public final String EXTRA_FILE = EXTRA_PREFIX + ".FILE";
    static public final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";


    /**
     * Actions this service sends through broadcastManager, all with CATEGORY_DEFAULT.
     */
    static private final String BROADCAST_PREFIX = INTENT_PREFIX + ".broadcast";

    static public final String BROADCAST_SAVED = BROADCAST_PREFIX + ".SAVED";
    static public final String BROADCAST_LOADED = BROADCAST_PREFIX + ".LOADED";
    static public final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + ".STATUS_CHANGE";
    static public final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + ".DOWNLOADING";
    static public final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + ".DOWNLOADED";
    static public final String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
    static public final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    static public final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + ".ALREADY_IN_CACHE";
    static public final String BROADCAST_DELETED = BROADCAST_PREFIX + ".DELETED";
    static public final String BROADCAST_PROGRESS = BROADCAST_PREFIX + ".PROGRESS";


    /**
     * Name of the active cache file, "" when none; saveFile and loadFile ignore an empty name, and
     * download() tags requests with it.
     */
    String currentFilename = "";

    /**
     * Name of the file being loaded or saved, "" when idle; set to "" when the receivers are
     * registered in onCreate and null before that, which the checks in loadFile allow for.
     */
    private String loadingFilename;
    private String savingFilename;

    /**
     * Milliseconds from System.currentTimeMillis(); hasChanged() compares them.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * One deferred load; a second request while a save runs overwrites the first.
     */
    private String pendingFilename = "";

    /**
     * Downloads started through download() and not yet finished; floored at zero when results
     * arrive, and reaching zero ends foreground.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and shared by startForeground in download() and the progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs of downloads in flight, null instead of empty.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    //  Локальный broadcast manager
    LocalBroadcastManager broadcastManager;

    /**
     * Optional extra listener that cacheListener also notifies; null skips it.
     */
    private AudioCacheListener.StatusCallback listener;

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }



    /**
     * Passed to every map this service makes current; a delete done by the map becomes
     * BROADCAST_DELETED or an error carrying the file name.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String fileName, boolean success) {

            if (success) {
                sendDeleted(fromUri, fileName);
            }
            else {
                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, fileName));
            }

        }
    };


    /**
     * Field initializers run in textual order, so mapDeleteListener above is already set when this
     * map is built; statusCallback is attached later in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapDeleteListener);


    /**
     * Every status change in the current map comes here: it stamps lastChangeTime, which makes
     * hasChanged() true, sends BROADCAST_STATUS_CHANGE and notifies listener.
     */
    private AudioCacheListener.StatusCallback cacheListener = new AudioCacheListener.StatusCallback() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            sendStatusChange(fromUri, status);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance so Activities call the public methods below directly.
        return new ServiceBinder<>(this);
    }


    /**
     * Creates the notification channel, makes sure a usable map is current with cacheListener
     * attached, and registers the four receivers before any command can arrive.
     */
    @Override
    public  void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The "audio_cache" channel must exist on Android O and later for the builder's
        // notifications to show; it is low importance, hidden on the lock screen, without badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(serviceChannel);
        }


        // The shared EMPTY map is replaced so the callback below is never attached to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(mapDeleteListener);
        }

        // Without this, status changes would neither mark the cache dirty nor be broadcast.
        currentCache.statusCallback = cacheListener;

        //  Регистрируем BroadcastReceiver downloaderReceiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanmerix.music.anivar.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanmerix.music.anivar.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanmerix.music.anivar.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lanmerix.music.anivar.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanmerix.music.anivar.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        //  Регистрируем BroadcastReceiver saverReceiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanmerix.music.anivar.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lanmerix.music.anivar.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lanmerix.music.anivar.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with "" lets the equals checks in saveFile and the receiver compare
                // against a non-null value.
                savingFilename = "";
            }
        }

        //  Регистрируем BroadcastReceiver loaderReceiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanmerix.music.anivar.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lanmerix.music.anivar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lanmerix.music.anivar.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanmerix.music.anivar.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        //  Регистрируем BroadcastReceiver updaterReceiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanmerix.music.anivar.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lanmerix.music.anivar.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lanmerix.music.anivar.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Unregisters receivers, saves pending changes, then detaches callbacks from the map, which
     * may still be held in sCaches, so it no longer calls into this service.
     */
    @Override
    public  void onDestroy() {

        //  Отсоединиться от Broadcast Receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        //  Отсоединиться от Broadcast Receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename first makes the saveIfChanged below pass saveFile's "not
            // already saving" check; the result of that save is no longer received here.
            savingFilename = "";
        }

        //  Отсоединиться от Broadcast Receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        //  Отсоединиться от Broadcast Receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while currentCache is still set, since saveFile ignores a null map.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public  void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //  flags - дополнительные данные о запросе на запуск.
        //
        //  0 или комбинация START_FLAG_REDELIVERY и START_FLAG_RETRY
        //  START_FLAG_REDELIVERY бит устанавливается, когда intent
        //     был перепослан, так как предыдущий ответ
        //     этой команды не прошёл.
        //  START_FLAG_RETRY бит устанавливается, когда intent
        //     повторяется после падения сервиса.

        //  startId - уникальный идентификатор этого конкретного
        //     запроса на запуск.


        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        }
        else if (action.equals(ACTION_SAVE_CACHE)) {

            // An empty name falls back to currentFilename; if both are empty, saveFile ignores the
            // call.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, nothing is saved unless a status change came after the
            // last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanged()) {
                saveFile(filename);
            }

        }
        else if (action.equals(ACTION_LOAD_CACHE)) {

            // Same fallback as for saving; the load may be deferred if a save is running.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadFile(filename);

        }
        else if (action.equals(ACTION_SET_ITEM)) {

        }
        else if (action.equals(ACTION_DOWNLOAD)) {

            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The result of download() is not reported back to the sender of the command.
            download(url, overwrite, autoplay, autoplayIntent);

        }
        else if (action.equals(ACTION_DELETE)) {

            String url = intent.getStringExtra(EXTRA_FROM_URI);

            deleteFile(url);

        }

        // The system does not recreate the service after it is killed unless new commands are
        // delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * The builder keeps values between builds, so each caller sets the content text it needs;
     * title, icon and ongoing flag are fixed here.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                .setContentTitle(getString(R.string.status_downloading))

                .setCategory(Notification.CATEGORY_SERVICE)

                .setSmallIcon(android.R.drawable.stat_sys_download)

                .setTicker("")

                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }

        return notificationBuilder;
    }

    /**
     * True when a change came after the last save, e.g. change at 200 and save at 150; both start
     * at 0, so a fresh service reports false.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves to currentFilename; nothing happens when it is empty or that file is already being
     * saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveFile(currentFilename);
        }
    }


    public final boolean downloadFile(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk (status
     * READY, ALREADY_IN_CACHE broadcast), or when a new download was started; false for an empty
     * URI, no map, or no connectivity.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Only without overwrite is an existing file accepted; a cached entry whose file is
        // missing falls through to a new download.
        if (!overwrite) {
            if (currentCache.isCached(fromUri)) {
                String path = currentCache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);

                    sendAlreadyCached(fromUri, path);

                    return true;
                }
            }
        }

        // This check comes before any state change, so a failed call leaves the map untouched.
        if (!ConnectivityUtil.isAvailable()) {
            return false;
        }

        // Status QUEUED goes through cacheListener, marking the cache dirty and broadcasting the
        // change.
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

        // The directory is created on every request; its result is not checked.
        new File(currentCache.getDirectory()).mkdirs();

        // The path is recorded in the map first and then read back for the request, so the map and
        // the downloader agree on the target.
        final String filePath = currentCache.createFilePath(fromUri);

        currentCache.setFilePath(fromUri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
        intent.putExtra("com.lanmerix.music.anivar.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Lets the receiver tell later whether this download still belongs to the active cache
        // file.
        intent.putExtra("com.lanmerix.music.anivar.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.lanmerix.music.anivar.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        // Responses of type text/html are listed as unacceptable to the downloader.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.lanmerix.music.anivar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Only a download that starts is counted, so its result brings the counter down again.
        ++activeDownloads;

        //  Запускаем сервис, как foreground
        startForeground(R.id.audio_download_notification, notification);

        startService(intent);

        // Added after the request is sent; the downloader's broadcasts return through the local
        // broadcast manager, not inside this call.
        addPending(fromUri);

        return true;
    }

    /**
     * Ignores empty names, a missing map and a save of the same file already running. The intent
     * carries only the name; the map is published in sCaches under that name just before.
     */
    final void saveFile(String filename) {
        if (filename != null && filename.length() > 0 && currentCache != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, currentCache);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The saver receiver acts only on results for this name.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading or a save is running, in
     * which case the name waits in pendingFilename for the saver receiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename)) {
                //  Уже загружается
                return;
            }

            // While a save runs, the load is held in pendingFilename until it finishes.
            if (savingFilename != null && savingFilename.length() > 0) {
                pendingFilename = filename;
                return;
            }

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // A deferred load that is now started no longer needs to wait.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Makes the map registered for the name current. If none is registered, a fresh empty map is
     * used and a load started, and keepOld has no effect; otherwise the old map is merged into the
     * found one when keepOld is true. currentFilename changes last in both cases.
     */
    final void setCurrentFile(String filename, boolean keepOld) {
        AudioCacheMap cache = getCache(filename);

        if (cache == null) {
            this.currentCache = new AudioCacheMap(mapDeleteListener);
            this.currentCache.statusCallback = cacheListener;
            putCache(filename, this.currentCache);
            // currentFilename is set synchronously right after, so the loader's LOADED matches it
            // when it arrives.
            loadFile(filename);
        }
        else {
            //  Переназначаем слушателей на этот сервис
            cache.deleteListener = AudioCacheService.this.mapDeleteListener;
            cache.statusCallback = AudioCacheService.this.cacheListener;

            if (keepOld) {
                if (AudioCacheService.this.currentCache != null) {
                    if (cache != AudioCacheService.this.currentCache) {
                        //  Объединяем
                        cache.merge(AudioCacheService.this.currentCache);
                    }
                }
            }

            this.currentCache = cache;
        }

        currentFilename = filename;
    }

    /**
     * Returns false for no map, an empty URI, no connectivity or an uncached URI, and true
     * otherwise. An existing file is deleted asynchronously and the outcome is reported by
     * broadcast; an already missing file only resets the entry; an empty path changes nothing.
     */
    public final boolean deleteFile(String fromUri) {

        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!ConnectivityUtil.isAvailable()) {
            return false;
        }

        if (currentCache.isCached(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // On success the entry stays tracked with status READY but is no
                            // longer available; on failure an error naming the path is broadcast.
                            if (success) {
                                currentCache.setAvailable(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.Status.READY);

                                sendDeleted(fromUri, path);
                            }
                            else {
                                sendErrorFor(
                                        fromUri,
                                        getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }
                else {  //  Если нет файла (уже)
                    currentCache.setAvailable(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }

       return false;
    }

    //  ---------------------------------------------------------
    //  Реализация методов, которые могут вызываться в Activities,
    //  они доступны через ServiceBinder из onBind()
    //  ---------------------------------------------------------

    /**
     * Добавить/обновить элемент в кеше
     *
     * @param fromUri  Источник
     * @param status   Состояние
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        // Goes through currentCache, so the change is stamped and broadcast by cacheListener; a
        // no-op once onDestroy has cleared the map.
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Добавить/обновить элемент в кеше
     * @param fromUri  Источник
     * @param progress Прогресс
     */
    public final void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            // Forwarded unchanged to the current map; a no-op without a map.
            currentCache.setProgress(fromUri, progress);
        }
    }

    /**
     * Доступен ли файл
     *
     * @param fromUri  Источник
     * @param available Доступен ли
     */
    public final void markAvailable(String fromUri, boolean available) {
        if (currentCache != null) {
            currentCache.setAvailable(fromUri, available);
        }
    }

    /**
     * Проверяет пытались ли что-то добавить в кеш с таким источником
     * (в том числе проверяет что-либо выставлялось для этого источника)
     *
     * @param fromUri Источник
     */
    public final boolean isTracked(String fromUri) {
        // False when no map is current.
        if (currentCache != null) {
            return currentCache.isTracked(fromUri);
        }
        return false;
    }

    /**
     * Проверяет есть ли в кеше данные по этомуисточнику
     *
     * @param fromUri Источник
     */
    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Путь к закэшированому файлу
     *
     * @param fromUri Источник
     */
    public final String getFilePath(String fromUri) {
        // "" when no map is current.
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Элемент кеша
     *
     * @param fromUri Источник
     * @return CacheItem
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        // Callers get an empty item instead of null when no map is current.
        return CacheItem.empty();
    }


    //  ---------------------------------------------------------
    //  ---------------------------------------------------------


    final void sendError() {
        // Generic error: EXTRA_FILE is empty and no message is attached.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error tied to one URI with a readable message.
     */
    final void sendErrorFor(String fromUri, String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendStatusChange(String fromUri, CacheItem.Status status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers can turn it back with
            // CacheItem.Status.valueOf.
            broadcastIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendAlreadyCached(String fromUri, String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Null-safe: false for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        boolean res = false;

        if (pendingDownloads != null && fromUri != null) {
            res = pendingDownloads.contains(fromUri);
        }

        return res;
    }

    final void sendDownloading(String fromUri, String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent with the loaded file's name, which on the merge path is the source file rather than
     * currentFilename.
     */
    final void sendLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both load and save cancellations; the name alone does not tell them apart.
     */
    final void sendCancelled(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


}  //  class AudioCacheService
