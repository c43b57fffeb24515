/*
 * Retrofit interface for app-level requests: a version check at a caller-supplied URL, and
 * form-encoded POSTs that rate a content item or change its status using the user's JWT. Each
 * method only builds a Call, and nothing is sent until the caller executes or enqueues it.
 */
package com.evmerix.android.api;

import com.evmerix.android.models.AppVersionCheck;
import com.evmerix.android.models.GenericApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface AppClient {
    @GET
    Call<AppVersionCheck> checkVersionByVersionCode(@Url String url);

    @FormUrlEncoded
    @POST("/json/external/v2/content/rate")
    Call<GenericApiResponse> rate(
            @Field("content_id") int _content_id,
            @Field("user_jwt") String _user_jwt,
            @Field("rate") int _rate
    );

    @FormUrlEncoded
    @POST("/json/external/v2/content/change_status")
    Call<GenericApiResponse> changeStatus(
            @Field("content_id") int _content_id,
            @Field("user_jwt") String _user_jwt,
            @Field("status") String _status
    );
}
