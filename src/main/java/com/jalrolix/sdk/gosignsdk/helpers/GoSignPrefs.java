/*
 * Persists the SDK's session state in one private SharedPreferences file: user ID, access, refresh
 * and client tokens, token expiry, the device registration flag and settings, the pending
 * authorisation, the base domain, the remember-me flag and about data. The single instance is
 * created lazily, but its prefs and editor are set only by initialize(Context). Until then, each
 * method that checks them throws a NullPointerException carrying ERROR_MSG. Tokens are encrypted
 * through SigningManager before storage and decrypted on read, objects are stored as Gson JSON,
 * and every write commits synchronously.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jalrolix.sdk.gosignsdk.network.response.AboutResponse;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceRegistrationSettings;
import com.jalrolix.sdk.gosignsdk.network.response.PendingAuthorisationAPIResponse;
import com.jalrolix.sdk.gosignsdk.utils.Constant;
import com.jalrolix.sdk.gosignsdk.utils.StringUtils;

import java.util.Date;

class GoSignPrefs {
    private final String ERROR_MSG = "You need to call SDKSetup.initialize() in your application first";
    private static final String PREFS_TOKEN_AUTH_USER = "PREFS_TOKEN_AUTH_USER";
    private static final String PREFS_IS_DEVICE_ALREADY_REGISTERED = "PREFS_IS_DEVICE_ALREADY_REGISTERED";
    private static final String PREFS_REFRESH_TOKEN_AUTH_USER = "PREFS_REFRESH_TOKEN_AUTH_USER";
    private static final String PREFS_PENDING_AUTHORISATION = "PREFS_PENDING_AUTHORISATION";
    private static final String PREFS_REMEMBER_ME = "PREFS_REMEMBER_ME";
    private static final String PREFS_TOKEN_AUTH_CLIENT = "PREFS_TOKEN_AUTH_CLIENT";
    private static final String PREFS_DEVICE_SETTINGS = "PREFS_DEVICE_SETTINGS";
    private static final String PREFS_EXPIRED_TIME = "PREFS_EXPIRED_TIME";
    private static final String PREFS_BASE_DOMAIN = "PREFS_BASE_DOMAIN";
    private static final String PREFS_USER_ID = "PREFS_USER_ID";
    private static final String PREFS_ABOUT = "PREFS_ABOUT";

    private static GoSignPrefs INSTANCE = null;

    /**
     * Both are replaced on every initialize(Context) call, which rebinds the singleton to the
     * preferences obtained from the newest context.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * One Gson instance serves all object reads and writes.
     */
    private final Gson gson = new Gson();

    private GoSignPrefs() {

    }

    /**
     * Runs the plain initializer first so the editor exists before the base domain is written.
     */
    public static synchronized void initialize(Context context, String baseDomain) {
        initialize(context);
        INSTANCE.putBaseDomain(baseDomain);
    }

    public static synchronized void initialize(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new GoSignPrefs();
        }

        // Private mode keeps the file readable only by this app; the file name comes from
        // Constant.
        INSTANCE.prefs = context.getSharedPreferences(Constant.CLOUD_CA_PREFS_NAME, Context.MODE_PRIVATE);
        INSTANCE.editor = INSTANCE.prefs.edit();
    }

    /**
     * May create an instance without preferences, so initialize must still have run or the checked
     * methods throw.
     */
    public static synchronized GoSignPrefs getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GoSignPrefs();
        }

        return INSTANCE;
    }

    public void putUserId(String userId) {
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }
        putString(PREFS_USER_ID, userId);
    }

    /**
     * Reads the user ID saved by GoSignManager.handleAuthUser; CertificateManager uses it as the
     * CSR common name and key store alias.
     */
    public String getUserID() {
        if (prefs == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        return getString(PREFS_USER_ID);
    }

    public void putTokenAuthUser(String token) {
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        try {
            // Any exception from encryption or storage is caught, which leaves the previously
            // stored value unchanged.
            String encryptedToken = SigningManager.getInstance().encryptData(getAlias(), token);
            putString(PREFS_TOKEN_AUTH_USER, encryptedToken);
        } catch (Exception e) {

        }
    }

    public void putRefreshTokenAuthUser(String token) {
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        try {
            String encryptedToken = SigningManager.getInstance().encryptData(getAlias(), token);
            putString(PREFS_REFRESH_TOKEN_AUTH_USER, encryptedToken);
        } catch (Exception e) {

        }
    }

    public void putPendingAuthorisation(PendingAuthorisationAPIResponse pendingAuthorisationAPIResponse) {
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        // A null response, or one whose check() fails, is stored as the empty-object marker, and
        // parseObject turns that back into null.
        if (pendingAuthorisationAPIResponse == null || !pendingAuthorisationAPIResponse.check()) {
            putString(PREFS_PENDING_AUTHORISATION, Constant.OBJECT_EMPTY);
        } else {
            putString(PREFS_PENDING_AUTHORISATION, gson.toJson(pendingAuthorisationAPIResponse));
        }
    }

    public PendingAuthorisationAPIResponse getPendingAuthorisation() {
        return parseObject(PREFS_PENDING_AUTHORISATION, PendingAuthorisationAPIResponse.class);
    }

    /**
     * Returns null for the empty-object marker or for any string that StringUtils.valid rejects;
     * otherwise Gson decodes the stored JSON into clz.
     */
    private <T> T parseObject(String prefsName, Class<T> clz) {
        if (prefs == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        String data = getString(prefsName);

        if (data.equals(Constant.OBJECT_EMPTY)) {
            return null;
        }

        return StringUtils.valid(data) ? gson.fromJson(data, clz) : null;
    }

    public String getTokenAuthUser() {
        if (prefs == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        // If decryption throws, the empty string is returned instead of an error.
        String token = "";
        try {
            token = SigningManager.getInstance().decryptData(getAlias(), getString(PREFS_TOKEN_AUTH_USER));
        } catch (Exception e) {

        }

        return token;
    }

    public String getRefreshTokenAuthUser() {
        if (prefs == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        String token = "";
        try {
            token = SigningManager.getInstance().decryptData(getAlias(), getString(PREFS_REFRESH_TOKEN_AUTH_USER));
        } catch (Exception e) {

        }

        return token;
    }

    public void putDeviceSettings(DeviceRegistrationSettings deviceSettings) {
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }
        // A null settings object is stored as the empty-object marker, so getDeviceSettings then
        // returns null.
        putString(PREFS_DEVICE_SETTINGS, deviceSettings == null ? Constant.OBJECT_EMPTY : gson.toJson(deviceSettings));
    }

    public DeviceRegistrationSettings getDeviceSettings() {
        return parseObject(PREFS_DEVICE_SETTINGS, DeviceRegistrationSettings.class);
    }

    public void putTokenAuthClient(String token) {
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        try {
            String encryptedToken = SigningManager.getInstance().encryptData(getAlias(), token);
            putString(PREFS_TOKEN_AUTH_CLIENT, encryptedToken);
        } catch (Exception e) {

        }
    }

    /**
     * All three tokens use this one fixed alias for both encryption and decryption.
     */
    private String getAlias() {
        return "GoSignSDK";
    }

    public void putTokenExpiredTime(String expiredIn) {
        Date date = new Date();
        // Keeps 80% of the lifetime in seconds and adds it to the current time in milliseconds:
        // "3600" gives 2880 s, so the result is now plus 2,880,000 ms. A non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        long expiredTime = (long) (Long.parseLong(expiredIn) * 0.8);
        date.setTime(date.getTime() + expiredTime * 1000);
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }
        putLong(PREFS_EXPIRED_TIME, date.getTime());
    }

    public long getTokenExpiredTime() {
        if (prefs == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        // Returns 0 when no expiry has been stored.
        return prefs.getLong(PREFS_EXPIRED_TIME, 0);
    }

    public void putIsDeviceAlreadyRegistered(boolean isDeviceAlreadyRegistered) {
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        putBoolean(PREFS_IS_DEVICE_ALREADY_REGISTERED, isDeviceAlreadyRegistered);
    }

    public boolean isDeviceAlreadyRegistered() {
        if (prefs == null) {
            throw new NullPointerException(ERROR_MSG);
        }
        // Defaults to false until registration is recorded.
        return prefs.getBoolean(PREFS_IS_DEVICE_ALREADY_REGISTERED, false);
    }

    public String getTokenAuthClient() {
        if (prefs == null) {
            throw new NullPointerException(ERROR_MSG);
        }
        String token = "";
        try {
            // Reads the raw string directly, with the same empty default that getString uses.
            token = SigningManager.getInstance().decryptData(getAlias(), prefs.getString(PREFS_TOKEN_AUTH_CLIENT, ""));
        } catch (Exception e) {

        }

        return token;
    }


    public void putBaseDomain(String baseDomain) {
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        putString(PREFS_BASE_DOMAIN, baseDomain);
    }

    public String getBaseDomain() {
        if (prefs == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        // Falls back to a built-in default domain when none has been saved.
        return prefs.getString(PREFS_BASE_DOMAIN, "https://signing.example/");
    }

    public void saveRememberMe(boolean isRemember) {
        if (editor == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        putBoolean(PREFS_REMEMBER_ME, isRemember);
    }

    public boolean getRememberMe() {
        if (prefs == null) {
            throw new NullPointerException(ERROR_MSG);
        }

        return prefs.getBoolean(PREFS_REMEMBER_ME, false);
    }

    public void saveAbout(AboutResponse aboutResponse) {
        // A null response is saved as an empty string, not as the empty-object marker.
        String json = "";
        if (aboutResponse != null) {
            json = gson.toJson(aboutResponse);
        }
        putString(PREFS_ABOUT, json);
    }

    public AboutResponse getAbout() {
        return parseObject(PREFS_ABOUT, AboutResponse.class);
    }

    /**
     * commit() writes synchronously on the calling thread, so the value is persisted by the time
     * the setter returns.
     */
    private void putString(String prefsName, String value) {
        editor.putString(prefsName, value);
        editor.commit();
    }

    private void putLong(String prefsName, long value) {
        editor.putLong(prefsName, value);
        editor.commit();
    }

    private void putBoolean(String prefsName, boolean value) {
        editor.putBoolean(prefsName, value);
        editor.commit();
    }

    private String getString(String prefsName) {
        // A missing key reads as the empty string.
        return prefs.getString(prefsName, "");
    }
}
