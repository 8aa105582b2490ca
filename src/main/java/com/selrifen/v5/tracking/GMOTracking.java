/*
 * Posts one tracking event per start call. start takes the signed token NetworkOperator builds,
 * decodes it back to JSON, adds the event name and the parsed params, re-encodes it and sends it
 * through SDKTracking. init must set the context before start runs, since start initializes
 * NetworkOperator and the preference helper from that context. A reply logs its status code and a
 * transport failure logs the exception.
 */
package com.selrifen.v5.tracking;

import android.content.Context;
import android.util.Base64;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.LogUtil;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Sends each SDK event with the JSON of its params to the publisher's own tracking endpoint
 * (sdk/game-event-tracking). The event name and params ride in the sdk/* token beside the values
 * it always carries. A failed send is only logged.
 */
public class GMOTracking {
    private static final String TAG = "GMOTracking";
    private static GMOTracking instance;

    private Context context;

    public static synchronized GMOTracking getInstance() {
        if (instance == null) {
            instance = new GMOTracking();
        }
        return instance;
    }

    public GMOTracking init(Context context) {
        // The application context keeps this singleton from holding on to an activity.
        this.context = context.getApplicationContext();
        return this;
    }

    public void start(final String eventName, String params) {
        NetworkOperator networkOperator = NetworkOperator.getInstance().init(context);
        String token = networkOperator.paramsConfig(GamotaPreferencesHelper.getInstance().init(context).getGoogleAdvertising());
        try {
            // Decoding must use URL_SAFE, the alphabet paramsConfig encodes with, or its - and _
            // characters would not decode.
            JSONObject data = new JSONObject(new String(Base64.decode(token, Base64.URL_SAFE), StandardCharsets.UTF_8));
            data.put("event", eventName);
            // params must be a JSON object string; an empty or non-object string throws
            // JSONException, and the event is logged and not sent.
            data.put("params", new JSONObject(params));
            // The sign was computed before event and params were added, so it does not cover them.
            token = Base64.encodeToString(data.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (JSONException e) {
            LogUtil.log(TAG, eventName + ": " + e);
            return;
        }
        networkOperator.SDKTracking(token, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                LogUtil.log(TAG, eventName + ": " + response.code());
            }

            @Override
            public void onFailure(Throwable t) {
                LogUtil.log(TAG, eventName + ": " + t);
            }
        });
    }
}
