/*
 * Captures microphone PCM on a worker thread and streams it to a recognition session's main
 * handler as messages with what 4. The constructor configures the session (network type, VAD
 * timeout, frame buffers, source type) and picks a sample rate. run() then builds the AudioRecord
 * while holding a class-wide lock, posts the ready and begin notifications, and loops over reads.
 * Each read is optionally downmixed from stereo to mono and optionally regrouped into fixed-size
 * chunks. The loop ends on a stop request, a failed read, a missing handler or the duration limit,
 * marking the last chunk with a negative arg1. Afterwards the static recorder is released and the
 * session and handler references are cleared.
 */
package com.evrovan.speech.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.framework.RecognitionSession;
import com.evrovan.speech.utils.AudioUtils;
import com.evrovan.speech.utils.CommonUtils;

import java.util.Locale;

public class AudioRecorder implements Runnable {
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int recognizeType = 1;
    private int sampleRate = 16000;
    /**
     * Limit in seconds; run() stops once the total mono samples reach maxDurationSec times
     * sampleRate.
     */
    private int maxDurationSec = 0;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSize = 0;
    private short[] readBuffer = null;
    private int lastReadSize = 0;

    private ConnectivityManager connectivityManager = null;
    private TelephonyManager telephonyManager = null;
    /**
     * Static, so every instance shares one recorder; run() holds the AudioRecorder.class lock
     * while it builds and reads it.
     */
    private static AudioRecord recorder = null;
    private int startResult = 0;
    private Handler handler = null;
    /**
     * Set by initRecorder when stereo capture is used to fill a mono request; run() then averages
     * each sample pair.
     */
    private boolean downmixToMono = false;
    private RecognitionSession session = null;
    /**
     * Filled from getBaseMaxFrames and used as the duration limit in seconds when queryDevice is
     * true.
     */
    private int sessionTimeout = 30;
    private boolean queryDevice = true;
    private boolean padEnabled = false;
    /**
     * Number of samples currently held in padBuffer, which gathers reads until a whole chunk is
     * full.
     */
    private int padIndex = 0;
    private short[] padBuffer = null;
    private String deviceModel = "";
    private String blockedModel = "nexus";
    private DeviceInfo deviceInfo = null;

