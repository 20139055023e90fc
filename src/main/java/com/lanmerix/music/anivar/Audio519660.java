/*
 * Shows the titles of the playlist that Audio519660_PlaylistManager holds and, on a tap, looks up
 * and displays that track's details. onCreate fills the list at once, registers a local receiver,
 * asks the manager service to load PLAYLIST_FILE and binds AudioCacheService. A
 * PLAYLIST_NOT_LOADED reply makes it build a new playlist and request the bundled tracks, while
 * any other reply refreshes the list. A tap shows progress dialog 3 and starts a TrackLookup whose
 * LookupListener feeds routeTrackDetails, which picks ShowLookupFailure, ShowItemInfo or
 * ShowTrackInfo. The last two write the track fields, compose trackText, rebuild dialog 2 and
 * refresh the menu so that Share follows shareUrl.
 */
package com.lanmerix.music.anivar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The launcher activity: lists the current playlist's tracks and shows what is known of a tapped
 * track in dialog 2. LookupListener, ShowTrackInfo, ShowItemInfo and ShowLookupFailure are its
 * callbacks.
 */
public class Audio519660 extends ListActivity implements ServiceConnection {
   /**
    * Package-visible; it is both the file loaded at start and the file the bundled playlist is
    * saved to after expanding.
    */
   static final String PLAYLIST_FILE = "playlist.dat";
   static final String CACHE_FILE = "audio_cache.dat";
   private static final String PLAYLIST_ID = "anivar";
   private static final String EXTRA_PREFIX = "com.lanmerix.music.anivar.PlaylistManager.extra.";

   /**
    * Reset to null on each tap and set again only by LookupListener.onShareUrl; the Share menu
    * item is shown and acts only while it is non-null.
    */
   String shareUrl;
   /**
    * The track fields are written by ShowTrackInfo or ShowItemInfo and read by composeTrackText;
    * trackTitle alone becomes dialog 2's title rather than part of its text.
    */
   String trackTitle;
   String trackArtist;
   String trackAlbum;
   String trackGenre;
   String trackComment;
   String trackDescription;
   boolean trackInfoLoaded;
   /**
    * Dialog 2's text, composed by composeTrackText.
    */
   private String trackText = "";
   /**
    * Must hold the playlist whose titles fill the adapter, because onListItemClick maps a row
    * position straight into its items; showPlaylist replaces both together.
    */
   private Playlist shownPlaylist;
   private AudioCacheService cacheService;
   /**
    * Replaced on every tap; routeTrackDetails reads this field, so tag reading uses the most
    * recent lookup.
    */
   private TrackLookup trackLookup;
   /**
    * One instance, so onDestroy unregisters the same receiver that onCreate registered.
    */
   private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

   /**
    * Hears Audio519660_PlaylistManager's results.
    */
   private class PlaylistReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Only LOADED and EXPANDED can reach the else branch, since the filter lists just these
         // three actions.
         if((Audio519660_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            expandBundledPlaylist();
         } else {
            showPlaylist();
         }
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Starts empty; showPlaylist casts the adapter back to ArrayAdapter<String>, so it must stay
      // this type.
      setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
      // Shows whatever playlist the manager already holds before the load finishes; a null
      // playlist leaves the list empty.
      showPlaylist();

      String prefix = Audio519660_PlaylistManager.getActionPrefix() + "broadcast.";
      IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
      filter.addAction(prefix + "PLAYLIST_EXPANDED");
      filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
      // An intent matches a filter only if the filter lists every category the intent carries, so
      // this admits broadcasts tagged CATEGORY_DEFAULT.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered before the load is started, so the load's reply cannot arrive while nothing
      // listens.
      LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

      startService(Audio519660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
      // BIND_AUTO_CREATE creates the service if needed; cacheService is set only later, in
      // onServiceConnected.
      bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
   }

   @Override
   protected void onDestroy() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
      unbindService(this);
      super.onDestroy();
   }

