package com.evrovan.speech.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.speech.framework.RecognitionSession;
import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;

import java.util.Arrays;

/**
 * The session's encoder thread for uploads. It hands the session its own handler
 * (setSenderHandler); message 0 brings a PCM chunk (arg1 the chunk flag, negative for the
 * last), which is Speex-encoded with an encoder of its own and posted back as message 5
 * (obj the encoded bytes, arg1 the flag). Message 1 ends the thread.
 */
public class AudioSenderTask implements Runnable {
    private final RecognitionSession session;
    private final boolean narrowBand;
    private volatile Handler handler = null;
    private volatile boolean active = false;

    public AudioSenderTask(int sourceType, RecognitionSession session, boolean uploadEnabled) {
        this.session = session;
        this.narrowBand = sourceType == 0;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void run() {
        Looper.prepare();
        final SpeexIMEInterface encoder = new SpeexIMEInterface();
        final byte[] state = new byte[64];
        encoder.open(4, 0, 4, 1, state);
        Handler ownHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0 && msg.obj != null) {
                    short[] pcm = (short[]) msg.obj;
                    byte[] encoded = new byte[Math.max(0, encoder.getDestSize(narrowBand, pcm.length, state))];
                    int length = encoded.length > 0 ? encoder.encodeToRaw(pcm, encoded, narrowBand, state) : 0;
                    Handler sessionHandler = handler;
                    if (sessionHandler != null) {
                        sessionHandler.obtainMessage(5, msg.arg1, 0,
                                Arrays.copyOf(encoded, Math.max(0, length))).sendToTarget();
                    }
                } else if (msg.what == 1) {
                    Looper.myLooper().quit();
                }
            }
        };
        session.setSenderHandler(ownHandler);
        active = true;
        Looper.loop();
        active = false;
        encoder.close(state);
    }
}
