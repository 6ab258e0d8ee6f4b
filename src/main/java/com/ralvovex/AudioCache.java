package com.ralvovex;

/**
 * The queries and setters of an audio cache, keyed by the URI of each item.
 */
public interface AudioCache {

    CacheItem getItem(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    boolean isItemDownloaded(String key);

    boolean hasItem(String key);

    void setItemFlag(String key, boolean is_found);

    void setItemSize(String key, int size);

    void setItemStatusAndSize(String key, int size, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);
}
