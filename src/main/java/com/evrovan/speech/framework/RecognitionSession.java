/*
 * Runs one speech-recognition session on its own Looper thread. run() creates the main Handler,
 * hands it to the recorder, the sender task and CoreControl, and posts message 0, which starts
 * both worker threads and an opening upload. short[] audio buffers arrive as message 4: they are
 * reported to the listener, forwarded to the sender thread, and Speex-encoded into a static shared
 * stream and an optional .spx file. Encoded byte chunks arrive as message 5 and are cut into
 * numbered packets, which are queued on an 8-thread executor as upload or report tasks. Results,
 * errors and quit requests end in message 8, which releases resources and quits the Looper. The
 * network-type, frame-size and buffer setters must run before audio flows, because the packet
 * loops read frameSize, maxFrames and frameBuffer.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.audio.AudioRecorder;
import com.evrovan.speech.audio.AudioSenderTask;
import com.evrovan.speech.audio.DeviceInfo;
import com.evrovan.speech.audio.VoiceReportTask;
import com.evrovan.speech.audio.VoiceUploadTask;
import com.evrovan.speech.utils.AudioFrameBuffer;
import com.evrovan.speech.utils.AudioUtil;
import com.evrovan.speech.utils.ClientInfo;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.FileOperator;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.ParamUtil;
import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;
import com.sohu.inputmethod.voice.encrypt.EncryptIMEInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 录音会话管理类
 */
public class RecognitionSession implements Runnable {

    /**
     * Read once in the constructor from ParamUtil; encryptCookie formats and encrypts it.
     */
    private String networkIdentity;
    private ConnectivityManager connectivityManager;
    private DeviceInfo networkHelper;
    private Handler mainHandler;
    private TelephonyManager telephonyManager;
    private String appKey;
    private String modelId;
    private String timestamp;

    /**
     * Static, so every session shares one stream of Speex output. getCompressedStream creates it
     * lazily, startRecording clears it, and finishRecording copies its bytes out for the
     * end-of-speech callback.
     */
    private static ByteArrayOutputStream compressedStream;
    private String deviceId;
    private String encodedParams;
    private String vadTypeStr;
    private String gainStr;
    /**
     * Set in run() and cleared by cancel or stopCapture; result messages (6) are dropped while it
     * is false.
     */
    private boolean resultsAccepted = false;
    /**
     * True while the Looper runs; dispatchMessage ignores every message once message 8 clears it.
     */
    private boolean sessionActive = false;
    /**
     * Set by requestStop, stopCapture or finishRecording. Once it is set, finishRecording skips
     * its end-of-speech callbacks and encodeFrame closes the audio file after its next write.
     */
    private boolean stopRequested = false;
    /**
     * Once true, message 4 buffers are no longer handled.
     */
    private boolean audioEnded = false;
    /**
     * Set when the last packet has been queued; from then on both chunking methods and message 5
     * ignore further data.
     */
    private boolean inputClosed = false;

    private EncryptIMEInterface encryptor = null;
    /**
     * Output area for encryptCookie; only the first resultLength bytes reported by the encryptor
     * are kept.
     */
    private byte[] encryptBuffer = new byte[1025];
    private String encryptedResult;
    /**
     * Packet cap for the chunking methods. The constructor sets it from audioLength, and
     * adjustFramesForWifi may raise it.
     */
    private int maxFrames = 30;
    /**
     * Bytes per packet. 3000 selects uploadAudioChunksFixed; adjustFrameSizeForWifi lowers it to
     * 1500, which selects uploadAudioChunks.
     */
    private int frameSize = 3000;
    /**
     * 3000-byte area where uploadAudioChunks joins its first two 1500-byte packets into one
     * upload.
     */
    private byte[] outputBuffer;
    /**
     * Number of packets cut so far in this session; the sequence number sent with each upload is
     * derived from it.
     */
    private int packetCount;
    /**
     * Bytes left over in frameBuffer from earlier chunks; between calls it is always below
     * frameSize.
     */
    private int pendingBytes;
    private int serverPort;
    private AudioFrameBuffer[] buffers;
    SpeexIMEInterface speexEncoder = null;
    private boolean punctuationEnabled;
    /**
     * 窄带
     */
    private boolean narrowBand = false;
    byte[] speexState = new byte[64];
    private int sourceType;
    private int bitrate = 0;
    private long speexHandle = 0;
    private int quality = 0;
    private int subType = 0;
    private int engineType = 0;
    private boolean isOnline = false;
    private int networkState = 0;
    private String packageName = "";
    private int audioSource;
    /**
     * WIFI环境下添加缓存机制
     */
    private boolean wifiBuffering = false;
    /**
     * Sequence value of the last VoiceReportTask. A negative value marks the report stream as
     * finished, which stops further reports and the 200 ms wait in finishRecording.
     */
    private int wifiPacketIndex = 0;
    private String networkType;
    /**
     * Carries a partial packet from one chunk call to the next; allocateFrameBuffer sizes it to
     * frameSize.
     */
    private byte[] frameBuffer;
    private ExecutorService executor = null;
    private CoreControl coreControl = null;
    private boolean cancelled = false;
    private AudioRecorder audioCapture;
    private Context context;
    private int finalResponseCode = 0;
    private boolean vadEnabled = false;
    /**
     * Holds maxRecordSeconds; adjustFramesForWifi derives maxFrames from it.
     */
    private int baseMaxFrames = 30;
    private int vadTimeout = 0;
    private int finalSequenceNo = 0;
    private int channelCount = 1;
    private int nextResultSequence = 1;
    /**
     * Highest sequence number accepted by updateLatestSequenceNo; uploadRetry sends its empty
     * packet after it.
     */
    private int latestSequenceNo = 0;
    private boolean retryOnTimeout = false;
    /**
     * Passed to the recorder and used as the starting maxFrames; it is one larger when uploads are
     * disabled.
     */
    private int frameCountLimit = 0;
    private boolean uploadEnabled = true;
    private AudioSenderTask audioSender;
    private String audioDir = "";
    private Handler senderHandler = null;
    private boolean keepAudioFile = false;
    private String audioFilePath = null;
    private boolean saveAudio = false;
    private FileOutputStream audioFileStream = null;

