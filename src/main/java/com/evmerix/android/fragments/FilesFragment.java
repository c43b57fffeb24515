/*
 * Lists the files of one content item fetched over the network and lets the user download each
 * file through a background service or open one already on the device. newInstance puts the
 * content id, title and added-by name into the arguments, onCreate reads them back, and
 * onViewCreated wires the buttons and calls fetchData. fetchData fills the list through an adapter
 * that sends row button taps back to onButtonClickListner, which either opens the file or checks
 * storage permission and starts DownloadFileServiceExp. The service reports progress through
 * broadcasts to the inner receiver, which is registered in onResume and unregistered in onPause.
 * The fragment and the service coordinate through static flags in DownloadFileHelperVars.
 */
package com.evmerix.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orm.util.ContextUtil;
import com.evmerix.android.R;
import com.evmerix.android.api.ContentClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.App;
import com.evmerix.android.common.DownloadFileHelperVars;
import com.evmerix.android.common.FilesListAdapter;
import com.evmerix.android.models.FilesList;
import com.evmerix.android.models.local.ContainerContent;
import com.evmerix.android.models.local.DownloadedItem;
import com.evmerix.android.services.DownloadFileServiceExp;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the adapter's button listener so that each row's download/open button reports its
 * position, file id, names and current label back to this fragment.
 */
public class FilesFragment extends Fragment implements FilesListAdapter.CustomButtonListener{
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_CONTENT_ID = "content_id";
    private static final String ARG_CONTENT_TITLE = "content_title";
    private static final String ARG_CONTENT_ADDED_BY = "content_added_by";

    /**
     * Used as the path segment of the files request, as the id of the local ContainerContent
     * record, and as an extra for the download service.
     */
    private int mContentId;
    private String mContentTitle;
    private String mContentAddedBy;
    View view;
    ListView listView;
    private RelativeLayout error_page;
    private MaterialProgressBar progressBar;
    FilesListAdapter adapter;
    private Button viewAllDownloadedFiles;
    /**
     * Self-reference that the anonymous Retrofit callback hands to the adapter as its listener; it
     * is assigned before fetchData runs.
     */
    FilesFragment fragment;
    /**
     * Views of the row whose download was last requested; the broadcast receiver updates these, so
     * only one row at a time reflects progress.
     */
    TextView currentItemAlreadyDownloadedTxt;
    Button currentItemDownloadBtn;
    /**
     * Static, so every instance of this fragment shares the display name of the latest requested
     * download.
     */
    static String mDisplayFileName;
    /**
     * Once this instance has started a download, opening a file takes its folder from
     * DownloadFileHelperVars.lastDownloadDirectory instead of the row's stored location.
     */
    public boolean downloadActionWasExecuted;
    /**
     * Saved on each row tap so onRequestPermissionsResult can start the same download after the
     * user grants storage permission.
     */
    String currentFileDisplayName;
    int currentFileId;
    FilesFragmentBroadcast receiver;
    private static final String TAG = "FilesFragment";
    /**
     * True from the start of the service until the first progress or cancel broadcast arrives;
     * doDownloadRequest refuses a second request while it is set.
     */
    boolean currentlyWaitingOnDownload = false;

