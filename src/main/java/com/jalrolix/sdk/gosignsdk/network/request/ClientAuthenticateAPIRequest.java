/*
 * Gson request body for client sign-in, with the client id and secret fixed at construction and a
 * grant type that can be changed.
 */
package com.jalrolix.sdk.gosignsdk.network.request;

import com.google.gson.annotations.SerializedName;

public class ClientAuthenticateAPIRequest {
    @SerializedName("client_id")
    private final String clientId;
    @SerializedName("client_secret")
    private final String clientSecret;
    @SerializedName("grant_type")
    private String grantType = "client_credentials";

    public ClientAuthenticateAPIRequest(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }
}
