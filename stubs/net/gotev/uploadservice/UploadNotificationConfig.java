// Stand-in for the android-upload-service library (3.0 API), which is not served: only the members
// this app calls.
package net.gotev.uploadservice;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/** The upload's notification: its title while the upload runs, then how it ended. */
public class UploadNotificationConfig {
    /**
     * Never read here; the library plays a ringtone when an upload ends.
     */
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

    /** Removes the notification (auto-clear on success) or shows the completed or error message. */
    void showEnd(Context context, int id, long startMillis, boolean success) {
        if (success && autoClearOnSuccess) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
            return;
        }
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        String elapsed = (seconds >= 60 ? seconds / 60 + "m " : "") + seconds % 60 + "s";
        // Only [[ELAPSED_TIME]] is filled here; the library fills more placeholders.
        show(context, id, success ? completedMessage.replace("[[ELAPSED_TIME]]", elapsed) : errorMessage);
    }

    void show(Context context, int id, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.ic_menu_upload)
                .setContentTitle(title).setContentText(text).build());
    }
}
