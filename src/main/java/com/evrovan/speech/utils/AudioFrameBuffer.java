package com.evrovan.speech.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to one upload sequence. The reply is JSON:
 * {"status": n, "result": [["best", "next", ...], ...]}, one candidate list per sentence.
 * The status is -65 until a reply is parsed; below 0 the server failed, 0 or 1 it has nothing
 * yet, above 1 results are present.
 */
public class AudioFrameBuffer {
    private int status = -65;
    private List<List<String>> results = new ArrayList<>();

    public AudioFrameBuffer(int maxFrames) {
    }

    public void parseResult(String reply) throws JSONException {
        JSONObject json = new JSONObject(reply);
        List<List<String>> parsed = new ArrayList<>();
        JSONArray sentences = json.optJSONArray("result");
        for (int i = 0; sentences != null && i < sentences.length(); i++) {
            JSONArray candidates = sentences.getJSONArray(i);
            List<String> sentence = new ArrayList<>();
            for (int j = 0; j < candidates.length(); j++) {
                sentence.add(candidates.getString(j));
            }
            parsed.add(sentence);
        }
        results = parsed;
        status = json.getInt("status");
    }

    public int getStatus() {
        return status;
    }

    public int getResultCount() {
        return results.size();
    }

    public List<List<String>> getResults() {
        return results;
    }
}
