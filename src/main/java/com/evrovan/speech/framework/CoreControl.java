/*
 * Runs one RecognitionSession per recording from settings fixed at construction. startListening
 * builds the session with a reference to this object and starts it on its own thread; the
 * session's handler and real sample rate are stored back here through setMainProcessHandler and
 * setRealSampleRate. stopListening and cancelListening reach the running session only through that
 * stored handler, so until it is set, stop acts on the caller's thread and cancel does nothing.
 * The listener, handler and rate are volatile because the caller's thread and the session's thread
 * both read and write them.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.utils.AudioUtil;
import com.evrovan.speech.utils.CommonUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs one RecognitionSession per recording, each on a new thread, with the settings given here.
 */
public class CoreControl {
    private final int modelId;
    private final int vadType;
    private final int gain;
    private final int engineType;
    private final int subType;
    private final int quality;
    private final int bitrate;
    private final int onlineType;
    private final int audioSource;
    private final String appKey;
    private final Context context;
    private final boolean punctuationEnabled;
    private final boolean isEncryption;
    private final String audioDir;
    private final int maxRecordSeconds;
    private final boolean saveAudio;
    private final boolean uploadEnabled;
    private final int audioLength;
    private final TelephonyManager telephonyManager;
    private final ConnectivityManager connectivityManager;

    private volatile OutsideCallListener recognizingListener;
    private volatile Handler mainProcessHandler;
    private volatile int realSampleRate = 16000;
    private RecognitionSession session;
    private Thread sessionThread;

    /** logDir holds the error log; audioDir the .spx files when saveAudio is on. */
    public CoreControl(int modelId, int vadType, int gain, int engineType, int subType, int quality,
                       int bitrate, int onlineType, int audioSource, String appKey, Context context,
                       boolean punctuationEnabled, String logDir, boolean isEncryption, String audioDir,
                       int maxRecordSeconds, boolean saveAudio, boolean uploadEnabled, int audioLength) {
        this.modelId = modelId;
        this.vadType = vadType;
        this.gain = gain;
        this.engineType = engineType;
        this.subType = subType;
        this.quality = quality;
        this.bitrate = bitrate;
        this.onlineType = onlineType;
        this.audioSource = audioSource;
        this.appKey = appKey;
        this.context = context;
        this.punctuationEnabled = punctuationEnabled;
        this.isEncryption = isEncryption;
        this.audioDir = audioDir;
        this.maxRecordSeconds = maxRecordSeconds;
        this.saveAudio = saveAudio;
        this.uploadEnabled = uploadEnabled;
        this.audioLength = audioLength;
        // Both system services are looked up once here and handed to every session this object
        // creates.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The log path is a static in CommonUtils, so the CoreControl built last decides where
        // every session logs errors.
        CommonUtils.sNetworkAudioErrFilePath = logDir + "network_audio_err.log";
        // AudioUtil keeps the application context from this call; its focus requests do nothing
        // until it has one.
        AudioUtil.init(context);
    }

    public void setRecognizingListener(OutsideCallListener listener) {
        recognizingListener = listener;
    }

    public OutsideCallListener getRecognizingListener() {
        return recognizingListener;
    }

    /**
     * Starts a new session on a new thread. A session still running is cancelled first (its
     * teardown clears the listener, so the one set for this recording is put back), and the
     * previous recording's clip is dropped.
     */
    public synchronized void startListening() {
        OutsideCallListener listener = recognizingListener;
        // Stopping before cancelling lets the old session finish its recording before message 3
        // ends it. The join waits at most 2 seconds, so a session that takes longer keeps running
        // while the new one starts.
        if (sessionThread != null && sessionThread.isAlive()) {
            stopListening();
            cancelListening();
            try {
                sessionThread.join(2000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, but the new session is still
                // started.
                Thread.currentThread().interrupt();
            }
        }
        recognizingListener = listener;
        // Cleared so that calls made before the new session sets its handler cannot reach the old
        // session's looper.
        mainProcessHandler = null;
        // Back to the 16000 default until the new session reports its rate.
        realSampleRate = 16000;
        CommonUtils.setCompressedAudioData(null);
        session = new RecognitionSession(this, modelId, vadType, gain, engineType, subType, quality,
                bitrate, onlineType, audioSource, appKey, context, telephonyManager, connectivityManager,
                punctuationEnabled, isEncryption, audioDir, maxRecordSeconds, saveAudio, uploadEnabled,
                audioLength);
        // Reset here, before the thread starts, so the reset cannot overlap the session's own
        // writes to the stream.
        session.getCompressedStream().reset();
        sessionThread = new Thread(session, "RecognitionSession");
        sessionThread.start();
    }

    /**
     * Finishes the recording before returning: on the session's thread, after the audio already
     * handed to it, so the clip holds everything recorded so far.
     */
    public void stopListening() {
        final RecognitionSession current = session;
        if (current == null) {
            return;
        }
        Handler handler = mainProcessHandler;
        // On the session's own looper thread, posting and then waiting would block that thread
        // until the 2-second timeout, because the posted task could only run after this method
        // returns; so that case calls finishRecording directly.
        if (handler != null && handler.getLooper().getThread() != Thread.currentThread()) {
            final CountDownLatch finished = new CountDownLatch(1);
            // post returns false when the looper is quitting; the method then falls through to the
            // direct call.
            if (handler.post(() -> {
                current.finishRecording();
                finished.countDown();
            })) {
                try {
                    // After 2 seconds without the latch, or on interrupt, it falls through and
                    // calls finishRecording from this thread as well, while the posted task may
                    // still run later.
                    if (finished.await(2, TimeUnit.SECONDS)) {
                        return;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Reached with no handler yet, on the session's own thread, when the post fails, or after
        // a timeout or interrupt.
        current.finishRecording();
    }

    /** Ends the session without its result (message 3). */
    public void cancelListening() {
        Handler handler = mainProcessHandler;
        if (handler != null) {
            // Does nothing while no session has set its handler, including the start of a new
            // session.
            handler.obtainMessage(3).sendToTarget();
        }
    }

    public void setRealSampleRate(int sampleRate) {
        realSampleRate = sampleRate;
    }

    public void setMainProcessHandler(Handler handler) {
        mainProcessHandler = handler;
    }
}
