package com.wm.shh.zx;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Changes the tempo, pitch and rate of a WAV file, the three settings of a SoundTouch processor.
 * The JSON names the file and the changes: {srcPath, savePath, tempo, pitch, rate}. tempo and
 * rate are factors (1 keeps the file as it is), pitch is in semitones (0 keeps it). Tempo changes
 * the speed only, pitch the pitch only, rate both. savePath defaults to srcPath. 16-bit PCM files
 * are read, and the result is written in the same format.
 */
class SoundTouch {
    private static final String TAG = "SoundTouch";

    static void SoundTouchProcessWav(String paramJson) {
        try {
            JSONObject json = new JSONObject(paramJson);
            String srcPath = json.getString("srcPath");
            String savePath = json.optString("savePath", srcPath);
            double tempo = json.optDouble("tempo", 1);
            double pitch = Math.pow(2, json.optDouble("pitch", 0) / 12);
            double rate = json.optDouble("rate", 1);

            byte[] wav = new byte[(int) new File(srcPath).length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(srcPath))) {
                in.readFully(wav);
            }
            ByteBuffer buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 0, sampleRate = 0, bits = 0, format = 0, dataStart = -1, dataSize = 0;
            for (int pos = 12; pos + 8 <= wav.length; pos += 8 + buf.getInt(pos + 4) + (buf.getInt(pos + 4) & 1)) {
                String id = new String(wav, pos, 4, "US-ASCII");
                if (id.equals("fmt ")) {
                    format = buf.getShort(pos + 8);
                    channels = buf.getShort(pos + 10);
                    sampleRate = buf.getInt(pos + 12);
                    bits = buf.getShort(pos + 22);
                } else if (id.equals("data")) {
                    dataStart = pos + 8;
                    dataSize = Math.min(buf.getInt(pos + 4), wav.length - dataStart);
                    break;
                }
            }
            if (!new String(wav, 8, 4, "US-ASCII").equals("WAVE") || format != 1 || bits != 16 || dataStart < 0) {
                Log.e(TAG, "not a 16-bit PCM WAV file: " + srcPath);
                return;
            }

            int frames = dataSize / (2 * channels);
            float[][] out = new float[channels][];
            for (int c = 0; c < channels; c++) {
                float[] x = new float[frames];
                for (int i = 0; i < frames; i++) {
                    x[i] = buf.getShort(dataStart + 2 * (i * channels + c));
                }
                out[c] = resample(stretch(x, tempo / pitch, sampleRate), pitch * rate);
            }

            int outFrames = out[0].length;
            ByteBuffer res = ByteBuffer.allocate(44 + outFrames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
            res.put("RIFF".getBytes("US-ASCII")).putInt(36 + outFrames * channels * 2).put("WAVEfmt ".getBytes("US-ASCII"))
                    .putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                    .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                    .put("data".getBytes("US-ASCII")).putInt(outFrames * channels * 2);
            for (int i = 0; i < outFrames; i++) {
                for (int c = 0; c < channels; c++) {
                    res.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(out[c][i]))));
                }
            }
            try (OutputStream os = new FileOutputStream(savePath)) {
                os.write(res.array());
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Changes the length by 1/speed and keeps the pitch: 40 ms windows are taken from the input
     * about every speed * 20 ms and overlapped in the output every 20 ms. Each window is moved by
     * up to 10 ms to where the input best matches what the output already holds over the overlap
     * (waveform-similarity overlap-add), so that the waveform keeps its phase at every splice.
     */
    private static float[] stretch(float[] x, double speed, int sampleRate) {
        if (speed == 1) {
            return x;
        }
        int size = Math.max(2, sampleRate / 25 / 2 * 2), hop = size / 2;
        int length = (int) (x.length / speed);
        float[] y = new float[length + size];
        for (int k = 0; k * hop < length; k++) {
            int from = (int) Math.round(k * hop * speed), best = from;
            double bestScore = -Double.MAX_VALUE;
            for (int d = Math.max(-hop / 2, -from); d <= hop / 2; d++) {
                double corr = 0, energy = 1e-9;
                for (int j = 0; j < hop && from + d + j < x.length; j++) {
                    corr += y[k * hop + j] * x[from + d + j];
                    energy += x[from + d + j] * x[from + d + j];
                }
                if (corr / Math.sqrt(energy) > bestScore) {
                    bestScore = corr / Math.sqrt(energy);
                    best = from + d;
                }
            }
            from = best;
            for (int j = 0; j < size && from + j < x.length; j++) {
                y[k * hop + j] += (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * j / size)) * x[from + j];
            }
        }
        float[] result = new float[length];
        System.arraycopy(y, 0, result, 0, length);
        return result;
    }

    /** Plays x back factor times as fast: the length is divided by factor and the pitch raised by it. */
    private static float[] resample(float[] x, double factor) {
        if (factor == 1) {
            return x;
        }
        float[] y = new float[(int) (x.length / factor)];
        for (int i = 0; i < y.length; i++) {
            double pos = i * factor;
            int p = (int) pos;
            float next = p + 1 < x.length ? x[p + 1] : x[p];
            y[i] = (float) (x[p] + (next - x[p]) * (pos - p));
        }
        return y;
    }
}
