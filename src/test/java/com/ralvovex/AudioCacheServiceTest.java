/*
 * Tests AudioCacheService under Robolectric through its intents, its bound methods and the local
 * broadcasts it sends, against a local HttpServer that returns the same 20000-byte body for every
 * path. setUp starts, binds and opens a fresh cache file for each test. It also registers a
 * recorder that keeps every FileDownloader PROGRESS and AudioCache broadcast in got, and keeps the
 * download notification as it stood at the first PROGRESS. Tests send intents through send or
 * mergeAndDelete, which call host.run afterwards. They then read results from got through extras,
 * from files on disk, and from the cache's queries. waitFor covers the deletions that
 * FileDeleteTask finishes off the main thread.
 */
package com.ralvovex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The audio cache through AudioCacheService: intents in, broadcasts and files out.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.example.player.AudioCache.action.";
    private static final String SENT = "com.example.player.AudioCache.broadcast.";
    private static final String X = "com.example.player.extra.";
    private static final String PROGRESS = "com.example.player.FileDownloader.broadcast.PROGRESS";
    /**
     * Ten characters repeated 2000 times make a 20000-byte body, more than two 8192-byte buffers,
     * so a download sends more than one PROGRESS.
     */
    private static final String SONG = "ID3 frame ".repeat(2000);

    // Each test has its own cache file: registered maps and files outlive a test.
    private static int runs;

    /**
     * Every recorded broadcast, in order of arrival; extras filters it by action.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * The download notification as it stood at the first PROGRESS, while the download was still
     * running.
     */
    private Notification progress;
    private Host host;
    private AudioCacheService cache;
    private String cacheFile;
    private HttpServer server;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            if (PROGRESS.equals(intent.getAction()) && progress == null) {
                progress = shadowOf(context.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html are served as text/html so that refusedMimeTypeIsError gets a
            // refused type; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // The body is ASCII, so the length sent is its byte count, 20000, which
            // downloadFetchesIntoCache compares with EXTRA_PROGRESS_MAX.
            exchange.sendResponseHeaders(200, SONG.length());
            exchange.getResponseBody().write(SONG.getBytes());
            exchange.close();
        });
        server.start();
        host = new Host();
        // As MainActivity does: start the service, bind it and open the cache file.
        host.service(AudioCacheService.class).onStartCommand(new Intent(ACTION + "START"), 0, 1);
        // cache is set only when the connection callback runs, which is why Host.idle follows.
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName component, IBinder binder) {
                cache = ((LocalBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
        // Registered after the service's receivers, so it sees what they did.
        IntentFilter filter = new IntentFilter(PROGRESS);
        // Every AudioCache broadcast action the tests read is added to the one filter.
        for (String action : ("STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED"
                + " LOADED CANCELLED ERROR").split(" ")) {
            filter.addAction(SENT + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
        // Pre-increment gives cache1.dat to the first test, cache2.dat to the next, and so on.
        cacheFile = "cache" + ++runs + ".dat";
        // No file of this name exists yet, so opening it sends one ERROR with an empty FILE extra,
        // which missingCacheFile checks.
        cache.openCache(cacheFile, false);
        host.run();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.destroy();
        server.stop(0);
    }

    /** DOWNLOAD fetches into the cache with status, progress and autoplay; then it is cached. */
    @Test
    public void downloadFetchesIntoCache() throws Exception {
        String uri = url("song.mp3");
        // The download carries both AUTOPLAY and an autoplay PendingIntent, so completion fires
        // that intent.
        send(download(uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play()));
        File file = new File(cache.getItemPath(uri));
        assertEquals(SONG, read(file));
        // Status changes arrive in the order QUEUED, DOWNLOADING, DOWNLOADED.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras("STATUS_CHANGE", "STATUS"));
        assertEquals(asList(file.getPath()), extras("DOWNLOADED", "TO_PATH"));
        // The notification text is the bare file name and its maximum is the body length, 20000.
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(SONG.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The fired autoplay PendingIntent is the first app-wide broadcast.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The finished download saves the cache map once.
        assertEquals(asList(cacheFile), extras("SAVED", "FILENAME"));

        // A second request for a cached URI returns true, starts no service, broadcasts
        // ALREADY_IN_CACHE and leaves the item READY.
        assertTrue(cache.downloadItem(uri));
        Host.idle();
        assertEquals(asList(file.getPath()), extras("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With OVERWRITE the item is fetched again to a different path, holding the same body.
        send(download(uri).putExtra(X + "OVERWRITE", true));
        File again = new File(cache.getItemPath(uri));
        assertNotEquals(file, again);
        assertEquals(SONG, read(again));
    }

    /** DELETE deletes the cached file off the main thread and broadcasts DELETED. */
    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = url("gone.mp3");
        send(download(uri));
        File file = new File(cache.getItemPath(uri));
        // DELETE names only FROM_URI; the cache looks up the file path itself.
        send(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", uri));
        // The deletion finishes on a FileDeleteTask, so the main looper is idled until DELETED
        // arrives.
        waitFor(() -> !extras("DELETED", "TO_PATH").isEmpty());
        assertEquals(asList(file.getPath()), extras("DELETED", "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isItemDownloaded(uri));
    }

    /** SAVE_CACHE writes the map (ONLY_IF_CHANGED skips an unchanged one); LOAD_CACHE reads it. */
    @Test
    public void saveAndLoadCache() throws Exception {
        // One QUEUED item of size 7 with no file name, which makes the map changed.
        cache.setItemStatusAndSize("k1", 7, CacheItem.Status.QUEUED);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        send(save);
        assertEquals(asList(cacheFile), extras("SAVED", "FILENAME"));
        File saved = host.app.getFileStreamPath(cacheFile);
        // The line holds the key, file name, size, flag and status, separated by tabs; k1's file
        // name is empty.
        assertEquals("k1\t\t7\tfalse\tQUEUED\n", read(saved));
        // A second ONLY_IF_CHANGED save with nothing changed starts no service.
        cache.onStartCommand(save, 0, 1);
        assertNull(shadowOf(host.app).getNextStartedService());

        // Appending this line adds k2 to the file on disk only.
        try (FileWriter writer = new FileWriter(saved, true)) {
            writer.write("k2\ta9.mp3\t3\ttrue\tREADY\n");
        }
        // The file still says false for k1, yet after LOAD_CACHE k1 reads as downloaded, so the
        // in-memory flag survives the load.
        cache.setItemFlag("k1", true);
        send(new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", cacheFile));
        assertEquals(asList(cacheFile), extras("LOADED", "FILENAME"));
        assertEquals("a9.mp3", cache.getItemFileName("k2"));
        assertTrue(cache.isItemDownloaded("k2"));
        assertTrue(cache.isItemDownloaded("k1"));

        // After AudioCacheSaver's onDestroy, the next SAVE_CACHE is reported as CANCELLED for the
        // same file name.
        host.service(AudioCacheSaver.class).onDestroy();
        send(new Intent(ACTION + "SAVE_CACHE"));
        assertEquals(asList(cacheFile), extras("CANCELLED", "FILENAME"));
    }

    /** A download ending for another cache file goes to AudioCacheUpdater; MERGE_AND_DELETE. */
    @Test
    public void otherFileDownloadIsUpdatedThenMerged() throws Exception {
        String uri = url("moved.mp3");
        // The host is not run here, so the download finishes only after the cache has switched to
        // next.
        cache.onStartCommand(download(uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play()), 0, 1);
        String next = "next" + cacheFile;
        cache.openCache(next, false);
        // An item in the new map, used to check that merging keeps it.
        cache.setItemStatus("mine", CacheItem.Status.QUEUED);
        host.run();
        File file = new File(extras("DOWNLOADED", "TO_PATH").get(0));
        File saved = host.app.getFileStreamPath(cacheFile);
        // The finished download is written into the old cache file with size 0, flag true and
        // status DOWNLOADED, and not into the open map.
        assertEquals(uri + "\t" + file.getName() + "\t0\ttrue\tDOWNLOADED\n", read(saved));
        // The one app-wide broadcast is the autoplay PendingIntent.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
        assertFalse(cache.hasItem(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // MERGE_AND_DELETE reads the old file into the open map, removes the old map, and removes
        // the old file, which waitFor below waits for.
        mergeAndDelete(cacheFile);
        assertEquals(asList(cacheFile), extras("LOADED", "FILENAME"));
        assertEquals(file.getPath(), cache.getItemPath(uri));
        assertTrue(cache.isItemDownloaded(uri));
        assertTrue(cache.hasItem("mine"));
        assertNull(AudioCacheService.getCacheMap(cacheFile));
        assertSame(cache.currentMap, AudioCacheService.getCacheMap(next));
        waitFor(() -> !saved.exists());
    }

    /** The bound setters broadcast STATUS_CHANGE; the queries answer without adding items. */
    @Test
    public void boundQueriesAndSetters() {
        // The host hands back the same service instance that the binder gave.
        assertSame(host.service(AudioCacheService.class), cache);
        // Queries on an unknown key answer false, and hasItem shows that they add no item.
        assertFalse(cache.isItemDownloaded("q"));
        assertFalse(cache.hasItem("q"));
        // Setting size and status broadcasts one STATUS_CHANGE with the key in FILE; setting the
        // flag then adds none.
        cache.setItemStatusAndSize("q", 5, CacheItem.Status.ERROR);
        cache.setItemFlag("q", true);
        Host.idle();
        assertEquals(asList("ERROR"), extras("STATUS_CHANGE", "STATUS"));
        assertEquals(asList("q"), extras("STATUS_CHANGE", "FILE"));
        assertTrue(cache.isItemDownloaded("q"));
        assertEquals(5, cache.getItem("q").size);
    }

    /** Without a network, DOWNLOAD and DELETE are refused: the item stays and no foreground is left. */
    @Test
    public void noNetworkRefusesDownloadAndDelete() throws Exception {
        String uri = url("kept.mp3");
        send(download(uri));
        File file = new File(cache.getItemPath(uri));
        // Without an active network, NetworkUtils.isNetworkAvailable answers false.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Both calls return false at once, start no service, and leave the file and its DOWNLOADED
        // status in place.
        assertFalse(cache.deleteItem(uri));
        assertFalse(cache.download(uri, true, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(file.exists());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
    }

    /** A refused MIME type ends the download in ERROR, with no file and no foreground left. */
    @Test
    public void refusedMimeTypeIsError() throws Exception {
        String uri = url("page.html");
        send(download(uri));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        // The refusal is the second ERROR here; the first is the empty-FILE ERROR from opening the
        // new cache file in setUp.
        assertTrue(extras("ERROR", "FILE").get(1).contains("text/html"));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A missing cache file is an ERROR when opened, and only recorded for MERGE_AND_DELETE. */
    @Test
    public void missingCacheFile() throws Exception {
        // This is the one ERROR recorded so far, sent by setUp's openCache of a file not yet
        // written.
        assertEquals(asList(""), extras("ERROR", "FILE"));
        got.clear();
        // Merging a missing file sends no broadcast; it only stores notfound_ plus the file name
        // in the AudioCacheService shared preferences.
        mergeAndDelete("old" + cacheFile);
        assertTrue(got.isEmpty());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0)
                .getBoolean("notfound_old" + cacheFile, false));
    }

    /** Past the cache size the least recently used download is deleted and DELETED broadcast. */
    @Test
    public void evictsPastCacheSize() throws Exception {
        String uri = url("old.mp3");
        send(download(uri));
        File file = new File(cache.getItemPath(uri));
        // Adds defaultCacheSize minus 1 flagged items, which together with the download fill the
        // cache exactly, so nothing is evicted yet.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemFlag("k" + i, true);
        }
        assertTrue(cache.hasItem(uri));
        // One more flagged item goes past the size, and the download, the least recently used
        // item, is evicted.
        cache.setItemFlag("k0", true);
        waitFor(() -> !extras("DELETED", "TO_PATH").isEmpty());
        assertEquals(asList(uri), extras("DELETED", "FROM_URI"));
        assertEquals(asList(file.getPath()), extras("DELETED", "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.hasItem(uri));
    }

    private String url(String file) {
        // The cache file name is part of the path, so each test's URIs differ; for example,
        // cache3.dat gives the path /cache3.dat/song.mp3.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + cacheFile + "/" + file;
    }

    private static Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    private PendingIntent play() {
        // The broadcast action test.PLAY is what downloadFetchesIntoCache looks for once autoplay
        // fires.
        return PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void mergeAndDelete(String fileName) throws Exception {
        // AudioCacheLoader is started directly rather than through AudioCacheService.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", fileName).putExtra(X + "MERGE_AND_DELETE", true));
        host.run();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private void send(Intent intent) throws Exception {
        // Calls onStartCommand directly, as the system would, then runs the host so the work it
        // started can complete.
        cache.onStartCommand(intent, 0, 1);
        host.run();
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(SENT + action)) {
                // An absent extra adds null to the list.
                values.add(intent.getStringExtra(X + extra));
            }
        }
        return values;
    }

    /** Idles the main looper until FileDeleteTask's result is in. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries up to 200 rounds of 10 ms, about two seconds, and then fails if the condition is
        // still false.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
