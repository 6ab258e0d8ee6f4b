package com.ralvovex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages all the playlist operations including loading, saving, and expanding.
 *
 */
public class Audioplayer_1590285909_647545e890_PlaylistManager extends IntentService {

    /**
     * The action prefix.
     */
    private static final String ACTION_PREFIX =
            "com.ralvovex.Audioplayer_1590285909_647545e890.PlaylistManager.";

    /**
     * Action to be performed in the background, requires following extras:<br/>
     * EXTRA_FILENAME - name of the playlist file to load<br/>
     * Optional: EXTRA_MAX_AGE_MILLISECS - maximum file age in millisecs, beyond which the
     * playlist is considered stale and is not loaded.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to be performed in the background requires following extras:<br/>
     * EXTRA_FILES_RES_ID - resource ID of the string array containing the base filenames,
     * EXTRA_TITLES_RES_ID - resource ID of the string array containing the titles,
     * EXTRA_DESCRIPTIONS_RES_ID - resource ID of the string array containing the descriptions,
     * EXTRA_TRACK_TYPES_RES_ID - resource ID of the string array representing the track types.<br/>
     * Optional: EXTRA_SAVE_AFTER_EXPANDING - if this is true, the expanded playlist
     * will be saved with EXTRA_FILENAME.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save the current playlist,
     * requires EXTRA_FILENAME representing the filename to save.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Not handled by onHandleIntent. onStartCommand acts on it at once on the main thread, so a
     * cancel does not wait behind the intent being processed.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast action: playlist loaded successfully,
     * includes the following extras:<br/>
     * PlaylistManager.EXTRA_FILENAME - the playlist file path,
     * PlaylistManager.EXTRA_PLAYLIST_ID - the ID of the loaded playlist.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: the playlist could not load successfully,
     * includes the following extras:<br/>
     * PlaylistManager.EXTRA_STATUS - the status of the playlist manager,
     * PlaylistManager.EXTRA_FILENAME - the playlist file path.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: playlist expanded successfully,
     * includes the following extras:<br/>
     * PlaylistManager.EXTRA_PLAYLIST_ID - the ID of the expanded playlist.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: playlist saved successfully,
     * includes the following extras:<br/>
     * PlaylistManager.EXTRA_FILENAME - the playlist file path.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action: an error occurred or the operation was cancelled,
     * includes the following extras:<br/>
     * PlaylistManager.EXTRA_STATUS - the status of the playlist manager,
     * PlaylistManager.EXTRA_FILENAME - the playlist file path, if any,
     * PlaylistManager.EXTRA_PLAYLIST_ID - the ID of the playlist, if any.
     */
    public static final String ACTION_BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra filename.
     */
    private static final String EXTRA_FILENAME = "com.ralvovex.PlaylistManager.extra.FILENAME";
    /**
     * Extra playlist id.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ralvovex.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra max age (only used with ACTION_LOAD) - should specify the
     * maximum age of the playlist in milliseconds. If the playlist file is older than
     * that, then the playlist will not be loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ralvovex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra files (only used with ACTION_EXPAND) - resource ID of an string
     * array containing the base filenames of the tracks of the expanded playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ralvovex.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra titles (only used with ACTION_EXPAND) - resource ID of an string
     * array containing the titles of the tracks of the expanded playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.ralvovex.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra descriptions (only used with ACTION_EXPAND) - resource ID of an string
     * array containing the descriptions of the tracks of the expanded playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralvovex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra track types (only used with ACTION_EXPAND) - resource ID of an string
     * array containing the track types of the tracks of the expanded playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralvovex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra save after expanding (only used with ACTION_EXPAND) - set to true
     * if the playlist should be saved to filename set with EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralvovex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra containing the status.
     */
    private static final String EXTRA_STATUS = "com.ralvovex.PlaylistManager.extra.STATUS";

    /**
     * Default max playlist age - used when EXTRA_MAX_AGE_MILLISECS is not included in ACTION_LOAD.
     * This is set to one day (24 hours).
     */
    private static final long DEFAULT_MAX_AGE = 86400000;

    // PlaylistManager's status, one of the PlaylistStatus values
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // this will hold the current playlist
    private static Playlist currentPlaylist;

    // local broadcast manager used to report the results
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read by onHandleIntent on the worker thread, so
     * it must stay volatile. Nothing here clears it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Constructor
     */
    public Audioplayer_1590285909_647545e890_PlaylistManager() {
        // Names the worker thread that IntentService runs onHandleIntent on.
        super("Audioplayer_1590285909_647545e890_PlaylistManager");
    }

