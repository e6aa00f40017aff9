/*
 * Groups fixed error message texts as constants of a package-private interface that has no
 * methods.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

interface ErrorMessage {
    String SOME_THING_WENT_WRONG = "Some thing went wrong";
    String PENDING_AUTHORIZATION_DOES_NOT_EXIST = "Pending authorization does not exist";
    String TOKEN_EXPIRED = "Token Expired";
    String DEVICE_IS_NOT_REGISTERED = "This device is not registered";
    String NEED_TO_AUTHENTICATE_PENDING_REQUEST = "Need to authenticate pending request and have device settings information";
    String ALGORITHM_IS_REQUIRED = "Algorithm is required";
}