    /**
     * 语音服务主进程构造方法
     */
    public RecognitionSession(CoreControl coreControl, int modelId, int vadType, int gain, int engineType, int subType, int quality, int bitrate, int onlineType,
                              int audioSource, String appKey, Context context,
                              TelephonyManager telephonyManager, ConnectivityManager connectivityManager, boolean punctuationEnabled, boolean isEncryption,
                              String audioDir, int maxRecordSeconds, boolean saveAudio, boolean uploadEnabled, int audioLength) {

        this.coreControl = coreControl;
        // onlineType 0 means online; buildEncodedParams packs the inverse of this flag into bit 6.
        this.isOnline = onlineType == 0;
        this.audioSource = audioSource;
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.connectivityManager = connectivityManager;
        this.audioDir = audioDir;
        packageName = context.getPackageName();
        this.baseMaxFrames = maxRecordSeconds;
        this.maxFrames = maxRecordSeconds;
        this.saveAudio = saveAudio;
        this.uploadEnabled = uploadEnabled;
        // With uploads off the limit is one more than audioLength, so 30 gives 31.
        if (uploadEnabled) {
            frameCountLimit = audioLength;
        } else {
            frameCountLimit = audioLength + 1;
        }
        // This replaces the maxRecordSeconds value written just above, so maxFrames starts from
        // frameCountLimit and only baseMaxFrames keeps maxRecordSeconds.
        this.maxFrames = frameCountLimit;

        //获取网络状态信息，主要是网络类型
        networkHelper = new DeviceInfo(this.telephonyManager, this.connectivityManager, this.context);
        // Needs networkHelper and uploadEnabled, both set above. Buffering is turned on only when
        // uploads are off and the connected network's type name is wifi.
        checkWifiBuffering();
        this.punctuationEnabled = punctuationEnabled;

        //获取服务端口号
        if (isEncryption) {
            //服务端口号
            this.serverPort = 6070;
        } else {
            // In this class the port is read only by the VoiceReportTask calls and getServerPort.
            this.serverPort = 6020;
        }

        deviceId = ClientInfo.getDeviceId(context);
        networkState = networkHelper.getNetworkState();
        // Runs before setSourceType can be called, so sourceType is still 0 here and the real
        // sample rate is set to 8000.
        initWorkers();
        this.engineType = engineType;
        this.subType = subType;
        this.quality = quality;
        this.bitrate = bitrate;

        // sourceType is still 0 at this point, so bit 5 of encodedParams is 0.
        buildEncodedParams(engineType, subType, quality, bitrate, isOnline, sourceType);
        this.modelId = Integer.toString(modelId, 10);
        this.appKey = appKey;
        // 记录时戳
        timestamp = String.valueOf(System.currentTimeMillis());

        this.vadTypeStr = Integer.toString(vadType, 10);
        this.gainStr = Integer.toString(gain, 10);

        // Packet state starts empty: nothing pending and no packets cut yet.
        pendingBytes = 0;
        outputBuffer = new byte[3000];
        Arrays.fill(outputBuffer, (byte) 0);
        packetCount = 0;

        sessionActive = false;
        finalResponseCode = 0;
        // 加密
        networkIdentity = ParamUtil.getNetworkIdentity(this.context, telephonyManager, connectivityManager);
        encryptor = EncryptIMEInterface.getInterface();

        // Because sourceType is still 0 in the constructor, narrowBand ends up true here.
        if (sourceType == 0) {
            narrowBand = true;
        }
        speexEncoder = new SpeexIMEInterface();
        // Opens the encoder with speexState as its state area; releaseResources closes it with the
        // same array.
        speexHandle = speexEncoder.open(4, 0, 4, 1, speexState);
    }

