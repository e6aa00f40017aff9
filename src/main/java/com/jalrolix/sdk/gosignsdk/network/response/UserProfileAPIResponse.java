/*
 * Gson target for the user profile reply; SignInTest checks that its id and email match the user
 * added to the service.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import com.google.gson.annotations.SerializedName;

public class UserProfileAPIResponse {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
