/*
 * Plays soundboard clips on top of AudioService. onStartCommand maps action strings to the base
 * class's play, pause, skip, stop, rewind and URL methods. Audio focus is requested as transient
 * and duckable, with separate paths for API 26+ and older releases. A receiver registered in
 * onCreate and removed in onDestroy turns the audio-becoming-noisy broadcast, for example
 * headphones being unplugged, into a pause. The track and playback hooks are empty, so only the
 * state and notification updates in onPrepared and the base class take effect.
 */
package com.ralvovex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause the playback
            if (intent.getAction().equals(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is handed straight to onStartCommand in this service rather than sent
                // through the system, so its PAUSE action lands in the pause(true) branch.
                Intent newIntent = new Intent("com.example.soundboard.action.PAUSE",
                        null, context, AudioService.class);
                newIntent.putExtra("com.example.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(newIntent, 0, 0);
            }
        }
    };

    /**
     * If a clip is already playing and seeking is allowed, it jumps back to 0 before the base play
     * runs, so pressing the same sound again restarts it.
     */
    @Override
    final void play(final Intent intent) {
        // Restart from the beginning when already playing
        if (playbackState == PlaybackState.Playing && player != null &&
                player.isCommandAvailable(Player.PlayerCommand.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onSourceChanged(final String source) {
    }

    @Override
    protected final void onTrackLoaded(final String title,
                                       final long durationMs) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    /**
     * The playing and paused notifications use the distinct ids 1 and 2.
     */
    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getPauseNotificationId() {
        return 2;
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    /**
     * These action strings must match the literals compared in onStartCommand, or the intents will
     * fall through unhandled.
     */
    @Override
    public final String getPlayAction() {
        return "com.example.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.example.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.example.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.example.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.example.soundboard.action.REWIND";
    }

    /**
     * Built once and cached, so the same request object is passed to both requestFocus and
     * abandonFocus. setWillPauseWhenDucked(true) means the system does not lower the volume
     * itself; focus changes go to audioFocusHelper.
     */
    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).
                    setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).
                    setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26; older releases request focus by stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when the helper reports success, and a second request is
            // skipped while focused.
            if (focusState != FocusState.Focused && audioFocusHelper != null &&
                    audioFocusHelper.requestFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && audioFocusHelper != null &&
                    audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is abandoned only if it is held; on failure the state stays Focused.
            if (focusState == FocusState.Focused && audioFocusHelper != null &&
                    audioFocusHelper.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && audioFocusHelper != null &&
                    audioFocusHelper.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A failed registration is swallowed so that service creation still completes.
        try {
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(
                            AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception here, for example when the receiver was never registered, is ignored.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Called once the MediaPlayer is prepared. It sets the state to Playing and the notification
     * text to the title followed by the playing label in parentheses, for example "Title
     * (Playing)", then starts playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle()
                + " (" +
                getString(R.string.audio_notification_playing)
                + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action not listed here, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.example.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.example.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.example.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.example.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.example.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.example.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.example.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until a
        // new start command arrives.
        return START_NOT_STICKY;
    }

}
