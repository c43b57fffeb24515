/*
 * Holds a version-check reply: whether an update exists, its numeric code and display name, and a
 * timestamp. Each field is bound by @SerializedName to a snake_case JSON key and is read or
 * written through plain getters and setters.
 */
package com.evmerix.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppVersionCheck {
    @SerializedName("update_available")
    @Expose
    private boolean updateAvailable;
    @SerializedName("new_version_code")
    @Expose
    private int newVersionCode;
    @SerializedName("new_version_name")
    @Expose
    private String newVersionName;

    @SerializedName("action_datetime")
    @Expose
    private String actionDatetime;

    /**
     * Named getUpdateAvailable rather than isUpdateAvailable; an unset boolean field reads false.
     */
    public boolean getUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public int getNewVersionCode() {
        return newVersionCode;
    }

    public void setNewVersionCode(int newVersionCode) {
        this.newVersionCode = newVersionCode;
    }

    public String getNewVersionName() { return newVersionName; }

    public void setNewVersionName(String newVersionName) { this.newVersionName = newVersionName; }

    public String getActionDatetime() { return actionDatetime; }

    public void setActionDatetime(String actionDatetime) { this.actionDatetime = actionDatetime; }
}
