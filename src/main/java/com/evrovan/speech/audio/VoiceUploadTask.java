/*
 * Uploads one numbered voice chunk for a session and turns the server's reply into handler
 * messages. run() first records the sequence number with the session, where a negative number is
 * the final chunk and its absolute value becomes the final sequence. It then optionally waits out
 * the VAD timeout and POSTs with retries. On HTTP 200 in online mode, the reply is parsed into the
 * session's AudioFrameBuffer slot, and results are delivered in sequence order under a class-wide
 * lock. Errors, partial results, final results and status go to the main handler as what 7, 9, 6
 * and 10, and only while the session is running.
 */
package com.evrovan.speech.audio;

import android.os.Handler;
import android.os.Message;

import com.evrovan.speech.framework.RecognitionSession;
import com.evrovan.speech.utils.AudioFrameBuffer;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.ErrorLogUploader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;

public class VoiceUploadTask implements Runnable {
    private String imei;
    private String typeNo;
    private String area;
    private String baseNo;
    private String startTime;
    private String resultAmount;
    private String cancel;
    private int voiceLength;
    private int sequenceNo;
    private int delayFlag;
    private byte[] voiceData;
    private Handler handler;
    /**
     * The session's VAD timeout, used both as the read timeout for non-final chunks and as the
     * wait when delayFlag is 1.
     */
    private int timeoutMs;
    private RecognitionSession session;
    private boolean offlineMode;
	

    public VoiceUploadTask() { }
    
    public VoiceUploadTask(String imei, String typeNo, String area, String baseNo, String startTime, int sequenceNo,
			               int voiceLength, String resultAmount, String cancel, byte []voiceData,
			               boolean isOffline, RecognitionSession session,int delayFlag) {
		this.session = session;
		this.handler = session.getMainHandler();
    	this.timeoutMs = session.getVadTimeout();
    	this.imei = imei;
    	this.typeNo = typeNo;
    	this.area = area;
        this.baseNo = baseNo;
        this.startTime = startTime;
        this.sequenceNo = sequenceNo;
        this.voiceLength = voiceLength;
        this.resultAmount = resultAmount;
        this.cancel = cancel;
        this.voiceData = voiceData;
        this.delayFlag = delayFlag;
        this.offlineMode = isOffline;
    }

    /**
     * Reads the stream to its end in 2600-character blocks and closes the reader.
     */
    private String readStream(InputStream instream, String charset) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(instream, charset);
        char[] buffer = new char[2600];
        int len = 0;
        while ((len = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, len);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * The final chunk (negative sequence) gets a fixed 20 s read timeout, while other chunks use
     * timeoutMs. encryptCookie runs before the S-COOKIE value is read, on every connection.
     */
    private HttpURLConnection openConnection(URL url, int sequenceNo) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(20000);
        if (sequenceNo < 0) {
            conn.setReadTimeout(20000);
        } else {
            conn.setReadTimeout(this.timeoutMs);
        }
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        conn.addRequestProperty("Accept-Charset", "GBK");
        this.session.encryptCookie();
        conn.addRequestProperty("S-COOKIE",this.session.getEncryptedResult());
        conn.connect();
        return conn;
    }

    /**
     * Starts an upload thread only on wifi and only when the audio error log has reached 10 × 1024
     * = 10240 bytes.
     */
    private void reportErrorLog() {
    	String networkType = session.getNetworkType();
    	long fileSize = CommonUtils.getFileSize(CommonUtils.sNetworkAudioErrFilePath);
    	if (networkType.equals("wifi") && fileSize >= 10 * 1024) {
    		new Thread(new ErrorLogUploader(CommonUtils.sNetworkAudioErrFilePath, session)).start();
    	}
    }

