/*
 * Gson target for token replies: the access token, the refresh token and expires_in, all kept as
 * strings.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import com.google.gson.annotations.SerializedName;

public class AuthClientResponse {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private String expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }
}