    /**
     * Creates and returns a new intent to load a playlist.
     *
     * @param context  The context.
     * @param filename The filename.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590285909_647545e890_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so DEFAULT_MAX_AGE applies
        // only to load intents built without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates and returns a new intent to expand the current playlist with the tracks of four
     * string arrays.
     *
     * @param context            The context.
     * @param filesResId         The string array of the base filenames.
     * @param titlesResId        The string array of the titles.
     * @param descriptionsResId  The string array of the descriptions.
     * @param trackTypesResId    The string array of the track types.
     * @param filename           The filename to save the expanded playlist to.
     * @param saveAfterExpanding Whether to save the expanded playlist.
     * @return The intent.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId,
                                     String filename, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1590285909_647545e890_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Loads the playlist saved in the specified filename. Returns null if the file
     * is not found, the playlist is stale, loading failed or was cancelled.
     *
     * @param filename The filename of the playlist file to load.
     * @param maxAge   The maximum age in milliseconds, beyond which the playlist is considered stale.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field before loading starts, so a cancel that arrives during load() can
        // mark this loader CANCELLED.
        Playlist.PlaylistLoader loader = this.loadTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try {
            // Age is measured from the moment loading started, not from when it finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled load returns null and leaves the status as the caller set it. A
            // failed one returns null with ERROR_LOADING.
            if (!loader.isCancelled() &&
                    loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                long age = now - loader.timestamp;

                // Stale when the saved timestamp lies in the future or is older than maxAge.
                // For example, maxAge 86400000 and a file saved 90000000 ms ago gives age >
                // maxAge, so it is STALE. Any maxAge <= 0 skips this test.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay
            // before the IOException one to report NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, so any context can query it without reaching the
     * service instance. Returns UNKNOWN if nothing was stored. The preferences name and the
     * "STATUS" key must match saveStatus. Enum.valueOf throws if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // default to unknown status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.ralvovex.Audioplayer_1590285909_647545e890.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the playlist is shared by every instance in the process and outlives the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the specified file.
     *
     * @param filename The filename of the playlist file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader goes into loadTask. onDestroy checks for SAVING so that it does not
            // cancel this loader.
            loadTask = new Playlist.PlaylistLoader(playlist);
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returns early so that the error handling below runs only on invalid input or an
                // IOException.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Kept both in memory, for the broadcasts, and in preferences, for the static status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.ralvovex.Audioplayer_1590285909_647545e890.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must call setStatus before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onHandleIntent only after onCreate, so the broadcast manager is ready
        // for every action.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while SAVING, so an in-progress save is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loadTask != null && (
                loadTask.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                        loadTask.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expandTask != null && (
                expandTask.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                        expandTask.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * Executes the intent in the background.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DEFAULT_MAX_AGE is used only when the extra is absent. An explicit 0 disables
                // the age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a cancel wins even over a loaded
                // playlist, and currentPlaylist then stays unchanged.
                if (cancelled ||
                        (this.loadTask != null && this.loadTask.isCancelled()) ||
                        (this.expandTask != null && this.expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only after a successful load that was not
                    // cancelled.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a concurrent setCurrentPlaylist cannot change
                // the base playlist partway through.
                final Playlist basePlaylist = currentPlaylist;
                final String playlistId = basePlaylist != null ? basePlaylist.id : null;
                // All four IDs are required. A missing extra yields 0, which getStringArray
                // rejects with Resources.NotFoundException.
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is excluded here. A null filename reaches savePlaylist,
                // which reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist
                                .PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        String[] files = resources.getStringArray(fileResId);
                        String[] titles = resources.getStringArray(titleResId);
                        String[] descriptions = resources.getStringArray(descResId);
                        String[] trackTypes = resources.getStringArray(trackTypeResId);
                        // Copies the playback state, so the expanded playlist resumes at the
                        // same track, position and modes.
                        expandTask.currentTrack = basePlaylist.currentTrack;
                        expandTask.shuffle = basePlaylist.shuffle;
                        expandTask.repeat = basePlaylist.repeat;
                        expandTask.position = basePlaylist.position;
                        expandedPlaylist = expandTask
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // Checked after build(), so a cancel that lands during expansion discards the
                // result.
                if (this.expandTask != null && this.expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the base playlist before currentPlaylist is swapped.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Swapped before sending, so receivers calling getCurrentPlaylist get the
                    // expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    if (saveAfterExpanding) {
                        // Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, after
                        // the expanded broadcast has gone out.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it is when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the flags and tasks are
        // cancelled immediately. super still queues the intent, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
