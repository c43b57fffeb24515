// Stand-in for the android-upload-service library (3.0 API), which is not served: only the members
// this app calls.
package net.gotev.uploadservice;

public class UploadInfo {
    private final String uploadId;

    public UploadInfo(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
