/*
 * Interface of the audio cache index, keyed by a source URI string. It has per-key getters and
 * setters for an entry's path, downloaded flag, status and encodingBPS. It also gives the cache
 * directory, and a file name and a generated path for a key. One StatusListener is set through
 * setStatusListener, and it receives a key together with that key's new status.
 */
package com.mivorio.dev137436.app248515;

/**
 * An index of cached audio files, keyed by their source URI.
 */
public interface CacheStore {

    /** Told of each change of an item's status. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);

    void setEncodingBPS(String key, int encodingBPS);

    void setEncodingBPSAndStatus(String key, int encodingBPS, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setPath(String key, String path);

    /** Sets whether the item's file is downloaded. */
    void setCached(String key, boolean downloaded);

    boolean contains(String key);

    /** True when the item's file has been downloaded. */
    boolean isCached(String key);

    CacheItem.Status getStatus(String key);

    String getPath(String key);

    String getFileName(String key);

    /** A path in the cache directory for the item's file. */
    String generatePath(String key);
}