    public FilesFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the values through setArguments rather than constructor parameters, so onCreate can
     * read them whenever the fragment is created from its arguments.
     */
    public static FilesFragment newInstance(int content_id, String content_title, String content_added_by) {
        FilesFragment fragment = new FilesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT_ID, content_id);
        args.putString(ARG_CONTENT_TITLE, content_title);
        args.putString(ARG_CONTENT_ADDED_BY, content_added_by);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A broadcast reaches the receiver only if its action matches ACTION_RESP; a new receiver
        // is built on each resume and paired with the unregister in onPause, so progress updates
        // the UI only while the fragment is resumed.
        IntentFilter filter = new IntentFilter(FilesFragmentBroadcast.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new FilesFragmentBroadcast();
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, 0 and null.
        if (getArguments() != null) {
            mContentId = getArguments().getInt(ARG_CONTENT_ID);
            mContentTitle = getArguments().getString(ARG_CONTENT_TITLE);
            mContentAddedBy = getArguments().getString(ARG_CONTENT_ADDED_BY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_files, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so onRequestPermissionsResult can find the container view for its Snackbar.
        this.view = view;
        progressBar = view.findViewById(R.id.progressbar);
        error_page = view.findViewById(R.id.error_page_layout);
        listView = view.findViewById(R.id.listView);
        viewAllDownloadedFiles = view.findViewById(R.id.view_all_downloaded_files);

        viewAllDownloadedFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the download folder from settings before reading it, so a folder changed
                // in settings is used.
                App.setDownloadDirFromSettings(getContext());
                String downloadDir = App.getDownloadDirFromSettings();

                Uri selectedUri = Uri.parse(downloadDir);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(selectedUri, "resource/folder");


                // Checking for a matching activity first avoids the ActivityNotFoundException that
                // startActivity throws when no app handles a folder URI.
                if (intent.resolveActivityInfo(ContextUtil.getPackageManager(), 0) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.no_handler_for_action, Toast.LENGTH_LONG).show();
                }
            }
        });

        Button try_again_button = view.findViewById(R.id.try_again_button);
        try_again_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts the screen back into its loading state (progress bar only) before the
                // request is sent again.
                resetFragmentStatus(view);
                fetchData(mContentId, true);
            }
        });

        // Must be set before fetchData, because the response callback passes this field to the
        // adapter.
        this.fragment = this;
        fetchData(mContentId, true);
    }

    /**
     * Sends an explicit broadcast, targeted by class at the service's receiver, carrying the
     * cancel_notification extra.
     */
    private void sendCancelDownloadNotificationSignal() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evmerix.android.DownloadFileServiceBroadcast.MESSAGE_PROCESSED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cancel_notification", "cancel_notification");

        broadcastIntent.setClass(getActivity().getApplicationContext(), DownloadFileServiceExp.DownloadFileServiceBroadcast.class);
        getActivity().getApplicationContext().sendBroadcast(broadcastIntent);
    }

    @Override
    public void onButtonClickListner(int position, int fileId, String fileDisplayName, String fileActualName, String downloadUrl, String downloadButtonText){
        currentFileId = fileId;
        currentFileDisplayName = fileDisplayName;

        // getChildAt indexes only the child views on screen, so the adapter position is shifted by
        // the first visible one; for position 12 with row 10 at the top, child 2 is used.
        View itemView = listView.getChildAt(position - listView.getFirstVisiblePosition());

        if (downloadButtonText.equals(getString(R.string.do_open))) {
            String downloadLocation;
            String fileFullPath;

            if (downloadActionWasExecuted) {
                downloadLocation = DownloadFileHelperVars.lastDownloadDirectory;
            } else {
                TextView download_location_meta_view = itemView.findViewById(R.id.meta_downloaded_location);
                downloadLocation = download_location_meta_view.getText().toString();
            }

            // For a location "dir" and display name "report.pdf" the path is "dir/report.pdf"; the
            // display name is used as the name on disk.
            fileFullPath = downloadLocation+"/"+fileDisplayName;

            Uri mediaFile;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                mediaFile = FileProvider.getUriForFile(getContext(), "com.evmerix.android.provider", new File(fileFullPath));
            } else {
                mediaFile = Uri.fromFile(new File(fileFullPath));
            }

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String mime;

            // Opening the file also checks that it exists: if it does not, FileInputStream throws,
            // the user sees a toast and nothing is launched.
            try {
                // Sniffing needs mark support, which the buffered stream adds.
                InputStream is = new BufferedInputStream(new FileInputStream(fileFullPath));
                // Returns null when the first bytes match no known signature; the extension of the
                // display name is then tried, and the type can still stay null.
                mime = URLConnection.guessContentTypeFromStream(is);
                is.close();
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.file_does_not_exist, Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return;
            }

            try {
                if(mime == null)
                    mime = URLConnection.guessContentTypeFromName(fileDisplayName);

                myIntent.setDataAndType(mediaFile, mime);

                // Catches the case where no installed app can handle this file type.
                try {
                    startActivity(myIntent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.no_handler_for_the_file, Toast.LENGTH_LONG).show();
                }
            } catch (StringIndexOutOfBoundsException e) {
                // Fall back to opening the download folder so the user can pick the file
                Uri selectedUri = Uri.parse(App.getDownloadDirFromSettings());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(selectedUri, "resource/folder");

                if (intent.resolveActivityInfo(ContextUtil.getPackageManager(), 0) != null) {
                    Toast.makeText(getContext(), R.string.choose_your_file, Toast.LENGTH_SHORT).show();
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.no_handler_for_action, Toast.LENGTH_LONG).show();
                }
            }

        } else {
            // Remembered so later broadcasts can update this row's label and its
            // already-downloaded text.
            currentItemDownloadBtn = itemView.findViewById(R.id.download_btn);
            currentItemAlreadyDownloadedTxt = itemView.findViewById(R.id.already_downloaded_text);

            // Below Android 6.0 storage permission is granted at install time, so a denied check
            // leads to a runtime request only on 6.0 and above.
            boolean permissionGranted = checkPermission();

            if (permissionGranted) {
                try {
                    // The adapter exists only after the files list has loaded, so taps before that
                    // start nothing.
                    if (adapter != null) {
                        // While the shared flag says a download is running, a dialog offers to
                        // cancel it; cancelling only changes the three shared flags and starts no
                        // new download.
                        if (DownloadFileHelperVars.isCurrentlyDownloading) {
                            new LovelyStandardDialog(getContext(), R.style.LovelyDialogTheme)
                                    .setTopColorRes(R.color.blue)
                                    .setButtonsColorRes(R.color.colorAccent)
                                    .setIcon(R.drawable.ic_error_white_48dp)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.download_in_progress_error)
                                    .setPositiveButton(R.string.cancel_download, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            DownloadFileHelperVars.isDownloadCanceled = true;
                                            DownloadFileHelperVars.isCurrentlyDownloading = false;
                                            DownloadFileHelperVars.isDownloaded = false;
                                        }
                                    })
                                    .setNeutralButton(R.string.close, null)
                                    .show();
                        } else {
                            doDownloadRequest(fileId, fileDisplayName);
                        }
                    }
                } catch (Exception e) {
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermission();
            }
        }
    }

    /**
     * Starts the download service with the file id in the download address, the display name and
     * the content's title, id and added-by name; the receiver clears the waiting flag when the
     * first progress or cancel broadcast arrives.
     */
    private void doDownloadRequest(int fileId, String fileDisplayName) {
        if (!currentlyWaitingOnDownload) {
            currentlyWaitingOnDownload = true;
            currentItemDownloadBtn.setText(getString(R.string.please_wait_short));
            // Clears flags left by an earlier download, so a stale canceled flag cannot turn this
            // download's completion broadcast into a reset label.
            resetDownloadBox();
            downloadActionWasExecuted = true;
            mDisplayFileName = fileDisplayName;
            Intent downloadFileIntentService = new Intent(getContext(), DownloadFileServiceExp.class);
            downloadFileIntentService.putExtra("FILE_URL", "https://content-host.example/json/external/v2/content/download/" + fileId);
            downloadFileIntentService.putExtra("FILE_DISPLAY_NAME", fileDisplayName);
            downloadFileIntentService.putExtra("PARAM_CONTENT_ADDED_BY", mContentAddedBy);
            downloadFileIntentService.putExtra("PARAM_FILE_CONTENT_TITLE", mContentTitle);
            downloadFileIntentService.putExtra("PARAM_FILE_CONTENT_ID", mContentId);
            getContext().startService(downloadFileIntentService);
        } else {
            Toast.makeText(getContext(), R.string.can_not_download_multiple_files, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows only the progress bar and clears the shared download flags before a new fetch.
     */
    private void resetFragmentStatus(View view) {
        resetDownloadBox();
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        error_page.setVisibility(View.GONE);
    }

    /**
     * Clears the three shared flags; called on a new download, on retry, after completion and
     * after cancellation.
     */
    private void resetDownloadBox() {
        DownloadFileHelperVars.isDownloaded = false;
        DownloadFileHelperVars.isDownloadCanceled = false;
        DownloadFileHelperVars.isCurrentlyDownloading = false;
    }

    /**
     * Returns true only when the call was enqueued; whether the request succeeds is handled later
     * on the Retrofit callback.
     */
    private boolean fetchData(int content_id, boolean std_error) {
        boolean result = false;
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);

        try {
            Call<FilesList> call = contentApi.files("https://content-host.example/json/external/v2/content/get/files/" + content_id);
            call.enqueue(new Callback<FilesList>() {
                @Override
                public void onResponse(Call<FilesList> call, Response<FilesList> response) {
                    int statusCode = response.code();
                    FilesList content = response.body();
                    if (content != null) {
                        // A body that reports failure shows the error page with its try-again
                        // button.
                        if (content.isSuccess()) {
                            List<com.evmerix.android.models.File> files = content.getFiles();
                            // The list from the body is copied into an ArrayList for the adapter's
                            // constructor.
                            ArrayList<com.evmerix.android.models.File> dataArray = new ArrayList<>();
                            dataArray.addAll(files);

                            try {
                                adapter = new FilesListAdapter(getContext(), R.layout.files_list_child, dataArray);

                                adapter.setCustomButtonListner(fragment);
                                listView.setAdapter(adapter);
                                progressBar.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                error_page.setVisibility(View.GONE);

                                // The local record stored under this content id lists the items
                                // already downloaded, each with a file name and folder.
                                ContainerContent containerContent = ContainerContent.findById(ContainerContent.class, mContentId);
                                List<DownloadedItem> downloadedItems = containerContent.getDownloadedItems();

                                // Mark rows whose file was already downloaded once the list has been laid out
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Compares each stored item with every row that exists as
                                        // a child view at that moment; a name match switches the
                                        // label to do_open, shows the already-downloaded text and
                                        // stores the folder in the hidden meta view that
                                        // onButtonClickListner reads.
                                        for (DownloadedItem dt: downloadedItems) {
                                            for (int i = listView.getChildCount() - 1; i >= 0; i--) {
                                                final View itemView = listView.getChildAt(i);
                                                Button downloadButton = itemView.findViewById(R.id.download_btn);
                                                TextView alreadyDownloaded = itemView.findViewById(R.id.already_downloaded_text);
                                                TextView meta_downloadLocation = itemView.findViewById(R.id.meta_downloaded_location);
                                                TextView fileName = itemView.findViewById(R.id.file_display_name);

                                                if (dt.fileName.equals(fileName.getText())) {
                                                    downloadButton.setText(R.string.do_open);
                                                    alreadyDownloaded.setVisibility(View.VISIBLE);
                                                    meta_downloadLocation.setText(dt.fileDirectoryPath);
                                                }
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }

                        } else {
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            error_page.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Network or parsing errors show the error page; String.valueOf turns a null
                // message into the text "null" for the log.
                @Override
                public void onFailure(Call<FilesList> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    error_page.setVisibility(View.VISIBLE);

                    Log.d(TAG, String.valueOf(t.getMessage()));
                }
            });

            result = true;
        } catch (Exception e) {
            // Covers exceptions thrown while building or enqueuing the call, before any callback
            // runs.
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            error_page.setVisibility(View.VISIBLE);
        }

        return result;
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is already granted to the app.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runtime permission requests exist only from Android 6.0, hence the API level annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermission() {
        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, App.PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case App.PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // grantResults is empty when the request is interrupted, so its length is checked
                // before the first result is read; on a grant the download saved by the last row
                // tap is started.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doDownloadRequest(currentFileId, currentFileDisplayName);

                } else {
                    // Anchored to the container view of the fragment's own layout.
                    Snackbar.make(view.findViewById(R.id.container), R.string.permission_deny_message, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which this catch absorbs.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A non-static inner class, so it can update this fragment's row views and waiting flag; the
     * extras are checked in the order progress, completed, cancel, and only the first one present
     * is acted on.
     */
    public class FilesFragmentBroadcast extends BroadcastReceiver {
        public static final String ACTION_RESP =
                "com.evmerix.android.FilesListBroadcast.MESSAGE_PROCESSED";
        private static final String TAG = "FilesFragmentBroadcast";

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("download_progress")) {
                    // The first progress broadcast ends the waiting state and shows the started
                    // toast once; the toast is wrapped because the fragment may have no context by
                    // then.
                    if (currentlyWaitingOnDownload) {
                        currentlyWaitingOnDownload = false;
                        try {
                            Toast.makeText(getContext(), R.string.download_started, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }

                    // A value of 42 shows "42%" on the remembered row's button; a missing value
                    // reads as 0.
                    int progress = intent.getIntExtra("download_progress", 0);
                    currentItemDownloadBtn.setText(progress+"%");
                } else if (intent.hasExtra("download_completed")) {
                    // A completion that follows a cancel only puts the Download label back; a
                    // normal completion switches the row to Open.
                    if (!DownloadFileHelperVars.isDownloadCanceled) {
                        currentItemDownloadBtn.setText(R.string.do_open);
                        currentItemAlreadyDownloadedTxt.setVisibility(View.VISIBLE);

                        // Cleared after success so the next tap is not treated as a running
                        // download.
                        resetDownloadBox();
                    } else {
                        currentItemDownloadBtn.setText(R.string.download);
                    }
                } else if (intent.hasExtra("cancel_download")) {
                    // Sets the cancel flags and then resetDownloadBox clears them all again, so
                    // afterwards all three flags are false and the row shows Download.
                    currentlyWaitingOnDownload = false;
                    currentItemDownloadBtn.setText(R.string.download);
                    DownloadFileHelperVars.isDownloadCanceled = true;
                    DownloadFileHelperVars.isCurrentlyDownloading = false;
                    DownloadFileHelperVars.isDownloaded = false;

                    resetDownloadBox();
                }
            } catch (Exception e) {
            }
        }
    }
}
