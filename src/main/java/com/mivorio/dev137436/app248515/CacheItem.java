/*
 * Mutable cache entry whose fields are read and written directly; empty() builds a new one on
 * every call, with status NONE, not downloaded and encodingBPS 0.
 */
package com.mivorio.dev137436.app248515;

/**
 * One entry of the audio cache: where the file is, whether it is downloaded and its status.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int encodingBPS;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