   @Override
   @SuppressWarnings("unchecked")
   public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast without a check, so AudioCacheService must return a ServiceBinder from
      // onBind.
      cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
      cacheService.setCurrentFile(CACHE_FILE, false);
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
   }

   @SuppressWarnings("unchecked")
   private void showPlaylist() {
      // Re-read on every call rather than kept, so each broadcast picks up the manager's current
      // playlist.
      shownPlaylist = Audio519660_PlaylistManager.getCurrentPlaylist();
      ArrayAdapter<String> adapter = (ArrayAdapter<String>) getListAdapter();
      // Clearing first keeps repeated broadcasts from adding the same titles twice.
      adapter.clear();
      if(shownPlaylist != null) {
         for(AudioItem item : shownPlaylist.items) {
            adapter.add(item.title);
         }
      }
   }

   /**
    * No playlist was saved yet: the bundled tracks are added to a new one, which is then saved.
    */
   private void expandBundledPlaylist() {
      // A new playlist built with PLAYLIST_ID and the app's playlist name is made current before
      // the EXPAND request is sent.
      Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.playlist_name)).build());
      Intent intent = new Intent(Audio519660_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio519660_PlaylistManager.class);
      // The four resource arrays are passed by id; the request also asks for saving to
      // PLAYLIST_FILE, the file onCreate loads.
      intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
      intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
      intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
      intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_types);
      intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
      intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
      startService(intent);
   }

   @Override
   protected void onListItemClick(ListView listView, View view, int position, long id) {
      // The row position indexes shownPlaylist.items directly, matching the order in which
      // showPlaylist added the titles.
      AudioItem item = shownPlaylist.items.get(position);
      // Cleared so the previous track's URL cannot be shared for this one while the lookup runs.
      shareUrl = null;
      // Dialog 3 stays up until one of the three result handlers removes it.
      showDialog(3);
      // Created with cacheService as it is now, which is null if the service has not connected
      // yet.
      trackLookup = new TrackLookup(cacheService);
      trackLookup.lookup(item, new LookupListener(this, item));
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // onCreateDialog runs once per id until the dialog is removed, which is why the result
      // handlers drop dialog 2 before showing it again with new text.
      if(id == 3) {
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         return dialog;
      }
      if(id == 2) {
         return new AlertDialog.Builder(this)
               .setTitle(trackTitle)
               .setMessage(trackText)
               .setPositiveButton(android.R.string.ok, null)
               .create();
      }
      return super.onCreateDialog(id);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share);
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // invalidateMenu makes this run again after each lookup result.
      menu.findItem(R.id.share).setVisible(shareUrl != null);
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // shareUrl is checked again here, as the selection may come from a menu prepared before it
      // changed.
      if(item.getItemId() == R.id.share && shareUrl != null) {
         Intent send = new Intent(Intent.ACTION_SEND);
         send.setType("text/plain");
         send.putExtra(Intent.EXTRA_TEXT, shareUrl);
         startActivity(Intent.createChooser(send, getString(R.string.share)));
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * Routes a lookup's details: none gives the failure toast, no local file shows the item alone,
    * and a local file has its tags read first.
    */
   static void routeTrackDetails(Audio519660 audio, AudioItem item, TrackDetails details) {
      // runOnUiThread posts to the main thread when called from another thread and runs at once
      // when already on it.
      if(details == null) {
         audio.runOnUiThread(new ShowLookupFailure(audio));
      } else if(details.path == null) {
         audio.runOnUiThread(new ShowItemInfo(audio, item));
      } else {
         // Uses the activity's current trackLookup, which a later tap may already have replaced.
         audio.trackLookup.readInfo(details, new ShowTrackInfo(audio, item));
      }
   }

   /**
    * Drops dialog 2, so that showDialog(2) builds it again from the new fields.
    */
   static void dropTrackDialog(Audio519660 audio) {
      audio.removeDialog(2);
   }

   /**
    * Composes dialog 2's text: each non-empty field on a line of its own, with its label.
    */
   static void composeTrackText(Audio519660 audio) {
      // With artist "A", an empty album and genre "G", the text is the artist label and ": A", a
      // newline, then the genre label and ": G"; the album gets no line and there is no trailing
      // newline.
      StringBuilder text = new StringBuilder();
      audio.appendField(text, R.string.label_artist, audio.trackArtist);
      audio.appendField(text, R.string.label_album, audio.trackAlbum);
      audio.appendField(text, R.string.label_genre, audio.trackGenre);
      audio.appendField(text, R.string.label_comment, audio.trackComment);
      audio.appendField(text, R.string.label_description, audio.trackDescription);
      audio.trackText = text.toString();
   }

   private void appendField(StringBuilder text, int labelId, String value) {
      // TextUtils.isEmpty is true for both null and "", so a missing tag value leaves no line.
      if(!TextUtils.isEmpty(value)) {
         if(text.length() > 0) {
            text.append('\n');
         }
         text.append(getString(labelId)).append(": ").append(value);
      }
   }

   static void invalidateMenu(Audio519660 audio) {
      // Makes onPrepareOptionsMenu run again, so Share's visibility follows the new shareUrl.
      audio.invalidateOptionsMenu();
   }

   /**
    * Routes lookup results for the one item fixed at construction back to the activity.
    */
   static final class LookupListener implements TrackLookup.Listener {
      final Audio519660 audio;
      final AudioItem item;

      LookupListener(Audio519660 audio, AudioItem item) {
         this.audio = audio;
         this.item = item;
      }

      @Override
      public final void onTrackDetails(TrackDetails details) {
         // The item is passed along so the details are matched to the track that was asked for.
         Audio519660.routeTrackDetails(this.audio, this.item, details);
      }

      @Override
      public final void onShareUrl(String shareUrl, int shareFlags) {
         // Only codes -3 and -1 carry a usable URL
         if(shareFlags == -3 || shareFlags == -1) {
            // No menu refresh happens here; Share appears when a result handler calls
            // invalidateMenu or the menu is next prepared.
            this.audio.shareUrl = shareUrl;
         }

      }
   }

   /**
    * Fills the activity's track fields from a lookup result and then shows dialog 2.
    */
   static final class ShowTrackInfo implements TrackInfoListener {
      final Audio519660 audio;
      final AudioItem item;

      ShowTrackInfo(Audio519660 audio, AudioItem item) {
         this.audio = audio;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
         // removeDialog dismisses dialog 3 if it is showing and discards it.
         this.audio.removeDialog(3);
         Audio519660.dropTrackDialog(this.audio);
         // Set before composeTrackText and showDialog(2), as onCreateDialog uses it as the title.
         this.audio.trackTitle = this.item.title;
         // A null result still shows the dialog, with artist, album and genre blanked so values
         // from an earlier track never show.
         if(trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackGenre = trackInfo.genre;
         } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
         }

         // Both display paths always blank the comment.
         this.audio.trackComment = "";
         // Title and description always come from the item, never from the lookup.
         this.audio.trackDescription = this.item.description;
         // Must run after every field is set and before showDialog(2), because onCreateDialog
         // reads trackText when it builds the dialog.
         Audio519660.composeTrackText(this.audio);
         this.audio.trackInfoLoaded = true;
         // Refreshes Share, which onShareUrl may have enabled during the lookup.
         Audio519660.invalidateMenu(this.audio);
         this.audio.showDialog(2);
      }
   }

   /**
    * Shows dialog 2 with only the item's title and description; every lookup-derived field is
    * blanked.
    */
   static final class ShowItemInfo implements Runnable {
      final Audio519660 audio;
      final AudioItem item;

      ShowItemInfo(Audio519660 audio, AudioItem item) {
         this.audio = audio;
         this.item = item;
      }

      @Override
      public final void run() {
         // Same order as ShowTrackInfo: remove the progress dialog, drop dialog 2, then rebuild it
         // from the new fields.
         this.audio.removeDialog(3);
         Audio519660.dropTrackDialog(this.audio);
         Audio519660.invalidateMenu(this.audio);
         this.audio.trackTitle = this.item.title;
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackGenre = "";
         this.audio.trackComment = "";
         this.audio.trackDescription = this.item.description;
         Audio519660.composeTrackText(this.audio);
         this.audio.trackInfoLoaded = true;
         this.audio.showDialog(2);
      }
   }

   /**
    * Failure path: dismisses dialog 3 and shows a toast instead of details.
    */
   static final class ShowLookupFailure implements Runnable {
      final Audio519660 audio;

      ShowLookupFailure(Audio519660 audio) {
         this.audio = audio;
      }

      @Override
      public final void run() {
         // No track field and no dialog 2 is touched on this path.
         this.audio.removeDialog(3);
         Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}
