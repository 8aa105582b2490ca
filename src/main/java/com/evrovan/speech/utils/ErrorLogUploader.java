/*
 * Reads the whole error log into memory and POSTs it to the speech server, with the session's
 * device id, start time and package name in the query string. The file is deleted only on HTTP
 * 200, so after a failed upload the log stays for a later run. It does blocking I/O and is meant
 * for a background thread; I/O errors are printed and swallowed.
 */
package com.evrovan.speech.utils;

import com.evrovan.speech.framework.RecognitionSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the error log to the speech server (the address the upload tasks use, with
 * action_type=log) and deletes it once the server has taken it.
 */
public class ErrorLogUploader implements Runnable {
    private final String filePath;
    private final RecognitionSession session;

    public ErrorLogUploader(String filePath, RecognitionSession session) {
        this.filePath = filePath;
        this.session = session;
    }

    @Override
    public void run() {
        File file = new File(filePath);
        try {
            // The int cast bounds the log to 2 GB. A missing file has length 0, and opening it
            // then throws, which the catch below handles.
            byte[] log = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(log);
            }
            // The system property speech.server.url replaces the default base address when it is
            // set.
            URL url = new URL(System.getProperty("speech.server.url", "http://speech.example/index.cgi")
                    + "?imei_no=" + session.getDeviceId() + "&start_time=" + session.getTimestamp()
                    + "&package_name=" + session.getPackageName() + "&action_type=log");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The body is the field name followed by the raw log bytes, without URL encoding.
            dos.writeBytes("log_content=");
            dos.write(log);
            dos.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                file.delete();
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
