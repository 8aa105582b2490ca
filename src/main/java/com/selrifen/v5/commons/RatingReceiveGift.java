/*
 * Shows the rating view right away, then 15 seconds later asks the server for a rating gift at a
 * URL the caller supplies. A token built from the stored advertising id is added to that URL, and
 * the response data is only logged. The one shared instance is created lazily and holds the
 * network and preferences helpers. init must run before receive, because the delayed task reads
 * both fields.
 */
package com.selrifen.v5.commons;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class RatingReceiveGift {
    private static RatingReceiveGift defaultInstance = null;
    private  NetworkOperator networkOperator;
    private GamotaPreferencesHelper preferenceHelper;

    public static RatingReceiveGift getInstance() {
        if (defaultInstance == null) {
            // The lock is taken only while the instance is still null, so later calls return the
            // stored instance without synchronizing.
            synchronized (RatingReceiveGift.class) {
                if (defaultInstance == null) {
                    defaultInstance = new RatingReceiveGift();
                }
            }
        }
        return defaultInstance;
    }

    public RatingReceiveGift init(Context cxt) {
        networkOperator     = NetworkOperator.getInstance().init(cxt);
        preferenceHelper    = GamotaPreferencesHelper.getInstance().init(cxt);
        return this;
    }

    public void receive(final String url){
        // receive must be called on a thread with a Looper, because new Handler() binds to the
        // calling thread's looper and the delayed task then runs on that same thread.
        SelriFen.getInstance().showRatingView();
        // Request the gift after the rating view has been shown for a while
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The token is appended after a literal "?", so url is expected to carry no query
                // string of its own.
                String urlFull = url + "?token=" + networkOperator.paramsConfig(preferenceHelper.getGoogleAdvertising());

                Log.e("devuser_xrate", url);

                networkOperator.ratingReceiveGift(urlFull, new CancelableCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // String.valueOf turns a null result into the text "null" rather than
                        // throwing.
                        String data = String.valueOf(JsonUtil.getResponseData(response));
                        LogUtil.log("devuser_xrate", data);
                    }

                    // Failures are dropped, with no retry or log.
                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
            }
        }, 15000);
    }
}
