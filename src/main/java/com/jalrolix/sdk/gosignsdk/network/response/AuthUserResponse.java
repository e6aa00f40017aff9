/*
 * Response holding the authentication type and, under token_info, the token details parsed into
 * AuthClientResponse.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import com.google.gson.annotations.SerializedName;

public class AuthUserResponse {
    @SerializedName("auth_type")
    private String authType;
    /**
     * Package-private, so classes in this package can read it without the getter.
     */
    @SerializedName("token_info")
    AuthClientResponse tokenInfo;

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public AuthClientResponse getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(AuthClientResponse tokenInfo) {
        this.tokenInfo = tokenInfo;
    }
}
