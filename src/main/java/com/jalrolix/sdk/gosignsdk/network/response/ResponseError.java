/*
 * Mutable error handed to onFail: an ErrorType plus a message. The tests see SomeThingWentWrong
 * with the service's description, or BadServerResponse with a raw body or "Token Expired".
 */
package com.jalrolix.sdk.gosignsdk.network.response;

public class ResponseError {
    private ErrorType errorType;
    private String errorMessage;

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
