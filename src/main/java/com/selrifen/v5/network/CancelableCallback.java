package com.selrifen.v5.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that hands every reply (error statuses included) to onSuccess and every
 * transport failure to onFailure. The tag the screens give names the screen that made the request.
 */
public abstract class CancelableCallback<T> implements Callback<T> {
    public CancelableCallback() {
    }

    public CancelableCallback(String tag) {
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onSuccess(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(t);
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onFailure(Throwable t);
}
