/*
 * Describes one file entry from a JSON payload: numeric id, location, actual and display names,
 * size and creation times. Each field is mapped by @SerializedName to its snake_case key and
 * exposed through getters and setters that do no checks.
 */
package com.evmerix.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class File {

    @SerializedName("id")
    @Expose
    private int id;
    /**
     * The one string may hold a file name or a URL; nothing in this class tells which.
     */
    @SerializedName("filename_or_url")
    @Expose
    private String filenameOrUrl;
    @SerializedName("file_actual_name")
    @Expose
    private String fileActualName;
    @SerializedName("file_display_name")
    @Expose
    private String fileDisplayName;
    /**
     * Size is kept as text rather than a number, so any units or formatting come through as
     * received.
     */
    @SerializedName("filesize")
    @Expose
    private String filesize;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    /**
     * A second, relative form of the creation time, kept as its own string alongside createdAt.
     */
    @SerializedName("created_at_relative")
    @Expose
    private String createdAtRelative;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilenameOrUrl() {
        return filenameOrUrl;
    }

    public void setFilenameOrUrl(String filenameOrUrl) {
        this.filenameOrUrl = filenameOrUrl;
    }

    public String getFileActualName() {
        return fileActualName;
    }

    public void setFileActualName(String fileActualName) {
        this.fileActualName = fileActualName;
    }

    public String getFileDisplayName() {
        return fileDisplayName;
    }

    public void setFileDisplayName(String fileDisplayName) {
        this.fileDisplayName = fileDisplayName;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAtRelative() {
        return createdAtRelative;
    }

    public void setCreatedAtRelative(String createdAtRelative) {
        this.createdAtRelative = createdAtRelative;
    }

}
