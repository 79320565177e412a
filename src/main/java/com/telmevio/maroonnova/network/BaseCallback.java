package com.telmevio.maroonnova.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Unwraps a Retrofit BaseResponse. onSuccess gets the "response" payload only for a successful HTTP
 * reply whose body and payload are both present; every other outcome, including a network failure,
 * arrives as onFailure with a message.
 */
public abstract class BaseCallback<T> implements Callback<BaseResponse<T>> {

    protected abstract void onSuccess(T data);

    protected abstract void onFailure(String message);

    @Override
    public void onResponse(Call<BaseResponse<T>> call, Response<BaseResponse<T>> response) {
        BaseResponse<T> body = response.body();
        if (response.isSuccessful() && body != null && body.data != null) {
            onSuccess(body.data);
        } else if (response.isSuccessful()) {
            onFailure("Empty server response");
        } else {
            onFailure("Request failed with status " + response.code());
        }
    }

    @Override
    public void onFailure(Call<BaseResponse<T>> call, Throwable t) {
        String message = t.getMessage();
        if (message == null) {
            message = t.toString();
        }
        onFailure(message);
    }
}
