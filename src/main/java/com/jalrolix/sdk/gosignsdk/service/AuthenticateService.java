/*
 * Declares a Retrofit call that posts the client id, secret and grant type as query parameters and
 * emits one AuthClientResponse.
 */
package com.jalrolix.sdk.gosignsdk.service;

import com.jalrolix.sdk.gosignsdk.network.response.AuthClientResponse;

import io.reactivex.Single;

import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AuthenticateService {

    @POST("v1/authenticate")
    Single<AuthClientResponse> authenticateClient(@Query("client_id") String clientId,@Query("client_secret") String clientSecret ,@Query("grant_type") String grantType);

}
