package com.evrovan.speech.utils;

public class AudioUtils {

    /** Capture rate for an audio type: 3 is wideband (16 kHz), 2 narrowband (8 kHz); 0 if unknown. */
    public static int getSampleRate(int audioType) {
        switch (audioType) {
            case 3:
                return 16000;
            case 2:
                return 8000;
            default:
                return 0;
        }
    }
}
