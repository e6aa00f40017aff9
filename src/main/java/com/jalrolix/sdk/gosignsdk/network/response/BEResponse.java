/*
 * Reads only the description field of a service JSON reply, and Gson skips any other keys.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import com.google.gson.annotations.SerializedName;

public class BEResponse {
    @SerializedName("description")
    private String description;

    public String getDescription() {
        return description;
    }
}
