// Stand-in for the OneSignal SDK 3.x, which is not served (it needs Google Play services) and not
// rebuilt: only the members this app calls.
package com.onesignal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Handles a push intent whose extras are "title" and "body" (strings) and optionally
 * "notification_id" (int). When onNotificationProcessing returns false the notification is shown
 * as it came.
 */
public abstract class NotificationExtenderService extends IntentService {
    private static final String CHANNEL_ID = "onesignal";
    private static int nextId = 1;

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    protected void onHandleIntent(Intent intent) {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult(
                intent.getStringExtra("title"), intent.getStringExtra("body"));
        if (onNotificationProcessing(result)) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = getResources().getIdentifier("ic_stat_onesignal_default", "drawable", getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(result.title)
                .setContentText(result.body)
                .setAutoCancel(true);
        manager.notify(intent.getIntExtra("notification_id", nextId++), builder.build());
    }
}
