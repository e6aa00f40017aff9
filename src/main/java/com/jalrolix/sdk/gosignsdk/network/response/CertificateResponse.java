/*
 * Gson target for a reply that names a key store alias and carries a certificate as a string.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import com.google.gson.annotations.SerializedName;

public class CertificateResponse {
    @SerializedName("alias")
    private String alias;
    @SerializedName("certificate")
    private String certificate;

    public String getAlias() {
        return alias;
    }

    public String getCertificate() {
        return certificate;
    }
}
