package com.evrovan.speech.listener;

import android.os.Bundle;

import java.util.List;

/**
 * What a recognition session tells its client, on the session's own threads.
 */
public interface OutsideCallListener {

    /** The session failed with this code and ends. */
    void onError(int error);

    /** A chunk of 16-bit mono PCM as it was recorded. */
    void onBufferReceived(short[] buffer);

    /** The loudness of the last chunk, 0 to 20. */
    void onRmsChanged(float rmsdB);

    /** The session ends without a result. */
    void onQuitQuietly(int error);

    void onClientClick(int index);

    void onClientUpdate(int index, int i);

    void onClientChoose(int index, int i);

    /** The microphone is recording. */
    void onReadyForSpeech(Bundle params);

    void onBeginningOfSpeech();

    /** The recording stopped; the path of its .spx file, or null when none was written. */
    void onEndOfSpeech(String audioFilePath);

    /** The recording stopped; its Speex bytes, or null when nothing was encoded. */
    void onEndOfSpeech(byte[] finalData);

    /** The final results: for each sentence, its candidates, best first. */
    void onResults(List<List<String>> results);

    /** Results so far, in the same shape. */
    void onPartResults(List<List<String>> results);
}
