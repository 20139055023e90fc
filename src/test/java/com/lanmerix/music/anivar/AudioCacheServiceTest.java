/*
 * The tests drive AudioCacheService directly or through start intents, then let Host run the
 * started loader, saver and updater services and the main looper before checking. Checks cover the
 * service's state, the files on disk and the local broadcasts captured by listen(). Each test
 * starts from a fresh Host, so static cache maps from earlier tests are gone, but files they wrote
 * stay.
 */
package com.lanmerix.music.anivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A start action is this prefix plus a command name, such as SAVE_CACHE or LOAD_CACHE.
     */
    private static final String ACTION = "com.lanmerix.music.anivar.AudioCache.action.";
    private static final String U1 = "https://example.com/a.mp3";
    private static final String U2 = "https://example.com/b.mp3";

    private final Host host = new Host();
    private final AudioCacheService service = host.cache;

    private void command(String action, String filename) {
        // Uses startService so the intent is recorded and then run by Host.settle(), like any
        // start the app makes.
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }

    /**
     * Leaves a file named filename on disk that holds U1 as DOWNLOADED, for tests that need a
     * saved cache to load or merge.
     */
    private void saveCurrent(String filename) {
        service.setCurrentFile(filename, false);
        host.settle();
        service.setStatus(U1, CacheItem.Status.DOWNLOADED);
        service.saveFile(filename);
        host.settle();
    }

    @Test
    public void mapTellsTrackedFromCachedAndReportsEachStatusChange() {
        List<Intent> heard = host.listen(AudioCacheService.BROADCAST_STATUS_CHANGE);
        // Asking for an unknown item returns a READY, unavailable item with an empty path, and
        // does not start tracking it.
        CacheItem empty = service.getItem(U1);
        assertFalse(service.isTracked(U1));
        assertEquals(CacheItem.Status.READY, empty.status);
        assertFalse(empty.available);
        assertEquals("", service.getFilePath(U1));

        service.setStatus(U1, CacheItem.Status.QUEUED);
        assertTrue(service.isTracked(U1));
        // Tracked and cached differ: setting a status makes an item tracked, and only
        // markAvailable makes it cached.
        assertFalse(service.isCached(U1));
        service.markAvailable(U1, true);
        assertTrue(service.isCached(U1));
        host.settle();
        // markAvailable sends no status-change broadcast, so only the setStatus call is heard.
        assertEquals(1, heard.size());
        assertEquals(U1, heard.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("QUEUED", heard.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void mergeKeepsOwnItemAndDeletesTheOtherFile() throws Exception {
        List<Intent> heard = host.listen(AudioCacheService.BROADCAST_DELETED);
        File otherFile = new File(host.app.getFilesDir(), "other.mp3");
        assertTrue(otherFile.createNewFile());
        service.currentCache.setFilePath(U1, otherFile.getPath());
        service.setStatus(U2, CacheItem.Status.QUEUED);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFilePath(U1, "/own.mp3");
        AudioCacheService.putCache("own", own);

        // Making own current with merging keeps own's path for U1, keeps U2 from the outgoing map,
        // and deletes the file the outgoing map held for U1. The deleted broadcast comes from work
        // that settle alone doesn't wait for, hence await.
        service.setCurrentFile("own", true);
        host.await(() -> !heard.isEmpty());
        assertEquals("/own.mp3", service.getFilePath(U1));
        assertTrue(service.isTracked(U2));
        assertFalse(otherFile.exists());
        assertEquals(U1, heard.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(otherFile.getPath(), heard.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void saveCacheWritesWhatTheLoaderReadsBackAndSkipsAnUnchangedSave() throws Exception {
        service.setCurrentFile("c", false);
        host.settle();
        service.setStatus(U1, CacheItem.Status.DOWNLOADED);
        service.setProgress(U1, 70);
        service.markAvailable(U1, true);
        service.currentCache.setFilePath(U1, "/a.mp3");
        List<Intent> saved = host.listen(AudioCacheService.BROADCAST_SAVED);

        command("SAVE_CACHE", null);
        host.settle();
        assertEquals(1, saved.size());
        assertEquals("c", saved.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        CacheItem item = AudioCacheLoader.readFile(host.app, "c").getItem(U1);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(70, item.progress);
        assertTrue(item.available);
        assertEquals("/a.mp3", item.filePath);

        // With nothing changed since the last save, EXTRA_ONLY_IF_CHANGED suppresses the save, so
        // the count stays at one.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.settle();
        assertEquals(1, saved.size());
    }

    @Test
    public void loadedFileBecomesCurrentMergedWithItemsMadeMeanwhile() {
        saveCurrent("c");
        // Drops the in-memory map, so setCurrentFile must load c from disk.
        AudioCacheService.putCache("c", null);
        List<Intent> loaded = host.listen(AudioCacheService.BROADCAST_LOADED);

        service.setCurrentFile("c", false);
        // Added before the load has run; the loaded map must keep it.
        service.setStatus(U2, CacheItem.Status.QUEUED);
        host.settle();
        assertEquals(1, loaded.size());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(U1).status);
        assertTrue(service.isTracked(U2));
    }

    @Test
    public void loadingAMissingFileIsAnError() {
        List<Intent> heard = host.listen(AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_LOADED);
        // A missing file sends only BROADCAST_ERROR, never BROADCAST_LOADED.
        command("LOAD_CACHE", "missing");
        host.settle();
        assertEquals(1, heard.size());
        assertEquals(AudioCacheService.BROADCAST_ERROR, heard.get(0).getAction());
    }

    @Test
    public void mergeAndDeleteLoadMergesAndDeletesTheSource() throws Exception {
        saveCurrent("src");
        service.setCurrentFile("main", false);
        host.settle();
        service.setStatus(U2, CacheItem.Status.QUEUED);

        // Starts the loader directly with the merge-and-delete extra, so src is merged into the
        // current main map rather than replacing it.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "src")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        host.await(() -> !host.app.getFileStreamPath("src").exists());
        assertTrue(service.isTracked(U1));
        assertTrue(service.isTracked(U2));
        assertSame(service.currentCache, AudioCacheService.getCache("main"));
        assertNull(AudioCacheService.getCache("src"));
        assertTrue(AudioCacheService.isNotFound(host.app, "src"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        service.setCurrentFile("current", false);
        List<Intent> heard = host.listen(AudioCacheService.BROADCAST_DOWNLOADED);
        // Mimics the downloader's result for a cache file that is not current. The updater writes
        // the item into the file named other, the service rebroadcasts BROADCAST_DOWNLOADED, and
        // the current map never gains U1.
        Intent result = new Intent("com.lanmerix.music.anivar.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.lanmerix.music.anivar.extra.AUDIO_CACHE_FILENAME", "other")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, U1)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, "/a.mp3");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(result);
        host.settle();

        assertEquals(1, heard.size());
        assertEquals(U1, heard.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(service.isTracked(U1));
        AudioCacheMap other = AudioCacheLoader.readFile(host.app, "other");
        assertTrue(other.isCached(U1));
        assertEquals("/a.mp3", other.getFilePath(U1));
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterSaved() {
        service.setCurrentFile("c", false);
        host.settle();
        service.setStatus(U1, CacheItem.Status.QUEUED);
        List<Intent> heard = host.listen(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED);

        service.saveFile("c");
        // Called directly so the load request arrives while the save is still pending.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "c"), 0, 1);
        // The load is held back while the save is pending: only the saver's start is recorded.
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());
        // Running the saver releases the held load, so SAVED is heard before LOADED.
        host.app.startService(saver);
        host.settle();
        assertEquals(2, heard.size());
        assertEquals(AudioCacheService.BROADCAST_SAVED, heard.get(0).getAction());
        assertEquals(AudioCacheService.BROADCAST_LOADED, heard.get(1).getAction());
    }
}
