/*
 * Request body that sends one user id together with a list of OTP entries. Each entry pairs a code
 * with the string form of its OTPType, and the list is left null until setOtpInfo is called.
 */
package com.jalrolix.sdk.gosignsdk.network.request;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.sdk.gosignsdk.helpers.OTPType;

import java.util.List;

public class VerifyOTPAPIRequest {
    @SerializedName("user_id")
    private String userID;
    @SerializedName("otp_info")
    private List<OTPInfo> otpInfo;

    public VerifyOTPAPIRequest() {}

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public List<OTPInfo> getOtpInfo() {
        return otpInfo;
    }

    public void setOtpInfo(List<OTPInfo> otpInfo) {
        this.otpInfo = otpInfo;
    }

    /**
     * Stores otpType.type rather than the enum itself, so the JSON holds that string under
     * otp_type. A null otpType throws NullPointerException in the constructor.
     */
    public static class OTPInfo {
        @SerializedName("otp")
        private final String otp;
        @SerializedName("otp_type")
        private final String otpType;

        public OTPInfo(String otp, OTPType otpType) {
            this.otp = otp;
            this.otpType = otpType.type;
        }

        public static OTPInfo create(final String otp, final OTPType otpType) {
            return new OTPInfo(otp, otpType);
        }
    }
}
