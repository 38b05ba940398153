package com.evvira.rnf.avatxt.googlespeech;

import android.media.AudioRecord;

/**
 * Holds the audio recording state and notifies a listener when recording stops.
 */
public class SpeechRecorder {

    private static final int[] SAMPLE_RATES = {
             16000,
             11025,
             22050,
             44100
    };

    // Our audio thread that will be recording incoming speech data
    private Thread recordingThread;

    // The persistent audio record
    private AudioRecord audioRecord;

    // the buffer used by the recording thread
    private byte[] buffer;

    private long stopTime;

    private final Object lock = new Object();

    /**
     * The abstract StopListener whose onStopped is called when the recorder stops.
     */
    public static abstract class StopListener {
        public void onStopped() {}
    }

    private StopListener callback;



    /**
     * Stops recording audio.
     */
    public void stopRecording() {
        // signalStop runs first, so the listener hears of the stop before the thread and the
        // AudioRecord are released.
        synchronized (lock) {
            signalStop();
            if (recordingThread != null) {
                recordingThread.interrupt();
                recordingThread = null;
            }
            if (audioRecord != null) {
                // stop comes before release, and the field is cleared because a released
                // AudioRecord cannot be used again.
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            buffer = null;
        }
    }

    /**
     * Signals that the recorder should stop processing input.
     */
    public void signalStop() {
        // Long.MAX_VALUE in stopTime marks the recorder as stopped, so onStopped fires once per
        // stop even when signalStop and stopRecording are both called.
        if (stopTime != Long.MAX_VALUE) {
            stopTime = Long.MAX_VALUE;
            if (this.callback != null) {
                this.callback.onStopped();
            }
        }
    }
}
