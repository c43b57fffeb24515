/*
 * Downloads the file at an intent's URL into the download folder chosen in settings, shows
 * progress in a notification with a cancel action, and records the file in the local database. For
 * each intent, the extras are copied into a new AsyncTask, which is started on the main looper.
 * doInBackground streams the HTTP body to disk, onProgressUpdate broadcasts percentages and
 * refreshes the notification, and onPostExecute saves the records and broadcasts either completion
 * or cancellation. Cancellation runs through the static flags in DownloadFileHelperVars: the
 * nested receiver sets them and stops the service, and the copy loop reads them between chunks.
 */
package com.evmerix.android.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.evmerix.android.R;
import com.evmerix.android.activities.ContentActivity;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.App;
import com.evmerix.android.common.DownloadFileHelperVars;
import com.evmerix.android.models.local.ContainerContent;
import com.evmerix.android.models.local.DownloadedItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * IntentService that hands each download intent to its own AsyncTask; the plain fields below hold
 * the latest intent's extras until a task copies them.
 */
public class DownloadFileServiceExp extends IntentService {
    /**
     * Extra keys read by onHandleIntent; a missing content id is read as 0.
     */
    public static final String PARAM_FILE_URL = "FILE_URL";
    public static final String PARAM_FILE_DISPLAY_NAME = "FILE_DISPLAY_NAME";
    public static final String PARAM_CONTENT_ADDED_BY = "PARAM_CONTENT_ADDED_BY";
    public static final String PARAM_FILE_CONTENT_TITLE = "PARAM_FILE_CONTENT_TITLE";
    public static final String PARAM_FILE_CONTENT_ID = "PARAM_FILE_CONTENT_ID";
    private static final String TAG = "DownloadFileServiceExp";
    String fileUrl;
    String fileDisplayName;
    private int content_id;
    private String contentAddedBy, content_title;

    NotificationManager notificationManager;
    DownloadFileServiceBroadcast receiver;
    /**
     * Chosen once per service instance, in the range 0 to 149, so every task of this instance
     * posts to and cancels the same notification.
     */
    int notif_id = (new Random()).nextInt(150);

    /**
     * Set in onCreate and used by the task to build the cancel intent and its PendingIntent.
     */
    public Context mContext;


    public DownloadFileServiceExp(String name) {
        super(name);
    }

