/*
 * Response carrying a request payload and the name of its hash algorithm, under the keys request
 * and hash_algorithm. Unlike PendingAuthorisationAPIResponse, it has no transaction id and no
 * validity check.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import com.google.gson.annotations.SerializedName;

public class AuthorisationPendingResponse {
    @SerializedName("request")
    private String request;
    @SerializedName("hash_algorithm")
    private String hashAlgorithm;

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }
}
