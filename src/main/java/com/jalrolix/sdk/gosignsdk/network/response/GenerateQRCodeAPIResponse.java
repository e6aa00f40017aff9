/*
 * Response describing a generated QR code. Its size and code are kept as strings, and its format
 * string is turned into a QRFormat each time getFormat is called.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.sdk.gosignsdk.helpers.QRFormat;

public class GenerateQRCodeAPIResponse {
    @SerializedName("size")
    private String size;
    @SerializedName("qr_code")
    private String qrCode;
    @SerializedName("format")
    private String format;

    public GenerateQRCodeAPIResponse() {}

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * Converts through QRFormat.get on every call; the raw format string is never exposed.
     */
    public QRFormat getFormat() {
        return QRFormat.get(format);
    }
}
