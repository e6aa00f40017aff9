package com.jalrolix.sdk.gosignsdk.helpers;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

public class SDKSetup {

    /**
     * Holds the Application context, so it outlives activities. It must be set before key
     * generation or fingerprint checks read it.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    /**
     * Initialises RAS SDK with Android Application context
     * @param application
     * @param baseURL
     */
    public static void initialize(Application application, String baseURL) {
        // The context is assigned before the prefs are initialised.
        context = application;
        GoSignPrefs.initialize(application,baseURL);
    }

    /**
     * Initialises RAS SDK with Android Application context
     * @param application
     */
    public static void initialize(Application application) {
        context = application;
        GoSignPrefs.initialize(application);
    }

}
