/*
 * Lets a signed-in user edit one existing content item. onCreate wires the form and then calls
 * getContent. getContent checks that the item belongs to the stored user and is not locked, fills
 * the form, and calls getFiles to list the item's server files. The user can add local files and
 * pick a thumbnail; both stay on the device until submit. Submit validates the form and calls
 * editContent. When that call succeeds, the thumbnail and the local files go up as separate
 * multipart uploads. uploadFileArrayList is shared by every step and by the adapter: an entry with
 * a null filePath is a server file, and an entry with a path is a local pick still waiting to be
 * uploaded.
 */
package com.evmerix.android.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.evmerix.android.R;
import com.evmerix.android.api.ContentClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.api.ShareClient;
import com.evmerix.android.common.App;
import com.evmerix.android.common.ClickToSelectEditText;
import com.evmerix.android.common.OnDeleteFileListener;
import com.evmerix.android.common.UploadFilesAdapter;
import com.evmerix.android.common.Utils;
import com.evmerix.android.models.FilesList;
import com.evmerix.android.models.GenericApiResponse;
import com.evmerix.android.models.Item;
import com.evmerix.android.models.SingleItem;
import com.evmerix.android.models.UploadFile;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import gun0912.tedbottompicker.TedBottomPicker;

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
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The activity is its own OnDeleteFileListener: it passes itself to UploadFilesAdapter, and a
 * delete in a list row comes back through onDeleteFile to deleteFile.
 */
public class EditContentActivity extends AppCompatActivity implements OnDeleteFileListener {

    /**
     * Built in onCreate over uploadFileArrayList. Every change to that list in this activity is
     * followed by notifyDataSetChanged so the rows match the list.
     */
    private UploadFilesAdapter adapter;

    LinearLayout loadingProgressBarContainer;
    LinearLayout contentLayout;
    LinearLayout thumbnailContainer;
    SharedPreferencesHelper users_sph;
    /**
     * user_email, user_jwt and user_id come from the "user" preferences in onCreate. A missing
     * value reads as null for the strings and 0 for the id. They are sent with the API calls, and
     * user_id is the owner compared in getContent.
     */
    String user_email;
    String user_jwt;
    int user_id;
    TextView title;
    TextView description;
    ClickToSelectEditText content_type;
    LinearLayout files_box_progressbar;
    LinearLayout newly_submitted;
    LinearLayout files_box_check_done;
    LinearLayout files_box_content;
    TextView files_container_note;
    LinearLayout submitBtnContainer;
    AppCompatButton submitBtn;
    MaterialProgressBar prog;
    LinearLayout focusDummy;
    Context mContext;
    /**
     * Starts as the intent extra, or 0 when the extra is absent. A successful editContent reply
     * overwrites it with the id from the server, and both upload requests read it after that.
     */
    int content_id;

