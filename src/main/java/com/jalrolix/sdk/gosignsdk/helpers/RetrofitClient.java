/*
 * Builds a new Retrofit instance on every call and creates API service proxies from it. The base
 * URL comes from the stored base domain, and SdkInterceptor adds the request headers.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import com.jalrolix.sdk.gosignsdk.BuildConfig;
import com.jalrolix.sdk.gosignsdk.utils.Constant;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * RetrofitClient Builder Class
 */
class RetrofitClient {

    public static RetrofitClient Builder() {
        return new RetrofitClient();
    }

    public Retrofit build() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies, tokens among them, along with their
        // headers; release builds log nothing.
        logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // The connect, read and write timeouts all use REST_TIME_OUT seconds. Logging is added
        // before SdkInterceptor, so it runs first and logs each request without the headers
        // SdkInterceptor adds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(Constant.REST_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(Constant.REST_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(Constant.REST_TIME_OUT, TimeUnit.SECONDS).addInterceptor(logging).addInterceptor(new SdkInterceptor());

        return new Retrofit.Builder().client(builder.build())
                .baseUrl(getBaseURL())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private String getBaseURL() {
        String baseDomain = GoSignPrefs.getInstance().getBaseDomain();
        // Adds a slash only when one is missing, so domain "x" becomes "x/" before BASE_URL is
        // appended.
        if (!baseDomain.endsWith("/")) {
            baseDomain +="/";
        }
        return baseDomain + Constant.BASE_URL;
    }

    /**
     * Because each call builds a new client, a changed base domain applies to the next service
     * created.
     */
    public <S> S createService(Class<S> service){
        return build().create(service);
    }

}
