package com.ralvovex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * The default audio cache size.
     */
    static int defaultCacheSize() {
        // Passed as the first constructor argument of every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * The file name associated with the current cache map, or an empty string if
     * there is no current cache map.
     */
    String currentFileName = "";

    /**
     * Name of the load in flight, or "" when none is. startLoad ignores a repeat request for it,
     * and loader results for other names are dropped.
     */
    private String loadFileName;

    /**
     * A load waiting for a save to finish. The saver receiver starts it after SAVED, CANCELLED or
     * ERROR for the tracked save. It is cleared when that name's load starts or completes.
     */
    private String queuedFileName = "";

    /**
     * Name of the save in flight, or "" when none is. startSaver ignores a repeat request for it,
     * and saver results for other names are dropped.
     */
    private String saveFileName;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * A set of keys for downloads in progress.
     */
    private Set<String> pendingKeys;

    /**
     * The last time that the state of the current cache map changed.  This
     * value is compared to {@link #lastSaveTime} to determine whether the
     * cache map has changes that should be saved.
     */
    private long lastChangeTime;

    /**
     * The last time that the state of the current cache map was saved.
     */
    private long lastSaveTime;

    /**
     * The local broadcast manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Listener for status changes.
     */
    private StatusListener statusListener;

    /**
     * The number of active downloads being performed.  If there are none, then no foreground notification is displayed.
     */
    private int activeDownloads;

    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry instead, since
        // ConcurrentHashMap accepts neither null keys nor null values.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                // Created lazily on the first put. Until then getCacheMap returns null for every
                // name.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Static, so registered maps outlive any single service instance and are shared across the
     * process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(fileName) : null;
        }
        return null;
    }

    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileRemoved(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current cache map.
     */
    AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Attached to whichever map becomes current, in openCache, the merge path and onCreate. It
     * rebroadcasts each change locally and forwards it to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            // Every status change marks the current map as changed, so the next saveIfChanged
            // writes it.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Acts on an event only if it names the current cache file or its key is already in the
         * current map. Each action is tested separately, but an intent carries only one action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // does the download belong to the current cache map?
            final boolean belongsToThis = fileName != null && fileName.equals(currentFileName);
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // we begin by extracting and validating the from uri
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToThis || currentMap.hasItem(fromUri))) {
                    // extract the to path from the intent
                    String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    // set the status to DOWNLOADING
                    currentMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // add a pending download for this key
                    addPending(fromUri);
                    // broadcast our own notification for downloading
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // we begin by extracting and validating the from uri
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToThis || currentMap.hasItem(fromUri)) {
                        // get the toPath
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // Whether this download was counted in activeDownloads. It must be
                        // decided before the key is removed from pendingKeys below, because
                        // isPending returns false once the key is gone.
                        boolean counted = false;
                        // tell the current map that the item is now in cache
                        currentMap.setItemFlag(fromUri, true);
                        // set the status to DOWNLOADED
                        currentMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // start autoplay, if requested
                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            // the autoplay intent is a PendingIntent
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored. The download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // did we initiate the download?
                        if (belongsToThis || isPending(fromUri)) {
                            counted = true;
                        }
                        // remove the key from our tracking set
                        if (pendingKeys != null) {
                            // Removing the last key drops the set, so null means no pending keys
                            // to both isPending and addPending.
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        // broadcast a notice that the key has been downloaded
                        broadcastDownloaded(fromUri, toPath);
                        if (counted) {
                            activeDownloads--;
                            // Clamped to zero so a completion for a download that was never
                            // counted cannot drive the counter negative. At zero the map is saved
                            // if it has changed and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save current map
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download recorded for another cache file is handed to AudioCacheUpdater so
                    // that file's map records it. This also runs when the current map happens to
                    // hold the same key, after the current map was updated above.
                    if (!belongsToThis) {
                        // extract the to path
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // ask the updater to add this file to the correct cache map
                        if (fileName != null && fileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // Copies every original extra, including the autoplay ones, into
                            // the updater request. The three puts below then overwrite the
                            // file name, key and path.
                            updaterIntent.putExtras(intent.getExtras());
                            // insert the file name, from uri and to path
                            updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.example.player.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.player.extra.PATH", toPath);
                            // Started as a foreground service, matching how the saver is started.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // extract and validate the from uri
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToThis || currentMap.hasItem(fromUri))) {
                    // get progress and total
                    long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                    String currentFile = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    String shortName = "";
                    if (currentFile != null) {
                        // extract file name
                        shortName = currentFile;
                        // Example: "/sdcard/cache/a1.mp3" gives "a1.mp3". A backslash is tried
                        // only when there is no slash, and a path with neither is shown whole.
                        int slash = currentFile.lastIndexOf('/');
                        if (slash < 0) {
                            slash = currentFile.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            shortName = currentFile.substring(slash + 1);
                        }
                    }
                    // update notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification's text and progress instead of posting a second one. Progress
                    // events never change activeDownloads.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // extract and validate the from uri
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToThis || currentMap.hasItem(fromUri))) {
                    // set the status to CANCELLED
                    currentMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Only downloads this service started were counted in activeDownloads, so only
                    // they lower it. The check runs before the key leaves pendingKeys.
                    boolean counted = false;
                    // also, if we started the download on this key, then we'll remove it from our tracking set
                    if (belongsToThis || isPending(fromUri)) {
                        counted = true;
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                    }
                    if (counted) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToThis || currentMap.hasItem(fromUri))) {
                    // set the status to ERROR
                    currentMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    // also, broadcast our own error notification
                    String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    // With no message, an error broadcast with an empty FILE extra is sent
                    // instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.player.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // if we started the download on this key, then we also want to remove it from our tracking set
                    boolean counted = false;
                    if (belongsToThis || isPending(fromUri)) {
                        counted = true;
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                    }
                    if (counted) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // is this cache load for deferred merge and delete?
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        // then we'll merge the current map into it
                        boolean merged = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                // The loaded map takes over this service's listeners. It then
                                // absorbs the current map's entries before replacing it.
                                map.listener = mapListener;
                                map.statusListener = statusCallback;
                                if (map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                // The merged map is stored under the current file name, not under
                                // the loaded one, so the next save writes the merged result over
                                // the current file.
                                putCacheMap(currentFileName, currentMap);
                                // now that the merge has been completed, delete the old file
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File oldFile = getFileStreamPath(fileName);
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    // fire and forget
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    });
                                    task.execute(oldPath);
                                }
                                // record that the file is gone
                                markNotFound(AudioCacheService.this, fileName);
                                // The old name is dropped from the registry so later lookups
                                // cannot return the merged map under it.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the merged map as changed so the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    // otherwise, was this load expected?
                    else if (fileName.equals(currentFileName)) {
                        // An expected load makes the loaded map current and merges the previous
                        // current map into it. loadFileName is cleared last so startLoad keeps
                        // ignoring repeats until now.
                        openCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Only the tracked load is reported. Results for other names are dropped.
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // is this cache load for deferred merge and delete?
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    // For a merge-and-delete load a missing file is only recorded, with no error
                    // broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // is this cache load for deferred merge and delete?
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // is this an expected save operation?
                if (fileName != null && fileName.equals(saveFileName)) {
                    // Only a successful save advances lastSaveTime. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.player.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before the queued load starts, so a later save of the same name is
                    // not blocked.
                    saveFileName = "";
                    // are we loading something while saving? if so, the request was queued!
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // start the load
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // is this an expected save operation?
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    // are we loading something while saving? if so, the request was queued!
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // start the load
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // is this an expected save operation?
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    // are we loading something while saving? if so, the request was queued!
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // start the load
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of the SET_DOWNLOADED requests sent by the downloader receiver. A key
         * that the downloader receiver already removed from pendingKeys is not counted again here.
         * Only the DOWNLOADED broadcast is sent for it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.player.extra.PATH");

                    // start autoplay, if requested
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        // the autoplay intent is a PendingIntent
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // was this send initiated by this service?
                    if (isPending(key)) {

                        // remove download key from pending operations
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // broadcast a notice that the key has been downloaded
                        broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save current map
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // no--broadcast that the key has been downloaded, because it actually was
                    else {
                        broadcastDownloaded(key, toPath);
                    }
                }

            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    // was this operation initiated by this service?
                    if (isPending(key)) {
                        // yes
                        // remove download key from pending operations
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save current map
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    // was this operation initiated by this service?
                    if (isPending(key)) {
                        // yes
                        // remove download key from pending operations
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save current map
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void showForegroundNotification(Notification notification) {
        // download calls this only when it starts the downloader, so each started download raises
        // the count. Completion events lower it, and the foreground notification is removed only
        // when it returns to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused. The channel id "audio_cache" must match the channel created in
     * onCreate. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every intent sent here carries CATEGORY_DEFAULT, so a listener's filter must list that
     * category to match.
     */
    void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to a key.
        broadcastIntent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String file, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.example.player.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change and a save in the same millisecond count as saved.
        // Example: a change at 5000 and a save at 5000 give false, and a change at 5001 gives
        // true. Both times start at 0, so a new service has nothing to save.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName. startSaver does nothing when that name is empty or a save of it
     * is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Makes the cache map of a file name current.  If the map is not in memory, a new one is
     * created and its loading is started; otherwise the previous map may be merged into it.
     *
     * @param fileName the cache file name.
     * @param merge true to merge the previous current map into an existing map.
     */
    final void openCache(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentMap.statusListener = statusCallback;
            putCacheMap(fileName, currentMap);
            startLoad(fileName);
        } else {
            map.listener = mapListener;
            map.statusListener = statusCallback;
            // Merging is skipped when the registered map already is the current map, which would
            // otherwise merge into itself.
            if (merge && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // Set even when only a load was started, so requests made meanwhile use the new name.
        currentFileName = fileName;
    }

    /**
     * Does nothing for a null or empty name, or for the name already loading. loadFileName is set
     * before startService so a repeat is caught.
     */
    void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.player.extra.FILENAME", fileName);
            loadFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // make sure that the cache map is stored with the associated file name
            // The saver intent carries only the file name, so the map is registered under that
            // name before the saver starts.
            putCacheMap(fileName, map);
            intent.putExtra("com.example.player.extra.FILENAME", fileName);
            saveFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private static void markNotFound(Context context, String fileName) {
        // record not found behavior in preferences
        if (fileName != null && fileName.length() > 0) {
            // Example key: "notfound_" plus "cache.dat" gives "notfound_cache.dat".
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Created on demand. Because it is a set, the second add for the same key, made here and again
     * on DOWNLOADING, leaves one entry.
     */
    private void addPending(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(key);
    }

    boolean isPending(String key) {
        return pendingKeys != null && key != null && pendingKeys.contains(key);
    }

    final void saveFile(String fileName) {
        startSaver(fileName, currentMap);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils answers from the system's connectivity, through the application context
        NetworkUtils.context = getApplicationContext();
        // get notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. Earlier versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // create current cache map
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            // Replaces a null map or EMPTY_MAP, so attaching statusCallback below never modifies
            // EMPTY_MAP.
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentMap.statusListener = statusCallback;
        // create broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Registering resets save tracking, so no stale name blocks startSaver.
            saveFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // release broadcast receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save current cache, if changed
        saveIfChanged();
        // release map listeners
        if (currentMap != null) {
            // Listeners are detached because the map stays in the static registry after this
            // service is gone.
            currentMap.statusListener = null;
            currentMap.listener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START")) {
            // nothing to do: the service has now started
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            // An empty name falls back to the current file. If both are empty, the save is skipped
            // by startSaver.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // save only if changed?
            if (intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveFile(fileName);
                }
            } else {
                saveFile(fileName);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteItem(uri);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        // if the service system shuts us down, do not restart
        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //---------------------------------------------------------------------------------------------
    // public API
    //---------------------------------------------------------------------------------------------

    /**
     * Gets the cache directory of the current cache map.
     *
     * @return the cache directory of the current cache map, or an empty String.
     */
    public final String getCacheDirPath() {
        if (currentMap != null) {
            return currentMap.getCacheDir();
        }
        return "";
    }

    /**
     * Gets an item associated with a URI.
     *
     * @param key the URI associated with the item
     * @return a {@link CacheItem}
     */
    @Override
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.getEmpty();
    }

    /**
     * Gets the path to an item associated with a URI.
     *
     * @param key the URI associated with the item
     *
     * @return the path of the file associated with the URI, or an empty String.
     */
    @Override
    public final String getItemPath(String key) {
        if (currentMap != null) {
            return currentMap.getItemPath(key);
        }
        return "";
    }

    /**
     * Gets the file name of an item associated with a URI.
     *
     * @param key the URI associated with the item
     *
     * @return the name of the file associated with the URI, or an empty String.
     */
    @Override
    public final String getItemFileName(String key) {
        if (currentMap != null) {
            return currentMap.getItemFileName(key);
        }
        return "";
    }

    /**
     * Gets a flag indicating whether an item associated with a URI is in the cache.
     *
     * @param key the URI associated with the item
     * @return {@code true} if the item is in the cache; otherwise, {@code false}.
     */
    @Override
    public final boolean isItemDownloaded(String key) {
        if (currentMap != null) {
            return currentMap.isItemDownloaded(key);
        }
        return false;
    }

    /**
     * Gets a flag indicating whether an item associated with a URI is in the current cache map.
     *
     * @param key the URI associated with the item
     * @return {@code true} if the item key is in the cache map; otherwise, {@code false}.
     */
    @Override
    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    /**
     * Sets the found flag indicating that an item associated with a URI has been cached or not.
     *
     * @param key the URI associated with the item.
     * @param is_found the found flag.
     */
    @Override
    public final void setItemFlag(String key, boolean is_found) {
        if (currentMap != null) {
            currentMap.setItemFlag(key, is_found);
        }
    }

    /**
     * Sets the size of an item associated with a URI.
     *
     * @param key the URI associated with the item.
     * @param size the size.
     */
    @Override
    public final void setItemSize(String key, int size) {
        if (currentMap != null) {
            currentMap.setItemSize(key, size);
        }
    }

    /**
     * Sets the size of a cache item <i>and</i> its status.
     * @param key the cache item key.
     * @param size the new cache item size.
     * @param status the new cache item status.
     */
    @Override
    public final void setItemStatusAndSize(String key, int size, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setItemStatusAndSize(key, size, status);
        }
    }

    /**
     * Sets the status associated with the item.
     * @param key the cache item key.
     * @param status the new cache item status.
     */
    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setItemStatus(key, status);
        }
    }

    /**
     * Fetches an audio file.
     *
     * @param key the URI of the audio file.
     * @param overwrite true to download again even if the item is already in cache, false otherwise.
     * @param autoPlay if true, then autoPlay is set.
     * @param autoPlayIntent a PendingIntent for autoplay.
     * @return {@code true} if the request was enqueued, is already pending or is already in cache; otherwise, {@code false}.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // is the item already pending? if so, do not attempt to download again!
        if (isPending(key)) {
            // Already pending: returns without another notification and without counting the
            // download again.
            return true;
        }
        if (currentMap != null && key != null && key.length() > 0) {
            // if the item was already downloaded and its file exists, do nothing and return
            if (!overwrite && currentMap.isItemDownloaded(key)) {
                String path = currentMap.getItemPath(key);
                File file = new File(path);
                // An item that is flagged as downloaded but whose file is gone is downloaded
                // again.
                if (file.exists()) {
                    currentMap.setItemStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Without a network the item keeps its previous status and false is returned.
            if (!NetworkUtils.isNetworkAvailable()) {
                return false;
            }
            currentMap.setItemStatus(key, CacheItem.Status.QUEUED);
            // make cache directory
            (new File(currentMap.getCacheDir())).mkdirs();
            // generate a unique file name
            String filename = currentMap.createUniqueName(key);
            // The unique name fixes the item's path, so getItemPath below returns the download
            // target.
            currentMap.setItemFileName(key, filename);
            // pack the download request into an intent and start the file downloader
            Intent intent = new Intent(this, FileDownloader.class);
            // insert extras
            intent.putExtra("com.example.player.extra.FROM_URI", key);
            intent.putExtra("com.example.player.extra.TO_PATH", currentMap.getItemPath(key));
            // always just accept audio mime types
            intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
            // autoplay
            intent.putExtra("com.example.player.extra.AUTOPLAY", autoPlay);
            // The downloader receiver compares this extra with currentFileName to decide whether a
            // result belongs to the current map. If the current file changes before the download
            // ends, the result is routed to AudioCacheUpdater.
            intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
            // send timestamp
            intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // never overwrite
            intent.putExtra("com.example.player.extra.OVERWRITE", false);
            // do not ever accept these mime types
            ArrayList<String> types = new ArrayList<>();
            // HTML responses are refused, and ACCEPT_HEADER asks only for audio.
            types.add("text/html");
            intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", types);
            // notify foreground
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            // we'll process this in the downloader receiver
            addPending(key);
            // The key is added after startService. The DOWNLOADING event adds it again, and the
            // set keeps one copy.
            return true;
        }
        return false;
    }

    /**
     * Deletes an audio file.
     * @param key the URI of the audio file.
     * @return {@code true} if the request was enqueued; otherwise, {@code false}.
     */
    public final boolean deleteItem(final String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            if (!NetworkUtils.isNetworkAvailable()) {
                return false;
            }
            // Returns true whenever the item is flagged as downloaded, even when its path is empty
            // and nothing is done.
            if (currentMap.isItemDownloaded(key)) {
                final String path = currentMap.getItemPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Runs asynchronously. The flag and status change only after a successful
                        // delete, and a failure is broadcast as an error.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    currentMap.setItemFlag(key, false);
                                    currentMap.setItemStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone, so the flag is cleared at once with no delete
                        // task.
                        currentMap.setItemFlag(key, false);
                        currentMap.setItemStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads an audio file. <p>This method simply calls the {@link #download(String, boolean, boolean, PendingIntent)}
     * method with overwrite and autoplay set to {@code false}.
     *
     * @param uri the URI of the audio file.
     *
     * @return {@code true} if the request was enqueued or is in cache; otherwise, {@code false}.
     */
    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

}
