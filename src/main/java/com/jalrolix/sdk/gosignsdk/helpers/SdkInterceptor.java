package com.jalrolix.sdk.gosignsdk.helpers;

import androidx.annotation.NonNull;

import com.jalrolix.sdk.gosignsdk.utils.Constant;
import com.jalrolix.sdk.gosignsdk.utils.StringUtils;

import java.io.IOException;

import io.reactivex.Single;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * SdkInterceptor is interceptor for every request of the OKHTTP by putting the header for ClientToken or AccessToken
 */
class SdkInterceptor implements Interceptor {

    /**
     * Static and shared by every client. A request uses the token from whichever Setup call ran
     * last before its call was made, which withCurrentSetup keeps for it.
     */
    public static String ACCESS_TOKEN = "";
    public static boolean isURLEncoded = false;

    /**
     * The token and encoding of the request that this thread sends, as they were when its call
     * was made.
     */
    private static final ThreadLocal<String> requestToken = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> requestURLEncoded = new ThreadLocal<>();

    /**
     * Keeps the token and encoding in force now for the given request, which Retrofit sends on
     * the thread that subscribes to it, whatever later calls set meanwhile.
     */
    static <T> Single<T> withCurrentSetup(Single<T> request) {
        final String token = ACCESS_TOKEN;
        final boolean urlEncoded = isURLEncoded;
        return Single.defer(() -> {
            requestToken.set(token);
            requestURLEncoded.set(urlEncoded);
            return request;
        });
    }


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
        return chain.proceed(buildRequest(chain));
    }

    private Request buildRequest(Chain chain) {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();

        // Both Setup methods reset the flag to false, which selects the JSON content type.
        String contentType = requestURLEncoded.get() ? Constant.APPLICATION_URLENCODED : Constant.APPLICATION_JSON;

        /* adding headers */
        builder.addHeader("Content-Type", contentType)
                .addHeader("Accept", "application/json");

        // A token that is empty or not valid means no Authorization header is sent.
        if(StringUtils.valid(requestToken.get())){
            builder.addHeader("Authorization", "Bearer " + requestToken.get());
        }

        // addHeader appends rather than replaces, so any Content-Type already on the request is
        // kept alongside this one.
        builder.method(original.method(), original.body());
        return builder.build();
    }
}
