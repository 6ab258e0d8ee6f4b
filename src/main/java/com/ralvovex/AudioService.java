package com.ralvovex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Random;

/**
 * A player service. It plays the tracks of the current playlist, or an address, keeps audio focus
 * while it plays, and shows a notification with buttons for its actions: in the foreground while
 * playing, under the pause notification id while paused.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {
        Playing, Paused, Stopped
    }

    enum FocusState {
        Focused, NoFocus
    }

    /**
     * Extra of the play action: the index of the track to play.
     */
    static final String EXTRA_TRACK = "com.example.extra.TRACK";

    /**
     * Extra of the URL action: the address to play.
     */
    static final String EXTRA_URL = "com.example.extra.URL";

    /**
     * Within this many milliseconds of its start, rewinding goes to the track before.
     */
    private static final int REWIND_TO_PREVIOUS_MS = 3000;

    private static final String CHANNEL_ID = "audio_player";

    /**
     * The playlist that playback follows.
     */
    private static Playlist playlist;

    /**
     * Set when the source does not play the current track of the playlist, so the next play
     * loads that track from the playlist's saved position.
     */
    private static boolean reload;

    /**
     * The playlist whose expanded copy is about to replace it.
     */
    private static Playlist expandedBase;

    PlaybackState playbackState = PlaybackState.Stopped;

    FocusState focusState = FocusState.NoFocus;

    Player player;

    AudioFocusHelper audioFocusHelper;

    private String trackTitle = "";

    private String notificationText = "";

    /**
     * Where the prepared source starts, in milliseconds.
     */
    private int startPosition;

    /**
     * Set when a focus loss paused playback, which a regained focus resumes.
     */
    private boolean resumeOnFocusGain;

    private NotificationManager notificationManager;

    private final Random random = new Random();

    /**
     * Called when a playlist has loaded: the next play resumes it at its saved track and position.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
        reload = true;
    }

    /**
     * Called just before the expanded copy of base replaces it: playback carries on in the copy.
     */
    static void onPlaylistExpanded(Playlist base) {
        expandedBase = base;
    }

    /**
     * The playlist manager's current playlist. An expanded copy takes over the track, position,
     * shuffle and repeat of the playlist it was expanded from; any other playlist is loaded afresh.
     */
    private static Playlist getPlaylist() {
        Playlist current = Audioplayer_1590285909_647545e890_PlaylistManager.getCurrentPlaylist();
        if (current != null && current != playlist) {
            if (playlist != null && playlist == expandedBase) {
                current.currentTrack = playlist.currentTrack;
                current.position = playlist.position;
                current.shuffle = playlist.shuffle;
                current.repeat = playlist.repeat;
            } else {
                reload = true;
            }
            playlist = current;
        }
        return playlist;
    }

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract int getNotificationId();

    abstract int getPauseNotificationId();

    abstract AudioFocusRequest getFocusRequest();

    abstract void requestAudioFocus();

    abstract void releaseAudioFocus();

    protected abstract void onSourceChanged(String source);

    protected abstract void onTrackLoaded(String title, long durationMs);

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackCompleted();

    /**
     * Plays the current track, or the one the intent names: resumes it when paused, loads it when
     * stopped or when another track or playlist is to play.
     */
    void play(Intent intent) {
        Playlist list = getPlaylist();
        int track = intent.getIntExtra(EXTRA_TRACK, -1);
        if (list != null && track >= 0 && track < list.tracks.size() && track != list.currentTrack) {
            list.currentTrack = track;
            list.position = 0;
            reload = true;
        }
        if (reload || playbackState == PlaybackState.Stopped) {
            loadTrack(list);
        } else if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * Pauses playback.
     *
     * @param explicit true for a pause that stays, false for one that a regained focus resumes.
     */
    void pause(boolean explicit) {
        resumeOnFocusGain = !explicit && (resumeOnFocusGain || playbackState == PlaybackState.Playing);
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            if (!reload && playlist != null) {
                playlist.position = player.getCurrentPosition();
            }
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    /**
     * Plays the next track, or a random one with shuffle. Past the last track playback stops at
     * the first, unless the playlist repeats.
     */
    void skip() {
        Playlist list = getPlaylist();
        if (list == null || list.tracks.isEmpty()) {
            stop();
            return;
        }
        int next = list.shuffle ? random.nextInt(list.tracks.size()) : list.currentTrack + 1;
        boolean wrapped = next >= list.tracks.size();
        list.currentTrack = wrapped ? 0 : next;
        list.position = 0;
        if (wrapped && !list.repeat) {
            stop();
        } else {
            loadTrack(list);
        }
    }

    void stop() {
        player.reset();
        if (!reload && playlist != null) {
            playlist.position = 0;
        }
        resumeOnFocusGain = false;
        setPlaybackState(PlaybackState.Stopped);
        releaseAudioFocus();
        onPlaybackStopped();
    }

    /**
     * Goes back to the start of the track, or to the track before when the track has only just
     * started.
     */
    void rewind() {
        Playlist list = getPlaylist();
        boolean previous = list != null && list.currentTrack > 0 && !reload;
        if (player.isCommandAvailable(Player.PlayerCommand.SEEK_TO)
                && (!previous || player.getCurrentPosition() > REWIND_TO_PREVIOUS_MS)) {
            player.seekTo(0);
        } else if (previous) {
            list.currentTrack--;
            list.position = 0;
            loadTrack(list);
        }
    }

    /**
     * Plays the address that the intent's URL extra names; the next play returns to the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null && url.length() > 0) {
            reload = true;
            String title = Uri.parse(url).getLastPathSegment();
            setSource(url, title != null ? title : url, 0);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Called by the focus helper: a loss pauses playback, a gain resumes what a loss paused.
     */
    void onFocusChanged(boolean gained) {
        if (gained) {
            focusState = FocusState.Focused;
            if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                resumeOnFocusGain = false;
                resume();
            }
        } else {
            focusState = FocusState.NoFocus;
            pause(false);
        }
    }

    /**
     * Sets the state and shows it: the foreground notification while playing, the pause
     * notification while paused, neither when stopped.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (state == PlaybackState.Playing) {
            notificationManager.cancel(getPauseNotificationId());
            startForeground(getNotificationId(), buildNotification(notificationText, true));
        } else {
            stopForeground(true);
            if (state == PlaybackState.Paused) {
                notificationManager.notify(getPauseNotificationId(),
                        buildNotification(trackTitle, false));
            } else {
                notificationManager.cancel(getPauseNotificationId());
            }
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
        if (playbackState == PlaybackState.Playing) {
            startForeground(getNotificationId(), buildNotification(text, true));
        }
    }

    String getTrackTitle() {
        return trackTitle;
    }

    /**
     * Starts the prepared source, at the position it is to start from, with audio focus.
     */
    void startPlayer() {
        requestAudioFocus();
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        onPlaybackStarted();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
    }

    /**
     * Loads the current track of the list from its saved position; it plays once prepared.
     */
    private void loadTrack(Playlist list) {
        reload = false;
        if (list == null || list.currentTrack < 0 || list.currentTrack >= list.tracks.size()) {
            stop();
            return;
        }
        Playlist.Track track = list.tracks.get(list.currentTrack);
        String source = "raw".equals(track.type)
                ? "android.resource://" + getPackageName() + "/raw/" + track.file : track.file;
        setSource(source, track.title, list.position);
    }

    private void setSource(String source, String title, int position) {
        trackTitle = title;
        startPosition = position;
        // Nothing plays until the source is prepared.
        playbackState = PlaybackState.Stopped;
        onSourceChanged(source);
        try {
            player.setSource(this, Uri.parse(source));
        } catch (IOException e) {
            stop();
        }
    }

    private Notification buildNotification(String text, boolean playing) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play
                        : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.rewind),
                        pendingAction(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause
                                : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play),
                        pendingAction(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.skip),
                        pendingAction(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop),
                        pendingAction(getStopAction()))
                .build();
    }

    private PendingIntent pendingAction(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        audioFocusHelper = new AudioFocusHelper(this);
        player = new Player(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onTrackLoaded(trackTitle, mp.getDuration());
                AudioService.this.onPrepared(mp);
            }
        }, this, this);
    }

    @Override
    public void onDestroy() {
        player.release();
        releaseAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // A source that is not the playlist's current track stops; a track goes on to the next.
        if (reload) {
            stop();
        } else {
            skip();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        return true;
    }
}
