package com.jalrolix.sdk.gosignsdk.helpers;

import androidx.annotation.NonNull;

import com.jalrolix.sdk.gosignsdk.utils.StringUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * SdkInterceptor is interceptor for every request of the OKHTTP by putting the header for ClientToken or AccessToken
 */
class SdkInterceptor implements Interceptor {

    /**
     * Static and shared by every client. A request uses the token from whichever Setup call ran
     * last.
     */
    public static String ACCESS_TOKEN = "";
    public static boolean isURLEncoded = false;


    public static void SetupDefault(){
        ACCESS_TOKEN = GoSignPrefs.getInstance().getTokenAuthUser();
        isURLEncoded = false;
    }

    public static void SetupClientToken() {
        ACCESS_TOKEN = GoSignPrefs.getInstance().getTokenAuthClient();
        isURLEncoded = false;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(buildRequest(chain));
        return  response;
    }

    private Request buildRequest(Chain chain) {
        Request org = chain.request();
        Request.Builder builder = org.newBuilder();

        // Both Setup methods reset the flag to false, which selects the JSON content type.
        String contentType = isURLEncoded ? "application/x-www-form-urlencoded": "application/json; charset=utf8";

        /* adding headers */
        builder.addHeader("Content-Type", contentType)
                .addHeader("Accept", "application/json");

        // A token that is empty or not valid means no Authorization header is sent.
        if(StringUtils.valid(ACCESS_TOKEN)){
            builder.addHeader("Authorization", "Bearer " + ACCESS_TOKEN);
        }

        // addHeader appends rather than replaces, so any Content-Type already on the request is
        // kept alongside this one.
        builder.method(org.method(), org.body());
        Request build = builder.build();
        return build;
    }
}
