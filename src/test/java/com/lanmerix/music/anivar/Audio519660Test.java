/*
 * Each test runs on a fresh Host, so only files written by earlier runs carry over. The tests
 * check that the bundled playlist is shown and saved on first start and then loaded from file on
 * the next start. They also check that tapping a row shows a dialog built from the track's tags
 * and description, or a toast when the item has no file. Finally, they check that the share item
 * appears only once a web track is selected and sends that track's address.
 */
package com.lanmerix.music.anivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio519660Test {
    private final Host host = new Host();
    /**
     * Expected text comes from the app's own arrays. The tests use rows 0 to 2, so there must be
     * at least three entries, row 2 must be an http or https address, and row 1 must not be
     * cached.
     */
    private final String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
    private final String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
    private final String[] descriptions = host.app.getResources().getStringArray(R.array.playlist_descriptions);

    private static void tap(Audio519660 activity, int position) {
        // Passes the position as both position and id, with no row view.
        activity.getListView().performItemClick(null, position, position);
    }

    private static CharSequence shownText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage();
    }

    @Test
    public void firstRunListsAndSavesTheBundledTracksAndTheNextRunLoadsThem() {
        assertEquals(List.of(titles), Host.rows(host.start()));
        assertEquals(PlaylistStatus.SAVED, Audio519660_PlaylistManager.readStatus(host.app));
        // A second Host clears the in-memory playlist but not the saved file, so this start must
        // read the file back, which gives FRESH.
        Audio519660 next = new Host().start();
        assertEquals(List.of(titles), Host.rows(next));
        assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tappingACachedTrackShowsItsTags() throws Exception {
        Audio519660 activity = host.start();
        String path = new File(host.app.getFilesDir(), "tide.mp3").getPath();
        // Setting a path and marking it available lets lookup's isCached check pass, so readInfo
        // reads the tags the shadow holds for that path.
        host.cache.currentCache.setFilePath(files[0], path);
        host.cache.markAvailable(files[0], true);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana Vero");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");

        tap(activity, 0);
        // readInfo runs on its own thread, which settle doesn't wait for, so await polls the
        // activity's flag.
        host.await(() -> activity.trackInfoLoaded);
        assertEquals(titles[0], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // No album tag was added, and the expected text has no album line.
        assertEquals("Artist: Ana Vero\nGenre: Ambient\nDescription: " + descriptions[0], shownText().toString());
    }

    @Test
    public void tappingATrackThatIsNotCachedShowsItsDescription() {
        Audio519660 activity = host.start();
        tap(activity, 1);
        assertEquals(titles[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Description: " + descriptions[1], shownText().toString());
    }

    @Test
    public void aTrackWithoutAFileGivesAToast() {
        Audio519660 activity = host.start();
        Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("x", "X")
                .addTracks(new String[] {""}, new String[] {"Silence"}, new String[] {""}, new String[] {""}).build());
        // The broadcast makes the activity show the replaced playlist, whose single empty file
        // makes lookup report null details.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(Audio519660_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();

        tap(activity, 0);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWebTrackCanBeShared() {
        Audio519660 activity = host.start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(share.isVisible());

        tap(activity, 2);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(share.isVisible());
        activity.onOptionsItemSelected(share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(files[2], send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
