/*
 * Each test starts a local HTTP server on a free port and stops it afterwards. The server answers
 * every path with the same bytes, typed audio/mpeg, except paths under /page, which are typed
 * text/html. The tests check that a download is cached with those bytes and fires its
 * PendingIntent, and that a second request finds it in the cache. They also check that an HTML
 * type is reported as an error with no file left, and that deleting a file or a non-empty folder
 * reports success or an error.
 */
package com.lanmerix.music.anivar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Only the bytes matter: they are compared with the downloaded file.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Host host = new Host();
    private final AudioCacheService service = host.cache;
    private final HttpServer server = serve();

    private static HttpServer serve() {
        try {
            // Port 0 lets the system pick a free port, which url() reads back.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The path alone decides the type, so /page.mp3 keeps an audio extension but is
                // served as text/html.
                boolean page = exchange.getRequestURI().getPath().startsWith("/page");
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
                // The length is declared up front, so the body written must be exactly SONG.
                exchange.sendResponseHeaders(200, SONG.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SONG);
                }
            });
            server.start();
            return server;
        }
        catch (java.io.IOException e) {
            // Wrapped as unchecked because serve() runs from a field initializer.
            throw new IllegalStateException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadCachesTheFileThenFindsItInTheCache() throws Exception {
        String song = url("/song.mp3");
        // The broadcast this intent sends is checked below to be the first one the app sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        List<Intent> heard = host.listen(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE);

        // download returns before the transfer happens; settle runs it, after which foreground is
        // stopped.
        assertTrue(service.download(song, false, true, autoplay));
        host.settle();
        assertEquals(1, heard.size());
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, heard.get(0).getAction());
        assertTrue(service.isCached(song));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(song)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        assertTrue(service.downloadFile(song));
        host.settle();
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, heard.get(1).getAction());
        // An empty address is refused at once with false, and the service stays out of the
        // foreground.
        assertFalse(service.downloadFile(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableContentTypeIsAnError() {
        String page = url("/page.mp3");
        List<Intent> heard = host.listen(AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED);

        service.downloadFile(page);
        host.settle();
        assertEquals(1, heard.size());
        assertEquals(AudioCacheService.BROADCAST_ERROR, heard.get(0).getAction());
        assertTrue(heard.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void deleteFileReportsEachOutcome() throws Exception {
        String song = url("/song.mp3");
        String other = url("/other.mp3");
        File file = new File(host.app.getFilesDir(), "song.mp3");
        File folder = new File(host.app.getFilesDir(), "folder");
        // A folder with an entry inside can't be removed as one file, which makes the second
        // delete fail.
        assertTrue(file.createNewFile() && new File(folder, "inside").mkdirs());
        service.currentCache.setFilePath(song, file.getPath());
        service.markAvailable(song, true);
        service.currentCache.setFilePath(other, folder.getPath());
        service.markAvailable(other, true);
        List<Intent> heard = host.listen(AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR);

        assertTrue(service.deleteFile(song));
        // The deletion is finished by work that settle alone doesn't wait for, so await polls for
        // the broadcast.
        host.await(() -> heard.size() == 1);
        assertEquals(AudioCacheService.BROADCAST_DELETED, heard.get(0).getAction());
        assertTrue(service.isTracked(song));
        assertFalse(service.isCached(song));
        assertFalse(file.exists());

        assertTrue(service.deleteFile(other));
        host.await(() -> heard.size() == 2);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()), heard.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isCached(other));
    }
}
