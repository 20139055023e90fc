package com.lanmerix.music.anivar;

/**
 * Implemented by AudioCacheService; an AudioCacheMap reports status changes through its
 * StatusCallback.
 */
public interface AudioCacheListener {

    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

}  //  interface AudioCacheListener
