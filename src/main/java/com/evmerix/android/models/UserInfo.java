package com.evmerix.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a user's public profile reply; reason is set when success is false.
 */
public class UserInfo {

    @SerializedName("success")
    @Expose
    private boolean success;
    @SerializedName("reason")
    @Expose
    private String reason;
    /**
     * Only meaningful when success is true; Gson leaves it null if the key is absent.
     */
    @SerializedName("user")
    @Expose
    private User user;

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }

    public User getUser() {
        return user;
    }

}
