/*
 * Tests of the playlist manager that call its onHandleIntent directly and read what it reports. A
 * LocalBroadcastManager receiver, registered in setUp for the ERROR and PLAYLIST_* actions,
 * collects each broadcast. handle() flattens these into "action status id" strings after idling
 * the main looper. The current playlist is static, so setUp clears it and tests set or read it
 * through setCurrentPlaylist and getCurrentPlaylist. Where the order of states matters, a listener
 * on the manager's SharedPreferences records each status change with the answers of isExpanding,
 * isLoadingOrExpanding and isSavingOrExpanding.
 */
package com.ralvovex;

import static com.ralvovex.Audioplayer_1590285909_647545e890_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests of the playlist manager's LOAD, EXPAND, SAVE and CANCEL jobs and their branches.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the manager's SharedPreferences file; followed by a dot, it also prefixes its action
     * and broadcast names, while extras use the shorter EXTRA prefix.
     */
    private static final String PREFS = "com.ralvovex.Audioplayer_1590285909_647545e890.PlaylistManager";
    private static final String PRE = PREFS + ".";
    private static final String EXTRA = "com.ralvovex.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    /** Notes each status change and the static queries' answers then. */
    private final SharedPreferences.OnSharedPreferenceChangeListener watch = (p, key) ->
            statuses.add(getStatus(app) + (isExpanding(app) ? " E" : "")
                    + (isLoadingOrExpanding(app) ? " L" : "") + (isSavingOrExpanding(app) ? " S" : ""));
    private Audioplayer_1590285909_647545e890_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PRE + "broadcast.ERROR");
        for (String b : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PRE + "broadcast.PLAYLIST_" + b);
        }
        // A filter matches only if it holds every category of the intent, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built without Host, because the tests call onHandleIntent themselves and no started
        // intent needs delivering.
        manager = Robolectric.buildService(Audioplayer_1590285909_647545e890_PlaylistManager.class)
                .create().get();
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        manager.onDestroy();
    }

    /** Runs onHandleIntent; gives each broadcast as "action status id". */
    private List<String> handle(Intent intent) {
        sent.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver sees
        // nothing until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent i : sent) {
            // The regex drops everything up to the last dot plus an optional PLAYLIST_ prefix. A
            // broadcast ending in .PLAYLIST_LOADED with no status and id p1 becomes "LOADED null
            // p1", and one ending in .ERROR starts with "ERROR".
            result.add(i.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + " "
                    + i.getStringExtra(EXTRA + "STATUS") + " " + i.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        return result;
    }

    private Intent load(String file) {
        return createLoadIntent(app, file);
    }

    private Intent expand() {
        // The last two arguments name the file "e" and ask for a save, which expandAndSave checks
        // by loading "e" afterwards.
        return createExpandIntent(app, R.array.default_playlist_files, R.array.default_playlist_titles,
                R.array.default_playlist_descriptions, R.array.default_playlist_track_types, "e", true);
    }

    private Intent save(String file) {
        return new Intent(PRE + "action.SAVE").putExtra(EXTRA + "FILENAME", file);
    }

    private void write(String file, String text) throws Exception {
        Files.write(app.getFileStreamPath(file).toPath(), text.getBytes("UTF-8"));
    }

    /** Writes playlist p1 of one track, at track 1, 500 ms, shuffle and repeat on. */
    private void write(String file, long timestamp) throws Exception {
        JSONObject track = new JSONObject().put("file", "a").put("title", "A").put("type", "raw");
        write(file, "" + new JSONObject().put("timestamp", timestamp).put("id", "p1")
                .put("currentTrack", 1).put("shuffle", true).put("repeat", true).put("position", 500)
                .put("tracks", new JSONArray().put(track)));
    }

    /**
     * Gives id, current track, position, shuffle and repeat, then ", file title type" for each
     * track, as in "p1 1 500 true true, a A raw".
     */
    private static String current() {
        Playlist l = getCurrentPlaylist();
        String text = l.id + " " + l.currentTrack + " " + l.position + " " + l.shuffle + " " + l.repeat;
        for (Playlist.Track t : l.tracks) {
            text += ", " + t.file + " " + t.title + " " + t.type;
        }
        return text;
    }

    /** LOAD reads the file, makes it current and broadcasts PLAYLIST_LOADED with its id. */
    @Test
    public void loadMakesFileCurrent() throws Exception {
        write("p", System.currentTimeMillis());
        // Registered after the file is written, so only the LOAD's own changes are recorded:
        // LOADING, flagged L, then FRESH.
        app.getSharedPreferences(PREFS, 0).registerOnSharedPreferenceChangeListener(watch);
        assertEquals(List.of("LOADED null p1"), handle(load("p")));
        assertEquals("p1 1 500 true true, a A raw", current());
        assertEquals(List.of("LOADING L", "FRESH"), statuses);
    }

    /** Older than an explicit max age, or dated ahead, is STALE; max age 0 loads it. */
    @Test
    public void loadStale() throws Exception {
        // This file is two days old, so it fails a one-day max age yet loads when no max age is
        // given. One dated a day ahead is stale even under a three-day limit.
        write("p", System.currentTimeMillis() - 2 * DAY);
        assertEquals(List.of("NOT_LOADED STALE null"),
                handle(load("p").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
        assertEquals(List.of("LOADED null p1"), handle(load("p")));
        write("p", System.currentTimeMillis() + DAY);
        assertEquals(List.of("NOT_LOADED STALE null"),
                handle(load("p").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY)));
    }

    /** A missing file is NOT_FOUND, an unreadable one ERROR_LOADING, an empty name ERROR. */
    @Test
    public void loadFailures() throws Exception {
        app.deleteFile("none");
        assertEquals(List.of("NOT_LOADED NOT_FOUND null"), handle(load("none")));
        write("bad", "not a playlist");
        assertEquals(List.of("NOT_LOADED ERROR_LOADING null"), handle(load("bad")));
        // An empty name is reported through the ERROR broadcast, not NOT_LOADED, and none of the
        // three failures sets a current playlist.
        assertEquals(List.of("ERROR ERROR_LOADING null"), handle(load("")));
        assertNull(getCurrentPlaylist());
    }

    /** EXPAND keeps id and playback state, takes the arrays' tracks, and saves when asked. */
    @Test
    public void expandAndSave() throws Exception {
        write("p", System.currentTimeMillis());
        handle(load("p"));
        // Listening starts after the LOAD, so the list holds only EXPAND's states. EXPANDING
        // answers yes to all three queries, then come EXPANDED, SAVING, which counts only as
        // saving, and SAVED.
        app.getSharedPreferences(PREFS, 0).registerOnSharedPreferenceChangeListener(watch);
        assertEquals(List.of("EXPANDED null p1", "SAVED null null"), handle(expand()));
        String expanded = "p1 1 500 true true, tone_low Low tone raw, tone_mid Middle tone raw, "
                + "tone_high High tone raw";
        assertEquals(expanded, current());
        assertEquals(List.of("EXPANDING E L S", "EXPANDED", "SAVING S", "SAVED"), statuses);
        // Reloading the saved file gives the same expanded playlist, so the save wrote the merged
        // tracks and kept id p1 with its playback state.
        assertEquals(List.of("LOADED null p1"), handle(load("e")));
        assertEquals(expanded, current());
    }

    /** SAVE writes the current playlist to the named file and broadcasts PLAYLIST_SAVED. */
    @Test
    public void saveWritesCurrent() throws Exception {
        // Id "s" with one track: file f, title F, an empty description and type url. Track,
        // position, shuffle and repeat keep their defaults, as the reload shows.
        setCurrentPlaylist(new Playlist.PlaylistExpander("s", "S").addTracks(new String[] {"f"},
                new String[] {"F"}, new String[] {""}, new String[] {"url"}).build());
        assertEquals(List.of("SAVED null null"), handle(save("s")));
        assertEquals("s", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        // Cleared so that the LOAD has to read what SAVE wrote.
        setCurrentPlaylist(null);
        assertEquals(List.of("LOADED null s"), handle(load("s")));
        assertEquals("s 0 0 false false, f F url", current());
    }

    /** Without a current playlist EXPAND is ERROR_EXPANDING; a failed SAVE ERROR_SAVING. */
    @Test
    public void expandAndSaveErrors() throws Exception {
        assertEquals(List.of("ERROR ERROR_EXPANDING null"), handle(expand()));
        assertEquals(List.of("ERROR ERROR_SAVING null"), handle(save("s")));
        setCurrentPlaylist(new Playlist.PlaylistExpander("b", "B").build());
        // A directory under the file's name makes the write fail even though a current playlist
        // exists.
        app.getFileStreamPath("dir").mkdirs();
        assertEquals(List.of("ERROR ERROR_SAVING null"), handle(save("dir")));
    }

    /** A CANCEL through onStartCommand ends a later LOAD and EXPAND cancelled, once each. */
    @Test
    public void cancelOvertakesLoadAndExpand() throws Exception {
        write("p", System.currentTimeMillis());
        Playlist base = new Playlist.PlaylistExpander("b", "B").build();
        setCurrentPlaylist(base);
        // CANCEL is sent through onStartCommand, not onHandleIntent. The next LOAD and EXPAND both
        // end as cancelled, and the current playlist stays the same object.
        manager.onStartCommand(new Intent(PRE + "action.CANCEL"), 0, 1);
        assertEquals(List.of("ERROR CANCELLED_LOADING null"), handle(load("p")));
        // The cancelled EXPAND still reports the id of the current playlist, b.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING b"), handle(expand()));
        assertSame(base, getCurrentPlaylist());
    }
}