    public AudioRecorder(int recognizeType, TelephonyManager telephonyManager,
                         boolean backupMic, RecognitionSession recognitionSession,
                         ConnectivityManager connectivityManager, Context context, boolean queryDevice,
                         int duration) {
        this.recognizeType = recognizeType;
        this.telephonyManager = telephonyManager;
        this.connectivityManager = connectivityManager;
        // deviceInfo is needed below for the audio type, network type and VAD timeout, so
        // clearReferences must not run before this constructor finishes.
        deviceInfo = new DeviceInfo(this.telephonyManager,this.connectivityManager,context);
        this.session = recognitionSession;
        this.handler = this.session.getMainHandler();
        this.sessionTimeout = this.session.getBaseMaxFrames();
        this.deviceModel = Build.MODEL;
        if (this.deviceModel != null) {
        	this.deviceModel = this.deviceModel.toLowerCase(Locale.UK);
        } else {
        	this.deviceModel = "";
        }
        this.queryDevice = queryDevice;
        // An explicit duration is used only when the device is not queried; otherwise the
        // session's frame count serves as the limit.
        if (!queryDevice) {
        	this.maxDurationSec = duration;
        } else {
        	this.maxDurationSec = this.sessionTimeout;
        }

        int audioType = 0;
        // Without the backup mic the recorder captures stereo and forwards interleaved samples
        // unchanged, since the downmix path in initRecorder requires a mono config.
        if (!backupMic) {
            this.channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        // Recognize type 1 maps to audio type 2 and type 2 to audio type 3; any other type asks
        // the device only when queryDevice is set, else stays 0. AudioUtils.getSampleRate turns
        // the audio type into the sample rate.
        switch (this.recognizeType) {
            case 1:
                audioType = 2;
                break;
            case 2:
                audioType = 3;
                break;
            default:
                if (queryDevice) {
                    audioType = this.deviceInfo.getAudioType();
                }
                break;
        }

        if (this.queryDevice) {
    		String networkType = this.deviceInfo.getNetworkType();
    		this.session.setNetworkType(networkType);
            this.session.setVadTimeout(this.deviceInfo.getVadTimeout(networkType));
        } else {
            this.session.setNetworkType("unknown");
            this.session.setVadTimeout(-1);
        }

        // The frame size and frame count adjustments run before allocateFrameBuffer and
        // initBuffers, in that order.
        this.session.adjustFrameSizeForWifi();
        this.session.adjustFramesForWifi();
        this.session.allocateFrameBuffer();

        this.session.initBuffers();

        this.sampleRate = AudioUtils.getSampleRate(audioType);
        // Only 16000 and 8000 change the source type (1 and 0); any other rate leaves it as the
        // session had it.
        if (this.sampleRate == 16000) {
            this.session.setSourceType(1);
        } else if (this.sampleRate == 8000) {
            this.session.setSourceType(0);
        }
    }

    /**
     * Posts what 7 with arg1 3 and the code in arg2, after appending it to the audio error log. It
     * is dropped silently when there is no handler or the session is not running.
     */
    private void sendErrorCode(int errorCode) {
        if (this.handler != null && this.session != null && this.session.isRunning()) {
            Message errMsg = this.handler.obtainMessage(7);
            errMsg.arg1 = 3;
            errMsg.arg2 = errorCode;
            CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath, errMsg.arg1,
            		this.session.getDeviceId(), this.session.getTimestamp(), 0,
            		"audioErrorCode=" + errMsg.arg2);
            errMsg.sendToTarget();
        }
    }

