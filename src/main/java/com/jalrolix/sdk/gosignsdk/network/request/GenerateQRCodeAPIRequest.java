/*
 * Immutable Gson request body for generating a QR code for a client and user. Format is a QRFormat
 * value, and size travels as a string; SignInTest asks for PNG at "200".
 */
package com.jalrolix.sdk.gosignsdk.network.request;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.sdk.gosignsdk.helpers.QRFormat;

public class GenerateQRCodeAPIRequest {
    @SerializedName("client_id")
    private final String clientID;
    @SerializedName("user_id")
    private final String userID;
    @SerializedName("format")
    private final QRFormat format;
    @SerializedName("size")
    private final String size;

    public GenerateQRCodeAPIRequest(String clientID, String userID, QRFormat format, String size) {
        this.clientID = clientID;
        this.userID = userID;
        this.format = format;
        this.size = size;
    }

    public String getClientID() {
        return clientID;
    }

    public String getUserID() {
        return userID;
    }

    public QRFormat getFormat() {
        return format;
    }

    public String getSize() {
        return size;
    }
}
