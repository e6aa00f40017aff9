/*
 * Holds shared constants: the service path and default domain, a REST timeout, a preferences name,
 * HTTP content types, a generic error message and key generation defaults.
 */
package com.jalrolix.sdk.gosignsdk.utils;

public class Constant {
    /**
     * Text of an empty JSON object.
     */
    public static final String OBJECT_EMPTY = "{}";

    public static final String BASE_URL = "adss/service/ras/";
    public static final String DEFAULT_BASE_DOMAIN = "https://remotesigning.example/";


    public static final long REST_TIME_OUT = 600;

    public static final String CLOUD_CA_PREFS_NAME = "CLOUD_CA_PREFS_NAME";

    // HTTP
    public static final String APPLICATION_URLENCODED = "application/x-www-form-urlencoded";
    public static final String APPLICATION_JSON = "application/json; charset=utf8";

    // Errors
    public static final String FAIL_CODE = "An error occurred";

    //Digital Signing
    public static final int DEFAULT_KEY_SIZE = 512;
    public static final String DEFAULT_KEY_TYPE = "RSA";
}
