/*
 * Wraps the system AudioManager for an AudioService in two ways: a request object, or a stream
 * type with this helper as the change listener. Each request or abandon returns true only when the
 * system answers with a granted result. Focus changes are reported back to the service as a single
 * gained-or-lost flag.
 */
package com.ralvovex;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus, and tells the service when focus is lost or regained.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;

    private final AudioService service;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        // Asks for transient focus that lets other audio duck, and registers this helper to
        // receive later changes.
        return audioManager.requestAudioFocus(this, streamType,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The gains are positive, the losses negative.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every loss, even one where ducking would do, leads the service to pause(false), which a
        // later gain resumes.
        service.onFocusChanged(focusChange > 0);
    }
}
