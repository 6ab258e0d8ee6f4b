/*
 * Tests of SoundboardService that send its actions straight to onStartCommand and drive the shadow
 * media player, audio manager and notification manager. setUp builds Host, whose media info makes
 * every source last 1000 ms, and records each new ShadowMediaPlayer in media. It then loads a
 * three-track raw playlist A, B, C at track 1 before creating the service, so a PLAY without a
 * track starts B. run() idles the main looper after each action so that posted work is done.
 * play(ms) advances the clock so playback progresses and completes at 1000 ms, and focus() calls
 * the listener of the last focus request.
 */
package com.ralvovex;

import static com.ralvovex.AudioService.PlaybackState.Paused;
import static com.ralvovex.AudioService.PlaybackState.Playing;
import static com.ralvovex.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * The player's jobs, through SoundboardService's actions and callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Raw tracks play from this resource address plus the track's file. playlist() uses each title
     * as the file, so track C plays RAW + "C".
     */
    private static final String RAW = "android.resource://com.ralvovex/raw/";
    private static final String ACTION = "com.example.soundboard.action.";

    private Host host;
    private SoundboardService service;
    private ShadowMediaPlayer media;
    private ShadowAudioManager audio;
    private Playlist list;

    @Before
    public void setUp() {
        host = new Host();
        // Set before the service exists, so media always names the shadow of the newest player,
        // including one made for a later track.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = shadow);
        list = use(playlist("raw", "A", "B", "C"), 1, 0);
        service = host.service(SoundboardService.class);
        audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private static Playlist playlist(String type, String... titles) {
        // The clone only supplies an array of the right length; every title also serves as file
        // and description.
        String[] types = titles.clone();
        Arrays.fill(types, type);
        return new Playlist.PlaylistExpander("id", "Tones").addTracks(titles, titles, titles, types)
                .build();
    }

    /**
     * Track and position are set before AudioService hears of the playlist, and
     * loadedPlaylistResumesAtSavedPlace shows playback starting from them.
     */
    private static Playlist use(Playlist p, int track, int position) {
        p.currentTrack = track;
        p.position = position;
        AudioService.onPlaylistLoaded(p);
        Audioplayer_1590285909_647545e890_PlaylistManager.setCurrentPlaylist(p);
        return p;
    }

    private void run(String action) {
        run(new Intent(ACTION + action));
    }

    private void run(Intent intent) {
        // The intent is addressed to SoundboardService, and idling then runs whatever the action
        // posted.
        service.onStartCommand(intent.setClass(host.app, SoundboardService.class), 0, 1);
        Host.idle();
    }

    private static void play(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void focus(int change) {
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    private Notification pauseNotification() {
        // The pause notification is looked up by its own id, separate from the foreground one, and
        // is null once cancelled.
        return shadowOf((NotificationManager) host.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(service.getPauseNotificationId());
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String button(Notification n, int i) {
        // Gives the action of the intent behind the notification's button i.
        return shadowOf(n.actions[i].actionIntent).getSavedIntent().getAction();
    }

    private void assertPlaying(String source, int position) {
        assertEquals(Playing, service.playbackState);
        assertEquals(source, media.getSourceUri().toString());
        assertEquals(position, media.getCurrentPositionRaw());
    }

    /** PLAY loads the named track with focus and shows it playing in the foreground. */
    @Test
    public void playLoadsTrackWithFocusAndNotification() {
        // EXTRA_TRACK is a zero-based index, so 2 plays C from position 0.
        run(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK, 2));
        assertPlaying(RAW + "C", 0);
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertSame(service.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(service.getNotificationId(), shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("C (playing)", text(n));
        // The buttons run rewind, pause, skip and stop, in that order.
        assertEquals(service.getRewindAction(), button(n, 0));
        assertEquals(service.getPauseAction(), button(n, 1));
        assertEquals(service.getSkipAction(), button(n, 2));
        assertEquals(service.getStopAction(), button(n, 3));
    }

    /** PAUSE keeps the place under the pause notification; PLAY resumes from it. */
    @Test
    public void pauseShowsPauseNotificationAndPlayResumes() {
        run("PLAY");
        // The 400 ms of playback become the saved position in the shared playlist object. The 300
        // ms while paused add nothing, so PLAY resumes at 400.
        play(400);
        run("PAUSE");
        assertEquals(Paused, service.playbackState);
        assertEquals(400, list.position);
        // Pausing leaves the foreground and puts up a separate pause notification whose second
        // button plays.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("B", text(pauseNotification()));
        assertEquals(service.getPlayAction(), button(pauseNotification(), 1));
        play(300);
        run("PLAY");
        assertPlaying(RAW + "B", 400);
        assertNull(pauseNotification());
    }

    /** PLAY while playing restarts the track from its beginning. */
    @Test
    public void playWhilePlayingRestarts() {
        run("PLAY");
        play(600);
        run("PLAY");
        assertPlaying(RAW + "B", 0);
    }

    /** STOP abandons the requested focus, clears the notification and rewinds the track. */
    @Test
    public void stopAbandonsFocusAndRewinds() {
        run("PLAY");
        play(400);
        run("PAUSE");
        // STOP after a pause still abandons the same focus request and resets the position, so the
        // next PLAY starts B at 0.
        run("STOP");
        assertEquals(Stopped, service.playbackState);
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertNull(pauseNotification());
        run("PLAY");
        assertPlaying(RAW + "B", 0);
    }

    /** SKIP plays the next track; at the end of the last one playback stops at the first. */
    @Test
    public void skipPlaysNextAndStopsPastLastTrack() {
        run("PLAY");
        run("SKIP");
        assertPlaying(RAW + "C", 0);
        // C lasts 1000 ms, so this plays it to completion. Past the last track without repeat,
        // playback stops and the playlist is back at track 0.
        play(1000);
        assertEquals(Stopped, service.playbackState);
        assertEquals(0, list.currentTrack);
    }

    /** REWIND near a track's start goes to the track before; on the first, to its start. */
    @Test
    public void rewindGoesToPreviousTrackOrStart() {
        run("PLAY");
        // 500 ms into B counts as near its start, so REWIND goes back to A. On A, the first track,
        // it restarts A.
        play(500);
        run("REWIND");
        assertPlaying(RAW + "A", 0);
        play(500);
        run("REWIND");
        assertPlaying(RAW + "A", 0);
    }

    /** URL plays the address, stops at its end; the next PLAY returns to the playlist. */
    @Test
    public void urlPlaysAddressThenPlaylist() {
        run("PLAY");
        run(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, "http://h/s/bell.mp3"));
        assertPlaying("http://h/s/bell.mp3", 0);
        // The notification shows the address's last path segment.
        assertEquals("bell.mp3 (playing)", text(shadowOf(service).getLastForegroundNotification()));
        // At the end of the address playback stops instead of moving on, and the next PLAY goes
        // back to B from its start.
        play(1000);
        assertEquals(Stopped, service.playbackState);
        run("PLAY");
        assertPlaying(RAW + "B", 0);
    }

    /** A device error, or a source that cannot open, stops playback and gives up focus. */
    @Test
    public void errorsStopPlayback() {
        run("PLAY");
        // An error reported by the player stops playback and abandons the focus request.
        media.invokeErrorListener(1, 0);
        assertEquals(Stopped, service.playbackState);
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        run("PLAY");
        // Registered after PLAY, so only opening this address throws IOException. The service then
        // holds no focus and leaves the foreground.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse("http://x/y")),
                new IOException());
        run(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, "http://x/y"));
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** PAUSE_IF_PLAYING and PLAY_IF_PAUSED act only in their state. */
    @Test
    public void pauseIfPlayingAndPlayIfPaused() {
        // From Stopped, PLAY_IF_PAUSED does nothing.
        run("PLAY_IF_PAUSED");
        assertEquals(Stopped, service.playbackState);
        run("PLAY");
        run("PAUSE_IF_PLAYING");
        assertEquals(Paused, service.playbackState);
        run("PLAY_IF_PAUSED");
        assertEquals(Playing, service.playbackState);
    }

    /** A focus loss pauses and the regain resumes; after the user's pause it does not. */
    @Test
    public void focusRegainResumesOnlyWhatLossPaused() {
        run("PLAY");
        // A transient loss pauses and the gain resumes. After a duckable loss the user's PAUSE
        // wins, so the next gain leaves playback paused.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Paused, service.playbackState);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Playing, service.playbackState);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        run("PAUSE");
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Paused, service.playbackState);
    }

    /** Audio becoming noisy pauses, and a focus regain does not undo it. */
    @Test
    public void noisyPauses() {
        run("PLAY");
        // Sent as a global broadcast; idling delivers it to the service's receiver.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals(Paused, service.playbackState);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Paused, service.playbackState);
    }

    /** A client binding to the service gets it through LocalBinder. */
    @Test
    public void bindsThroughLocalBinder() {
        // A one-element array, so the anonymous connection can hand the service out.
        Object[] bound = new Object[1];
        host.app.bindService(new Intent(host.app, SoundboardService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((LocalBinder<?>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected with the binder Host registered when it created the
        // service.
        Host.idle();
        assertSame(service, bound[0]);
    }

    /** A loaded playlist takes over at its saved track, position and repeat. */
    @Test
    public void loadedPlaylistResumesAtSavedPlace() {
        run("PLAY");
        Playlist loaded = playlist("file", "X", "Y", "Z");
        loaded.repeat = true;
        // Type file plays the file name as given, so Z starts at 300. With repeat on, SKIP past
        // the last track wraps to X.
        use(loaded, 2, 300);
        run("PLAY");
        assertPlaying("Z", 300);
        run("SKIP");
        assertPlaying("X", 0);
    }

    /** Playback from a playlist carries on in its expanded copy. */
    @Test
    public void expandedCopyCarriesOnPlayback() {
        run("PLAY");
        play(400);
        Playlist copy = playlist("raw", "A", "B", "C", "D");
        // The original playlist is reported expanded, and the four-track copy, at its default
        // track 0 and position 0, is made current. B at 400 after PAUSE and PLAY shows that the
        // place carried over, and two SKIPs reach D, which only the copy has.
        AudioService.onPlaylistExpanded(list);
        Audioplayer_1590285909_647545e890_PlaylistManager.setCurrentPlaylist(copy);
        run("PAUSE");
        run("PLAY");
        assertPlaying(RAW + "B", 400);
        run("SKIP");
        run("SKIP");
        assertPlaying(RAW + "D", 0);
    }
}
