/*
 * Tracks, in static fields, the one clip that is playing and the listener that follows it, so
 * whichever dialog plays audio and whichever dismisses it share the same state. startPlayback
 * records both and reports the start or resume, while stopPlayback and the dismiss methods rewind
 * and forget them. The interface lists, in order, the states a playback listener is told about.
 */
package com.evvira.rnf.avatxt.utils;

import android.media.MediaPlayer;

/**
 * Shared state of the sound clip that is playing and of the listener that drives its loading
 * dialog. Dismissing any dialog stops the clip and forgets the listener.
 */
public class DialogUtils {

    private static MediaPlayer player;
    private static AudioPlayerListener listener;

    public interface AudioPlayerListener {
        void onDownloadStarted();

        void onPrepared();

        void onPlaybackStarted();

        void onPlaybackResumed();

        void onError();

        void onCompleted();
    }

    /**
     * Starts the clip, or resumes it when it was paused part way, and reports each state to the
     * listener. The listener's onCompleted is left to the player's completion callback.
     */
    public static void startPlayback(MediaPlayer mediaPlayer, AudioPlayerListener audioPlayerListener) {
        // A resume is the same player object that was recorded last and has already moved past
        // position 0; a new player, or one that was forgotten by stopPlayback, counts as a fresh
        // start.
        boolean resumed = mediaPlayer == player && mediaPlayer.getCurrentPosition() > 0;
        player = mediaPlayer;
        listener = audioPlayerListener;
        if (!resumed) {
            listener.onDownloadStarted();
            listener.onPrepared();
        }
        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            listener.onError();
            return;
        }
        if (resumed) {
            listener.onPlaybackResumed();
        } else {
            listener.onPlaybackStarted();
        }
    }

    public static void stopPlayback() {
        // A player that is playing is paused and rewound to 0; a paused one is left where it
        // stands but is forgotten either way, so its next startPlayback counts as a fresh start.
        if (player != null && player.isPlaying()) {
            player.pause();
            player.seekTo(0);
        }
        player = null;
    }

    public static void dismissDialog() {
        stopPlayback();
        listener = null;
    }

    /**
     * Both dismiss and resetDialog do exactly what dismissDialog does.
     */
    public static void dismiss() {
        dismissDialog();
    }

    public static void resetDialog() {
        dismissDialog();
    }
}
