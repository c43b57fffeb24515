/*
 * Collects a title, a description, one of four content types and a set of local files, then
 * submits them in two stages. A Retrofit call first creates the content record and returns its id.
 * Only after a success response does a background multipart upload send every chosen file, tagged
 * with that id. The file picker fills uploadFileArrayList, the adapter shows it, onDeleteFile
 * trims it, and the upload reads it. content_id and needsConfirmation come from the first response
 * and decide how the upload is labelled and what follows it: either a confirmation dialog or,
 * after two seconds, a jump to EditContentActivity.
 */
package com.evmerix.android.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.evmerix.android.R;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.api.ShareClient;
import com.evmerix.android.common.ClickToSelectEditText;
import com.evmerix.android.common.OnDeleteFileListener;
import com.evmerix.android.common.UploadFilesAdapter;
import com.evmerix.android.common.Utils;
import com.evmerix.android.models.GenericApiResponse;
import com.evmerix.android.models.UploadFile;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements OnDeleteFileListener so the files adapter can report the position of a file the user
 * removed.
 */
public class NewContentActivity extends AppCompatActivity implements OnDeleteFileListener {

    /**
     * Set to this in onCreate; the listeners and network callbacks that run later use it as their
     * context.
     */
    Context mContext;

    MaterialProgressBar prog;
    /**
     * Helper over the preferences named "user"; email and jwt are read from it once in onCreate,
     * are null when absent, and are sent as form values in both the create call and the upload.
     */
    SharedPreferencesHelper users_sph;
    String user_email;
    String user_jwt;

    ClickToSelectEditText content_type;
    TextView title;
    TextView description;
    LinearLayout submitBtnContainer;
    AppCompatButton submitBtn;

    LinearLayout files_box_progressbar;
    LinearLayout files_box_check_done;
    LinearLayout files_box_content;

    /**
     * Stays zero until a create call succeeds; after that it keys every uploaded file and is
     * passed on to the edit screen.
     */
    int content_id;

    LinearLayout focusDummy;

    /**
     * Built anew in uploadFilesFromList; startUpload and addFileToUploadRequest expect it to be
     * built already.
     */
    MultipartUploadRequest uploadRequest;

    /**
     * A single list instance shared with the adapter: the picker appends to it, onDeleteFile
     * removes from it by position, and the upload reads it, so notifyDataSetChanged is enough to
     * show each change.
     */
    ArrayList<UploadFile> uploadFileArrayList = new ArrayList<>();

    private UploadFilesAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Request code that pairs the picker launch with its result in onActivityResult.
     */
    private final int FILE_CODE = 11;

    /**
     * While true, onCreate and onPause apply the fast fade transition; when false they skip it
     * once and set it back to true.
     */
    boolean shouldAnimatePause = true;

    TextView files_container_note;

    /**
     * Copied from the create response before the upload starts, then read when the upload
     * completes.
     */
    boolean needsConfirmation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An exception from the transition override is caught and dropped so that building the
        // layout below still runs.
        try {
            if (shouldAnimatePause) {
                overridePendingTransition(R.anim.fast_fade_in,R.anim.fast_fade_out);
            } else {
                shouldAnimatePause = true;
            }
        }catch (Exception e){
        }

