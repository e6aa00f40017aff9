package com.jalrolix.sdk.gosignsdk.network.response;

/**
 * The token reply of OTP, QR code and renewal: the same fields as AuthClientResponse.
 */
public class TokenInfo extends AuthClientResponse {
}
