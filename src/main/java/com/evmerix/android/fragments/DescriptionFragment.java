/*
 * Shows one content item's details: title, escaped description, rating bar, thumbnail and the
 * author's names and round avatar. newInstance packs every value into the arguments, onCreate
 * copies them into fields, and onViewCreated binds the layouts and calls fill, which fills the
 * views and wires the listeners. A 1-second delayed task then swaps the loading container for the
 * content. A tap on the rating bar sends the rounded value through rate(); any rejection puts back
 * the value shown when fill ran. onResume makes the bar tappable again once the user is logged in.
 */
package com.evmerix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.evmerix.android.R;
import com.evmerix.android.activities.UserPublicProfileActivity;
import com.evmerix.android.api.AppClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.UserManager;
import com.evmerix.android.common.Utils;
import com.evmerix.android.models.GenericApiResponse;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DescriptionFragment#newInstance} factory method to create an instance of this fragment.
 */
public class DescriptionFragment extends Fragment {
    /**
     * newInstance and onCreate must use these same keys, or a value reads back as null or 0.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_RATE = "rate";
    private static final String ARG_THUMBNAIL = "thumbnail";
    private static final String ARG_USER_FULLNAME = "user_fullname";
    private static final String ARG_USER_USERNAME = "user_username";
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_CONTENT_ID = "content_id";
    private static final String ARG_USER_AVATAR = "user_avatar";


    private String mTitle;
    private String mDescription;
    /**
     * Reads back as 0 when absent; fill shows it on the bar and keeps it as the rating to restore.
     */
    private float mRate;
    private String mThumbnail;
    private String mUserFullName;
    private String mUserUserName;
    private String mUserAvatar;
    /**
     * Sent as the "user_id" extra when any of the three author views opens the public profile.
     */
    private int mUserId;
    private int mContentId;

    /**
     * Stored in onViewCreated; fill and onResume look up their views through it.
     */
    private View view;
    private LinearLayout loadingProgressBarContainer;
    private RelativeLayout error_page;
    private LinearLayout error_page_container;
    private LinearLayout contentLayout;

    public DescriptionFragment() {
        // Required empty public constructor
    }

