/*
 * Shows the current playlist's track titles in a two-column grid, plus a panel with the playing
 * title and a Stop button. onCreate registers a local receiver for the playlist manager's loaded,
 * not-loaded and expanded broadcasts, asks the manager to load PLAYLIST_FILE, starts and binds
 * AudioCacheService, and fills the grid from whatever playlist is current. On NOT_LOADED the
 * receiver installs an empty default playlist and starts an expand request built from the
 * default_playlist resource arrays. The other two actions refill the grid. Tapping a title sends
 * PLAY with its position to SoundboardService and shows the panel, and Stop sends STOP and hides
 * it.
 */
package com.ralvovex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The soundboard: a grid of the current playlist's tracks, and a panel that shows the playing
 * track with a Stop button. It loads the playlist, or makes the default one when none is saved,
 * and opens the audio cache.
 */
public class MainActivity extends Activity {

    /**
     * The playlist file, in the app's private files.
     */
    static final String PLAYLIST_FILE = "playlist.json";

    /**
     * The audio cache file, in the app's private files.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Backs the adapter. showTracks rebuilds it in playlist order, so grid position i holds the
     * title of track i.
     */
    private final List<String> titles = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Each cell is the platform's single-line list item, whose root is a TextView;
                    // onBindViewHolder relies on that when it casts.
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(android.R.layout.simple_list_item_1, parent, false);
                    // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is made.
                    return new RecyclerView.ViewHolder(view) {
                    };
                }

                @Override
                public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText(titles.get(position));
                    // A new listener is set on every bind. It asks the holder for its position at
                    // click time instead of capturing position, so it follows later changes to the
                    // list.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            play(holder.getAdapterPosition());
                        }
                    });
                }

                @Override
                public int getItemCount() {
                    return titles.size();
                }
            };

    private SlidingPanel panel;

    private TextView panelTitle;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED is the one action that creates a playlist; LOADED and EXPANDED both just
            // refresh the grid.
            if (Audioplayer_1590285909_647545e890_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                // No saved playlist: the default one is expanded from an empty base and saved.
                Audioplayer_1590285909_647545e890_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander("default", getString(R.string.app_name)).build());
                // The expand request takes four parallel resource arrays (files, titles,
                // descriptions and track types) plus PLAYLIST_FILE. An EXPANDED broadcast from the
                // manager reaches the else branch below and refreshes the grid.
                startService(Audioplayer_1590285909_647545e890_PlaylistManager.createExpandIntent(
                        MainActivity.this, R.array.default_playlist_files,
                        R.array.default_playlist_titles, R.array.default_playlist_descriptions,
                        R.array.default_playlist_track_types, PLAYLIST_FILE, true));
            } else {
                showTracks();
            }
        }
    };

    /**
     * The cache is opened in this callback because the service object can only be reached once its
     * LocalBinder is handed over here.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((LocalBinder<AudioCacheService>) service).getService().openCache(CACHE_FILE, false);
        }

        // No reference to the service is kept, so there is nothing to clear on disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        panel = findViewById(R.id.panel);
        panelTitle = findViewById(R.id.panel_title);
        findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // STOP is sent as a started-service intent, and the panel is hidden at once
                // without waiting on the service.
                startService(new Intent("com.example.soundboard.action.STOP", null,
                        MainActivity.this, SoundboardService.class));
                panel.setPanelShown(false, true);
            }
        });
        RecyclerView grid = findViewById(R.id.grid);
        // The grid has two columns.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        // CATEGORY_DEFAULT is added because a filter must hold every category an intent carries
        // for that intent to match.
        IntentFilter filter = new IntentFilter(
                Audioplayer_1590285909_647545e890_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1590285909_647545e890_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1590285909_647545e890_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so a result broadcast sent right
        // away is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1590285909_647545e890_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        // The cache service is both started, so it keeps running after the unbind in onDestroy,
        // and bound, so openCache can be called on it directly.
        startService(new Intent("com.example.player.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Fills the grid from whatever playlist is current now, possibly none; the receiver
        // refills it when the manager reports.
        showTracks();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate; the started cache service is
        // not stopped here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Fills the grid with the titles of the current playlist's tracks.
     */
    private void showTracks() {
        // The list is cleared first, so with no current playlist the grid ends up empty.
        titles.clear();
        Playlist playlist = Audioplayer_1590285909_647545e890_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            for (Playlist.Track track : playlist.tracks) {
                titles.add(track.title);
            }
        }
        // A full refresh is done, since the whole list may have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Plays a track and shows its title in the panel.
     */
    private void play(int track) {
        // The track goes out as its grid position, which equals its playlist index because
        // showTracks keeps the playlist's order.
        startService(new Intent("com.example.soundboard.action.PLAY", null, this,
                SoundboardService.class).putExtra(AudioService.EXTRA_TRACK, track));
        // The panel shows the grid's copy of the title for that position.
        panelTitle.setText(titles.get(track));
        panel.setPanelShown(true, true);
    }
}
