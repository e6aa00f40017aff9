/*
 * Static helpers: an expiry test against the system clock, and the device name and id read from
 * Build and Settings.Secure.
 */
package com.jalrolix.sdk.gosignsdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class Utils {

    /**
     * True once the stored expiry time (epoch milliseconds) has passed; 0, never stored, is
     * expired.
     */
    public static boolean isAccessTokenExpired(long expiredTime) {
        // A stored time equal to the current millisecond already counts as expired, because the
        // test is >=.
        return System.currentTimeMillis() >= expiredTime;
    }

    public static String getDeviceName() {
        // Under Robolectric both values read "robolectric", which gives "robolectric robolectric".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceId(Context context) {
        // Reads ANDROID_ID through the given context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
