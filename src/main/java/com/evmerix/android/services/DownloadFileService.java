/*
 * Downloads one URL into the settings download directory on a background AsyncTask, showing
 * progress on an on-screen card and a notification. On success it records the file under its
 * content in the local Sugar database. onHandleIntent only picks the notification id, while the
 * inner task reads the service's fields, so the content metadata, display name, directory, views,
 * notification manager and builder must all be set before the task runs. Cancelling works by
 * setting isDownloadCanceled, which the loop checks between reads.
 */
package com.evmerix.android.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmerix.android.R;
import com.evmerix.android.common.App;
import com.evmerix.android.models.local.ContainerContent;
import com.evmerix.android.models.local.DownloadedItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Random;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DownloadFileService extends IntentService {
    /**
     * Content metadata written to the ContainerContent row when the first file of that content
     * finishes; mContentId also becomes that row's id.
     */
    private String mContentTitle;
    private int mContentId;
    private String mCotentType;
    private String mContentAddedBy;

    String fileUrl;

    String downloadDirectoryForThisDownload;
    /**
     * Shown on the card and saved as the DownloadedItem name, and it is the key of the duplicate
     * check; the file on disk is named from the URL instead.
     */
    String mDisplayFileName;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    MaterialProgressBar progressBar;

    Button cancelButton;
    MaterialProgressBar mProgressBar;
    CardView mDownloadCard;
    TextView mDownloadingFileName;
    TextView mProgressPercentage;
    TextView mDownloadStatus;

    /**
     * Flags shared between the background loop and the UI thread; isDownloadCanceled stops the
     * read loop at its next check.
     */
    boolean isCurrentlyDownloading;
    boolean isDownloaded;
    boolean isDownloadCanceled;

    int notif_id;

    public DownloadFileService(String fileUrl, NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder, MaterialProgressBar progressBar) {
        this("DownloadFileService");

        this.fileUrl = fileUrl;
        this.notificationManager = notificationManager;
        this.notificationBuilder = notificationBuilder;
        this.progressBar = progressBar;

    }

    public DownloadFileService(String name) {
        super(name);
    }

    public DownloadFileService() {
        this("DownloadFileService");
    }

    /**
     * Canonicalizes both the directory and the joined path, then requires the target to start with
     * the directory plus a trailing separator. With base /sdcard/dl, the name ../x.pdf resolves to
     * /sdcard/x.pdf and is rejected. The added separator keeps /sdcard/dl2/x.pdf from matching
     * /sdcard/dl, and a name that resolves to the directory itself fails too.
     */
    private static File resolveInsideDirectory(String baseDir, String name) throws IOException {
        File base = new File(baseDir + "/").getCanonicalFile();
        File target = new File(baseDir + "/" + name).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.getPath().startsWith(basePath)) {
            throw new IOException("Download path is outside the download directory");
        }
        return target;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Random rand = new Random();
        notif_id = rand.nextInt(150);
    }

    /**
     * Background Async Task to download file
     * */
    class DownloadFileFromURLAsyncTask extends AsyncTask<String, String, String> {

        private boolean isFileNameSet = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                // -1 when the server sends no length; progress then shows 0 until the end.
                final int lenghtOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file, named after the last segment of the URL's path

                output = new FileOutputStream(resolveInsideDirectory(App.getDownloadDirFromSettings(), new File(url.getPath()).getName()));

                // Reads up to 1024 bytes per pass; each write uses the real count, so a short last
                // read writes no stale bytes.
                byte data[] = new byte[1024];

                // Kept as a long so total * 100 cannot overflow: at 30,000,000 bytes the product,
                // 3,000,000,000, would exceed the int range.
                long total = 0;

                // Starts at -1 so the first chunk always publishes, even at 0%.
                int percentDone = -1;

                // The read runs before the cancel test, so after a cancel one more chunk is read
                // but not written; the file keeps what was written so far.
                while ((count = input.read(data)) != -1 && !isDownloadCanceled) {
                    isCurrentlyDownloading = true;
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    final int prog = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;
                    // Publishes only when the whole percentage changes: a 10,240,000-byte file
                    // takes at least 10,000 reads but gives at most 101 updates.
                    if(percentDone != prog) {
                        percentDone = prog;
                        publishProgress("" + prog);
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }

                if(!isDownloadCanceled) {
                    // Marks the card done also when the length was unknown or zero.
                    publishProgress("100");
                    // The notification and database work are posted to the main looper instead of
                    // running on this background thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notificationBuilder
                                    .setContentText(getString(R.string.download_completed))
                                    .setProgress(0, 0, false);

                            notificationManager.notify(notif_id, notificationBuilder.build());

                            // ContainerContent's constructor stores the server content id as the
                            // record id, so matching on ID finds this content's row.
                            List<ContainerContent> result = ContainerContent.find(ContainerContent.class, "ID = ?", Integer.toString(mContentId));
                            if(result.size() == 0) { // so this is the first file downlaoded from this content
                                ContainerContent containerContent = new ContainerContent(mContentId, null, mContentTitle, null, mContentAddedBy);
                                containerContent.save();

                                DownloadedItem downloadedItem = new DownloadedItem(mDisplayFileName, null, downloadDirectoryForThisDownload, containerContent);
                                downloadedItem.save();
                            } else {
                                // Check if a downloaded file with the same name exist first, then don't add it
                                boolean doTransaction = true;
                                // Skips saving when this content already lists an item with the
                                // same display name, so a repeated download adds no second row.
                                for(DownloadedItem dI : result.get(0).getDownloadedItems()) {
                                    if(dI.fileName.equals(mDisplayFileName)) {
                                        doTransaction = false;
                                        break;
                                    }
                                }

                                if(doTransaction) {
                                    DownloadedItem downloadedItem = new DownloadedItem(mDisplayFileName, null, downloadDirectoryForThisDownload, result.get(0));
                                    downloadedItem.save();
                                }
                            }

                        }
                    });
                    // flushing output
                    output.flush();
                }

                // closing streams
                output.close();
                input.close();
                isCurrentlyDownloading = false;

            } catch (Exception e) {
                // getMessage may be null here, and Log takes no null message.
                Log.e("Error: ", String.valueOf(e.getMessage()));
                // Closes whichever streams were opened and ignores close errors, so the failure
                // notification below is still shown.
                isCurrentlyDownloading = false;
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException ignored) {
                }
                // setProgress(0, 0, false) removes the bar from the notification, leaving only the
                // failure text.
                notificationBuilder
                        .setContentText(getString(R.string.download_failed))
                        .setProgress(0, 0, false);
                notificationManager.notify(notif_id, notificationBuilder.build());
            }
            isCurrentlyDownloading = false;
            return null;
        }

        /**
         * Shows the download card and hides the cancel button once finished
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            if(!isFileNameSet) {
                mDownloadingFileName.setText(mDisplayFileName);
                mDownloadCard.setVisibility(View.VISIBLE);
                isFileNameSet = true;
            }

            // The card is marked done when exactly 100 is published: by the last chunk of a known
            // length, or once the download ends.
            if(progress[0].equals("100")) {
                // Clears the cancel flag once 100 arrives, so a finished download is not treated
                // as canceled.
                isDownloaded = true;
                isDownloadCanceled = false;
            }

            // isDownloaded stays true for the rest of this task, so the cancel button stays hidden
            // on any later update.
            if(isDownloaded) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String file_url) {
        }

    }
}
