/*
 * Request body that pairs a user id with a QR code value, sent as user_id and qr_code. Either the
 * two-argument constructor or the setters fill it.
 */
package com.jalrolix.sdk.gosignsdk.network.request;

import com.google.gson.annotations.SerializedName;

public class VerifyQRCodeAPIRequest {
    @SerializedName("user_id")
    private String userID;
    @SerializedName("qr_code")
    private String qrCode;

    public VerifyQRCodeAPIRequest() {}

    public VerifyQRCodeAPIRequest(String userID, String qrCode) {
        this.userID = userID;
        this.qrCode = qrCode;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }
}
