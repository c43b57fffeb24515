package com.evmerix.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the reply for a single content item.
 */
public class SingleItem {

    @SerializedName("success")
    @Expose
    private boolean success;
    /**
     * Gson leaves this null when the key is missing, and success false.
     */
    @SerializedName("item")
    @Expose
    private Item item;

    public boolean isSuccess() {
        return success;
    }

    public Item getItem() {
        return item;
    }

}
