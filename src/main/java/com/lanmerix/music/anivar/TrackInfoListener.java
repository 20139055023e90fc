/*
 * A single-method callback, so a lambda can serve as the listener.
 */
package com.lanmerix.music.anivar;

/**
 * Told on the main thread of the tags that TrackLookup.readInfo() read, or of null.
 */
interface TrackInfoListener {
   void onTrackInfo(TrackInfo trackInfo);
}
