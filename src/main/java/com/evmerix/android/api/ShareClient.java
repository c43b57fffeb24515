/*
 * Retrofit interface for managing a user's shared content: creating an entry, editing its title
 * and description, and deleting one of its files. Each call is a form-encoded POST that identifies
 * the user by email and JWT and returns the generic success response.
 */
package com.evmerix.android.api;

import com.evmerix.android.models.GenericApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ShareClient {
    @FormUrlEncoded
    @POST("/json/external/v2/content/share/new_content")
    Call<GenericApiResponse> newContent(
            @Field("user_email") String _email,
            @Field("user_jwt") String _jwt,
            @Field("title") String _title,
            @Field("description") String _description,
            @Field("content_type") String _content_type
    );

    /**
     * Deletion targets a single file by its id, not the whole content entry.
     */
    @FormUrlEncoded
    @POST("/json/external/v2/content/share/delete_file")
    Call<GenericApiResponse> deleteFile(
            @Field("user_email") String _email,
            @Field("user_jwt") String _jwt,
            @Field("file_id") int _file_id
    );

    @FormUrlEncoded
    @POST("/json/external/v2/content/share/edit_content")
    Call<GenericApiResponse> editContent(
            @Field("user_email") String _email,
            @Field("user_jwt") String _jwt,
            @Field("content_id") int _content_id,
            @Field("title") String _title,
            @Field("description") String _description
    );

}
