/*
 * Request body that carries only the user id, sent under the JSON key user_id.
 */
package com.jalrolix.sdk.gosignsdk.network.request;

import com.google.gson.annotations.SerializedName;

public class AuthUserRequest{
    @SerializedName("user_id")
    private final String userId;

    public AuthUserRequest(final String userId) {
        this.userId = userId;
    }

}
