/*
 * Maps a track URI to its CacheItem (path, downloaded flag, status, encoding rate) in insertion
 * order; any write creates the entry, while a read of an unknown key falls back to
 * CacheItem.empty() and adds nothing. Status changes go to one optional listener, only when the
 * status really differs. The map crosses components as a Parcelable, and AudioCacheSaver reads the
 * package-visible items map directly to write JSON.
 */
package com.mivorio.dev137436.app248515;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index held in memory; its files live in the app's folder on external storage.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order means the parcel and the saved JSON list entries in the order they were
     * first written.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Used by every setter, so after setting only a path, contains() already reports true for the
     * key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Built from the external storage root and a fixed relative folder, not from a Context.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app248515/cache").getAbsolutePath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEncodingBPS(String key, int encodingBPS) {
        obtain(key).encodingBPS = encodingBPS;
    }

    @Override
    public void setEncodingBPSAndStatus(String key, int encodingBPS, CacheItem.Status status) {
        // The rate is stored before setStatus runs, so a listener looking the item up sees the new
        // rate.
        setEncodingBPS(key, encodingBPS);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Compared with the item's current status, which for a new entry is whatever CacheItem
        // starts with; repeating a status stays silent.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                // Called on the caller's thread, after the new status is stored.
                listener.onStatusChanged(key, status);
            }
        }
    }

    @Override
    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    @Override
    public void setCached(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getFileName(String key) {
        // Keeps the last path segment: "/x/cache/1a2b_song.mp3" gives "1a2b_song.mp3".
        return new File(getPath(key)).getName();
    }

    @Override
    public String generatePath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole key, query included, keeps keys ending in the same name apart
        // in most cases; a negative hash prints as two's complement, so -100 gives "ffffff9c".
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first and createFromParcel reads the fields in exactly this order, so
        // both must change together.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.encodingBPS);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // obtain on the fresh map means a key repeated in the parcel overwrites its earlier
            // entry; the new map has no listener to notify.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                item.status = CacheItem.Status.valueOf(in.readString());
                item.encodingBPS = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