    /**
     * String values may be null; each is stored as is, and onCreate reads every one back.
     */
    public static DescriptionFragment newInstance(String title, String description, float rate, String thumbnail, String user_fullname, String user_username, int user_id, int content_id, String user_avatar) {
        DescriptionFragment fragment = new DescriptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        args.putFloat(ARG_RATE, rate);
        args.putString(ARG_THUMBNAIL, thumbnail);
        args.putString(ARG_USER_FULLNAME, user_fullname);
        args.putString(ARG_USER_USERNAME, user_username);
        args.putString(ARG_USER_AVATAR, user_avatar);
        args.putInt(ARG_USER_ID, user_id);
        args.putInt(ARG_CONTENT_ID, content_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default: null strings, and 0 for the rate and
        // both ids.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            mTitle = bundle.getString(ARG_TITLE);
            mDescription = bundle.getString(ARG_DESCRIPTION);
            mRate = bundle.getFloat(ARG_RATE);
            mThumbnail = bundle.getString(ARG_THUMBNAIL);
            mUserFullName = bundle.getString(ARG_USER_FULLNAME);
            mUserUserName = bundle.getString(ARG_USER_USERNAME);
            mUserAvatar = bundle.getString(ARG_USER_AVATAR);
            mUserId = bundle.getInt(ARG_USER_ID);
            mContentId = bundle.getInt(ARG_CONTENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        loadingProgressBarContainer = view.findViewById(R.id.activity_progressbar_container);
        error_page = view.findViewById(R.id.error_page_layout);
        error_page_container = view.findViewById(R.id.error_page_layout_container);
        contentLayout = view.findViewById(R.id.content_layout);
        Button try_again_button = view.findViewById(R.id.try_again_button);

        // Only checks connectivity: offline gets a long toast, and the listener does nothing else.
        try_again_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isOnline(getContext())) {
                    Toast.makeText(getContext(), R.string.error_no_connection, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Delay to show loading
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper 1000 ms after view creation, whether or not the images
                // have loaded.
                loadingProgressBarContainer.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        }, 1000);

        // Fills the views right away while they are still hidden behind the loading container.
        fill();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A guest's tap leaves the bar indicator-only; once the user has logged in and comes back,
        // the bar takes taps again.
        if (UserManager.isLoggedIn) {
            ((SimpleRatingBar) view.findViewById(R.id.content_rate)).setIndicator(false);
        }
    }

    /**
     * Reads the token fresh from the "user" preferences on every call and sends the integer rating
     * for this content id. A server refusal shows its reason in a long toast; a missing body or a
     * network failure shows the not-submitted toast. In each of these cases the bar is reset to
     * originalRating.
     */
    private void rate(final Context context, int id, int rate, final SimpleRatingBar ratingBar, final float originalRating) {
        AppClient appApi = ServiceGenerator.createService(AppClient.class);
        SharedPreferencesHelper jwtPref = new SharedPreferencesHelper(context, "user");
        String jwt = jwtPref.getString("jwt", null);
        Call<GenericApiResponse> call = appApi.rate(id, jwt, rate);
        call.enqueue(new Callback<GenericApiResponse>(){
            @Override
            public void onResponse(Call<GenericApiResponse> call, Response<GenericApiResponse> response) {
                int statusCode = response.code();
                GenericApiResponse apiResponse = response.body();
                // A response with no body, such as an HTTP error, is not submitted either.
                if (apiResponse != null) {
                    if (apiResponse.success) {
                        Toast.makeText(context, R.string.rate_submitted, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, apiResponse.reason, Toast.LENGTH_LONG).show();
                        ratingBar.setRating(originalRating);
                    }
                } else {
                    Toast.makeText(context, R.string.rate_not_submitted, Toast.LENGTH_SHORT).show();
                    ratingBar.setRating(originalRating);
                }
            }
            @Override
            public void onFailure(Call<GenericApiResponse> call, Throwable t) {
                Toast.makeText(context, R.string.rate_not_submitted, Toast.LENGTH_SHORT).show();
                ratingBar.setRating(originalRating);
            }
        });

    }

    private void fill() {
        TextView title = view.findViewById(R.id.content_title);
        final ImageView thumbnail = view.findViewById(R.id.content_thumbnail);
        final ImageView user_avatar = view.findViewById(R.id.user_avatar);
        TextView user_fullname = view.findViewById(R.id.user_fullname);
        TextView user_username = view.findViewById(R.id.user_username);
        final SimpleRatingBar ratingBar = view.findViewById(R.id.content_rate);
        WebView descWebView = view.findViewById(R.id.desc_webview);

        // Fill the text fields
        if (mDescription != null) {
            // The description is HTML-escaped first and only then has its line breaks turned into
            // tags, so the text cannot inject markup but still keeps its line breaks. dir='auto'
            // lets the WebView choose the text direction from the content. The HTML is loaded as is,
            // not as a data URL, so a '#' or '%' in the text stays text.
            descWebView.loadDataWithBaseURL(null, "<html dir='auto'>" + Utils.nl2br(TextUtils.htmlEncode(mDescription)) + "</html>", "text/html", "UTF-8", null);
        }

        // An exception while setting up the bar is caught and ignored, so the listeners and images
        // below are still set.
        try {
            float originalRating;
            // originalRating is read back from the bar after setRating, so it holds what the bar
            // shows rather than the raw argument.
            ratingBar.setRating(mRate);
            ratingBar.setVisibility(View.VISIBLE);
            originalRating = ratingBar.getRating();
            // A guest's tap turns the bar into indicator-only mode, asks them to log in and puts
            // back the original rating. A logged-in tap sends the value rounded half up: 3.5 sends
            // 4 and 2.4 sends 2.
            ratingBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!UserManager.isLoggedIn) {
                        ratingBar.setIndicator(true);
                        UserManager.askUserToLogIn(getContext());
                        ratingBar.setRating(originalRating);
                    } else {
                        rate(getContext(), mContentId, Math.round(ratingBar.getRating()), ratingBar, originalRating);
                    }
                }
            });
        } catch (Exception e) {

        }
        // The avatar, full name and username each open the same profile with mUserId.
        user_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), UserPublicProfileActivity.class);
                intent.putExtra("user_id", mUserId);
                getContext().startActivity(intent);
            }
        });
        user_fullname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), UserPublicProfileActivity.class);
                intent.putExtra("user_id", mUserId);
                getContext().startActivity(intent);
            }
        });
        user_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), UserPublicProfileActivity.class);
                intent.putExtra("user_id", mUserId);
                getContext().startActivity(intent);
            }
        });
        try {
            // The placeholder shows until the thumbnail loads; an exception here is swallowed so
            // the text fields are still filled.
            Glide.with(getContext())
                    .load(mThumbnail)
                    .placeholder(R.drawable.content_image_placeholder)
                    .into(thumbnail);
        } catch (Exception e) {

        }

        // The full name is always set; the username is set only when non-null, so a null leaves
        // the layout's own text.
        user_fullname.setText(mUserFullName);
        if (mUserUserName != null) {
            user_username.setText(mUserUserName);
        }
        title.setText(mTitle);

        try {
            // Loads the avatar as a center-cropped bitmap and wraps it in a circular drawable
            // instead of letting the target set it directly. The inner try covers getResources,
            // which throws if the fragment is no longer attached when the image arrives.
            Glide.with(getContext())
                    .load(mUserAvatar)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(user_avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            try {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                user_avatar.setImageDrawable(circularBitmapDrawable);
                            } catch (Exception e) {

                            }
                        }
                    });
        } catch (Exception e) {

        }
    }

}
