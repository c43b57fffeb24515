package com.evmerix.android.models;

/**
 * A file in the upload list of the new/edit content screens. filePath is null for a file that is
 * already on the server; fileSize is the formatted size shown to the user.
 */
public class UploadFile {
    /**
     * For a local file the id carries no server meaning.
     */
    public int fileId;
    public String fileName;
    public String fileSize;
    public String filePath;

    /**
     * Leaves fileId 0 and the strings null; the caller fills the public fields.
     */
    public UploadFile() {
    }

    public UploadFile(int fileId, String fileName, String fileSize, String filePath) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.filePath = filePath;
    }
}
