/*
 * lookup() calls its Listener synchronously: onShareUrl first, then onTrackDetails. An item with
 * no file gets only onTrackDetails(null). readInfo() starts a new thread on each call to read the
 * file's tags and hands the result to the listener on the main thread. The cache may be null, in
 * which case no path is ever found.
 */
package com.lanmerix.music.anivar;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Finds what the app knows of a track: the address to share and the cached file, then the tags
 * in that file.
 */
final class TrackLookup {
   interface Listener {
      void onTrackDetails(TrackDetails details);

      void onShareUrl(String shareUrl, int shareFlags);
   }

   private final AudioCacheService cache;

   TrackLookup(AudioCacheService cache) {
      this.cache = cache;
   }

   /**
    * An item with no file gives null details. Otherwise a web address is shared with code -1 and
    * anything else gives code -2; the details hold the cached file, or a null path.
    */
   void lookup(AudioItem item, Listener listener) {
      if(item.file == null || item.file.isEmpty()) {
         listener.onTrackDetails(null);
         return;
      }

      // Uri.parse does not validate, so a plain path or a bare name gives a null scheme and takes
      // the else branch.
      String scheme = Uri.parse(item.file).getScheme();
      if("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
         listener.onShareUrl(item.file, -1);
      } else {
         listener.onShareUrl(null, -2);
      }

      // isCached is checked first because getFilePath can give an empty string for an item with no
      // file. A copy that is missing or not yet available leaves the path null.
      String path = (this.cache != null && this.cache.isCached(item.file)) ? this.cache.getFilePath(item.file) : null;
      listener.onTrackDetails(new TrackDetails(path));
   }

   /**
    * Reads the tags on a worker thread and answers on the main thread.
    */
   void readInfo(TrackDetails details, TrackInfoListener listener) {
      // The Handler is bound to the main looper whatever thread calls readInfo, so onTrackInfo
      // always runs on the main thread.
      Handler mainHandler = new Handler(Looper.getMainLooper());
      new Thread(() -> {
         TrackInfo info = readTags(details.path);
         mainHandler.post(() -> listener.onTrackInfo(info));
      }, "TrackLookup").start();
   }

   /**
    * Null when the file has none of artist, album and genre, or cannot be read.
    */
   private static TrackInfo readTags(String path) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // A path that cannot be opened makes setDataSource throw a RuntimeException, which the
         // catch turns into null.
         retriever.setDataSource(path);
         String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
         String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
         String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
         if(artist == null && album == null && genre == null) {
            return null;
         }
         return new TrackInfo(artist, album, genre);
      } catch (RuntimeException e) {
         return null;
      } finally {
         try {
            // release runs on every path, including the early returns, so the retriever is freed
            // even when no tags were found.
            retriever.release();
         } catch (IOException e) {
            // Nothing was read that needs it.
         }
      }
   }
}
