// Stand-in for the android-upload-service library (3.0 API), which is not served: only the members
// this app calls.
package net.gotev.uploadservice;

/** No notification is shown; the settings are only kept. */
public class UploadNotificationConfig {
    private boolean ringToneEnabled;
    private boolean autoClearOnSuccess;
    private String title;
    private String errorMessage;
    private String completedMessage;

    public UploadNotificationConfig setRingToneEnabled(boolean ringToneEnabled) {
        this.ringToneEnabled = ringToneEnabled;
        return this;
    }

    public UploadNotificationConfig setAutoClearOnSuccess(boolean autoClearOnSuccess) {
        this.autoClearOnSuccess = autoClearOnSuccess;
        return this;
    }

    public UploadNotificationConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public UploadNotificationConfig setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public UploadNotificationConfig setCompletedMessage(String completedMessage) {
        this.completedMessage = completedMessage;
        return this;
    }
}
