/*
 * Keeps per-URI cache state in a ConcurrentHashMap, so calls from several threads may read and
 * change it at once. Lookups never return null: an untracked or null URI gives a fresh empty
 * CacheItem, while each setter creates the entry on first use, and setStatus also reports to
 * statusCallback. merge joins another map in and deletes the other map's duplicate file in the
 * background through FileDeleteTask. write and read share one binary layout: a count, then for
 * each entry the URI, path, status name, available flag and progress.
 */
package com.lanmerix.music.anivar;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each source URI to its CacheItem. Written and read back by AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater through write() and read().
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String fileName, boolean success);
    }

    /**
     * A shared instance with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheListener.StatusCallback statusCallback;

    /**
     * isTracked and getItem guard against a null URI, but the setters do not, and
     * ConcurrentHashMap throws NullPointerException for a null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * True when anything was ever set for the URI.
     */
    boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    boolean isCached(String uri) {
        return getItem(uri).available;
    }

    /**
     * CacheItem.empty() for an untracked URI.
     */
    CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // A fresh item each time, so changing the returned object never changes the map.
        return (item != null) ? item : CacheItem.empty();
    }

    String getFilePath(String uri) {
        String path = getItem(uri).filePath;
        return (path != null) ? path : "";
    }

    private CacheItem itemFor(String uri) {
        // computeIfAbsent is atomic, so two threads setting fields of a new URI end up on the same
        // item.
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }

    void setStatus(String uri, CacheItem.Status status) {
        // The callback runs on the caller's thread after the field is set, even when the status is
        // unchanged.
        itemFor(uri).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(uri, status);
        }
    }

    void setAvailable(String uri, boolean available) {
        itemFor(uri).available = available;
    }

    void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    void setFilePath(String uri, String path) {
        itemFor(uri).filePath = path;
    }

    /**
     * The folder that downloads go into.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "anivar").getPath();
    }

    /**
     * A file in getDirectory() named after the URI's last path segment, its extension kept. The
     * name also holds a UUID made from the whole URI, so distinct URIs get distinct files.
     */
    String createFilePath(String uri) {
        // For a URI ending in song.mp3, dot is 4, the extension ".mp3" and the base "song", giving
        // getDirectory()/song-<uuid>.mp3; with no last segment the base is "audio".
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot as part of the name, so ".ogg" gets no extension, and
        // "a.b.mp3" keeps only ".mp3".
        String extension = (dot > 0) ? name.substring(dot) : "";
        String base = (dot > 0) ? name.substring(0, dot) : name;
        // A name-based UUID, so the same URI always maps to the same path.
        UUID id = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8));
        return new File(getDirectory(), base + "-" + id + extension).getPath();
    }

    /**
     * Adds other's items for URIs this map does not track. Where both track a URI this map's item
     * stays, and a different file that other's item names is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            final String otherPath = entry.getValue().filePath;
            // Atomic; returns null when other's item was added (the same object, not a copy), or
            // else this map's existing item.
            CacheItem own = items.putIfAbsent(uri, entry.getValue());
            // Deletes only a non-empty path that differs from this map's own path and still exists
            // on disk.
            if (own != null && otherPath != null && otherPath.length() > 0 && !otherPath.equals(own.filePath) && new File(otherPath).exists()) {
                new FileDeleteTask(success -> {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(uri, otherPath, success);
                    }
                }).execute(otherPath);
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        // A copy, so the count matches the items written while other threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF does not accept null, so a null path is stored as "" and reads back as "".
            out.writeUTF(item.filePath != null ? item.filePath : "");
            // Stored by enum name and read back with valueOf; a name that no constant has makes
            // read throw IllegalArgumentException.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.available);
            out.writeInt(item.progress);
        }
    }

    /**
     * Must read the fields in the order write wrote them; entries are added to what the map
     * already holds, replacing any entry for the same URI.
     */
    void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.filePath = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.available = in.readBoolean();
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }

}  //  class AudioCacheMap
