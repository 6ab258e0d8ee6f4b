package com.ralvovex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its tracks and the place playback is at in it.
 */
public class Playlist {

    /**
     * A track: its file, title, description and type. A track of type "raw" plays the sound of
     * that name in res/raw; any other type plays its file as a path or an address.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public int currentTrack;
    public boolean shuffle;
    public boolean repeat;
    /**
     * The position in the current track, in milliseconds.
     */
    public int position;
    public final List<Track> tracks;

    /**
     * Builds the playlist that a loader has read; what the file lacks takes its default.
     *
     * @param loader  the loader that has read the file.
     * @param context the context, which this format does not need.
     */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject data = loader.data;
        id = data.optString("id");
        name = data.optString("name");
        currentTrack = data.optInt("currentTrack");
        shuffle = data.optBoolean("shuffle");
        repeat = data.optBoolean("repeat");
        position = data.optInt("position");
        List<Track> list = new ArrayList<>();
        JSONArray array = data.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            list.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
        tracks = Collections.unmodifiableList(list);
    }

    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        name = expander.name;
        currentTrack = expander.currentTrack;
        shuffle = expander.shuffle;
        repeat = expander.repeat;
        position = expander.position;
        tracks = Collections.unmodifiableList(new ArrayList<>(expander.tracks));
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files.
     */
    static class PlaylistLoader {

        enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        volatile LoadState state = LoadState.PENDING;

        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * What load read.
         */
        private JSONObject data;

        /**
         * The playlist to save, or null for a loader.
         */
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; either leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                data = new JSONObject(text.toString());
                timestamp = data.getLong("timestamp");
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        /**
         * Writes the playlist, stamped with the time now.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject data = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("currentTrack", playlist.currentTrack).put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat).put("position", playlist.position)
                        .put("tracks", tracks);
                out.write(data.toString().getBytes("UTF-8"));
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist of the given id and name from string arrays of tracks.
     */
    static class PlaylistExpander {

        enum ExpandState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        volatile ExpandState state = ExpandState.PENDING;

        int currentTrack;
        boolean shuffle;
        boolean repeat;
        int position;

        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the playlist, or null when the expansion was cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.FINISHED;
            return new Playlist(this);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
