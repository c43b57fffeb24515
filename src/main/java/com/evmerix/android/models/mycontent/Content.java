package com.evmerix.android.models.mycontent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a page of one user's own content.
 */
public class Content {

    @SerializedName("success")
    @Expose
    private boolean success;
    /**
     * Gson leaves this null when the key is missing, and success false.
     */
    @SerializedName("items")
    @Expose
    private List<Item> items;

    public boolean isSuccess() {
        return success;
    }

    public List<Item> getItems() {
        return items;
    }

}
