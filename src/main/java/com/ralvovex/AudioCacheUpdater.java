/*
 * Handles only the SET_DOWNLOADED action. It finds the cache map registered under
 * AUDIO_CACHE_FILENAME, or loads or creates one and registers it. It then records KEY as
 * downloaded, writes the map back to its private file, and broadcasts the result. AUTOPLAY and
 * AUTOPLAY_INTENT are passed through unchanged for the receiver.
 */
package com.ralvovex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache map of another cache file, AUDIO_CACHE_FILENAME:
 * marks KEY downloaded at PATH, saves that file and broadcasts SAVED, CANCELLED or ERROR with
 * KEY, PATH and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set when the service is destroyed, which cancels an update that has not been written yet.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String path = intent.getStringExtra("com.example.player.extra.PATH");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map not yet registered is read from its saved file, or started empty when no
                // file exists; registering it makes later lookups share this instance.
                map = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                AudioCacheService.putCacheMap(fileName, map);
            }
            // Only the name part of PATH is stored: "/sdcard/cache/a1.mp3" keeps "a1.mp3", and
            // getItemPath rebuilds the full path from the cache directory.
            map.setItemFileName(key, new File(path).getName());
            // A true flag trims the map. The key was just accessed, so it is last in use order,
            // and older downloads past cacheSize have their files deleted first.
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // A cancel here still leaves the change in the registered map in memory; only the file
            // write is skipped.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(file);
            }
        } catch (IOException e) {
            // A failed read or write still sends a broadcast, with result ERROR.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.KEY", key);
        broadcast.putExtra("com.example.player.extra.PATH", path);
        broadcast.putExtra("com.example.player.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra.
        broadcast.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
