/*
 * Sends one voice payload to the speech server as a fire-and-forget POST. The server address comes
 * from the system property speech.server.url, with a fixed default. The query string carries the
 * fields passed to the constructor, and a negative sequence number adds stop_flag=1. The body is
 * the text voice_content= followed by the raw bytes. Every exception is swallowed, the response
 * body is never read and the connection is always disconnected.
 */
package com.evrovan.speech.audio;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class VoiceReportTask implements Runnable {
	private String imei;
	private int voiceLength;
	private int sequenceNo;
	private int apiVersion;
	private String startTime;
	private byte[] voiceData;

	public VoiceReportTask(String imei, String startTime, int sequenceNo,
			int voiceLength, byte[] voiceData, int apiVersion) {
		this.imei = imei;
		this.startTime = startTime;
		this.sequenceNo = sequenceNo;
		this.voiceLength = voiceLength;
		this.voiceData = voiceData;
		this.apiVersion = apiVersion;
	}

	private HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(8 * 1000);
		conn.setReadTimeout(8 * 1000);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.addRequestProperty("Accept-Charset", "GBK");
		conn.connect();
		return conn;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			String path = "imei_no=" + this.imei + "&type_no=16416"
					+ "&area=0&base_no=&start_time=" + this.startTime
					+ "&sequence_no=" + this.sequenceNo + "&voice_length="
					+ this.voiceLength + "&result_amount=5&cancel=0&v=1999"
					+ "&net_type=wifi&f=1" + "&api_version=" + this.apiVersion;
			if (this.sequenceNo < 0) {
				path += "&stop_flag=1";
			}
			path = System.getProperty("speech.server.url", "http://speech.example/index.cgi") + "?" + path;
			
			URL url = new URL(path);
			conn = openConnection(url);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("voice_content=");
			if (this.voiceData != null) {
				dos.write(this.voiceData);
			}
			dos.flush();
			dos.close();
			// Reading the status makes the request complete; the code itself is ignored.
			conn.getResponseCode();
		} catch (Exception e) {
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
