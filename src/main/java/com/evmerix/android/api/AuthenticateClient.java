/*
 * Retrofit interface for the two account endpoints, login and register, both form-encoded POSTs
 * answered with an Authenticate body. The login call also carries a jwt field, which BaseUserLogin
 * fills with a stored token to sign the user in again without asking.
 */
package com.evmerix.android.api;

import com.evmerix.android.models.Authenticate;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AuthenticateClient {
    @FormUrlEncoded
    @POST("/json/external/v2/users/authenticate")
    Call<Authenticate> authenticate(
            @Field("email") String _email,
            @Field("password") String _password,
            @Field("jwt") String _jwt
    );

    @FormUrlEncoded
    @POST("/json/external/v2/users/register")
    Call<Authenticate> register(
            @Field("fullname") String _fullname,
            @Field("email") String _email,
            @Field("password") String _password
    );

}
