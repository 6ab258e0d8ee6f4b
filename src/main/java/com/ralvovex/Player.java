/*
 * Wraps one MediaPlayer, created with the object and reused for each source until release.
 * setSource resets the player, sets the new URI and prepares it asynchronously. The constructor
 * wraps the prepared listener so that it sets the prepared flag before passing the callback on.
 * That flag gates seeking through isCommandAvailable and makes getCurrentPosition answer 0 until
 * the source is ready; reset and release clear it.
 */
package com.ralvovex;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays one source at a time through a MediaPlayer and knows which commands its state allows.
 */
public class Player {

    enum PlayerCommand {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * True only from the prepared callback until the next reset or release.
     */
    private boolean prepared;

    Player(final MediaPlayer.OnPreparedListener preparedListener,
           MediaPlayer.OnCompletionListener completionListener,
           MediaPlayer.OnErrorListener errorListener) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /**
     * Replaces the source and starts preparing it; the prepared listener is told when it is ready.
     */
    void setSource(Context context, Uri uri) throws IOException {
        // The reset returns the MediaPlayer to its idle state, where setDataSource is allowed, and
        // marks the new source as not yet prepared.
        reset();
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.prepareAsync();
    }

    boolean isCommandAvailable(PlayerCommand command) {
        // SEEK_TO is the one command, and it is available only while the current source is
        // prepared.
        return command == PlayerCommand.SEEK_TO && prepared;
    }

    void seekTo(int positionMs) {
        mediaPlayer.seekTo(positionMs);
    }

    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void reset() {
        prepared = false;
        mediaPlayer.reset();
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
