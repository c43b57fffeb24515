/*
 * Gson fills in the reply's success flag and its list of files, and each getter returns its field
 * unchanged; files stays null when the reply lacks that key.
 */
package com.evmerix.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the files of one content item.
 */
public class FilesList {

    @SerializedName("success")
    @Expose
    private boolean success;
    @SerializedName("files")
    @Expose
    private List<File> files;

    public boolean isSuccess() {
        return success;
    }

    public List<File> getFiles() {
        return files;
    }

}
