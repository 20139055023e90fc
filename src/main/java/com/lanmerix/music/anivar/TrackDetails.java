/*
 * Holds one immutable path, set once; null means no cached copy.
 */
package com.lanmerix.music.anivar;

/**
 * What TrackLookup found for a track: its local file, or a null path when it has none.
 */
final class TrackDetails {
   final String path;

   TrackDetails(String path) {
      this.path = path;
   }
}
