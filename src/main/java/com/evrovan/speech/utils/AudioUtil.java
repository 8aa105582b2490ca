/*
 * Keeps the application context in a static field so any thread can request or release transient
 * audio focus without holding a context. Until init has run, both calls do nothing.
 */
package com.evrovan.speech.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio focus for the time of a recording. CoreControl gives it the context.
 */
public class AudioUtil {
    private static Context appContext;
    /**
     * Focus changes are ignored. One static instance is used because abandonAudioFocus must get
     * the same listener that was passed to requestAudioFocus.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> { };

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void requestAudioFocus() {
        AudioManager audioManager = audioManager();
        if (audioManager != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public static void abandonAudioFocus() {
        AudioManager audioManager = audioManager();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    private static AudioManager audioManager() {
        return appContext == null ? null : (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }
}
