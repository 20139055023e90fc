/*
 * Static state only: both callbacks overwrite one volatile field, so the last playlist to arrive
 * wins, and the field is null until then.
 */
package com.lanmerix.music.anivar;

/**
 * Hears of each playlist that Audio519660_PlaylistManager loads or expands and keeps the latest.
 * Nothing in the app plays, so it does nothing more.
 */
final class AudioService {
   static volatile Playlist playlist;

   static void onPlaylistLoaded(Playlist loaded) {
      playlist = loaded;
   }

   static void onPlaylistExpanded(Playlist expanded) {
      playlist = expanded;
   }
}
