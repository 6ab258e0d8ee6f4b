package com.ralvovex;

/**
 * What a cache map keeps for one key: the file name in the cache directory, the size, whether
 * the file has been downloaded, and the status of its download.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size;
    public boolean found;
    public Status status = Status.READY;

    /**
     * Returns a new item with no file, which is what an unknown key has.
     */
    public static CacheItem getEmpty() {
        return new CacheItem();
    }
}
