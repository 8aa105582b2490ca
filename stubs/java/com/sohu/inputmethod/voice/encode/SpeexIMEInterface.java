// Stand-in for the input method's native Speex codec, which is not available here. It is no
// Speex: it keeps the byte rate the callers count on, one byte per 10 samples of 16 kHz audio
// (32 bytes per 20 ms frame, 1600 bytes a second) and one byte per 8 samples of 8 kHz audio
// (20 bytes per 20 ms frame). Each byte is the high byte of its samples' mean; decode holds
// each byte for as many samples again. Samples left over between calls wait in the caller's
// state array as a running sum (bytes 0-3) and count (byte 4).
package com.sohu.inputmethod.voice.encode;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SpeexIMEInterface {

    public long open(int quality, int mode, int complexity, int vbr, byte[] state) {
        Arrays.fill(state, (byte) 0);
        return 1;
    }

    /** The bytes that encodeToRaw will write for this many more samples. */
    public int getDestSize(boolean narrowBand, int sampleCount, byte[] state) {
        return (state[4] + sampleCount) / group(narrowBand);
    }

    public int encodeToRaw(short[] pcm, byte[] out, boolean narrowBand, byte[] state) {
        int group = group(narrowBand);
        int sum = ByteBuffer.wrap(state).getInt(0);
        int count = state[4];
        int written = 0;
        for (short sample : pcm) {
            sum += sample;
            if (++count == group) {
                if (written == out.length) {
                    return -1;
                }
                out[written++] = (byte) ((sum / group) >> 8);
                sum = 0;
                count = 0;
            }
        }
        ByteBuffer.wrap(state).putInt(0, sum);
        state[4] = (byte) count;
        return written;
    }

    /** 16-bit PCM at the rate the clip was encoded at. */
    public short[] decode(byte[] raw, boolean narrowBand) {
        int group = group(narrowBand);
        short[] pcm = new short[raw.length * group];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (raw[i / group] << 8);
        }
        return pcm;
    }

    public int close(byte[] state) {
        Arrays.fill(state, (byte) 0);
        return 0;
    }

    private static int group(boolean narrowBand) {
        return narrowBand ? 8 : 10;
    }
}
