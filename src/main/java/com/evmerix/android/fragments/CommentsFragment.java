/*
 * Shows the comments page for one content item in a WebView and lets that page open native dialogs
 * that post a comment or a reply. onCreate reads the content id from the arguments and the token
 * from the "user" preferences. onViewCreated binds the views and always calls resetFragmentStatus
 * before loadComments, both at start and on retry. The Chrome client reveals the page when loading
 * finishes, and the view client switches to the error page; they share the webViewHasErrors flag.
 * JavaScriptInterface opens an input dialog, and sendComment posts the text, then reloads the page
 * on success.
 */
package com.evmerix.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evmerix.android.R;
import com.evmerix.android.api.ContentClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.InputTextDialog;
import com.evmerix.android.common.UserManager;
import com.evmerix.android.models.GenericApiResponse;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsFragment extends Fragment {
    WebView commentsWebView;
    private MaterialProgressBar progressBar;
    /**
     * Holds the last input dialog built by either bridge method, so the response callback can
     * dismiss it.
     */
    Dialog commentDialog;
    /**
     * Kept so the asynchronous submit callback can reset and reload the page after a successful
     * post.
     */
    View view;

    private static final String ARG_CONTENT_ID = "content_id";
    private static final String TAG = "CommentsFragment";

    /**
     * Stays 0 if no arguments were set; used both in the page URL and as the content id of the
     * submit call.
     */
    private int mContentId;
    /**
     * Read once in onCreate and sent unchanged with every comment; null when no token is stored.
     */
    private String mJwt;
    private RelativeLayout error_page;
    SharedPreferencesHelper user_sph;
    /**
     * Set by the error callback and cleared only in resetFragmentStatus; while it is true,
     * reaching 100% progress does not hide the error page.
     */
    private boolean webViewHasErrors = false;


    public CommentsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the id in the arguments bundle, so onCreate can read it back when the framework
     * re-creates the fragment; newInstance(42) loads the comments page ending in /42.
     */
    public static CommentsFragment newInstance(int content_id) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT_ID, content_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mContentId = getArguments().getInt(ARG_CONTENT_ID);
        }
        // Both reads use the "user" preference file; the context is available here because
        // onCreate runs after the fragment is attached.
        user_sph = new SharedPreferencesHelper(getContext(), "user");
        mJwt = user_sph.getString("jwt", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        this.progressBar = view.findViewById(R.id.progressbar);
        this.error_page = view.findViewById(R.id.error_page_layout);
        this.commentsWebView = view.findViewById(R.id.comments_webview);
        Button try_again_button = view.findViewById(R.id.try_again_button);

        try_again_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry repeats the start-up order: clear the error state first, then load again.
                resetFragmentStatus(view);
                loadComments(view);
            }
        });

        // The reset comes first so the flag is false and only the spinner shows before any load
        // callback can fire.
        resetFragmentStatus(view);
        loadComments(view);
    }

    /**
     * Puts the screen into its loading state: error flag cleared, spinner shown, page and error
     * layout hidden.
     */
    private void resetFragmentStatus(View view) {
        webViewHasErrors = false;
        this.progressBar.setVisibility(View.VISIBLE);
        this.commentsWebView.setVisibility(View.GONE);
        this.error_page.setVisibility(View.GONE);
    }

    /**
     * Loads comments webView and listen to webView events
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadComments(View view) {
        // The page needs scripts both to render and to call back into the bridge below.
        this.commentsWebView.getSettings().setJavaScriptEnabled(true);
        // The page reaches the bridge as "interface", e.g. interface.submitRespond(id, user); only
        // methods marked @JavascriptInterface are visible to it.
        this.commentsWebView.addJavascriptInterface(new JavaScriptInterface(), "interface");
        this.commentsWebView.loadUrl("https://content-portal.example/mobile/get/comments/" + mContentId);
        this.commentsWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100, so this fires once loading completes; a failure
                // seen earlier keeps the error page in place.
                if (progress == 100 && webViewHasErrors == false) {
                    progressBar.setVisibility(View.GONE);
                    commentsWebView.setVisibility(View.VISIBLE);
                    error_page.setVisibility(View.GONE);
                }
            }
        });

        commentsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Only exact matches of the two analytics script URLs are ignored, so a blocked
                // tracker does not hide the comments; any other failure, including a subresource
                // or the same URL with a query string, shows the error page.
                if (! (failingUrl.equals("https://www.google-analytics.com/analytics.js") || failingUrl.equals("http://static.getclicky.com/js"))) {
                    webViewHasErrors = true;
                    progressBar.setVisibility(View.GONE);
                    // This view is the WebView passed to the callback, the same one as
                    // commentsWebView.
                    view.setVisibility(View.GONE);
                    error_page.setVisibility(View.VISIBLE);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                // Newer SDKs call this overload, so it passes on to the four-argument version and
                // both paths share the ignore list: that version sets the error flag, and only for
                // a URL that is not ignored.
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        });
    }

    /**
     * JS Interface to link javascript actions to native android actions.
     */
    private class JavaScriptInterface {
        /**
         * Called to handle submitting a normal comment
         */
        @JavascriptInterface
        public void submitComment() {
            // The page calls this on a WebView thread: the dialogs are built and shown on the
            // main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Check if user is logged in
                    if (!UserManager.isLoggedIn) {
                        // A guest is only asked to log in; no dialog opens, and the page button
                        // must be tapped again afterwards.
                        UserManager.askUserToLogIn(getContext());
                    } else {
                        // The filter only checks length, so "" is rejected with the error message,
                        // while "  " is accepted.
                        commentDialog = new InputTextDialog(getContext(), R.style.LovelyDialogThemeInputText)
                                .setTopColorRes(R.color.colorPrimary)
                                .setTitle(R.string.submit_a_comment)
                                .setIcon(R.drawable.ic_comment_plus_outline)
                                .setInputFilter(R.string.error_comment_can_not_be_empty, new LovelyTextInputDialog.TextFilter() {
                                    @Override
                                    public boolean check(String text) {
                                        return text.length() > 0;
                                    }
                                })
                                .setConfirmButton(R.string.send, new LovelyTextInputDialog.OnTextInputConfirmListener() {
                                    @Override
                                    public void onTextInputConfirmed(String text) {
                                        // A null reply target makes this a top-level comment.
                                        sendComment(text, null);
                                    }
                                })
                                .show();
                    }
                }
            });
        }

        /**
         * Called to handle submitting a comment with respond to a another comment
         * @param comment_id Id of the comment which user wants to reply to
         * @param user Username of the user which user wants to reply to
         */
        @JavascriptInterface
        public void submitRespond(final String comment_id, final String user) {
            // The page calls this on a WebView thread: the dialogs are built and shown on the
            // main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Check if user is logged in
                    if (!UserManager.isLoggedIn) {
                        UserManager.askUserToLogIn(getContext());
                    } else {
                        // The title is the localized reply_to text, a space, then the user name
                        // exactly as the page passed it.
                        commentDialog = new InputTextDialog(getContext(), R.style.LovelyDialogThemeInputText)
                                .setTopColorRes(R.color.colorPrimary)
                                .setTitle(getString(R.string.reply_to) + " " + user)
                                .setIcon(R.drawable.ic_comment_plus_outline)
                                .setInputFilter(R.string.error_comment_can_not_be_empty, new LovelyTextInputDialog.TextFilter() {
                                    @Override
                                    public boolean check(String text) {
                                        return text.length() > 0;
                                    }
                                })
                                .setConfirmButton(R.string.send, new LovelyTextInputDialog.OnTextInputConfirmListener() {
                                    @Override
                                    public void onTextInputConfirmed(String text) {
                                        // The id stays a string as received from the page and is
                                        // sent as the reply target.
                                        sendComment(text, comment_id);
                                    }
                                })
                                .show();
                    }
                }
            });
        }

        /**
         * Calls the API to submit comment
         * @param comment_text Text of the comment
         * @param replay_to If not null, then ID of the comment to replay if user wants to replay to another comment
         */
        private void sendComment(String comment_text, String replay_to) {
            // Kept for the answer, which may come after the user has left the screen, when
            // getContext() is null.
            final Context context = getContext();
            // A fresh service instance is created for each submission.
            ContentClient contentClientApi = ServiceGenerator.createService(ContentClient.class);
            // Sends the logged-in email, the token read in onCreate, the content id, the text and
            // the optional reply target.
            Call<GenericApiResponse> call = contentClientApi.submitComment(UserManager.email, mJwt, mContentId, comment_text, replay_to);

            // The call runs in the background; Retrofit on Android delivers these callbacks on the
            // main thread, so the toasts and view changes below run there.
            call.enqueue(new Callback<GenericApiResponse>(){
                @Override
                public void onResponse(Call<GenericApiResponse> call, Response<GenericApiResponse> response) {
                    int statusCode = response.code();
                    GenericApiResponse apiResponse = response.body();
                    // A success needs both a parsed body and its success flag; an HTTP error
                    // usually yields a null body and falls to the failure branch.
                    if (apiResponse != null && apiResponse.success) {
                        Toast.makeText(context, R.string.comment_submitted, Toast.LENGTH_SHORT).show();
                        // Reloads the whole page so the new comment shows, with the same
                        // reset-then-load order as start-up.
                        resetFragmentStatus(view);
                        loadComments(view);
                    } else {
                        if (apiResponse != null) {
                            // The server's reason is only logged; the user sees the generic
                            // failure toast.
                            Log.d(TAG, apiResponse.reason);
                        }
                        Toast.makeText(context, R.string.comment_submit_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Runs after both branches of onResponse; onFailure below does not dismiss the
                    // dialog.
                    commentDialog.dismiss();
                }

                @Override
                public void onFailure(Call<GenericApiResponse> call, Throwable t) {
                    // String.valueOf turns a null message into "null", because Log rejects a null
                    // message.
                    Log.d(TAG, String.valueOf(t.getMessage()));
                    Toast.makeText(context, R.string.comment_submit_failed, Toast.LENGTH_SHORT).show();
                }
            });

        }
    }
}