    @Override
    public void run() {
        // Only the first final chunk sets the final sequence; for example, sequence -7 stores 7.
        if (this.sequenceNo < 0 && this.session.getFinalSequenceNo() == 0) {
            this.session.setFinalSequenceNo(Math.abs(this.sequenceNo));
        }
        // Every task updates the latest sequence, including tasks that return just below because
        // of a negative voiceLength.
        this.session.updateLatestSequenceNo(this.sequenceNo);
        
        if (this.voiceLength < 0) {
            return;
        }
        //Initial short circuit to handle connection delay
        if (this.delayFlag == 1) {
            try {
                Thread.sleep(this.timeoutMs);
                if (this.session.getFinalResponseCode() != 0) {
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }

        URL url = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream instream = null;
        int sendAgainCount = 0;
        int ioRetrys = 0;
        
        // A non-200 reply or a fourth-or-later socket timeout increments sendAgainCount at the
        // bottom, allowing up to four attempts. Generic IOExceptions take the continue path, which
        // skips the increment and allows two extra tries 500 ms apart.
        while (true) {
        	try {
                String path = "imei_no=" + this.imei + "&type_no=" + this.typeNo + "&area=" + this.area + "&base_no=" + this.baseNo +
                        "&start_time=" + this.startTime + "&sequence_no=" + this.sequenceNo + "&voice_length=" + this.voiceLength +
                        "&result_amount=" + this.resultAmount + "&cancel=" + this.cancel + "&v=" + this.session.getServerPort() +
                        "&net_type=" + this.session.getNetworkType() + "&f=" + this.session.getNetworkState() +
                        "&package_name=" + this.session.getPackageName() + "&input_type=0&action_type=0";
                // The final chunk reports the session's channel count as stop_flag.
                if (this.sequenceNo < 0) {
                    path += "&stop_flag=" + this.session.getChannelCount();
                }
                path = System.getProperty("speech.server.url", "http://speech.example/index.cgi") + "?" + path;

                url = new URL(path);
                conn = openConnection(url, this.sequenceNo);
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes("voice_content=");
                if (this.voiceData != null) {
                    dos.write(this.voiceData);
                }
                dos.flush();
                dos.close();

                int response = conn.getResponseCode();
                // Storing the final response code lets delayed tasks waiting at the top return
                // early.
                if (this.sequenceNo < 0) {
                    this.session.setFinalResponseCode(response);
                }
                if (response == HttpURLConnection.HTTP_OK) {
                    // In offline mode the body is not read; any nonzero sequence disables retry on
                    // timeout and posts error 6.
                    if (this.offlineMode) {
                        if (this.sequenceNo != 0) {
                        	this.session.setRetryOnTimeout(false);
                        	sendErrorCode(6);
                        }
                    } else {
                        instream = conn.getInputStream();
                        String resultString = readStream(instream, "GBK");
                        instream.close();
                        conn.disconnect();
                        AudioFrameBuffer[] buffers = this.session.getBuffers();
                        // Maps the 1-based sequence to a slot, so -5 becomes 4. The check for
                        // sequence 0 comes first, so buffers[-1] is never read. A slot is parsed
                        // only while its status is -65.
                        int chunkIndex = Math.abs(this.sequenceNo) - 1;
                        if (this.sequenceNo == 0 || buffers[chunkIndex].getStatus() != -65) {
                            return;
                        }
                        buffers[chunkIndex].parseResult(resultString);
                        if (buffers[chunkIndex].getStatus() < 0) {
                            sendErrorCode(4);
                            return;
                        }
                        // The class-wide lock serializes delivery across concurrent upload tasks.
                        synchronized (VoiceUploadTask.class) {
                            // Only the task holding the next expected chunk delivers; others leave
                            // their parsed slot for it. Example: with 3 expected, chunk 4 arriving
                            // first is only stored. Chunk 3 then delivers 3, moves on to 4 (whose
                            // status is no longer -65), delivers it too, and stops at a slot still
                            // at -65.
                            boolean packetAdvance = (chunkIndex + 1) == this.session.getNextResultSequence();
                            if (packetAdvance) {
                                do {
                                    int finalSequenceNo = this.session.getFinalSequenceNo();
                                    boolean vadActive = this.session.isVadEnabled();
                                    // Pre-decrementing turns the final sequence into a slot index;
                                    // final sequence 6 matches index 5.
                                    if (finalSequenceNo > 0 && chunkIndex == --finalSequenceNo) {
                                        // The final chunk sends its results as what 6 when the
                                        // status exceeds 1 and results exist. Otherwise it sends
                                        // status 7, or error 7 if no partial result was ever
                                        // delivered.
                                        if (buffers[chunkIndex].getStatus() > 1 && buffers[chunkIndex].getResultCount() > 0) {
                                            sendResult(buffers[chunkIndex].getResults(), 6);
                                            reportErrorLog();
                                            return;
                                        } else {
                                            if (vadActive) {
                                                sendStatus(7);
                                            } else {
                                                sendErrorCode(7);
                                            }
                                            return;
                                        }
                                    } else {
                                        // An intermediate chunk with results sends what 9 and
                                        // marks VAD enabled, which switches an empty final reply
                                        // from error to status.
                                        if (buffers[chunkIndex].getStatus() > 1 && buffers[chunkIndex].getResultCount() > 0) {
                                            if (!(this.session.isVadEnabled())) {
                                                this.session.setVadEnabled(true);
                                            }
                                            sendResult(buffers[chunkIndex].getResults(), 9);
                                        }
                                    }
                                    chunkIndex += 1;
                                    // The next expected value is stored as a 1-based sequence.
                                    this.session.setNextResultSequence(chunkIndex + 1);
                                } while (chunkIndex < this.session.getMaxFrames()
                                        && buffers[chunkIndex].getStatus() != -65);
                            }
                        }
                    }
                    return;
                } else {
                    // After three resends a non-200 reply posts what 7 with arg1 2 and logs the
                    // status, except in offline mode.
                    if (sendAgainCount >= 3) {
                        if (!this.offlineMode && this.handler != null && this.session != null && this.session.isRunning()) {
                            Message errMsg = this.handler.obtainMessage(7);
                            errMsg.arg1 = 2;
                            String errMsgByParam = "status code:" + response + " and send again over 3times";
                            CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,errMsg.arg1, this.imei, this.startTime, this.sequenceNo, errMsgByParam);
                            errMsg.sendToTarget();
                        }
                        return;
                    } else {
                        conn.disconnect();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                sendErrorCode(4);
                return;
            } catch (SocketTimeoutException e) {
                if (sendAgainCount >= 3) {
                    e.printStackTrace();
                    sendErrorCode(1);
                    CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                            1, this.imei, this.startTime, this.sequenceNo, e);
                    return;
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
                sendErrorCode(12);
                CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                        12, this.imei, this.startTime, this.sequenceNo, e);
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                sendErrorCode(4);
                return;
            } catch (ConnectException e) {
                e.printStackTrace();
                sendErrorCode(14);
                CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                        14, this.imei, this.startTime, this.sequenceNo, e);
                return;
            } catch (IOException e) {
                // Subclasses such as ConnectException and SocketTimeoutException are caught above,
                // so only other I/O failures reach this retry.
                if (ioRetrys < 2) {
                    ioRetrys += 1;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        return;
                    }
                    continue;
                } else {
                    e.printStackTrace();
                    sendErrorCode(13);
                    CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                            13, this.imei, this.startTime, this.sequenceNo, e);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendErrorCode(4);
                return;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                sendErrorCode(4);
                return;
            } finally {
                // Runs on every exit, including the return paths inside try.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            sendAgainCount += 1;
        }
    }

    /**
     * Puts the code in arg1 with no arg2, unlike the recorder's errors, which use arg1 3 and carry
     * the code in arg2.
     */
    private void sendErrorCode(int errorcode) {
        if (this.handler != null && this.session != null && this.session.isRunning()) {
            Message errMsg = this.handler.obtainMessage(7);
            errMsg.arg1 = errorcode;
            errMsg.sendToTarget();
        }
    }

    /**
     * Delivers the parsed result lists as obj, under the given message type.
     */
    private void sendResult(List<List<String>> result, int msgType) {
        if (this.handler != null && this.session != null && this.session.isRunning()) {
            Message msg = this.handler.obtainMessage(msgType);
            msg.obj = result;
            msg.sendToTarget();
        }
    }

    /**
     * Status messages use what 10 with the status in arg1.
     */
    private void sendStatus(int status) {
        if (this.handler != null && this.session != null && this.session.isRunning()) {
            Message msg = this.handler.obtainMessage(10);
            msg.arg1 = status;
            msg.sendToTarget();
        }
    }
}
