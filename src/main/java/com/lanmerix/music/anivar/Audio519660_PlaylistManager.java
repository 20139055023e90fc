/*
 * Runs a background work queue that loads, expands and saves a single shared playlist, one request
 * at a time on a worker thread. LOAD reads a stored file and rejects it when too old; EXPAND takes
 * the current playlist and adds tracks from four string-array resources; SAVE writes the current
 * playlist to app-private storage. Every step records its status in shared preferences, so other
 * components can poll it through the static helpers, and reports its outcome through local
 * broadcasts. CANCEL is handled out of the queue by setting flags that the worker checks after
 * loading or expanding.
 */
package com.lanmerix.music.anivar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519660_PlaylistManager extends IntentService {
   /**
    * The file reader or writer of the request now running, kept in a field so that onStartCommand
    * and onDestroy, on the main thread, can mark it cancelled.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set on the main thread by a CANCEL request and read on the worker thread, so it is volatile
    * for visibility between the two.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status passed to setStatus, read back when building error and
    * not-loaded broadcasts.
    */
   private volatile PlaylistStatus status;
   /**
    * Static, so it is shared by every instance of the service; LOAD and EXPAND set it on success,
    * and EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;

   public Audio519660_PlaylistManager() {
      super("Audio519660_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds the intent that queues a LOAD request for the given file.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.lanmerix.music.anivar.Audio519660.PlaylistManager.action.LOAD", null, context, Audio519660_PlaylistManager.class);
      intent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 turns the staleness check off. An intent without this extra gets
      // DateUtils.DAY_IN_MILLIS, which is 24 hours.
      intent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled, failed
    * or stale; each of these except cancelled and failed reading sets its own status. The age is
    * measured from a time taken before the read, so time spent reading does not count toward it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.playlistFile = new Playlist.PlaylistFile();
      Playlist playlist = null;
      if(this.playlistFile != null) {
         try {
            long now = System.currentTimeMillis();
            this.playlistFile.read(this, filename);
            // A cancelled or failed read returns null without changing the status, so it stays
            // LOADING as set by the caller.
            if(!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
               long playlistAge = now - this.playlistFile.timestamp;
               // Example: with the 24-hour default of 86400000 ms and a file stamped 25 hours ago,
               // the age is 90000000 ms and the playlist is rejected as STALE; a timestamp in the
               // future gives a negative age and is rejected too.
               if(maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = new Playlist(this.playlistFile, this, (byte)0);
               this.setStatus(PlaylistStatus.FRESH);
               // The audio service is told about the playlist before onHandleIntent sends the
               // loaded broadcast.
               AudioService.onPlaylistLoaded(playlist);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Gives UNKNOWN when no status has been stored yet; a stored string that matches no constant
    * makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.lanmerix.music.anivar.Audio519660.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Prefix shared by the action and broadcast names in this class; the extra keys use a different
    * prefix.
    */
   public static String getActionPrefix() {
      return "com.lanmerix.music.anivar.Audio519660.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an error broadcast
    * when the playlist is null, the filename is null or empty, or writing throws.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistFile(playlist);
         if(this.playlistFile == null) {
            return;
         }

         try {
            Playlist.PlaylistFile file = this.playlistFile;
            file.state = Playlist.PlaylistFile.FileState.RUNNING;
            DataOutputStream out = null;

            // The inner catch marks the file FAILED and rethrows, so the outer catch sends control
            // to the ERROR_SAVING path below.
            try {
               // MODE_PRIVATE overwrites an existing file.
               out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
               file.write(out);
               file.state = Playlist.PlaylistFile.FileState.FINISHED;
            } catch (IOException e) {
               file.state = Playlist.PlaylistFile.FileState.FAILED;
               throw e;
            } finally {
               // Flush runs inside try and close inside finally, so the stream is closed even when
               // flushing throws.
               if(out != null) {
                  try {
                     out.flush();
                  } finally {
                     out.close();
                  }
               }

            }

            // Reached only after the write, flush and close all completed without an exception.
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.lanmerix.music.anivar.Audio519660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit() writes synchronously, so the new status is stored before the next step runs and
    * readStatus in another component sees it at once.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.lanmerix.music.anivar.Audio519660.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   /**
    * Carries the current status name so receivers can tell which failure happened; the filename
    * and playlist ID are added only when known.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.lanmerix.music.anivar.Audio519660.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here, as well as in isSavingOrExpanding below.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created before any intent is handled, since every outcome of onHandleIntent is sent
      // through it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A file being saved is left alone, so only a pending or running read is marked cancelled
      // when the service is torn down.
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || this.playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
         this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Runs on the IntentService worker thread, so queued LOAD, EXPAND and SAVE requests never
      // overlap.
      if(intent != null) {
         String action = intent.getAction();
         if("com.lanmerix.music.anivar.Audio519660.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.lanmerix.music.anivar.PlaylistManager.extra.FILENAME");
            // An intent without this extra gets a 24-hour limit; createLoadIntent passes 0
            // instead.
            long maxAgeMillis = intent.getLongExtra("com.lanmerix.music.anivar.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // The result is broadcast only if no cancel arrived from onStartCommand and neither
               // the reader nor the expander was cancelled; otherwise the result is dropped.
               if(!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  Intent loadedIntent;
                  if(playlist != null) {
                     if(playlist != null) {
                        loadedIntent = new Intent();
                        loadedIntent.setAction("com.lanmerix.music.anivar.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }
                  } else {
                     loadedIntent = new Intent();
                     loadedIntent.setAction("com.lanmerix.music.anivar.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells receivers why nothing was loaded, for example STALE or
                     // NOT_FOUND.
                     loadedIntent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.STATUS", this.status.name());
                     loadedIntent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if("com.lanmerix.music.anivar.Audio519660.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist basePlaylist = getCurrentPlaylist();
            if(basePlaylist != null) {
               String playlistId = basePlaylist.id;
               // Each resource ID defaults to 0 when the extra is absent.
               int filesResId = intent.getIntExtra("com.lanmerix.music.anivar.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.lanmerix.music.anivar.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.lanmerix.music.anivar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.lanmerix.music.anivar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String outputFilename = intent.getStringExtra("com.lanmerix.music.anivar.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A missing filename is null, which does not equal "", so the save flag is still
               // read; savePlaylist then turns the null name into ERROR_SAVING.
               if(!"".equals(outputFilename)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.lanmerix.music.anivar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Playlist expandedPlaylist;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, basePlaylist.id);
                  expandedPlaylist = null;
               } else if(basePlaylist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The expander is created with the base playlist's ID and name, and the rest
                     // of its metadata is copied below, so the expanded playlist keeps the base
                     // identity.
                     this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.author = basePlaylist.author;
                        expander.category = basePlaylist.category;
                        expander.description = basePlaylist.description;
                        expander.version = basePlaylist.version;
                        // The four arrays are passed together to addTracks, and build returns the
                        // expanded playlist.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }

               // Cancellation is checked first, so a cancelled expander reports
               // CANCELLED_EXPANDING even when a playlist was built.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // The audio service receives the expanded playlist before it becomes current and
                  // before the broadcast.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if(expandedPlaylist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.lanmerix.music.anivar.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     setCurrentPlaylist(expandedPlaylist);
                     expandedIntent.putExtra("com.lanmerix.music.anivar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // Saving runs on the same worker thread after the EXPANDED broadcast, so the
                  // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, outputFilename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.lanmerix.music.anivar.Audio519660.PlaylistManager.action.SAVE".equals(action)) {
            // If there is no current playlist, savePlaylist ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.lanmerix.music.anivar.PlaylistManager.extra.FILENAME"));
         } else if("com.lanmerix.music.anivar.Audio519660.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel requests are handled in onStartCommand
         }
      }

   }

   /**
    * Runs on the main thread, so a CANCEL can set its flags while the worker is busy with an
    * earlier request.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancel requests act at once instead of waiting in the work queue
      if(intent != null && "com.lanmerix.music.anivar.Audio519660.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still handed to the base class and queued, and onHandleIntent ignores
      // it when it reaches the front.
      return super.onStartCommand(intent, flags, startId);
   }
}
