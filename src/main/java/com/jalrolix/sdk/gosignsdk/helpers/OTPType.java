package com.jalrolix.sdk.gosignsdk.helpers;

/**
 * OTPType Enum to store different OTP types
 */

public enum OTPType {

    /**
     * Each constant carries its string value, for example SMS gives "SMS_OTP".
     */
    SMS("SMS_OTP"), MAIL("EMAIL_OTP");

    public final String type;

    OTPType(final String type){
        this.type = type;
    }


}
