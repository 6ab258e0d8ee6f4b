package com.ralvovex;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cache items of one cache file, kept in least recently used order. At most cacheSize items
 * are downloaded at once: past that, the least recently used downloaded file is deleted and the
 * listener is told.
 */
public class AudioCacheMap implements AudioCache {

    public interface Listener {
        void onFileRemoved(String key, String path, boolean success);
    }

    /**
     * A map that holds nothing; it is never changed.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    Listener listener;

    StatusListener statusListener;

    private final int cacheSize;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int cacheSize, Listener listener) {
        this.cacheSize = cacheSize;
        this.listener = listener;
    }

    /**
     * The directory the downloaded files go to, such as /sdcard/cache.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "cache").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.getEmpty();
    }

    @Override
    public synchronized String getItemPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getCacheDir(), fileName).getPath() : "";
    }

    @Override
    public synchronized String getItemFileName(String key) {
        return getItem(key).fileName;
    }

    @Override
    public synchronized boolean isItemDownloaded(String key) {
        return getItem(key).found;
    }

    @Override
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized void setItemFlag(String key, boolean is_found) {
        item(key).found = is_found;
        if (is_found) {
            trim();
        }
    }

    @Override
    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    @Override
    public synchronized void setItemStatusAndSize(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    @Override
    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * Makes a file name that no item uses and no file in the cache directory has, keeping the
     * extension of the key: "http://host/song.mp3" may give "a1.mp3".
     */
    public synchronized String createUniqueName(String key) {
        String last = Uri.parse(key).getLastPathSegment();
        int dot = last != null ? last.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? last.substring(dot) : "";
        Set<String> taken = new HashSet<>();
        for (CacheItem item : items.values()) {
            taken.add(item.fileName);
        }
        for (int n = 1; ; n++) {
            String name = "a" + n + extension;
            if (!taken.contains(name) && !new File(getCacheDir(), name).exists()) {
                return name;
            }
        }
    }

    /**
     * Adds the items of another map: those this map lacks, and those downloaded there.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey()) || entry.getValue().found) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    /**
     * Reads a map written by {@link #write(File)}, one item a line.
     */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.found = Boolean.parseBoolean(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
                map.items.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes key, file name, size, found flag and status of each item, a line each, least
     * recently used first.
     */
    synchronized void write(File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t"
                        + item.found + "\t" + item.status.name() + "\n");
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Deletes the least recently used downloaded files until at most cacheSize are left.
     */
    private void trim() {
        int downloaded = 0;
        for (CacheItem item : items.values()) {
            if (item.found) {
                downloaded++;
            }
        }
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (downloaded > cacheSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getValue().found) {
                iterator.remove();
                downloaded--;
                final String key = entry.getKey();
                final String path = new File(getCacheDir(), entry.getValue().fileName).getPath();
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (listener != null) {
                            listener.onFileRemoved(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
