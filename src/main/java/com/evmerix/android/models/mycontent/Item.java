/*
 * Gson fills these fields from a reply about one of the signed-in user's own items, and each
 * getter returns its field unchanged. Unlike models.Item, it has no author fields, and rate is a
 * boxed Double.
 */
package com.evmerix.android.models.mycontent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one item of a user's own content, drafts included.
 */
public class Item {

    @SerializedName("content_id")
    @Expose
    private int contentId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Null when the server sends none.
     */
    @SerializedName("rate")
    @Expose
    private Double rate;
    @SerializedName("thumbnail")
    @Expose
    private String thumbnail;

    public int getContentId() {
        return contentId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Unboxing this to a double throws NullPointerException when it is null, so check it first.
     */
    public Double getRate() {
        return rate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

}
