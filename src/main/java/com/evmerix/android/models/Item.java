package com.evmerix.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one content item with its author.
 */
public class Item {

    /**
     * The id ContentActivity is opened with from a card.
     */
    @SerializedName("content_id")
    @Expose
    private int contentId;
    @SerializedName("user_id")
    @Expose
    private int userId;
    /**
     * Title, description and type are null when their keys are missing.
     */
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * One of pamphlet, book, paper or project.
     */
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * One of published, draft, pending, locked or readonly.
     */
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Mean of the ratings, 0 when there are none.
     */
    @SerializedName("rate")
    @Expose
    private float rate;
    /**
     * URL of the thumbnail, or null when the item has none.
     */
    @SerializedName("thumbnail")
    @Expose
    private String thumbnail;
    /**
     * These user_* fields describe the item's author.
     */
    @SerializedName("user_fullname")
    @Expose
    private String userFullname;
    @SerializedName("user_username")
    @Expose
    private String userUsername;
    @SerializedName("user_avatar")
    @Expose
    private String userAvatar;

    public int getContentId() {
        return contentId;
    }

    public int getUserId() {
        return userId;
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
     * Fed directly to RatingBar.setRating in MainCardsAdapter.
     */
    public float getRate() {
        return rate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUserFullname() {
        return userFullname;
    }

    public String getUserUsername() {
        return userUsername;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

}
