/*
 * A plain mutable holder whose package-visible fields AudioCacheMap sets and serializes; a new
 * item is READY, not available, at progress 0, with path "".
 */
package com.lanmerix.music.anivar;

/**
 * One source's entry in an AudioCacheMap: where its file is, how far it got and whether it can
 * be played from disk.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String filePath = "";
    Status status = Status.READY;
    boolean available;
    int progress;

    /**
     * No path, not available, READY.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

}  //  class CacheItem
