/*
 * Drives the playlist manager service through intents and checks what it broadcasts, what it
 * stores and which playlist it leaves current. Each intent's action is the manager's prefix plus
 * "action." and a verb, and its extras sit under the EXTRA prefix. The run helper starts the
 * service and settles the host, and the tests assert on the lists from host.listen right after, so
 * those lists already hold the broadcasts. The save helper writes a playlist under a filename, so
 * later loads read it back from storage.
 */
package com.lanmerix.music.anivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name, while broadcast actions use the manager's own prefix
     * with "broadcast." instead.
     */
    private static final String EXTRA = "com.lanmerix.music.anivar.PlaylistManager.extra.";
    private static final String BROADCAST = Audio519660_PlaylistManager.getActionPrefix() + "broadcast.";

    private final Host host = new Host();

    private Intent manager(String action) {
        return new Intent(Audio519660_PlaylistManager.getActionPrefix() + "action." + action, null, host.app, Audio519660_PlaylistManager.class);
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    /**
     * Makes a one-track playlist current and saves it, returning the in-memory original so tests
     * can tell it apart from a reloaded copy.
     */
    private Playlist save(String filename) {
        Playlist playlist = new Playlist.PlaylistExpander("p1", "One")
                .addTracks(new String[] {"https://example.com/a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio/mpeg"})
                .build();
        Audio519660_PlaylistManager.setCurrentPlaylist(playlist);
        run(manager("SAVE").putExtra(EXTRA + "FILENAME", filename));
        return playlist;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void loadOfASavedPlaylistMakesItCurrent() {
        Playlist saved = save("pl");
        List<Intent> heard = host.listen(BROADCAST + "PLAYLIST_LOADED");

        // The load makes a new object read from the file current, so it is not the saved instance
        // yet has the same titles and file, and the audio service holds that very object.
        run(Audio519660_PlaylistManager.createLoadIntent(host.app, "pl"));
        assertEquals("p1", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio519660_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertEquals(titles(saved), titles(loaded));
        assertEquals("https://example.com/a.mp3", loaded.items.get(0).file);
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadSaysWhyNothingLoaded() throws Exception {
        List<Intent> heard = host.listen(BROADCAST + "PLAYLIST_NOT_LOADED");
        // "missing" was never saved, so the first not-loaded broadcast reports NOT_FOUND.
        run(Audio519660_PlaylistManager.createLoadIntent(host.app, "missing"));
        assertEquals("NOT_FOUND", heard.get(0).getStringExtra(EXTRA + "STATUS"));

        save("pl");
        // Sleeping 5 ms makes the file older than the 1 ms maximum age, so the second not-loaded
        // broadcast, at index 1, reports STALE.
        Thread.sleep(5);
        run(manager("LOAD").putExtra(EXTRA + "FILENAME", "pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", heard.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheBundledTracksAndSavesThem() {
        Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("base", "Base").build());
        List<Intent> heard = host.listen(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED");
        List<String> bundled = List.of(host.app.getResources().getStringArray(R.array.playlist_titles));

        // The four array resources give parallel file, title, description and type lists, and
        // SAVE_AFTER_EXPANDING with a filename makes the expansion also write the result.
        run(manager("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "pl"));
        // Exactly two broadcasts arrive, expansion before save; the base playlist had no tracks,
        // so its titles become exactly the bundled ones.
        assertEquals(2, heard.size());
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", heard.get(1).getAction());
        assertEquals(bundled, titles(Audio519660_PlaylistManager.getCurrentPlaylist()));
        assertEquals(bundled, titles(AudioService.playlist));

        run(Audio519660_PlaylistManager.createLoadIntent(host.app, "pl"));
        // Reloading shows the saved file kept the base id along with the added tracks.
        assertEquals("base", Audio519660_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(bundled, titles(Audio519660_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void saveWithoutAFilenameIsAnError() {
        List<Intent> heard = host.listen(BROADCAST + "ERROR");
        Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("base", "Base").build());
        // With no FILENAME extra the save fails, and an ERROR broadcast carries ERROR_SAVING.
        run(manager("SAVE"));
        assertEquals("ERROR_SAVING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelBeforeAQueuedLoadCancelsIt() {
        save("pl");
        List<Intent> heard = host.listen(BROADCAST + "ERROR", BROADCAST + "PLAYLIST_LOADED");
        // CANCEL is started without settling, so it is queued ahead of the load, which then yields
        // only a CANCELLED_LOADING error and no loaded broadcast.
        host.app.startService(manager("CANCEL"));
        run(Audio519660_PlaylistManager.createLoadIntent(host.app, "pl"));
        assertEquals(1, heard.size());
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // With nothing stored yet, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio519660_PlaylistManager.readStatus(host.app));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Rows follow stored; columns are isLoading, isExpanding and isSavingOrExpanding, so
        // EXPANDING counts as all three while SAVED counts as none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // Each status is written straight into the manager's preferences under STATUS, and
            // commit finishes the write before the helpers read it.
            host.app.getSharedPreferences("com.lanmerix.music.anivar.Audio519660.PlaylistManager", 0).edit().putString("STATUS", stored[i]).commit();
            assertEquals(PlaylistStatus.valueOf(stored[i]), Audio519660_PlaylistManager.readStatus(host.app));
            assertEquals(expected[i][0], Audio519660_PlaylistManager.isLoading(host.app));
            assertEquals(expected[i][1], Audio519660_PlaylistManager.isExpanding(host.app));
            assertEquals(expected[i][2], Audio519660_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }
}
