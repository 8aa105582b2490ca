package com.evrovan.speech.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The last recording's Speex clip, its playback, and the error log.
 */
public class CommonUtils {
    private static final int PLAY_RATE = 16000;

    /** The error-log file; CoreControl sets it. */
    public static String sNetworkAudioErrFilePath;

    private static volatile byte[] compressedAudioData = new byte[0];
    private static volatile Runnable playFinishedListener;

    /** Sets what runs when a clip has finished playing. */
    public static void init(Runnable onPlayFinished) {
        playFinishedListener = onPlayFinished;
    }

    /** The last recording's Speex bytes; empty, never null, when there are none. */
    public static byte[] getCompressedAudioData() {
        return compressedAudioData;
    }

    public static void setCompressedAudioData(byte[] data) {
        compressedAudioData = data == null ? new byte[0] : data;
    }

    /**
     * Decodes a wideband Speex clip and plays it on a thread of its own; when it has played out,
     * runs the listener given to init.
     */
    public static void playAudio(final byte[] data) {
        final Runnable listener = playFinishedListener;
        new Thread(() -> {
            short[] pcm = data == null ? new short[0] : new SpeexIMEInterface().decode(data, false);
            if (pcm.length > 0) {
                play(pcm);
            }
            if (listener != null) {
                listener.run();
            }
        }, "SpeexPlayback").start();
    }

    private static void play(short[] pcm) {
        int samples = pcm.length;
        byte[] bytes = new byte[samples * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, samples);
        int minBuffer = AudioTrack.getMinBufferSize(PLAY_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, PLAY_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096), AudioTrack.MODE_STREAM);
        try {
            track.play();
            track.write(bytes, 0, bytes.length);
            // write returns once the last bytes are buffered; wait until they have been played
            long deadline = System.currentTimeMillis() + samples * 1000L / PLAY_RATE + 1000;
            while (track.getPlaybackHeadPosition() < samples && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            track.stop();
        } catch (IllegalStateException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            track.release();
        }
    }

    /** Appends one line to the error log at path; does nothing when path is null. */
    public static void writeErrorLog(String path, int code, String deviceId, String startTime, int sequenceNo, String msg) {
        if (path == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(System.currentTimeMillis() + "\t" + code + "\t" + deviceId + "\t" + startTime
                    + "\t" + sequenceNo + "\t" + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeErrorLog(String path, int code, String deviceId, String startTime, int sequenceNo, Throwable error) {
        writeErrorLog(path, code, deviceId, startTime, sequenceNo, String.valueOf(error));
    }

    /** The file's size in bytes, 0 when it is missing. */
    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }
}