    public DownloadFileServiceExp() {
        this("DownloadFileServiceExp");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;

        // The receiver listens for ACTION_RESP in the default category while the service lives and
        // is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(DownloadFileServiceBroadcast.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new DownloadFileServiceBroadcast();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These fields must be filled before the task below is constructed, because its field
        // initializers copy them at that moment.
        fileUrl = intent.getStringExtra(PARAM_FILE_URL);
        fileDisplayName = intent.getStringExtra(PARAM_FILE_DISPLAY_NAME);
        contentAddedBy = intent.getStringExtra(PARAM_CONTENT_ADDED_BY);
        content_title = intent.getStringExtra(PARAM_FILE_CONTENT_TITLE);
        content_id = intent.getIntExtra(PARAM_FILE_CONTENT_ID, 0);

        // onHandleIntent runs on a worker thread and returns at once, so the service may stop
        // before the task ends; the task is made here, so it keeps this intent's extras, and
        // posted to the main looper because AsyncTask must be started there.
        final DownloadFileFromURLAsyncTask task = new DownloadFileFromURLAsyncTask();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // task.fileUrl is the task's own copy and arrives in doInBackground as f_url[0].
                task.execute(task.fileUrl);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception from unregistering, such as for a receiver that is no longer registered,
        // is swallowed so onDestroy still completes.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Acts only on intents carrying the "cancel_download" extra; it flags the download as
     * cancelled and not downloaded, then stops the service.
     */
    public static class DownloadFileServiceBroadcast extends BroadcastReceiver {
        private static final String TAG = "DownloadFileServiceBroadcast";
        public static final String ACTION_RESP =
                "com.evmerix.android.DownloadFileServiceBroadcast.MESSAGE_PROCESSED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("cancel_download")) {
                // The copy loop in doInBackground checks this flag before each read, and
                // onPostExecute treats it as a cancellation.
                DownloadFileHelperVars.isDownloadCanceled = true;
                DownloadFileHelperVars.isCurrentlyDownloading = false;
                DownloadFileHelperVars.isDownloaded = false;

                Intent newIntent = new Intent();
                newIntent.setComponent(new ComponentName(context, DownloadFileServiceExp.class));
                context.stopService(newIntent);
            }
        }
    }



    /**
     * Background Async Task to download file
     */
    private class DownloadFileFromURLAsyncTask extends AsyncTask<String, String, Boolean> {
        private boolean isFileNameSet = false;
        // Copies of the service's fields, so an intent handled while this task runs cannot change
        // the file, content or notification of this download.
        private final String fileUrl = DownloadFileServiceExp.this.fileUrl;
        private final String fileDisplayName = DownloadFileServiceExp.this.fileDisplayName;
        private final int content_id = DownloadFileServiceExp.this.content_id;
        private final String contentAddedBy = DownloadFileServiceExp.this.contentAddedBy;
        private final String content_title = DownloadFileServiceExp.this.content_title;
        /**
         * Built in onPreExecute and reused by every onProgressUpdate; AsyncTask runs onPreExecute
         * first, so it is set before any progress arrives.
         */
        private NotificationCompat.Builder notificationBuilder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Refreshes the download folder from settings; lastDownloadDirectory then serves as
            // the base for resolveDownloadFile and as the folder stored with each DownloadedItem.
            App.setDownloadDirFromSettings(getApplicationContext());
            DownloadFileHelperVars.lastDownloadDirectory = App.getDownloadDirFromSettings();

            Intent openContentIntent = new Intent(getApplicationContext(), ContentActivity.class);
            openContentIntent.putExtra("content_id", content_id);
            // The random action (0 to 199) makes this intent differ from earlier ones, so that
            // PendingIntent.getActivity with request code 10 and flags 0 is less likely to return
            // an older PendingIntent that carries another content id.
            openContentIntent.setAction((new Random()).nextInt(200) + "_action_open_single_content");

            Intent cancelDownloadIntent = new Intent(mContext, DownloadFileServiceBroadcast.class);
            cancelDownloadIntent.putExtra("cancel_download", "cancel_download");

            // Nothing is shown yet; the notification first appears at the first onProgressUpdate
            // call to notify.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setContentTitle(getString(R.string.download) + " " + content_title)
                    .setContentInfo(getString(R.string.beginning_the_download))
                    .setContentText(fileDisplayName)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentIntent(
                            PendingIntent.getActivity(
                                    getApplicationContext(),
                                    10,
                                    openContentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                    0
                            )
                    ).addAction(
                            R.drawable.ic_close_circle,
                            getString(R.string.cancel_download),
                            PendingIntent.getBroadcast(mContext, 0, cancelDownloadIntent, 0)
                    );
        }

        @Override
        protected Boolean doInBackground(String... f_url) {
            // Stays false for a non-200 response, an I/O error, or a task cancelled through
            // isCancelled.
            boolean isDownloadSuccess = false;
            InputStream input = null;
            OutputStream output = null;

            OkHttpClient client = ServiceGenerator.getHttpClient();
            Request okHttpRequest = new Request.Builder().url(f_url[0]).get().build();
            Call call = client.newCall(okHttpRequest);

            try {
                Response response = call.execute();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    // Creates or truncates the target before the body is read; a name that
                    // resolves outside the folder throws here, and the outer catch returns false.
                    output = new FileOutputStream(resolveDownloadFile(fileDisplayName));

                    try {
                        input = response.body().byteStream();

                        byte data[] = new byte[4096];
                        long total = 0;
                        int count;

                        int progress = -1;
                        // contentLength returns -1 when the server sends no length.
                        long lenghtOfFile = response.body().contentLength();

                        // Reads in 4096-byte chunks; a cancel that arrives during a read takes
                        // effect at the next check, so at most one more chunk is handled.
                        while (DownloadFileHelperVars.isDownloadCanceled != true && (count = input.read(data)) != -1) {
                            total += count;

                            // Progress is published only when the whole percent changes, e.g.
                            // 2,048 of 8,192 bytes gives 25; at most about 101 updates. An unknown
                            // length (-1) shows 0 until the download ends.
                            if (progress != (lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0)) {
                                progress = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;
                                publishProgress("" + progress);
                            }

                            // Covers AsyncTask.cancel, which is separate from the shared flag; the
                            // finally block still runs and closes the streams.
                            if (isCancelled()) {
                                return false;
                            }
                            output.write(data, 0, count);
                        }

                        if (DownloadFileHelperVars.isDownloadCanceled != true) {
                            output.flush();
                            // An unknown or zero length never reached 100 above.
                            if (lenghtOfFile <= 0) {
                                publishProgress("100");
                            }
                        } else {
                            // On a flagged cancel, the progress notification is removed instead of
                            // being completed.
                            notificationManager.cancel(notif_id);
                        }

                        // With an unknown length (-1) a body cut short throws, so reaching its end
                        // is success.
                        isDownloadSuccess = (lenghtOfFile == -1 || total == lenghtOfFile);
                    } catch (IOException e) {
                        isDownloadSuccess = false;
                    } finally {
                        // Both streams are closed only when the body stream was obtained.
                        if (input != null) {
                            input.close();
                            output.close();
                            DownloadFileHelperVars.isCurrentlyDownloading = false;
                        }
                    }

                } else {
                    // A non-200 response is closed without creating a file, and the task returns
                    // false.
                    response.close();
                    DownloadFileHelperVars.isCurrentlyDownloading = false;
                }
            } catch (IOException e) {
                DownloadFileHelperVars.isCurrentlyDownloading = false;
            }
            return isDownloadSuccess;
        }

        /**
         * Runs on the main thread; every published percent is broadcast as an int under
         * "download_progress".
         */
        protected void onProgressUpdate(String... progress) {
            Intent intent = new Intent();
            intent.setAction("com.evmerix.android.FilesListBroadcast.MESSAGE_PROCESSED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("download_progress", Integer.parseInt(progress[0]));
            sendBroadcast(intent);

            // At 100, the flags mark the file as downloaded, and clearing the builder's action
            // list removes the cancel button from later builds of the notification.
            if (progress[0].equals("100")) {
                DownloadFileHelperVars.isDownloaded = true;
                DownloadFileHelperVars.isDownloadCanceled = false;

                notificationBuilder.mActions.clear();
                Intent completedIntent = new Intent();
                completedIntent.setAction("com.evmerix.android.FilesListBroadcast.MESSAGE_PROCESSED");
                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completedIntent.putExtra("download_completed", "download_completed");
                sendBroadcast(completedIntent);
            }

            // Determinate bar out of 100, e.g. "25" fills a quarter and shows "25% " plus the
            // downloaded label.
            notificationBuilder.setProgress(100, Integer.parseInt(progress[0]), false);
            notificationBuilder.setContentInfo(progress[0] + "% " + getString(R.string.downloaded));
            notificationManager.notify(notif_id, notificationBuilder.build());
        }

        /**
         * Canonicalizes the folder and the folder-plus-name and accepts the target only when its
         * path starts with the folder path plus a separator. For example, with folder /d, the name
         * "a.pdf" gives /d/a.pdf, but "../x" gives /x and throws; the added separator also stops
         * /d2/x from matching /d.
         */
        private File resolveDownloadFile(String name) throws IOException {
            File base = new File(DownloadFileHelperVars.lastDownloadDirectory + "/").getCanonicalFile();
            File target = new File(DownloadFileHelperVars.lastDownloadDirectory + "/" + name).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!target.getPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + name);
            }
            return target;
        }

        @Override
        protected void onPostExecute(Boolean isDownloadSuccess) {
            File f;
            try {
                // Resolves the same path doInBackground wrote, so an invalid name yields null here
                // and is reported as a cancellation.
                f = resolveDownloadFile(fileDisplayName);
            } catch (IOException e) {
                f = null;
            }

            // A cancelled or failed download, or an unresolvable or missing file, counts as a
            // cancellation.
            if (DownloadFileHelperVars.isDownloadCanceled == true || !isDownloadSuccess || f == null || !f.exists()) {
                Intent intent = new Intent();
                intent.setAction("com.evmerix.android.FilesListBroadcast.MESSAGE_PROCESSED");
                intent.putExtra("cancel_download", "cancel_download");
                sendBroadcast(intent);
            } else {
                try {
                    // Looks up the content row whose ID equals this task's content_id.
                    List<ContainerContent> contentFromDb = ContainerContent.find(ContainerContent.class, "ID = ?", Integer.toString(content_id));

                    if (contentFromDb.size() != 0) {
                        // No new record is added when the content already has a downloaded item
                        // with the same file name.
                        boolean doTransaction = true;
                        for (DownloadedItem dI : contentFromDb.get(0).getDownloadedItems()) {
                            if (dI.fileName.equals(fileDisplayName)) {
                                doTransaction = false;
                                break;
                            }
                        }

                        if (doTransaction) {
                            DownloadedItem downloadedItem = new DownloadedItem(fileDisplayName, null, DownloadFileHelperVars.lastDownloadDirectory, contentFromDb.get(0));
                            downloadedItem.save();
                        }
                    } else {
                        // For content not yet stored, a row is created from the intent's id, title
                        // and adder, and the item is linked to it.
                        ContainerContent containerContent = new ContainerContent(content_id, null, content_title, null, contentAddedBy);
                        containerContent.save();

                        DownloadedItem downloadedItem = new DownloadedItem(fileDisplayName, null, DownloadFileHelperVars.lastDownloadDirectory, containerContent);
                        downloadedItem.save();
                    }
                } catch (Exception e) {
                    // The file was not recorded, so listeners are told of a cancellation instead.
                    Intent intent = new Intent();
                    intent.setAction("com.evmerix.android.FilesListBroadcast.MESSAGE_PROCESSED");
                    intent.putExtra("cancel_download", "cancel_download");
                    sendBroadcast(intent);
                    return;
                }

                // Sent only after the records were saved without error.
                Intent intent = new Intent();
                intent.setAction("com.evmerix.android.FilesListBroadcast.MESSAGE_PROCESSED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("download_completed", "download_completed");
                sendBroadcast(intent);
            }
        }
    }
}
