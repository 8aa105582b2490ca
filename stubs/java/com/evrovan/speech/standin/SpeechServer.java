// Stand-in for the speech recognition server, which is not rebuilt here: a plain HTTP server on
// 127.0.0.1 that takes the upload tasks' POSTs and answers in the reply format
// AudioFrameBuffer.parseResult reads. It recognises no words: a packet gets {"status":1}
// (nothing yet), and a recording's last packet (negative sequence_no) gets
// {"status":2,"result":[["<n> bytes of voice"]]}, n counting the encoded bytes it received for
// that recording (imei_no and start_time). start() sets the system property speech.server.url,
// which points VoiceUploadTask, VoiceReportTask and ErrorLogUploader at it; stop() clears it.
package com.evrovan.speech.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpeechServer {
    public static final String URL_PROPERTY = "speech.server.url";
    private static final String BODY_PREFIX = "voice_content=";

    private final HttpServer server;
    private final Map<String, Integer> received = new ConcurrentHashMap<>();

    private SpeechServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/index.cgi", this::handle);
    }

    public static SpeechServer start() throws IOException {
        SpeechServer speechServer = new SpeechServer();
        speechServer.server.start();
        System.setProperty(URL_PROPERTY, speechServer.url());
        return speechServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.cgi";
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(URL_PROPERTY);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String recording = query.get("imei_no") + "_" + query.get("start_time");
        int total = received.merge(recording, Math.max(0, body.length - BODY_PREFIX.length()), Integer::sum);
        String reply;
        try {
            reply = Integer.parseInt(query.get("sequence_no")) < 0
                    ? "{\"status\":2,\"result\":[[\"" + total + " bytes of voice\"]]}"
                    : "{\"status\":1}";
        } catch (NumberFormatException e) {
            reply = "{\"status\":-1}";
        }
        byte[] bytes = reply.getBytes("GBK");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
