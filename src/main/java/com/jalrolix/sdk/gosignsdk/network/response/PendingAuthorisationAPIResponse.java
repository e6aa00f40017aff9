/*
 * Response for a pending authorisation, holding a transaction id, the request payload and its hash
 * algorithm name. check() confirms that all three are present before the values are used.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.sdk.gosignsdk.utils.StringUtils;

public class PendingAuthorisationAPIResponse {
    @SerializedName("transaction_id")
    private String transactionID;
    @SerializedName("request")
    private String request;
    @SerializedName("hash_algorithm")
    private String hashAlgorithm;

    public PendingAuthorisationAPIResponse() {}

    /**
     * True only when transactionID, request and hashAlgorithm each pass StringUtils.valid.
     * Evaluation stops at the first one that fails, so a response missing hash_algorithm gives
     * false even with the other two present.
     */
    public boolean check() {
        return StringUtils.valid(transactionID)
                && StringUtils.valid(request)
                && StringUtils.valid(hashAlgorithm);
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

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
