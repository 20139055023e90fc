/*
 * Declares only the nested StatusCallback, through which an AudioCacheMap reports each status set
 * for a URI.
 */
package com.lanmerix.music.anivar;

/**
 * Implemented by AudioCacheService; an AudioCacheMap reports status changes through its
 * StatusCallback.
 */
public interface AudioCacheListener {

    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

}  //  interface AudioCacheListener
