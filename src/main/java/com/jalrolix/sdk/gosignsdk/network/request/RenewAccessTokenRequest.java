/*
 * Gson request body for renewing an access token from client credentials and a refresh token. All
 * three fields are set through setters.
 */
package com.jalrolix.sdk.gosignsdk.network.request;

import com.google.gson.annotations.SerializedName;

public class RenewAccessTokenRequest {
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("client_secret")
    private String clientSecret;
    @SerializedName("refresh_token")
    private String refreshToken;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getGrantType() {
        return "refresh_token";
    }
}
