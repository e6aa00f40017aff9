/*
 * Broad failure kinds: bad server response, generic error, and decoding failure.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

public enum ErrorType {
    BadServerResponse,
    SomeThingWentWrong,
    DecodingError
}