    /**
     * Builds the path <audioDir>/<deviceId>_<timestamp>.spx, creates the directory and opens a
     * stream over the file, which truncates any existing content. Returns -1 when an input is
     * empty or opening fails, leaving audioFileStream null.
     */
    private int createAudioFile() {

        //判断文件夹路径
        if (deviceId == null || deviceId.length() == 0 || timestamp == null || timestamp.length() == 0 || audioDir == null || audioDir.length() == 0) {
            return -1;
        }

        audioFilePath = audioDir + "/" + deviceId + "_" + timestamp + ".spx";

        // 日志，创建目录
        LogUtil.log("MainProcess # createAudioStoragePath():" + audioDir);
        FileOperator.createDirectory(audioDir, true, false);

        File audioFile = new File(audioFilePath);
        //创建文件
        try {
            if (!audioFile.exists()) {
                audioFile.createNewFile();
            }
            audioFileStream = new FileOutputStream(audioFile);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        if (audioFileStream == null)
            return -1;
        return 0;
    }

    /**
     * 判断是否开启WIFI下的缓存上传
     */
    private void checkWifiBuffering() {
        if (!uploadEnabled) {
            if (DeviceInfo.isNetworkConnected(connectivityManager)
                    && networkHelper.getNetworkTypeName().equals("wifi")) {
                wifiBuffering = true;
            }
        }
    }


    /**
     * 重试上传
     */
    private void uploadRetry() {
        // Runs only with a positive number. It sends 60 zero bytes as sequence -(latestSequenceNo + 1),
        // e.g. -4 after sequence 3, on a new thread rather than the executor.
        if (latestSequenceNo > 0) {
            byte[] emptyBuffer = new byte[60];
            Arrays.fill(emptyBuffer, (byte) 0);
            if (uploadEnabled) {
                new Thread(
                        new VoiceUploadTask(deviceId, encodedParams, modelId,
                                appKey, timestamp, -(latestSequenceNo + 1), 60,
                                vadTypeStr, gainStr, emptyBuffer, true, this, 0))
                        .start();
            }
        }
    }

    /**
     * 初始化工作线程
     */
    private void initWorkers() {
        // Creates the recorder and sender runnables but starts no thread; startWorkerThreads does
        // that. The new 8-thread pool receives every packet upload and report.
        audioCapture = new AudioRecorder(audioSource, telephonyManager, this.isOnline, this, connectivityManager, context, uploadEnabled, frameCountLimit);
        if (sourceType == 0) {
            coreControl.setRealSampleRate(8000);
        }
        audioSender = new AudioSenderTask(sourceType, this, uploadEnabled);
        executor = Executors.newFixedThreadPool(8);
    }

    /**
     * 释放资源 局部用完此会话后，释放资源
     */
    private void releaseResources() {
        // requestStop sets stopRequested, which makes encodeFrame close the file and
        // finishRecording skip its callbacks.
        if (audioCapture != null) {
            // 中止录音
            requestStop();
            audioCapture.clearReferences();
            audioCapture = null;
        }

        // stopCapture must run while audioSender is still set, because it reads
        // audioSender.isActive().
        if (audioSender != null) {
            // 停止发送
            stopCapture();
            audioSender = null;
        }

        // Without WiFi buffering, queued uploads are interrupted at once. With it, a helper thread
        // lets queued tasks run for up to one second before dropping the executor, so release
        // itself does not wait.
        if (executor != null) {
            if (!wifiBuffering) {
                executor.shutdownNow();
                executor = null;
            } else {
                Thread wifiThread = new Thread() {
                    @Override
                    public void run() {
                        executor.shutdown();
                        try {
                            executor.awaitTermination(1, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        executor = null;
                    }

                };
                wifiThread.start();
            }
        }

        if (audioFileStream != null) {
            try {
                audioFileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            audioFileStream = null;
        }

        if (encryptor != null) {
            encryptor.destroy();
        }

        if (coreControl.getRecognizingListener() != null) {
            coreControl.setRecognizingListener(null);
        }

        // The only caller is message 8, which also clears sessionActive, so no later message
        // reaches here with the encoder already closed.
        speexEncoder.close(speexState);
        speexState = null;
        speexHandle = 0;
        speexEncoder = null;
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        // Workers are rebuilt only after a release; on the first run the constructor has already
        // created them.
        if (audioCapture == null || audioSender == null || executor == null) {
            initWorkers();
        }
        startWorkerThreads();
        // Clearing the shared stream discards encoded audio left by any earlier session.
        getCompressedStream().reset();
        LogUtil.log("MainProcess # startListening(), reset compressedByteArrayOutputStream:"
                + getCompressedStream().size());
    }

    /**
     * Marks input as finished on every flag at once and withdraws result acceptance, so later
     * buffers, chunks and result messages are all ignored.
     */
    private void stopCapture() {
        stopRequested = true;
        inputClosed = true;
        audioEnded = true;
        resultsAccepted = false;
        // Only while the sender is active, queued audio messages (0) to the sender thread are
        // dropped and message 1 is posted instead.
        if (senderHandler != null && audioSender.isActive()) {
            senderHandler.removeMessages(0);
            if (!senderHandler.hasMessages(0)) {
                senderHandler.obtainMessage(1).sendToTarget();
            }
        }
    }

    /**
     * 开启工作线程
     */
    private void startWorkerThreads() {
        // Each worker gets its own plain thread; neither runs on the executor.
        new Thread(audioCapture).start();
        new Thread(audioSender).start();
    }

    /**
     * Reached through message 0 posted in run(). When uploads are on, a zero-length upload with
     * sequence 0 and no data opens the session on its own thread, outside the executor.
     */
    private void beginSession() {
        startRecording();
        if (uploadEnabled) {
            new Thread(
                    new VoiceUploadTask(deviceId, encodedParams, modelId,
                            appKey, timestamp, 0, 0, vadTypeStr, gainStr,
                            null, true, this, 0)).start();
        }
    }

    /**
     * 处理录音准备
     */
    private void handleReadyForSpeech() {
        // Focus is taken here and given back in finishRecording.
        AudioUtil.requestAudioFocus();
        if (coreControl.getRecognizingListener() != null) {
            coreControl.getRecognizingListener().onReadyForSpeech(null);
        }
        // If the file cannot be created, audioFilePath is cleared so onEndOfSpeech receives null
        // instead of a path.
        if (saveAudio) {
            if (createAudioFile() < 0) {
                audioFilePath = null;
            }
        }
    }

    private void handleBeginningOfSpeech() {

        if (coreControl.getRecognizingListener() != null) {
            coreControl.getRecognizingListener().onBeginningOfSpeech();
        }
    }

    /**
     * Removing queued result messages and clearing resultsAccepted stop a late result from
     * reaching the listener before message 8 releases the session.
     */
    private void handleCancel() {
        resultsAccepted = false;
        mainHandler.removeMessages(6);
        mainHandler.obtainMessage(8).sendToTarget();
    }

    /**
     * Asks the encoder for the output size, encodes into a new array, and appends the encoded
     * bytes to the shared stream and, when saveAudio is on, to the file. Returns -1 on empty
     * input, a non-positive size or length, or a write error. With no encoder, both sizes stay 0,
     * nothing is written and 0 is returned.
     */
    private int encodeFrame(short[] audioBuffer) {
        if (audioBuffer == null || audioBuffer.length == 0)
            return -1;
        int destCount = 0;
        if (speexEncoder != null) {
            destCount = speexEncoder.getDestSize(narrowBand, audioBuffer.length, speexState);
            if (destCount <= 0)
                return -1;
        }

        byte[] encodedData = new byte[destCount];

        int encodedLength = 0;

        if (speexEncoder != null) {
            encodedLength = speexEncoder.encodeToRaw(audioBuffer, encodedData, narrowBand, speexState);
            if (encodedLength <= 0)
                return -1;
        }

        try {
            // compressedStream is static and shared by every session. startRecording resets it at
            // the start of each session.
            if (compressedStream != null) {
                compressedStream.write(encodedData, 0, encodedLength);
            }

            //需要时保存音频文件
            if (saveAudio) {
                //写入的是编码后的
                if (audioFileStream != null) {
                    audioFileStream.write(encodedData, 0, encodedLength);
                }

                // The first buffer encoded after a stop request closes the file, so nothing later
                // is written to it.
                if (stopRequested && audioFileStream != null) {
                    audioFileStream.flush();
                    audioFileStream.close();
                    audioFileStream = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Used when frameSize is not 3000, that is 1500 after adjustFrameSizeForWifi. Incoming bytes
     * are joined with the pending remainder and cut into frameSize packets. The first two packets
     * are stored side by side in outputBuffer and sent together as sequence 1; later packets go
     * alone as packetCount - 1. For example, packets 1 and 2 go as one 3000-byte upload numbered
     * 1, packet 3 as 2 and packet 4 as 3. A negative finalFlag marks the last chunk.
     */
    private synchronized void uploadAudioChunks(int finalFlag, byte[] data) {
        if (inputClosed)
            return;
        int inputOffset = 0;
        while (true) {
            // Cutting stops when pending plus unread input can no longer fill a packet.
            if (pendingBytes + data.length - inputOffset < frameSize) {
                break;
            }
            // 忽略多余的数据
            packetCount++;
            // Past the cap the packet is not counted, and the rest of this chunk, tail included,
            // is dropped.
            if (packetCount > maxFrames) {
                packetCount--;
                return;
            }
            // Reaching the cap turns the flag final, so this packet closes the stream if it uses
            // up the data exactly.
            if (packetCount == maxFrames && finalFlag > 0) {
                finalFlag = 0 - finalFlag;
            }
            // 最后一包且数据恰好用完时结束输入
            boolean endOfStream = finalFlag < 0
                    && pendingBytes + data.length - inputOffset == frameSize;
            // For example, with frameSize 1500, 1000 pending bytes, 500 unread bytes and a final
            // flag, exactly one packet is formed and it is sent as the last one.
            if (endOfStream)
                inputClosed = true;
            boolean finalData = false;
            int bytesToSend = 0;
            // From the third packet on, each packet is copied into its own new array instead of
            // outputBuffer.
            if ((packetCount) > 2) {
                byte[] sendData = new byte[frameSize];
                System.arraycopy(frameBuffer, 0, sendData, 0, pendingBytes);
                System.arraycopy(data, inputOffset, sendData,
                        pendingBytes, frameSize - pendingBytes);
                if (uploadEnabled) {
                    executor.execute(new VoiceUploadTask(deviceId,
                            encodedParams, modelId, appKey, timestamp,
                            endOfStream ? -(packetCount - 1)
                                    : packetCount - 1, frameSize, vadTypeStr, gainStr,
                            sendData, false, this, 0));
                }
                // The closing packet is queued a second time with last argument 1; both chunking
                // methods send this pair for every final packet.
                if (endOfStream && uploadEnabled) {
                    executor.execute(new VoiceUploadTask(deviceId,
                            encodedParams, modelId, appKey, timestamp,
                            endOfStream ? -(packetCount - 1)
                                    : packetCount - 1, frameSize, vadTypeStr, gainStr,
                            sendData, false, this, 1));
                }
            } else {
                // The merged upload goes out when the second packet completes, or earlier if the
                // first packet already ends the stream. With 1500-byte packets, bytesToSend is
                // 1500 for a lone closing first packet and 3000 for two packets.
                if (endOfStream || packetCount == 2) {
                    finalData = true;
                    bytesToSend = packetCount * frameSize;
                }
                // Both copies write into slot packetCount - 1 of outputBuffer, which has room for
                // two slots only when frameSize is at most 1500.
                System.arraycopy(frameBuffer, 0, outputBuffer,
                        (packetCount - 1) * frameSize, pendingBytes);
                System.arraycopy(data, inputOffset, outputBuffer,
                        (packetCount - 1) * frameSize + pendingBytes,
                        frameSize - pendingBytes);
                if (finalData) {
                    if (uploadEnabled) {
                        executor.execute(new VoiceUploadTask(deviceId, encodedParams,
                                modelId, appKey, timestamp,
                                endOfStream ? -1 : 1, bytesToSend, vadTypeStr, gainStr,
                                outputBuffer, false, this, 0));
                    }
                    if (endOfStream && uploadEnabled) {
                        executor.execute(new VoiceUploadTask(deviceId, encodedParams,
                                modelId, appKey, timestamp,
                                endOfStream ? -1 : 1, bytesToSend, vadTypeStr, gainStr,
                                outputBuffer, false, this, 1));
                    }
                }
            }
            // Only frameSize - pendingBytes input bytes went into this packet, because the pending
            // part filled the start.
            inputOffset += frameSize - pendingBytes;
            pendingBytes = 0;
        }
        // Whatever cannot fill a packet is appended to frameBuffer for the next call.
        System.arraycopy(data, inputOffset, frameBuffer, pendingBytes,
                data.length - inputOffset);
        pendingBytes += data.length - inputOffset;
        // A final chunk that leaves a partial packet sends it as the last one and closes input.
        if (pendingBytes != 0 && finalFlag < 0) {
            byte[] lastPacket = null;
            inputClosed = true;
            int frameNumber = 1;
            int byteCount = 0;
            if (pendingBytes > frameSize) {
                pendingBytes = frameSize;
            }
            // The partial packet counts as a new packet unless the cap has already been passed.
            if (packetCount <= maxFrames)
                packetCount++;
            // After the first two packets, the tail goes alone as -(packetCount - 1). Otherwise it
            // is added to outputBuffer and the whole buffer goes as -1. For example, one full but
            // unsent 1500-byte packet plus 400 tail bytes gives packetCount 2 and byteCount 400 +
            // 1500 = 1900.
            if (packetCount > 2) {
                lastPacket = new byte[pendingBytes];
                System.arraycopy(frameBuffer, 0, lastPacket, 0, pendingBytes);
                frameNumber = packetCount - 1;
                byteCount = pendingBytes;
            } else {
                System.arraycopy(frameBuffer, 0, outputBuffer,
                        (packetCount - 1) * frameSize, pendingBytes);
                lastPacket = outputBuffer;
                frameNumber = 1;
                byteCount = pendingBytes
                        + (packetCount - 1) * frameSize;
            }
            if (uploadEnabled) {
                executor.execute(new VoiceUploadTask(deviceId, encodedParams,
                        modelId, appKey, timestamp, -frameNumber,
                        byteCount, vadTypeStr, gainStr, lastPacket, false,
                        this, 0));
                executor.execute(new VoiceUploadTask(deviceId, encodedParams,
                        modelId, appKey, timestamp, -frameNumber,
                        byteCount, vadTypeStr, gainStr, lastPacket, false,
                        this, 1));
            }
            pendingBytes = 0;
        }
    }

    /**
     * 处理采集到的音频缓存
     */
    private void handleAudioBuffer(int finalFlag, short[] audioBuffer) {

        // This buffer is still handled, but dispatchMessage skips the ones after it.
        if (stopRequested) {
            audioEnded = true;
        }

        // 客户回调
        if (coreControl.getRecognizingListener() != null) {
            coreControl.getRecognizingListener().onBufferReceived(audioBuffer);
            coreControl.getRecognizingListener().onRmsChanged(computeRms(audioBuffer));
        }

        // 编码
        if (senderHandler != null && audioSender.isActive()) {
            Message audioMsg = senderHandler.obtainMessage(0);
            // After a stop request a positive flag is passed on negated, so 1 becomes -1, the same
            // sign the chunking methods read as final.
            audioMsg.arg1 = (finalFlag > 0 && stopRequested) ? -finalFlag : finalFlag;
            audioMsg.obj = audioBuffer;
            audioMsg.sendToTarget();
        }

        //编码音频流
        int ret = encodeFrame(audioBuffer);
        // An encode failure clears the path, so onEndOfSpeech later receives null instead of the
        // file path.
        if (ret < 0) {
            audioFilePath = null;
        }
    }

    /**
     * 处理接入主线程的各种消息事件
     */
    private void dispatchMessage(Message inputMessage) {
        if (!sessionActive) {
            return;
        }
        switch (inputMessage.what) {
            case 0:
                beginSession();
                break;
            case 1:
                handleReadyForSpeech();
                break;
            case 2:
                handleBeginningOfSpeech();
                break;
            case 3:
                // 结束录音
                handleCancel();
                break;
            case 4:
                // Buffers stop being handled once stopCapture sets audioEnded or the last packet
                // closes input. handleAudioBuffer sets audioEnded itself after a stop request,
                // so the buffer that first sees the stop is still encoded and later ones are
                // skipped.
                if (!audioEnded && !inputClosed
                        && inputMessage.obj != null) {
                    handleAudioBuffer(inputMessage.arg1, (short[]) inputMessage.obj);
                }
                break;
            case 5:
                if (!inputClosed) {
                    byte[] bytedata = (byte[]) inputMessage.obj;
                    if (bytedata == null) {
                        break;
                    }

                    // The packet scheme follows frameSize: 3000 uses the fixed scheme, and any
                    // other size uses the scheme that merges the first two packets.
                    if (frameSize == 3000)
                        uploadAudioChunksFixed(inputMessage.arg1, bytedata);
                    else
                        uploadAudioChunks(inputMessage.arg1, bytedata);
                }
                break;
            case 6:
                // Results are ignored after a cancel (message 3) or stopCapture, since both
                // clear resultsAccepted.
                if (!resultsAccepted) {
                    break;
                }
                handleResults((List<List<String>>) inputMessage.obj);
                break;
            case 7:
                handleError(inputMessage.arg1);
                break;
            // Quitting the Looper lets run() return, so the session thread ends after its
            // resources are released.
            case 8:
                sessionActive = false;
                releaseResources();
                Looper.myLooper().quit();
                break;
            case 9:
                handlePartResults((List<List<String>>) inputMessage.obj);
                break;
            case 10:
                handleQuitQuietly(inputMessage.arg1);
                break;

            default:
                break;
        }
    }

    /**
     * 识别结果
     */
    private void handleResults(List<List<String>> results) {
        // Final results end the session: message 8 is posted after the callback.
        if (coreControl.getRecognizingListener() != null) {
            coreControl.getRecognizingListener().onResults(results);
        }
        mainHandler.obtainMessage(8).sendToTarget();
    }

    /**
     * 计算音量值
     */
    private float computeRms(short[] audioBuffer) {
        // Each sample's magnitude is clipped to 20000, scored quadratically below 200 and
        // logarithmically above it, and the mean score is scaled. The branches meet at 200:
        // 0.000025 × 200² = 1.0, and ln(200 × 1.1123 − 219.7438) = ln(2.716) ≈ 1.0. At the clip
        // level ln(22026) ≈ 10, so scale ≈ 2; a buffer of full-scale samples gives about 20, and
        // silence gives 0.
        double peak = 20000;
        double scale = 20 / Math.log(peak * 1.1123 + LOG_OFFSET);
        double sum = 0;
        for (short t : audioBuffer) {
            double value = Math.abs(t);
            if (value > peak) {
                value = peak;
            }
            if (value < 200) {
                sum += 0.000025 * value * value;
            } else {
                sum += Math.log(value * 1.1123 + LOG_OFFSET);
            }
        }
        return (float) (sum / audioBuffer.length * scale);
    }

    /**
     * With this offset the log branch gives about 1.0 at 200, matching the quadratic branch there.
     */
    private static final double LOG_OFFSET = -219.7438;
    /**
     * Used while frameSize is 3000. Cuts the pending remainder plus the new chunk into 3000-byte
     * packets numbered 1, 2, 3 and so on, at most maxFrames - 1 of them; the packet or tail that
     * ends the stream goes with a negative number. With uploads on, each packet becomes a
     * VoiceUploadTask; with uploads off and WiFi buffering on, packets go to VoiceReportTask
     * instead. For example, 1000 pending bytes and a 5000-byte chunk yield packet 1 (1000 + 2000
     * bytes) and packet 2 (the next 3000), leaving nothing pending.
     */
    private synchronized void uploadAudioChunksFixed(int finalFlag, byte[] data) {
        if (inputClosed)
            return;
        int inputOffset = 0;
        while (true) {
            if (pendingBytes + data.length - inputOffset < frameSize) {
                break;
            }
            // 忽略多余的数据
            packetCount++;
            // Here the cap is one below maxFrames. Past it the packet is not counted, and the rest
            // of the chunk, tail included, is dropped.
            if (packetCount > maxFrames - 1) {
                packetCount--;
                return;
            }
            if (packetCount == maxFrames - 1 && finalFlag > 0) {
                finalFlag = 0 - finalFlag;
            }
            // 最后一包且数据恰好用完时结束输入
            boolean endOfStream = finalFlag < 0 && pendingBytes + data.length - inputOffset == frameSize;
            if (endOfStream)
                inputClosed = true;
            // Every packet gets a new array, so bytes handed to a queued task are not overwritten
            // by later packets.
            byte[] sendData = new byte[frameSize];
            System.arraycopy(frameBuffer, 0, sendData, 0, pendingBytes);
            System.arraycopy(data, inputOffset, sendData, pendingBytes, frameSize - pendingBytes);
            if (uploadEnabled) {
                executor.execute(new VoiceUploadTask(deviceId, encodedParams,
                        modelId, appKey, timestamp,
                        endOfStream ? -packetCount : packetCount, frameSize,
                        vadTypeStr, gainStr, sendData, false, this,
                        0));
            } else if (wifiBuffering
                    && wifiPacketIndex >= 0 && wifiPacketIndex < 30) {
                // Reports are sent while the index is 0 to 29. The counter is stepped, then
                // replaced by packetCount, except that reaching 30 gives -30 and a closing packet
                // gives -packetCount. Any negative value stops later reports, so the 30th report
                // is sent as -30 and is the last.
                wifiPacketIndex += 1;
                wifiPacketIndex = endOfStream ? -packetCount
                        : (wifiPacketIndex == 30) ? -30
                        : packetCount;
                executor
                        .execute(new VoiceReportTask(deviceId, timestamp,
                                wifiPacketIndex, frameSize, sendData, serverPort));
            }

            if (endOfStream && uploadEnabled) {
                executor.execute(new VoiceUploadTask(deviceId, encodedParams,
                        modelId, appKey, timestamp,
                        endOfStream ? -packetCount : packetCount, frameSize,
                        vadTypeStr, gainStr, sendData, false, this, 1));
            }

            inputOffset += frameSize - pendingBytes;
            pendingBytes = 0;
        }
        System.arraycopy(data, inputOffset, frameBuffer, pendingBytes, data.length - inputOffset);
        pendingBytes += data.length - inputOffset;
        // A final chunk with bytes left over sends them as one short packet numbered -(packetCount
        // + 1), for example -3 after two full packets, and closes input.
        if (pendingBytes != 0 && finalFlag < 0) {
            inputClosed = true;
            if (pendingBytes > frameSize) {
                pendingBytes = frameSize;
            }
            byte[] lastPacket = new byte[pendingBytes];
            System.arraycopy(frameBuffer, 0, lastPacket, 0, pendingBytes);
            if (packetCount <= maxFrames - 1)
                packetCount++;
            if (uploadEnabled) {
                executor.execute(new VoiceUploadTask(deviceId, encodedParams, modelId, appKey,
                        timestamp, -packetCount, pendingBytes, vadTypeStr,
                        gainStr, lastPacket, false, this, 0));
                executor.execute(new VoiceUploadTask(deviceId, encodedParams, modelId, appKey,
                        timestamp, -packetCount, pendingBytes, vadTypeStr,
                        gainStr, lastPacket, false, this, 1));
            } else if (wifiBuffering
                    && wifiPacketIndex >= 0 && wifiPacketIndex < 30) {
                // The tail report always ends the report stream with a negative index.
                wifiPacketIndex = -packetCount;
                executor.execute(new VoiceReportTask(deviceId, timestamp,
                        wifiPacketIndex, pendingBytes, lastPacket, serverPort));
            }
            pendingBytes = 0;
        }
    }


    /**
     * 处理部分识别的结果
     */
    private void handlePartResults(List<List<String>> results) {
        // Partial results only reach the listener; the session keeps running.
        if (coreControl.getRecognizingListener() != null) {
            coreControl.getRecognizingListener().onPartResults(results);
        }
    }

    /**
     * 处理错误
     */
    private void handleError(int error) {
        // With retry enabled, error code 6 triggers uploadRetry and leaves the session running.
        // Any other error, or 6 without retry, ends speech if it is not yet stopped, reports the
        // code and posts message 8.
        if (retryOnTimeout && error == 6) {
            uploadRetry();
            return;
        }
        if (!stopRequested) {
            finishRecording();
        }

        if (coreControl.getRecognizingListener() != null) {
            coreControl.getRecognizingListener().onError(error);
        }
        mainHandler.obtainMessage(8).sendToTarget();
    }

    private void handleQuitQuietly(int error) {
        // Ends the session like an error does, but through onQuitQuietly and without calling
        // finishRecording first.
        if (coreControl.getRecognizingListener() != null) {
            coreControl.getRecognizingListener().onQuitQuietly(error);
        }
        mainHandler.obtainMessage(8).sendToTarget();
    }

    public int getNetworkState() {
        return networkState;
    }

    public ByteArrayOutputStream getCompressedStream() {
        // Creation is checked twice around the class lock, so sessions on different threads end up
        // with one shared stream.
        if (compressedStream == null) {
            synchronized (RecognitionSession.class) {
                if (compressedStream == null) {
                    compressedStream = new ByteArrayOutputStream();
                }
            }
        }
        return compressedStream;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setFinalResponseCode(int finalResponseCode) {
        this.finalResponseCode = finalResponseCode;
    }

    /**
     * 编码一些参数
     */
    public void buildEncodedParams(int engineType, int subType, int quality, int bitrate, boolean isOnline, int sourceType) {
        // Packs the settings into one decimal number: engineType from bit 14, subType from bit 9,
        // the offline flag at bit 6, sourceType at bit 5, quality from bit 3 and bitrate in the
        // low bits. For example, engineType 1, subType 0, online, sourceType 0, quality 2 and
        // bitrate 1 give 16384 + 16 + 1 = 16401.
        int encodedInt = (engineType << 14) | (subType << 9)
                | ((isOnline ? 0 : 1) << 6) | (sourceType << 5)
                | (quality << 3) | bitrate;
        encodedParams = Integer.toString(encodedInt, 10);
    }

    public void setSenderHandler(Handler senderHandler) {
        // Until this is set, handleAudioBuffer forwards nothing to the sender and stopCapture
        // posts nothing.
        this.senderHandler = senderHandler;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    /**
     * 设置是否启用 vad
     */
    public void setVadEnabled(boolean isVad) {
        this.vadEnabled = isVad;
    }

    public int getBaseMaxFrames() {
        return baseMaxFrames;
    }

    /**
     * 设置vad超时时间
     */
    public void setVadTimeout(int vadType) {

        // Maps type 0 to 8000, types 2 and 3 to 9000, and every other value, 1 included, to 10000.
        switch (vadType) {
            case 0:
                vadTimeout = 8000;
                break;
            case 2:
            case 3:
                vadTimeout = 9000;
                break;
            default:
                vadTimeout = 10000;
                break;
        }
    }

    /**
     * 设置超时重试
     */
    public void setRetryOnTimeout(boolean isRetryOnTimeout) {
        this.retryOnTimeout = isRetryOnTimeout;
    }

    public int getFinalResponseCode() {
        return finalResponseCode;
    }

    public void setNextResultSequence(int sequenceNo) {
        this.nextResultSequence = sequenceNo;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setFinalSequenceNo(int sequenceNo) {
        this.finalSequenceNo = sequenceNo;
    }

    public int getVadTimeout() {
        return vadTimeout;
    }

    /**
     * A positive number is accepted only if it is larger than the current non-negative one. A
     * negative value is accepted once and then freezes the number, since both branches require the
     * current value to be >= 0. Example: 3 is kept over a later 2, -1 replaces it, and a later 5
     * is ignored.
     */
    public synchronized void updateLatestSequenceNo(int sequenceNo) {
        if (sequenceNo > 0 && this.latestSequenceNo >= 0 && this.latestSequenceNo < sequenceNo
                || sequenceNo < 0 && this.latestSequenceNo >= 0) {
            this.latestSequenceNo = sequenceNo;
        }
    }

    /**
     * 设置采样码率
     */
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * 主线程是否开启加标点
     */
    public boolean isPunctuationEnabled() {
        return punctuationEnabled;
    }

    public void setChannelCount(int channels) {
        this.channelCount = channels;
    }

    public AudioFrameBuffer[] getBuffers() {
        return buffers;
    }

    public void initBuffers() {
        // Builds maxFrames buffers, each of capacity maxFrames, so it must follow any
        // adjustFramesForWifi call; maxFrames 59 gives 59 buffers.
        buffers = new AudioFrameBuffer[maxFrames];
        for (int i = 0; i < maxFrames; i++) {
            buffers[i] = new AudioFrameBuffer(maxFrames);
        }
    }

    public int getNextResultSequence() {
        return nextResultSequence;
    }

    public boolean isVadEnabled() {
        return vadEnabled;
    }

    public int getFinalSequenceNo() {
        return finalSequenceNo;
    }

    public int getServerPort() {
        return serverPort;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public boolean isRunning() {
        return sessionActive;
    }

    public void requestStop() {
        stopRequested = true;
    }

    public void finishRecording() {
        // The main part runs once, guarded by stopRequested. After requestStop or stopCapture, the
        // compressed-audio copy and both onEndOfSpeech callbacks are skipped, but the file stream
        // is still closed unless keepAudioFile is set.
        if (!stopRequested) {
            stopRequested = true;

            ByteArrayOutputStream stream = getCompressedStream();
            byte[] audioData = null;
            if ((stream != null) && (stream.size() > 0)) {
                // The bytes are stored in CommonUtils and passed to the listener; with no encoded
                // audio the listener gets null.
                audioData = stream.toByteArray();
                CommonUtils.setCompressedAudioData(audioData);
            }

            // While WiFi reports are still open, the calling thread waits 200 ms before the
            // end-of-speech callbacks.
            if (wifiBuffering && wifiPacketIndex >= 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            AudioUtil.abandonAudioFocus();
            // 回调结束事件
            if (coreControl.getRecognizingListener() != null) {
                // The path overload comes first and gets null if no file was made; the byte
                // overload follows.
                coreControl.getRecognizingListener().onEndOfSpeech(audioFilePath);
                coreControl.getRecognizingListener().onEndOfSpeech(audioData);
            }
        }

        if (!keepAudioFile) {
            //关闭文件流
            if (audioFileStream != null) {
                try {
                    audioFileStream.flush();
                    audioFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                audioFileStream = null;
            }
        }
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public String getEncryptedResult() {
        return encryptedResult;
    }

    @Override
    public void run() {

        // Both flags are set before any message is posted, so dispatchMessage does not ignore
        // message 0.
        resultsAccepted = true;
        sessionActive = true;

        Looper.prepare();

        mainHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);
                // Exceptions from any message are caught and printed, so one failing message does
                // not stop the Looper.
                try {
                    RecognitionSession.this.dispatchMessage(inputMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The recorder, the sender and CoreControl all post to this Handler, so their events reach
        // dispatchMessage on this thread.
        coreControl.setMainProcessHandler(mainHandler);
        audioCapture.setHandler(mainHandler);
        audioSender.setHandler(mainHandler);

        mainHandler.obtainMessage(0).sendToTarget();

        Looper.loop();
    }

    public synchronized void encryptCookie() {
        // Encrypts the formatted network identity into encryptBuffer and keeps the first
        // resultLength characters as encryptedResult; the lock keeps two callers from sharing the
        // buffer at once.
        String params = ParamUtil.formatParams(networkIdentity);
        int resultLength = encryptor.encryptSource(params.getBytes(), encryptBuffer);
        encryptedResult = new String(encryptBuffer).substring(0, resultLength);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    /**
     * 设置最大分片限制
     */
    public void adjustFramesForWifi() {
        // Requires setNetworkType first. On WiFi the cap becomes 2 × base − 1, so a base of 30
        // gives 59.
        if (networkType.equals("wifi")) {
            maxFrames = 2 * baseMaxFrames - 1;
        }
    }

    /**
     * 设置分片大小
     */
    public void adjustFrameSizeForWifi() {
        // Requires setNetworkType first, and must run before allocateFrameBuffer, because
        // frameBuffer is sized from frameSize.
        if (networkType.equals("wifi")) {
            frameSize = 1500;
        }
    }

    public void allocateFrameBuffer() {
        // The chunking methods store up to frameSize − 1 leftover bytes here, so the length must
        // match the frameSize in use when audio arrives.
        frameBuffer = new byte[frameSize];
        Arrays.fill(frameBuffer, (byte) 0);
    }

    public int getChannelCount() {
        return channelCount;
    }
}
