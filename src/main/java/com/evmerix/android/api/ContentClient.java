/*
 * Retrofit interface for reading content and posting comments. Most GET methods take a complete
 * URL from the caller through @Url, so their paths and query strings are assembled elsewhere.
 * search and latest share one response model, separate from the mycontent Content model that
 * getUserContent returns.
 */
package com.evmerix.android.api;

import com.evmerix.android.models.FilesList;
import com.evmerix.android.models.GenericApiResponse;
import com.evmerix.android.models.SingleItem;
import com.evmerix.android.models.UserInfo;
import com.evmerix.android.models.mycontent.Content;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ContentClient {
    @GET
    Call<UserInfo> userInfo(@Url String url);

    @GET
    Call<SingleItem> single(@Url String url);

    @GET
    Call<com.evmerix.android.models.Content> search(@Url String url);

    @GET
    Call<com.evmerix.android.models.Content> latest(@Url String url);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String url);

    @GET
    Call<FilesList> files(@Url String url);

    @GET
    Call<Content> getUserContent(@Url String url);

    @FormUrlEncoded
    @POST("/json/external/v2/content/share/submit_comment")
    Call<GenericApiResponse> submitComment(
            @Field("user_email") String _user_email,
            @Field("user_jwt") String _user_jwt,
            @Field("content_id") int _content_id,
            @Field("comment") String _comment,
            @Field("reply_to") String _reply_to
    );
}
