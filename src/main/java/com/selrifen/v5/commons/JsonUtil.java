package com.selrifen.v5.commons;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.v5.model.PackagesModel;
import com.selrifen.v5.tracking.Tracking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import okio.BufferedSource;
import retrofit2.Response;

/**
 * Reading the server's JSON replies.
 */
public class JsonUtil {

    /**
     * The reply's JSON object, the error body's for an error status; null when there is none or
     * it is not JSON. The body stays readable, so this may be called more than once.
     */
    public static JSONObject getResponseData(Response<ResponseBody> response) {
        ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
        if (body == null) {
            return null;
        }
        try {
            BufferedSource source = body.source();
            source.request(Long.MAX_VALUE);
            return new JSONObject(source.buffer().clone().readUtf8());
        } catch (Exception e) {
            return null;
        }
    }

    /** Reports a reply whose HTTP status is not 200. */
    public static void getResponseHTTPStatus(Response<ResponseBody> response, FirebaseAnalytics analytics, String endpoint) {
        if (response.code() != 200) {
            Tracking.trackAPIErrorHttp(analytics, endpoint, response.code());
        }
    }

    /**
     * The packages of a payment config ({"packages":[{packageID, amount, name, image}]}); only
     * the one named packageID when it is given.
     */
    public static List<PackagesModel> parsePackages(JSONObject config, String packageID) throws JSONException {
        List<PackagesModel> list = new ArrayList<>();
        JSONArray packages = config.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject item = packages.getJSONObject(i);
            String id = item.getString("packageID");
            if (packageID == null || packageID.isEmpty() || packageID.equals(id)) {
                list.add(new PackagesModel(id, item.optString("amount"), item.optString("name"), item.optString("image")));
            }
        }
        return list;
    }
}