    /**
     * Returns 0 on success, -102 for a zero sample rate, -103 when no buffer size is available,
     * -100 when the AudioRecord cannot be initialized and -104 on an IllegalArgumentException. It
     * may lower sampleRate to 8000 and sets bufferSize in bytes.
     */
    private int initRecorder() {
        int error = 0;
        this.releaseRecorder();
        if (this.sampleRate == 0) {
            return -102;
        }
        try {
            // A mono request on a model without the blocked substring first tries stereo; a
            // positive stereo minimum buffer switches to stereo capture with downmixing.
            if (this.channelConfig == AudioFormat.CHANNEL_IN_MONO && !this.deviceModel.contains(this.blockedModel)) {
                this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_IN_STEREO, this.audioFormat);
                if (this.bufferSize > 0) {
                    //Stereo capture is available; samples get downmixed to mono while reading
                    this.downmixToMono = true;
                } else {
                    this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
                }
            } else {
                this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
            }

            // A missing buffer size at 16000 Hz retries at 8000 Hz; any other rate gives up with
            // -103.
            if (this.bufferSize <= 0) {
                if (this.sampleRate == 16000) {
                    this.sampleRate = 8000;
                    this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
                    if (this.bufferSize <= 0) {
                        return -103;
                    }
                } else {
                    return -103;
                }
            }

            // Raises the buffer to at least 4096 bytes.
            if (this.bufferSize < 4096) {
                this.bufferSize = 4096;
            }

            if (this.downmixToMono) {
                //Stereo recording with a doubled buffer, falling back to the configured channels if it fails
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, AudioFormat.CHANNEL_IN_STEREO, this.audioFormat,
                        this.bufferSize * 2);

                // If stereo fails to initialize, the recorder is rebuilt with the configured
                // channels and downmixing is turned off.
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    this.releaseRecorder();
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, this.channelConfig, this.audioFormat,
                            this.bufferSize);
                    this.downmixToMono = false;
                }
            } else {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, this.channelConfig, this.audioFormat,
                        this.bufferSize);
            }

            // A second fallback to 8000 Hz keeps the bufferSize computed for the earlier rate.
            if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                if (this.sampleRate == 16000) {
                    this.releaseRecorder();
                    this.sampleRate = 8000;
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, this.channelConfig, this.audioFormat,
                            this.bufferSize);
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        return -100;
                    }
                } else {
                    return -100;
                }
            }

            if (!this.queryDevice) {
            	// Round the buffer up to a whole number of chunks; samples are collected until a chunk is full
            	int chunkSize = this.sampleRate * 4 / 100;
            	int wholeChunks = this.bufferSize / chunkSize;
                int modulo = this.bufferSize % chunkSize;
                if (modulo != 0) {
                    this.bufferSize = (wholeChunks + 1) * chunkSize;
                    this.padBuffer = new short[this.bufferSize / 2];
                    this.padEnabled = true;
                }
            }

            // readBuffer is sized in samples. Stereo needs twice the mono count, so after
            // downmixing both paths yield bufferSize/2 samples per full read; for example, 4096
            // bytes gives 2048 samples.
            if (this.downmixToMono) {
                this.readBuffer = new short[this.bufferSize];
            } else {
                this.readBuffer = new short[this.bufferSize / 2];
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            error = -104;
        }
        return error;
    }

    /**
     * Posts what 1, or what 7 instead if a stop was already requested, only while the session
     * runs.
     */
    private void notifyReadyForSpeech() {
        if (this.handler != null && this.session != null && this.session.isRunning()) {
        	if (this.session.isStopRequested()) {
        		this.handler.obtainMessage(7).sendToTarget();
        	} else {
                this.handler.obtainMessage(1).sendToTarget();
        	}
        }
    }

    /**
     * Same pattern as notifyReadyForSpeech, with what 2.
     */
    private void notifyBeginningOfSpeech() {
        if (this.handler != null && this.session != null && this.session.isRunning()) {
        	if (this.session.isStopRequested()) {
        		this.handler.obtainMessage(7).sendToTarget();
        	} else {
                this.handler.obtainMessage(2).sendToTarget();
        	}
        }
    }

    /**
     * stop() is called only while recording, and release() runs in finally even if stop throws.
     * The static field is then nulled, so repeated calls do nothing.
     */
    public void releaseRecorder() {
        if (recorder != null) {
            try {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                recorder.release();
            }
            recorder = null;
        }
    }
    
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    /**
     * Drops the device lookups used only during construction.
     */
    public void clearReferences() {
        this.telephonyManager = null;
        this.deviceInfo = null;
    }

    @Override
    public void run() {
        // The class lock means a second instance's run() waits until this one has released the
        // shared recorder.
        synchronized (AudioRecorder.class) {
            this.startResult = this.initRecorder();
            if (this.startResult != 0) {
                // With a handler the failure is reported and the recorder released. Without one,
                // execution falls through to the null-recorder check.
                if (this.handler != null) {
                    this.sendErrorCode(this.startResult);
                    this.releaseRecorder();
                    return;
                }
            }

            if (recorder == null) {
            	if (this.session != null && this.session.isRunning()) {
                    this.sendErrorCode(-106);
            	}
                return;
            }

            try {
                // startRecording failing with IllegalStateException is reported as -101.
                recorder.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                this.sendErrorCode(-101);
                this.releaseRecorder();
                return;
            }

            this.notifyReadyForSpeech();
            this.notifyBeginningOfSpeech();
            short[] chunk = null;
            short[] writeBuffer = null;
            int chunkTotal = 0;
            int totalShortsRead = 0;
            while (true) {
                if (this.session == null) {
                    break;
                }
                if (this.readBuffer == null) {
                    break;
                }
                if (this.session.isStopRequested()) {
                    break;
                }
                if (recorder == null) {
                    break;
                }

                // read returns the number of samples copied. A non-positive count or one larger
                // than the buffer ends the loop with error -105.
                lastReadSize = recorder.read(this.readBuffer, 0, this.readBuffer.length);
                if (this.readBuffer == null || (lastReadSize <= 0) || (lastReadSize > this.readBuffer.length)) {
                    if (recorder != null) {
                        this.sendErrorCode(-105);
                    }
                    break;
                }
                
                //Average interleaved stereo samples down to mono.
                if (this.downmixToMono) {
                    writeBuffer = new short[lastReadSize / 2];
                    for (int i = 0, s = 0; i < lastReadSize; i += 2, s++) {
                        writeBuffer[s] = (short) ((this.readBuffer[i] + this.readBuffer[i + 1]) / 2);
                    }
                } else {
                    writeBuffer = new short[lastReadSize];
                    System.arraycopy(this.readBuffer, 0, writeBuffer, 0, lastReadSize);
                }

                // Counts every read, including those absorbed into padBuffer without a message, so
                // the arg1 values that are sent can skip numbers.
                chunkTotal += 1;
                if (this.handler == null) {
                    break;
                }
                Message msg_data = this.handler.obtainMessage(4);
                msg_data.arg1 = chunkTotal;

                if (!this.padEnabled) {
                    msg_data.obj = writeBuffer;
                    // Counts mono samples, so the duration check compares against samples per
                    // second.
                    totalShortsRead += this.downmixToMono ? lastReadSize / 2 : lastReadSize;
                } else {
                    // Example with padBuffer 2240 and reads of 2048: the first read is stored
                    // (padIndex 2048) and the loop continues with no message. The second read
                    // sends 2048 stored plus 192 new samples and keeps the remaining 1856 as the
                    // new padIndex. On a stop request a partial chunk is flushed instead of
                    // stored.
                    if ((this.padIndex + writeBuffer.length) < this.padBuffer.length) {
                        if (this.session.isStopRequested()) {
                            chunk = new short[this.padIndex + writeBuffer.length];
                            System.arraycopy(this.padBuffer, 0, chunk, 0, this.padIndex);
                            System.arraycopy(writeBuffer, 0, chunk, this.padIndex, writeBuffer.length);
                            this.padIndex = 0;
                            msg_data.obj = chunk;
                            totalShortsRead += chunk.length;
                        } else {
                            System.arraycopy(writeBuffer, 0, this.padBuffer, this.padIndex, writeBuffer.length);
                            this.padIndex += writeBuffer.length;
                            continue;
                        }
                    } else {
                        int remaining = this.padBuffer.length - this.padIndex;
                        chunk = new short[this.padBuffer.length];
                        System.arraycopy(this.padBuffer, 0, chunk, 0, this.padIndex);
                        System.arraycopy(writeBuffer, 0, chunk, this.padIndex, remaining);
                        int spillOver = this.padIndex + writeBuffer.length - this.padBuffer.length;
                        System.arraycopy(writeBuffer, remaining, this.padBuffer, 0, spillOver);
                        this.padIndex = spillOver;
                        msg_data.obj = chunk;
                        totalShortsRead += chunk.length;
                    }
                }
                    
                //Check if time limit has been hit and notify the session that it needs to stop recording.
                if (this.session == null) {
                    break;
                }
                // Example: 30 s at 16000 Hz stops after 480000 samples. finishRecording is called
                // and arg1 is negated so the receiver sees this chunk as the last one.
                if (totalShortsRead >= (this.maxDurationSec * this.sampleRate) && this.session.isRunning()) {
                    this.session.finishRecording();
                    msg_data.arg1 = -msg_data.arg1;
                    msg_data.sendToTarget();
                    break;
                } else if (this.session.isStopRequested() && this.session.isRunning()) {
                    // A stop request also marks the final chunk with a negative arg1, guarding
                    // against an arg1 that is already non-positive.
                    msg_data.arg1 = (msg_data.arg1 > 0) ? -msg_data.arg1 : msg_data.arg1;
                    msg_data.sendToTarget();
                    break;
                } else if (this.session.isRunning()) {
                    msg_data.sendToTarget();
                }
            }
            // Clearing session and handler leaves this instance unable to post messages after the
            // loop.
            this.releaseRecorder();
            this.session = null;
            this.handler = null;
        }
    }
}