    private RecyclerView recyclerView;
    /**
     * Mixed list: server files carry a fileId and a null filePath, and local picks carry a
     * filePath. Submit requires at least one entry of either kind. The upload step sends only the
     * entries that have a path.
     */
    ArrayList<UploadFile> uploadFileArrayList = new ArrayList<UploadFile>();
    /**
     * Request code that onActivityResult matches to recognise a result from the file picker.
     */
    private final int FILE_CODE = 11;
    public final int THUBMNAIL_CODE = 22;
    ImageView thumbnail_preview;
    AppCompatButton btn_add_change_thumbnail;
    /**
     * Built by uploadFilesFromList. addFileToUploadRequest and startUpload both use this field, so
     * it must be built before either of them runs.
     */
    MultipartUploadRequest uploadRequest;
    /**
     * Null until an image passes the size check. A later pick replaces the earlier one.
     * uploadThumbnail does nothing while this is null.
     */
    UploadFile thumbnailUploadFile;
    TextView thumbnailTextView;
    /**
     * Copied from the editContent reply before any upload starts, so the files upload's
     * onCompleted can read it to choose between the dialog and a restart.
     */
    boolean needsConfirmation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The form stays hidden and the loading bar stays shown until getContent's reply fills the
        // fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_content);
        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null) {
            toolbar.setTitle(R.string.app_name);
            setSupportActionBar(toolbar);
            if(getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_white_24dp));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        loadingProgressBarContainer = findViewById(R.id.activity_progressbar_container);
        contentLayout = findViewById(R.id.content_layout) ;
        thumbnailContainer = findViewById(R.id.thumbnail_container) ;

        contentLayout.setVisibility(View.GONE);
        loadingProgressBarContainer.setVisibility(View.VISIBLE);
        thumbnailContainer.setVisibility(View.VISIBLE);

        newly_submitted = findViewById(R.id.newly_submitted);

        prog = findViewById(R.id.prog);
        Bundle extras = getIntent().getExtras();
        // A missing content_id extra gives 0, and getContent still requests the item with that id.
        content_id = extras.getInt("content_id",0);
        // The "newly submitted" notice is shown only when the caller sets that flag; otherwise the
        // layout's own visibility stands.
        if(extras.getBoolean("newly_submitted",false)) {
            newly_submitted.setVisibility(View.VISIBLE);
        }

        users_sph = new SharedPreferencesHelper(this, "user");
        user_email = users_sph.getString("email",null);
        user_jwt = users_sph.getString("jwt",null);
        user_id = users_sph.getInt("id",0);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        content_type = findViewById(R.id.content_type);

        files_box_progressbar = findViewById(R.id.files_box_progressbar);
        files_box_check_done = findViewById(R.id.files_box_check_done);
        files_box_content = findViewById(R.id.files_box_content);

        // The picker labels in this order: pamphlet, book, paper, project. The listener below
        // writes the chosen label into the field.
        List<String> spinnerList = new ArrayList<String>();;
        spinnerList.add(getString(R.string.pamphlet));
        spinnerList.add(getString(R.string.book));
        spinnerList.add(getString(R.string.paper));
        spinnerList.add(getString(R.string.project));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, spinnerList);
        final TextInputLayout contentTypeTextInputLayout = findViewById(R.id.content_type_container);
        content_type.setAdapter(dataAdapter);
        content_type.setOnItemSelectedListener(new ClickToSelectEditText.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelectedListener(String item, int selectedIndex) {

                contentTypeTextInputLayout.setHint(getString(R.string.content_type));
                content_type.setText(item);
                // focusDummy is assigned further down in onCreate. This listener runs only after
                // the user picks from the list, by which time the field is already set.
                focusDummy.requestFocus();
            }
        });

        submitBtnContainer = findViewById(R.id.btn_submit_container);
        submitBtn = findViewById(R.id.btn_submit);
        submitBtn.setText(R.string.submit_edit);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startUpload makes the button unclickable while files upload, and onError makes
                // it clickable again. This check makes taps in between do nothing.
                if(submitBtn.isClickable()) {
                    // The checks run in order and only the first failure is shown. For example, a
                    // filled title with an empty description shows only the description message.
                    // Server files loaded by getFiles count toward the at-least-one-file rule.
                    if (title.getText().equals("") || title.getText().length() <= 0) {
                        Toast.makeText(mContext, R.string.title_can_not_be_empty, Toast.LENGTH_LONG).show();
                    } else if (description.getText().equals("") || description.getText().length() <= 0) {
                        Toast.makeText(mContext, R.string.description_can_not_be_empty, Toast.LENGTH_LONG).show();
                    } else if (content_type.getText().length() <= 0) {
                        Toast.makeText(mContext, R.string.please_select_content_type, Toast.LENGTH_LONG).show();
                    } else if (uploadFileArrayList.size() <= 0) {
                        Toast.makeText(mContext, R.string.please_select_at_least_one_file, Toast.LENGTH_LONG).show();
                    } else {
                        editContent(user_email, user_jwt, title.getText().toString(), description.getText().toString());
                    }
                }
            }
        });

        files_container_note = findViewById(R.id.files_container_note);

        recyclerView = findViewById(R.id.filesRecycler);
        // A grid with a span count of 1 lays files out in a single column. The override only
        // returns the parent's value, so scrolling behaves as usual.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(this, 1) {
            @Override
            public boolean canScrollVertically() {
                return super.canScrollVertically();
            }
        };

        // The adapter also receives the recycler, its layout manager and the empty-list note.
        // deleteFile later shows that note through adapter.filesListNote.
        adapter = new UploadFilesAdapter(this, uploadFileArrayList, this, recyclerView, mLayoutManager, files_container_note);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        focusDummy = findViewById(R.id.focus_dummy);

        AppCompatButton addFileButton = findViewById(R.id.btn_add_file);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker for files only, with multiple selection on and folder creation
                // off, starting at the external storage root. The result comes back to
                // onActivityResult under FILE_CODE.
                Intent i = new Intent(mContext, FilePickerActivity.class);
                i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true);
                i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
                i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(i, FILE_CODE);
            }
        });

        thumbnail_preview = findViewById(R.id.thumbnail_preview);
        thumbnailTextView = findViewById(R.id.selected_thumbnail_textview);

        btn_add_change_thumbnail = findViewById(R.id.btn_add_change_thumbnail);
        btn_add_change_thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the storage permission, the picker does not open. On M and later a
                // request is made; below M nothing happens. onRequestPermissionsResult re-clicks
                // this button once the permission is granted.
                if(!checkPermission()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermission();
                    }
                } else {
                    TedBottomPicker tedBottomPicker = new TedBottomPicker.Builder(mContext)
                            .setOnImageSelectedListener(new TedBottomPicker.OnImageSelectedListener() {
                                @Override
                                public void onImageSelected(Uri uri) {
                                    // The picked image's Uri path is used directly as a file path,
                                    // and that file's length drives the size check below.
                                    File pic = new File(uri.getPath());
                                    // The limit is strict: 1,000,000 bytes is accepted and
                                    // 1,000,001 bytes is refused with a toast. A refused pick
                                    // leaves any earlier thumbnailUploadFile in place.
                                    if(pic.length() > 1000000L) {
                                        Toast.makeText(mContext, R.string.maximum_file_size_is_one_mb, Toast.LENGTH_LONG).show();
                                    } else {
                                        UploadFile uf = new UploadFile();
                                        uf.fileSize = Formatter.formatFileSize(mContext, pic.length());
                                        uf.filePath = pic.getPath();
                                        uf.fileName = pic.getName();
                                        // Only the preview changes here. The image is sent later
                                        // by uploadThumbnail, after a successful editContent.
                                        thumbnailUploadFile = uf;
                                        try {
                                            // An exception from the preview load is swallowed, and
                                            // the selection is kept even if the preview does not
                                            // update.
                                            Glide.with(mContext).load(new File(thumbnailUploadFile.filePath)).fitCenter().into(thumbnail_preview);
                                        } catch (Exception e) {}
                                    }
                                }
                            })
                            .create();
                    tedBottomPicker.show(getSupportFragmentManager());
                }
            }
        });

        // The files box starts shown. deleteFile and startUpload swap it with its progress bar
        // while they work.
        files_box_content.setVisibility(View.VISIBLE);
        files_box_progressbar.setVisibility(View.GONE);

        // Called last so every view the reply callback touches has already been found.
        getContent(user_email, user_jwt, content_id);
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is currently granted to the app.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermission() {
        // The answer arrives in onRequestPermissionsResult under
        // App.PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE.
        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, App.PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        switch (requestCode) {
            case App.PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // On a grant, performClick re-runs the thumbnail button's handler. The permission
                // check now passes, so the picker opens without a second tap. An empty result
                // array, as from a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    btn_add_change_thumbnail.performClick();
                } else {
                    Toast.makeText(this, R.string.permission_deny_message, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Fetches the item with the user's token in the query string. The reply is handled in three
     * ways: another owner or a locked/read-only status shows a dialog whose OK closes the screen,
     * any other success fills the form and goes on to getFiles, and a refused reply shows an error
     * toast.
     */
    public void getContent(String user_email, String user_jwt, final int content_id) {

        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);

        String user_jwt_get_param = "?user_jwt=" + user_jwt;

        try {
            Call<SingleItem> call = contentApi.single("https://portal.example/json/external/v2/content/get/single/" + content_id + user_jwt_get_param);

            call.enqueue(new Callback<SingleItem>() {
                @Override
                public void onResponse(Call<SingleItem> call, Response<SingleItem> response) {

                    int statusCode = response.code();
                    SingleItem content = response.body();

                    if (content != null) {
                        if (content.isSuccess()) {
                            Item item = content.getItem();

                            // Ownership is decided by comparing the item's user id with the id
                            // stored at sign-in. If no id was stored, user_id is 0 and this check
                            // compares against 0.
                            if(item.getUserId() != user_id) {
                                new LovelyStandardDialog(mContext, R.style.LovelyDialogTheme)
                                        .setTopColorRes(R.color.red)
                                        .setButtonsColorRes(R.color.colorAccent)
                                        .setIcon(R.drawable.ic_error_white_48dp)
                                        .setTitle(R.string.error)
                                        .setMessage(mContext.getString(R.string.content_access_not_authorized))
                                        .setNeutralButton(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finish();
                                            }
                                        })
                                        .show();
                            } else if(item.getStatus().equals("locked") || item.getStatus().equals("readonly")) {
                                new LovelyStandardDialog(mContext, R.style.LovelyDialogTheme)
                                        .setTopColorRes(R.color.red)
                                        .setButtonsColorRes(R.color.colorAccent)
                                        .setIcon(R.drawable.ic_error_white_48dp)
                                        .setTitle(R.string.error)
                                        .setMessage(mContext.getString(R.string.content_is_locked))
                                        .setNeutralButton(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finish();
                                                try {
                                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                } catch (Exception e) {}
                                            }
                                        })
                                        .show();
                            } else {
                                title.setText(item.getTitle());
                                description.setText(item.getDescription());

                                // The server's type value is turned into a display label by Utils
                                // before it goes into the field, so the submit check sees a
                                // non-empty type.
                                content_type.setText(Utils.getPersianContentType(item.getType(), mContext));

                                loadingProgressBarContainer.setVisibility(View.GONE);
                                contentLayout.setVisibility(View.VISIBLE);

                                try {
                                    // A failed thumbnail load is ignored; the placeholder covers
                                    // the wait, and the form is already visible.
                                    Glide.with(mContext).load(item.getThumbnail()).placeholder(R.drawable.content_image_placeholder).into(thumbnail_preview);
                                } catch (Exception e) {}

                                // Files are requested only after the item has passed the owner and
                                // status checks, so a refused item never fills the list.
                                getFiles(content_id);
                            }
                        } else {
                            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No body, such as on an HTTP error: told like a refused reply.
                        Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onFailure(Call<SingleItem> call, Throwable t) {
                    Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Loads the item's stored files and appends them to uploadFileArrayList. They are created
     * without a path, so deleteFile treats them as server files and the upload step skips them. A
     * reply with no body changes nothing and shows nothing.
     */
    public void getFiles(int content_id) {

        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);
        try {
        Call<FilesList> call = contentApi.files("https://portal.example/json/external/v2/content/get/files/" + content_id);

        call.enqueue(new Callback<FilesList>() {
            @Override
            public void onResponse(Call<FilesList> call, Response<FilesList> response) {

                int statusCode = response.code();
                FilesList filesList = response.body();

                if (filesList != null) {
                    if (filesList.isSuccess()) {

                        for(com.evmerix.android.models.File file : filesList.getFiles()) {
                            // The server sends the size as a string. It is parsed as a long and
                            // shown in the device's formatted style; fileId keeps the id that
                            // deleteFile sends back.
                            uploadFileArrayList.add(new UploadFile(file.getId(), file.getFileDisplayName(),
                                    Formatter.formatFileSize(mContext, Long.parseLong(file.getFilesize())), null));
                        }

                        // The empty-list note is swapped for the list only when at least one entry
                        // exists.
                        if(uploadFileArrayList.size() > 0) {
                            files_container_note.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(mContext, R.string.failed_to_do_action, Toast.LENGTH_LONG).show();
                    }
                }

            }

            @Override
            public void onFailure(Call<FilesList> call, Throwable t) {
                Toast.makeText(mContext, R.string.failed_to_load_content_files, Toast.LENGTH_LONG).show();
            }
        });
        } catch (Exception e) {}
    }

    /**
     * Called through onDeleteFile with the row position. A local pick is only dropped from the
     * list. A server file is deleted through the API and leaves the list only after the server
     * reports success. The files box is replaced by a spinner while the call runs.
     */
    public void deleteFile(int position) {
        ShareClient shareApi = ServiceGenerator.createService(ShareClient.class);

        try {
            // The entry is captured by reference, and the callback removes that object rather than
            // a position, so the right row goes even if the list changed while the call was
            // running.
            final UploadFile file = uploadFileArrayList.get(position);
            // A newly picked local file (it has a path) is not on the server yet: it only leaves
            // the list.
            if (file.filePath != null) {
                uploadFileArrayList.remove(file);
                adapter.notifyDataSetChanged();
                // The empty-list note comes back when the last entry is removed.
                if(uploadFileArrayList.size() <= 0 && adapter.filesListNote != null) {
                    adapter.filesListNote.setVisibility(View.VISIBLE);
                }
                return;
            }
            files_box_progressbar.setVisibility(View.VISIBLE);
            files_box_content.setVisibility(View.GONE);

            // Sent with the user's email and token and the server file's id.
            Call<GenericApiResponse> call  = shareApi.deleteFile(user_email, user_jwt, file.fileId);

            call.enqueue(new Callback<GenericApiResponse>() {
                @Override
                public void onResponse(Call<GenericApiResponse> call, Response<GenericApiResponse> response) {

                    int statusCode = response.code();
                    GenericApiResponse apiResponse = response.body();

                    if(apiResponse != null) {
                        if (apiResponse.success) {
                            uploadFileArrayList.remove(file);
                            adapter.notifyDataSetChanged();
                            if(uploadFileArrayList.size() <= 0 && adapter.filesListNote != null) {
                                adapter.filesListNote.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(mContext, R.string.failed_to_do_action, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Runs whether or not the body was present, so the files box always comes back
                    // after a reply.
                    files_box_progressbar.setVisibility(View.GONE);
                    files_box_content.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(Call<GenericApiResponse> call, Throwable t) {
                    Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                    files_box_progressbar.setVisibility(View.GONE);
                    files_box_content.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            // Reached, for example, when the position is outside the list or the request cannot be
            // built.
            Toast.makeText(mContext, R.string.failed_to_do_action, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the new title and description for content_id and shows prog while the call runs. On
     * success it stores the returned content_id and the confirmation flag first, because both
     * uploads read content_id when they are built, and the files upload's completion reads the
     * flag. Then the thumbnail and file uploads start.
     */
    public void editContent(final String user_email, final String user_jwt,
                              String title, String description) {

        ShareClient shareApi = ServiceGenerator.createService(ShareClient.class);
        prog.setVisibility(View.VISIBLE);

        try {
            Call<GenericApiResponse> call  = shareApi.editContent(
                    user_email, user_jwt, content_id, title, description);

            call.enqueue(new Callback<GenericApiResponse>() {
                @Override
                public void onResponse(Call<GenericApiResponse> call, Response<GenericApiResponse> response) {

                    int statusCode = response.code();
                    GenericApiResponse apiResponse = response.body();

                    if(apiResponse != null) {
                        if (apiResponse.success) {
                            content_id = apiResponse.content_id;
                            needsConfirmation = apiResponse.needs_confirmation;
                            // The thumbnail and files are two independent requests, and nothing
                            // orders their completions. Only the files request's result decides
                            // what the screen does next.
                            uploadThumbnail();
                            uploadFilesFromList(user_email, user_jwt);
                        } else {
                            Toast.makeText(mContext, R.string.file_upload_failed, Toast.LENGTH_LONG).show();
                            prog.setVisibility(View.GONE);
                            files_box_progressbar.setVisibility(View.GONE);
                            files_box_content.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<GenericApiResponse> call, Throwable t) {
                    prog.setVisibility(View.GONE);
                    Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Builds a single multipart request to the upload endpoint carrying content_id, email and
     * token. It adds each local file under "files[]" and starts it, with up to two retries. Its
     * callback decides the screen's outcome: on error the form is restored for another try, and on
     * completion the screen either asks for confirmation or restarts.
     */
    public void uploadFilesFromList(String user_email, String user_jwt) {
        try {

            UploadNotificationConfig uploadNotificationConfig = new UploadNotificationConfig();
            uploadNotificationConfig.setRingToneEnabled(false);
            uploadNotificationConfig.setAutoClearOnSuccess(true);
            uploadNotificationConfig.setTitle(getString(R.string.evmerix_upload_content));
            uploadNotificationConfig.setErrorMessage(getString(R.string.upload_error));
            uploadNotificationConfig.setCompletedMessage(getString(R.string.upload_successfully_finished_pt1) + " [[ELAPSED_TIME]] " + getString(R.string.upload_successfully_finished_pt2));

            uploadRequest = new MultipartUploadRequest(mContext, "https://portal.example/json/external/v2/content/share/upload_file")
                    .setNotificationConfig(uploadNotificationConfig)
                    .setMaxRetries(2)
                    .addParameter("content_id", Integer.toString(content_id))
                    .addParameter("user_email", user_email)
                    .addParameter("user_jwt", user_jwt)
                    .setUtf8Charset()
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {
                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, Exception exception) {
                            // The user is told, and the files box and submit come back for a retry.
                            Toast.makeText(mContext, R.string.file_upload_failed, Toast.LENGTH_LONG).show();
                            prog.setVisibility(View.GONE);
                            files_box_progressbar.setVisibility(View.GONE);
                            files_box_content.setVisibility(View.VISIBLE);
                            submitBtn.setAlpha(1f);
                            submitBtn.setClickable(true);
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                            files_box_progressbar.setVisibility(View.GONE);
                            files_box_check_done.setVisibility(View.VISIBLE);
                            // prog stays visible during the wait, because the screen is about to
                            // be closed or recreated.
                            prog.setVisibility(View.VISIBLE);

                            // When the server requires confirmation, the user is told so and the
                            // screen closes (a screen the user has already left shows no dialog).
                            // Otherwise the screen restarts after 2000 ms and reloads the saved
                            // item from the server.
                            if(needsConfirmation) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                                alertDialogBuilder.setTitle(R.string.edit_content);
                                alertDialogBuilder.setMessage(R.string.content_edit_confirmation_message);
                                alertDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                if (!isFinishing()) {
                                    alertDialogBuilder.show();
                                }
                            } else {
                                // The 2000 ms delay gives the check mark time to show before
                                // recreate rebuilds the screen. onCreate then runs again and
                                // reloads the item and its files from the server.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recreate();
                                    }
                                }, 2000);
                            }
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                        }
                    });

            // Server entries have a null path and are skipped, so only files picked on this device
            // are sent.
            for(UploadFile uf : uploadFileArrayList) {
                if(uf.filePath != null) {
                    addFileToUploadRequest(uf);
                }
            }

            startUpload();
        } catch (Exception e) {}
    }

    /**
     * Sends the chosen image to the thumbnail endpoint as field "thumbnail", with the same
     * parameters as the files upload. It uses its own local request, which shadows the field, so
     * the files request in uploadRequest is left alone. A failure here is silent; a completion
     * changes only the thumbnail label.
     */
    public void uploadThumbnail() {

        if(thumbnailUploadFile != null) {

            try {

                UploadNotificationConfig uploadNotificationConfig = new UploadNotificationConfig();
                uploadNotificationConfig.setRingToneEnabled(false);
                uploadNotificationConfig.setAutoClearOnSuccess(true);
                uploadNotificationConfig.setTitle(getString(R.string.evmerix_upload_content));
                uploadNotificationConfig.setErrorMessage(getString(R.string.upload_error));
                uploadNotificationConfig.setCompletedMessage(getString(R.string.upload_successfully_finished_pt1) + " [[ELAPSED_TIME]] " + getString(R.string.upload_successfully_finished_pt2));

                MultipartUploadRequest uploadRequest = new MultipartUploadRequest(mContext, "https://portal.example/json/external/v2/content/share/set_thumbnail")
                        .setNotificationConfig(uploadNotificationConfig)
                        .setMaxRetries(2)
                        .addParameter("content_id", Integer.toString(content_id))
                        .addParameter("user_email", user_email)
                        .addParameter("user_jwt", user_jwt)
                        .setUtf8Charset()
                        .setDelegate(new UploadStatusDelegate() {
                            @Override
                            public void onProgress(Context context, UploadInfo uploadInfo) {
                            }

                            @Override
                            public void onError(Context context, UploadInfo uploadInfo, Exception exception) {}

                            @Override
                            public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                                thumbnailTextView.setText(R.string.upload_finished);
                            }

                            @Override
                            public void onCancelled(Context context, UploadInfo uploadInfo) {
                            }
                        });

                uploadRequest.addFileToUpload(thumbnailUploadFile.filePath, "thumbnail");
                uploadRequest.startUpload();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Needs uploadRequest to have been built by uploadFilesFromList. It hides the files box behind
     * a spinner and dims the submit button to half opacity while disabling it. onError later
     * restores both.
     */
    public void startUpload() {
        uploadRequest.startUpload();
        files_box_progressbar.setVisibility(View.VISIBLE);
        files_box_content.setVisibility(View.GONE);
        submitBtn.setAlpha(0.5f);
        submitBtn.setClickable(false);
    }

    public void addFileToUploadRequest(UploadFile uf) {
        try {
            // Every file goes under the same "files[]" field name. A file that has disappeared
            // since it was picked is logged and skipped, and the rest are still added.
            uploadRequest.addFileToUpload(uf.filePath, "files[]");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes and cancelled pickers are ignored. Each chosen file that still
        // exists is appended as a local entry. Picking the same file twice adds it twice, because
        // nothing checks for duplicates.
        if (requestCode == FILE_CODE && resultCode == RESULT_OK) {
            List<Uri> files = com.nononsenseapps.filepicker.Utils.getSelectedFilesFromResult(intent);
            for (Uri uri: files) {
                File file = com.nononsenseapps.filepicker.Utils.getFileForUri(uri);
                if(file.exists()) {
                    UploadFile uf = new UploadFile();
                    uf.fileName = file.getName();
                    uf.fileSize = Formatter.formatFileSize(mContext, file.length());
                    uf.filePath = file.getPath();
                    uploadFileArrayList.add(uf);
                }
            }
            // The list is revealed only when non-empty, the same rule getFiles uses.
            if(uploadFileArrayList.size() > 0) {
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
        // Handle item selection
        boolean handled = false;
        // Help opens the guide page in a custom tab of the browser package named below when its
        // service can be bound. If it cannot be bound, HelpActivity opens without a URL; if
        // launching the tab throws, HelpActivity opens with the URL as the "url" extra.
        if(item.getItemId() == R.id.action_help) {
            // A one-element array lets the anonymous connection store the client, since a local
            // variable it captures cannot be reassigned.
            final CustomTabsClient[] mCustomTabsClient = new CustomTabsClient[1];
            CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    mCustomTabsClient[0] = client;
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {}
            };
            // Returns false when that browser's custom tabs service cannot be bound, which selects
            // the HelpActivity path.
            boolean doesSupportCustomTabs = CustomTabsClient.bindCustomTabsService(
                    mContext,
                    "com.android.chrome",
                    connection
            );
            if (!doesSupportCustomTabs) {
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
            } else {
                // The binding only tells whether Chrome is there; its client is not used.
                mContext.unbindService(connection);
                String url = "https://portal.example/mobile/new_content_guide";
                try {
                    Uri uri = Uri.parse(url);
                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                    intentBuilder.setShowTitle(true);
                    intentBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    intentBuilder.setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    CustomTabsIntent customTabsIntent = intentBuilder.build();
                    // Pinning the package sends the URL to the same browser whose service was just
                    // checked.
                    customTabsIntent.intent.setPackage("com.android.chrome");
                    customTabsIntent.launchUrl(mContext, uri);
                } catch (Exception e) {
                    Intent intent = new Intent(this, HelpActivity.class);
                    intent.putExtra("url",url);
                    startActivity(intent);
                }
            }
            // The help item is reported as handled whichever path opened the help; other items go
            // to the parent.
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the activity's views get that library's font
        // handling.
        super.attachBaseContext(
                CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The locale is set to "fa" on every resume, including the one that follows recreate.
        Utils.setLocale(this, "fa");
    }

    @Override
    public void onDeleteFile(int position) {
        deleteFile(position);
    }
}
