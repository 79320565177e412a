/*
 * Builds a Retrofit client whose OkHttp interceptor adds a JSON content type, the app version, the
 * platform, a timestamp and the stored account credentials to each outgoing request. It converts
 * bodies with Gson and sends requests to the host address from Consts.
 */
package com.telmevio.maroonnova.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.utils.Util;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    /**
     * Create a Retrofit instance that adds the app and account headers to every request.
     */
    public static Retrofit getRetrofitInstance(Context context) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.addInterceptor(
                (Interceptor.Chain chain) -> {
                    // Preferences are read inside the interceptor on every request, not once when
                    // the client is built, so ids and tokens saved later by other code are sent
                    // without rebuilding the Retrofit instance.
                    SharedPreferences savePref = Util.getSavePref(context);

                    Request original = chain.request();
                    // A preference that has never been saved is sent as an empty header value
                    // rather than being left out.
                    Request request = original.newBuilder()
                            .addHeader("Content-Type", "application/json; charset=UTF-8")
                            .addHeader("AT-Version", String.valueOf(Util.getAppVersion(context)))
                            .addHeader("AT-Platform", "android")
                            .addHeader("AT-Timestamp", String.valueOf(System.currentTimeMillis()))
                            .addHeader("AT-Account-Id", savePref.getString("auAccountId", ""))
                            .addHeader("AT-AU-Id", savePref.getString("auEncodedId", ""))
                            .addHeader("AT-Silo-Id", savePref.getString("auSiloId", ""))
                            .addHeader("AT-AU-Auth", savePref.getString("auAuth", ""))
                            .addHeader("AT-AU-Token", savePref.getString("auToken", ""))
                            .build();

                    return chain.proceed(request);
                }
        );

        // Each call builds a fresh OkHttp client and Retrofit instance; nothing is cached between
        // calls.
        return new Retrofit.Builder()
                .client(httpClient.build())
                .baseUrl(Consts.hostAddress(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