        // The content view must be set before any of the findViewById lookups that follow.
        setContentView(R.layout.activity_new_content);

        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);

            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }

            // With home-as-up turned off, this icon and its listener act as the back control by
            // finishing the screen.
            toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_white_24dp));
            //Back
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        prog = findViewById(R.id.prog);

        users_sph = new SharedPreferencesHelper(this, "user");
        user_email = users_sph.getString("email", null);
        user_jwt = users_sph.getString("jwt", null);

        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        content_type = findViewById(R.id.content_type);

        files_box_progressbar = findViewById(R.id.files_box_progressbar);
        files_box_check_done = findViewById(R.id.files_box_check_done);
        files_box_content = findViewById(R.id.files_box_content);

        // The four localized labels are what the user sees and what createNewContent receives;
        // Utils.getOriginalContentTypeSingular turns the chosen label into the value sent to the
        // server.
        List<String> spinnerList = new ArrayList<String>();
        spinnerList.add(getString(R.string.pamphlet));
        spinnerList.add(getString(R.string.book));
        spinnerList.add(getString(R.string.paper));
        spinnerList.add(getString(R.string.project));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, spinnerList);

        final TextInputLayout contentTypeTextInputLayout = findViewById(R.id.content_type_container);

        content_type.setAdapter(dataAdapter);

        // On a pick, the field gets its hint and the label text, then focus moves to focusDummy.
        // That view is only looked up further down, which works because no pick can happen before
        // onCreate returns.
        content_type.setOnItemSelectedListener(new ClickToSelectEditText.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelectedListener(String item, int selectedIndex) {
                contentTypeTextInputLayout.setHint(getString(R.string.content_type));

                content_type.setText(item);

                focusDummy.requestFocus();
            }
        });

        submitBtnContainer = findViewById(R.id.btn_submit_container);
        submitBtn = findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is made unclickable once a create call succeeds or an upload starts,
                // so this guard turns later taps into no-ops.
                if (submitBtn.isClickable()) {
                    // Checks run in order: title, description, type, then at least one file. The
                    // first that fails shows its toast and stops the chain; for example, a filled
                    // title with an empty description gives the description toast, and the type is
                    // never checked.
                    if (!title.getText().equals("") && title.getText().length() > 0) {
                        if (!description.getText().equals("") && description.getText().length() > 0) {
                            if (content_type.getText().length() > 0) {
                                if (uploadFileArrayList.size() > 0) {
                                    createNewContent(user_email, user_jwt, title.getText().toString(), description.getText().toString(), content_type.getText().toString());
                                } else {
                                    Toast.makeText(mContext, R.string.please_select_at_least_one_file, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(mContext, R.string.please_select_content_type, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mContext, R.string.description_can_not_be_empty, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mContext, R.string.title_can_not_be_empty, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        files_container_note = findViewById(R.id.files_container_note);
        recyclerView = findViewById(R.id.filesRecycler);
        // A grid with a span count of one lays the files out as a single-column list.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(this, 1) {
            @Override
            public boolean canScrollVertically() {
                return super.canScrollVertically();
            }
        };
        // The adapter gets the same list instance this activity edits, along with the recycler,
        // its layout manager and the empty-list note view.
        adapter = new UploadFilesAdapter(this, uploadFileArrayList, this, recyclerView, mLayoutManager, files_container_note);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        focusDummy = findViewById(R.id.focus_dummy);

        AppCompatButton addFileButton = findViewById(R.id.btn_add_file);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker allows several files at once, no folder creation and files only, and
                // starts at the external storage root. Its result comes back to onActivityResult
                // under FILE_CODE.
                Intent i = new Intent(mContext, FilePickerActivity.class);

                i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true);

                i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);

                i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

                i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

                startActivityForResult(i, FILE_CODE);
            }
        });

        // Starting state: the file box is shown and the upload progress box is hidden.
        files_box_content.setVisibility(View.VISIBLE);
        files_box_progressbar.setVisibility(View.GONE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Same transition rule as in onCreate, applied each time the screen pauses.
        try {
            if (shouldAnimatePause) {
                overridePendingTransition(R.anim.fast_fade_in,R.anim.fast_fade_out);
            } else {
                shouldAnimatePause = true;
            }
        }catch (Exception e){
        }
    }

    /**
     * First stage of a submit. It shows the progress bar and only hands off to uploadFilesFromList
     * when the server answers with success set.
     */
    public void createNewContent(String user_email, String user_jwt, String title, String description, String content_type) {
        ShareClient shareApi = ServiceGenerator.createService(ShareClient.class);

        prog.setVisibility(View.VISIBLE);

        try {
            // The localized type label is converted before sending, so the server never receives
            // the displayed text.
            Call<GenericApiResponse> call = shareApi.newContent(user_email, user_jwt, title, description, Utils.getOriginalContentTypeSingular(content_type, mContext));

            // The call runs asynchronously; Retrofit on Android delivers these callbacks on the
            // main thread, so they can touch views directly.
            call.enqueue(new retrofit2.Callback<GenericApiResponse>() {
                @Override
                public void onResponse(Call<GenericApiResponse> call, Response<GenericApiResponse> response) {
                    int statusCode = response.code();

                    GenericApiResponse apiResponse = response.body();

                    // A null body, which is what an HTTP error status gives, is told as a failure.
                    if (apiResponse != null) {
                        if (apiResponse.success) {
                            // Stored before the upload is built, because the upload sends it as
                            // its content_id parameter.
                            content_id = apiResponse.content_id;

                            // The button is locked as soon as the record exists, so another tap
                            // cannot create a second record while files are sent.
                            submitBtn.setAlpha(0.5f);
                            submitBtn.setClickable(false);

                            // Set before the upload starts so that onCompleted reads the value
                            // from this response.
                            needsConfirmation = apiResponse.needs_confirmation;

                            uploadFilesFromList(user_email, user_jwt);
                        } else {
                            // With success false, the toast is shown and the boxes are reset while
                            // the button stays usable, so the user can submit again.
                            Toast.makeText(mContext, R.string.file_upload_failed, Toast.LENGTH_LONG).show();

                            prog.setVisibility(View.GONE);

                            files_box_progressbar.setVisibility(View.GONE);
                            files_box_content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(mContext, R.string.file_upload_failed, Toast.LENGTH_LONG).show();
                        prog.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<GenericApiResponse> call, Throwable t) {
                    // Nothing else changes on a network failure, so the form stays ready for
                    // another try.
                    prog.setVisibility(View.GONE);

                    Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception exc) {
        }
    }

    /**
     * Second stage: it builds the notification settings, the request with its parameters and
     * status delegate, adds each listed file, and starts the upload. If building throws, the
     * exception is logged and no upload starts.
     */
    public void uploadFilesFromList(String user_email, String user_jwt) {
        try {
            UploadNotificationConfig uploadNotificationConfig = new UploadNotificationConfig();
            uploadNotificationConfig.setRingToneEnabled(false);
            uploadNotificationConfig.setTitle(getString(R.string.evmerix_upload_content));
            uploadNotificationConfig.setErrorMessage(getString(R.string.upload_error));
            // The completed message wraps the placeholder token between two localized halves and
            // leaves it for the upload library to fill in.
            uploadNotificationConfig.setCompletedMessage(getString(R.string.upload_successfully_finished_pt1) + " [[ELAPSED_TIME]] " + getString(R.string.upload_successfully_finished_pt2));

            // The id goes out as a decimal string, so content_id 57 is sent as "57", together with
            // the same email and jwt used by the create call.
            uploadRequest = new MultipartUploadRequest(mContext, "https://app.example/json/external/v2/content/share/upload_file")
                    .setNotificationConfig(uploadNotificationConfig)
                    .setMaxRetries(2)
                    .addParameter("content_id", Integer.toString(content_id))
                    .addParameter("user_email", user_email)
                    .addParameter("user_jwt", user_jwt)
                    .setUtf8Charset()
                    .setDelegate(new UploadStatusDelegate() {
                        // Progress and cancel callbacks do nothing. On failure the user is told
                        // and the progress stops; the submit button stays locked, since the
                        // content record already exists.
                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {
                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, Exception exception) {
                            Toast.makeText(mContext, R.string.file_upload_failed, Toast.LENGTH_LONG).show();
                            prog.setVisibility(View.GONE);
                            files_box_progressbar.setVisibility(View.GONE);
                            files_box_content.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                            // The progress box gives way to the done check, and the top bar stays
                            // visible until the screen closes.
                            files_box_progressbar.setVisibility(View.GONE);
                            files_box_check_done.setVisibility(View.VISIBLE);

                            prog.setVisibility(View.VISIBLE);

                            // If the server said the content needs confirmation, the user is told
                            // and the screen closes only after they press OK; a screen the user
                            // has already left shows no dialog.
                            if (needsConfirmation) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                                alertDialogBuilder.setTitle(R.string.submit_new_content);
                                alertDialogBuilder.setMessage(R.string.content_submit_confirmation_message);

                                alertDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });

                                if (!isFinishing()) {
                                    alertDialogBuilder.show();
                                }
                            } else {
                                // Without confirmation, after 2000 ms on the main looper the edit
                                // screen opens with newly_submitted set to true and the new
                                // content_id, and this screen finishes.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(mContext, EditContentActivity.class);
                                        intent.putExtra("newly_submitted", true);
                                        intent.putExtra("content_id", content_id);
                                        mContext.startActivity(intent);

                                        finish();
                                    }
                                }, 2000);

                            }
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                        }
                    });

            // Every listed file is added under the same field name "files[]"; a file that cannot
            // be found is skipped by addFileToUploadRequest, and the rest are still sent.
            for (UploadFile uf : uploadFileArrayList) {
                addFileToUploadRequest(uf);
            }

            startUpload();
        } catch (Exception exc) {
            Log.d("AndroidUploadService", exc.getMessage(), exc);
        }
    }

    /**
     * Starts the request first, then swaps the file box for the progress box and locks the submit
     * button. It needs uploadRequest to be already built.
     */
    public void startUpload() {
        uploadRequest.startUpload();

        files_box_progressbar.setVisibility(View.VISIBLE);
        files_box_content.setVisibility(View.GONE);

        submitBtn.setAlpha(0.5f);
        submitBtn.setClickable(false);
    }

    /**
     * A FileNotFoundException for one path is printed and dropped, so the request goes ahead
     * without that file.
     */
    public void addFileToUploadRequest(UploadFile uf) {
        try {
            uploadRequest.addFileToUpload(uf.filePath, "files[]");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results for FILE_CODE are handled; a cancelled pick leaves the list as it was.
        if (requestCode == FILE_CODE && resultCode == RESULT_OK) {
            List<Uri> files = com.nononsenseapps.filepicker.Utils.getSelectedFilesFromResult(data);
            for (Uri uri: files) {
                File file = com.nononsenseapps.filepicker.Utils.getFileForUri(uri);

                // Paths that no longer exist are skipped. The size is stored as a formatted,
                // human-readable string, and no duplicate check is made, so picking the same file
                // twice lists it twice.
                if (file.exists()) {
                    UploadFile uf = new UploadFile();
                    uf.fileName = file.getName();
                    uf.fileSize = Formatter.formatFileSize(mContext, file.length());
                    uf.filePath = file.getPath();

                    uploadFileArrayList.add(uf);
                }
            }

            // The empty-list note is hidden and the recycler shown once at least one file is
            // listed.
            if (uploadFileArrayList.size() > 0) {
                files_container_note.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_content, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val = true;

        int id = item.getItemId();

        if (id == R.id.action_help) {
            // A one-element array lets the anonymous connection store the client, since a local
            // variable captured by an inner class must be effectively final.
            final CustomTabsClient[] mCustomTabsClient = new CustomTabsClient[1];

            CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    mCustomTabsClient[0] = client;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            // Returns false when the named browser package cannot provide the custom tabs service;
            // in that case HelpActivity opens without a url extra.
            boolean doesSupportCustomTabs = CustomTabsClient.bindCustomTabsService(mContext, "com.android.chrome", connection);

            if (!doesSupportCustomTabs) {
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
            } else {
                // The binding only tells whether Chrome is there; its client is not used.
                mContext.unbindService(connection);
                String url = "https://app.example/mobile/new_content_guide";

                try {
                    Uri uri =  Uri.parse(url);

                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                    intentBuilder.setShowTitle(true);
                    intentBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    intentBuilder.setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

                    CustomTabsIntent customTabsIntent = intentBuilder.build();
                    // Pins the tab to the same package that the binding just checked.
                    customTabsIntent.intent.setPackage("com.android.chrome");

                    customTabsIntent.launchUrl(mContext, uri);
                } catch (Exception e) {
                    // If the custom tab launch throws, HelpActivity opens instead and receives the
                    // guide url as its "url" extra.
                    Intent intent = new Intent(this, HelpActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        } else {
            // Call super if the menu item isn't recognized
            ret_val = super.onOptionsItemSelected(item);
        }

        return ret_val;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with Calligraphy so that its font handling applies to every
        // view this screen inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "fa" locale is reapplied on every resume, not only when the screen is created.
        Utils.setLocale(this, "fa");
    }

    /**
     * Called by the adapter with a list position, which must be a valid index or remove throws.
     * When the last file goes, the adapter's note view is shown again if it exists, and the list
     * is refreshed.
     */
    @Override
    public void onDeleteFile(int position) {
        uploadFileArrayList.remove(position);

        if (uploadFileArrayList.size() <= 0) {
            if (adapter.filesListNote != null) {
                adapter.filesListNote.setVisibility(View.VISIBLE);
            }
        }

        adapter.notifyDataSetChanged();
    }
}
