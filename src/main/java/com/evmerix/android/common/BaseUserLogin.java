/*
 * Drives the signed-in state of the navigation drawer header: whether it shows a user's name,
 * email and round avatar or a generic "not logged in" header, and which menu items are visible.
 * tryLogin and updateUserInfoInNav re-authenticate asynchronously with the email and JWT stored in
 * the users preferences. They then copy the server's reply into UserManager's static fields and
 * back into preferences. The static showUserDetailsInNav flag is set before handleNavUserItems
 * runs and decides whether it draws real data or falls back to loadGenericUserDataInNav. Failures
 * show a dialog whose retry clears the stored JWT and opens AuthActivity.
 */
package com.evmerix.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.evmerix.android.R;
import com.evmerix.android.activities.AuthActivity;
import com.evmerix.android.activities.EditProfileActivity;
import com.evmerix.android.api.AuthenticateClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.models.Authenticate;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseUserLogin {
    private static final String TAG = "BaseUserLogin";
    /**
     * Shared by every call. The login paths set it before calling handleNavUserItems, which reads
     * it to choose real or generic header data.
     */
    private static boolean showUserDetailsInNav = true;

    /**
     * Expects an Activity as context, because the redirect, dialog and click-listener paths cast
     * it. The view must contain the coor_layout that hosts the progress Snackbar.
     */
    public static void tryLogin(final Context context, final NavigationView navigationView, final SharedPreferencesHelper users_sph, final View view) {
        // getHeaderView(0) takes the drawer's first header, which must hold the three views looked
        // up below.
        View headerLayout = navigationView.getHeaderView(0);
        final ImageView userAvatarInNav = headerLayout.findViewById(R.id.nav_header_user_avatar);
        final TextView userNameInNav = headerLayout.findViewById(R.id.nav_header_user_fullname);
        final TextView userEmailInNav = headerLayout.findViewById(R.id.nav_header_user_email);

        // Check if user is not logged in
        if (!UserManager.isLoggedIn) {
            // Is login in sph - use it to login
            final String JWT = users_sph.getString("jwt", null);
            String username = users_sph.getString("fullname",null);
            final String email = users_sph.getString("email",null);
            String avatarLink = users_sph.getString("avatar",null);

            // Don't show user full name & photo
            showUserDetailsInNav = false;

            // Silent login needs both the token and the email. If either is missing, the header
            // goes generic and, unless UserManager.tempUser is set, the user is sent to
            // AuthActivity.
            if (JWT != null && email != null) {

                // Notify user that he is being logged in 
                final Snackbar snackBar = Snackbar.make(view.findViewById(R.id.coor_layout), R.string.logging_to_account, Snackbar.LENGTH_INDEFINITE);
                snackBar.show();

                AuthenticateClient authenticateApi = ServiceGenerator.createService(AuthenticateClient.class);
                // The stored JWT carries the login, and the password field gets the fixed string
                // "autologin" rather than a real password.
                Call<Authenticate> call = authenticateApi.authenticate(
                        email,
                        "autologin",
                        JWT
                );
                // enqueue returns at once and delivers onResponse or onFailure later. The rest of
                // tryLogin, including the click listeners set at its end, has therefore already
                // run when a reply arrives.
                call.enqueue(new Callback<Authenticate>() {
                    @Override
                    public void onResponse(Call<Authenticate> call, Response<Authenticate> response) {
                        response.code();
                        Authenticate authenticate = response.body();
                        // Retrofit gives a null body for non-2xx replies or unparsable bodies.
                        // This case is handled like a rejected login, but with the unknown-error
                        // message.
                        if (authenticate == null) {
                            showUserDetailsInNav = false;
                            UserManager.showMenuItemsInNavDrawerWhenNotLoggedIn(navigationView);
                            loadGenericUserDataInNav(context, userAvatarInNav, userNameInNav, userEmailInNav);
                            onLoginFailed(context, users_sph, context.getString(R.string.unkown_error), true);
                        } else if (authenticate.success) {
                            // Show user full name & photo
                            showUserDetailsInNav = true;

                            UserManager.showProperMenuItemsInNavDrawerWhenLoggedIn(navigationView);
                            // Then update nav user data
                            handleNavUserItems(context, userNameInNav, userEmailInNav, userAvatarInNav, authenticate.fullname, authenticate.email, authenticate.avatar);
                            // isLoggedIn must be true before addClickListenerForUserInfo runs,
                            // because it reads this flag to send taps to EditProfileActivity
                            // instead of AuthActivity. This replaces the AuthActivity listeners
                            // that tryLogin set at its end before the reply came.
                            UserManager.isLoggedIn = true;
                            UserManager.fullname = authenticate.fullname;
                            UserManager.email = authenticate.email;
                            UserManager.avatar = authenticate.avatar;
                            // Add action to user data in nav drawer
                            addClickListenerForUserInfo(context, userAvatarInNav, userNameInNav);
                            // Update Full Name & Email in SPH
                            users_sph.putString("fullname", authenticate.fullname);
                            // Only name and email are written back; the JWT and avatar preferences
                            // keep their previous values.
                            users_sph.putString("email", authenticate.email);

                            String loginMethod = "BaseUserLogin";

                            // Any exception from the Answers kit is ignored, so analytics cannot
                            // stop the login flow.
                            try {
                                Answers.getInstance().logLogin(new LoginEvent()
                                        .putMethod(loginMethod)
                                        .putSuccess(true));
                            } catch (Exception e) {
                            }

                        } else {
                            // Don't show user full name & photo
                            showUserDetailsInNav = false;
                            UserManager.showMenuItemsInNavDrawerWhenNotLoggedIn(navigationView);
                            loadGenericUserDataInNav(context, userAvatarInNav, userNameInNav, userEmailInNav);
                            try {
                                Answers.getInstance().logLogin(new LoginEvent()
                                        .putMethod("BaseUserLogin")
                                        .putCustomAttribute("error", authenticate.reason)
                                        .putSuccess(false));
                            } catch (Exception e) {
                            }
                            // The server's reason becomes the dialog message. onLoginFailed
                            // substitutes the generic login error when the reason is null or
                            // empty.
                            onLoginFailed(context, users_sph, authenticate.reason, true);
                        }

                        // Runs after whichever branch above was taken and closes the indefinite
                        // Snackbar.
                        snackBar.dismiss();
                    }

                    // Network or conversion failure: the header falls back to generic data, and
                    // the dialog uses the generic login message because null is passed as the
                    // reason.
                    @Override
                    public void onFailure(Call<Authenticate> call, Throwable t) {
                        // Don't show user full name & photo
                        showUserDetailsInNav = false;

                        loadGenericUserDataInNav(context, userAvatarInNav, userNameInNav, userEmailInNav);
                        try {
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putMethod("BaseUserLogin")
                                    .putCustomAttribute("error", t.getMessage())
                                    .putSuccess(false));
                        } catch (Exception e) {
                        }
                        // An exception from showing the dialog or dismissing the Snackbar is
                        // swallowed, so the callback returns normally.
                        try {
                            onLoginFailed(context, users_sph, null, true);
                            snackBar.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                UserManager.showMenuItemsInNavDrawerWhenNotLoggedIn(navigationView);
                loadGenericUserDataInNav(context, userAvatarInNav, userNameInNav, userEmailInNav);

                // When UserManager.tempUser is true, the activity stays open with the generic
                // header. Otherwise it is finished and replaced by AuthActivity, sliding in from
                // the bottom.
                if (!UserManager.tempUser) {
                    // Redirect user to auth activity
                    Intent intent = new Intent(context, AuthActivity.class);
                    context.startActivity(intent);
                    // The cast requires context to be an Activity; any other Context type throws
                    // ClassCastException here.
                    Activity activity = (Activity) context;
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                }
            }
        } else {
            // Already logged in: no request is made, and the header is drawn from UserManager's
            // cached name, email and avatar.
            UserManager.showProperMenuItemsInNavDrawerWhenLoggedIn(navigationView);

            String user_fullname = UserManager.fullname;
            String user_email = UserManager.email;
            String user_avatar_address = UserManager.avatar;
            // Show user full name & photo
            showUserDetailsInNav = true;

            handleNavUserItems(context, userNameInNav, userEmailInNav, userAvatarInNav, user_fullname, user_email, user_avatar_address);
        }

        // Runs on every path before any network reply, so the listeners match isLoggedIn at this
        // moment. A successful reply in tryLogin installs them again.
        addClickListenerForUserInfo(context, userAvatarInNav, userNameInNav);
    }

    // Refresh user info in the nav drawer from the server
    public static void updateUserInfoInNav(final Context context, final NavigationView navigationView, final SharedPreferencesHelper users_sph, final View view) {
        // Does nothing unless UserManager.isLoggedIn is already true. It re-sends the stored
        // credentials to refresh the header and UserManager, without a progress Snackbar.
        View headerLayout = navigationView.getHeaderView(0);
        final ImageView userAvatarInNav = headerLayout.findViewById(R.id.nav_header_user_avatar);
        final TextView userNameInNav = headerLayout.findViewById(R.id.nav_header_user_fullname);
        final TextView userEmailInNav = headerLayout.findViewById(R.id.nav_header_user_email);

        // Check if user is logged in
        if (UserManager.isLoggedIn) {
            // Is login in sph - use it to login
            final String JWT = users_sph.getString("jwt", null);
            String username = users_sph.getString("fullname", null);
            final String email = users_sph.getString("email", null);
            String avatarLink = users_sph.getString("avatar", null);

            // Don't show user full name & photo
            showUserDetailsInNav = false;

            // A missing token or email leads to the generic header and, unless tempUser is set, to
            // AuthActivity, the same as in tryLogin.
            if (JWT != null && email != null) {

                AuthenticateClient authenticateApi = ServiceGenerator.createService(AuthenticateClient.class);
                Call<Authenticate> call = authenticateApi.authenticate(
                        email,
                        "autologin",
                        JWT
                );
                call.enqueue(new Callback<Authenticate>() {
                    @Override
                    public void onResponse(Call<Authenticate> call, Response<Authenticate> response) {
                        response.code();
                        Authenticate authenticate = response.body();
                        // No reply, or the server refused the stored token: logged out, as in tryLogin.
                        if (authenticate == null || !authenticate.success) {
                            showUserDetailsInNav = false;
                            UserManager.isLoggedIn = false;
                            UserManager.showMenuItemsInNavDrawerWhenNotLoggedIn(navigationView);
                            loadGenericUserDataInNav(context, userAvatarInNav, userNameInNav, userEmailInNav);
                            // Called after isLoggedIn is cleared, so taps on the header now open
                            // AuthActivity instead of EditProfileActivity.
                            addClickListenerForUserInfo(context, userAvatarInNav, userNameInNav);
                            // Example: a null body gives the unknown-error string. A body with
                            // success false and reason "" gives the generic login error, chosen
                            // inside onLoginFailed.
                            onLoginFailed(context, users_sph, authenticate == null ? context.getString(R.string.unkown_error) : authenticate.reason, true);
                        } else {
                            // Show user full name & photo
                            showUserDetailsInNav = true;

                            UserManager.showProperMenuItemsInNavDrawerWhenLoggedIn(navigationView);
                            // Then update nav user data
                            handleNavUserItems(context, userNameInNav, userEmailInNav, userAvatarInNav, authenticate.fullname, authenticate.email, authenticate.avatar);
                            UserManager.isLoggedIn = true;
                            UserManager.fullname = authenticate.fullname;
                            UserManager.email = authenticate.email;
                            UserManager.avatar = authenticate.avatar;
                            // Add action to user data in nav drawer
                            addClickListenerForUserInfo(context, userAvatarInNav, userNameInNav);
                            // Update Full Name & Email in SPH
                            users_sph.putString("fullname", authenticate.fullname);
                            users_sph.putString("email", authenticate.email);
                        }
                    }

                    // A network failure leaves the current header and logged-in state untouched.
                    @Override
                    public void onFailure(Call<Authenticate> call, Throwable t) {
                        // Nothing
                    }
                });
            } else {
                UserManager.showMenuItemsInNavDrawerWhenNotLoggedIn(navigationView);
                loadGenericUserDataInNav(context, userAvatarInNav, userNameInNav, userEmailInNav);

                if (!UserManager.tempUser) {
                    // Redirect user to auth activity
                    Intent intent = new Intent(context, AuthActivity.class);
                    context.startActivity(intent);
                    Activity activity = (Activity) context;
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                }
            }
        }
    }

    /**
     * Picks the tap target from UserManager.isLoggedIn at call time, for both the avatar and the
     * name: EditProfileActivity when logged in, AuthActivity otherwise. Each call replaces the
     * previous listeners on these two views.
     */
    private static void addClickListenerForUserInfo(final Context context, ImageView avatarView, TextView userFullName) {
        if (UserManager.isLoggedIn) {
            // Request code 45 is the code the hosting activity receives back in onActivityResult.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, EditProfileActivity.class);
                    ((Activity) context).startActivityForResult(intent, 45);
                }
            });
            userFullName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, EditProfileActivity.class);
                    ((Activity) context).startActivityForResult(intent, 45);
                }
            });
        } else {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AuthActivity.class);
                    // The context is cast when the tap happens, so it must be an Activity at that
                    // time.
                    Activity activity = (Activity) context;
                    activity.startActivityForResult(intent, 45);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                }
            });
            userFullName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AuthActivity.class);
                    Activity activity = (Activity) context;
                    activity.startActivityForResult(intent, 45);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                }
            });
        }
    }

    /**
     * Fills the header with the given name, email and avatar only when showUserDetailsInNav is
     * true. Otherwise it delegates to loadGenericUserDataInNav and ignores its arguments. A null
     * avatar address loads the bundled generic image instead, still cropped to a circle.
     */
    private static void handleNavUserItems(final Context context, TextView userNameInNav, TextView userEmailInNav, final ImageView userAvatarInNav, String user_fullname, String user_email, String user_avatar_address) {
        if (showUserDetailsInNav) {
            userNameInNav.setText(user_fullname);
            userEmailInNav.setText(user_email);
            // Visibility is restored here because loadGenericUserDataInNav sets the email view to
            // INVISIBLE.
            userEmailInNav.setVisibility(View.VISIBLE);
            if (user_avatar_address != null) {
                try {
                    // Glide decodes to a Bitmap so that setResource can wrap it in a
                    // RoundedBitmapDrawable with setCircular(true). This draws the avatar as a
                    // circle instead of filling the square ImageView.
                    Glide.with(context).
                            load(user_avatar_address).asBitmap().centerCrop().into(new BitmapImageViewTarget(userAvatarInNav) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            userAvatarInNav.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                } catch (Exception e) {
                }
            } else {
                try {
                    Glide.with(context).
                            load(R.drawable.user_generic).asBitmap().centerCrop().into(new BitmapImageViewTarget(userAvatarInNav) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            userAvatarInNav.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, "error loading avatar");
                }
            }
        } else {
            loadGenericUserDataInNav(context, userAvatarInNav, userNameInNav, userEmailInNav);
        }
    }

    /**
     * Resets the header to the logged-out look: the email hidden but still taking its space, the
     * not_logged_in text as the name, and the generic avatar drawn as a circle. Any exception is
     * only logged.
     */
    public static void loadGenericUserDataInNav(final Context context, final ImageView userAvatarInNav, final TextView userNameInNav, final TextView userEmailInNav) {
        try {
            userEmailInNav.setVisibility(View.INVISIBLE);

            userNameInNav.setText(R.string.not_logged_in);
            userNameInNav.setVisibility(View.VISIBLE);

            Glide.with(context).
                    load(R.drawable.user_generic).asBitmap().centerCrop().into(new BitmapImageViewTarget(userAvatarInNav) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    userAvatarInNav.setImageDrawable(circularBitmapDrawable);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "error loading avatar");
        }
    }

    /**
     * Shows an error dialog only when showErrorDialog is true, and every caller in this class
     * passes true. Example: a null or empty msg shows generic_login_error, while any other text is
     * shown as is. OK only closes the dialog. Retry clears the stored JWT, so later login attempts
     * cannot reuse the rejected token, then replaces the current activity with AuthActivity.
     */
    private static void onLoginFailed(final Context context, final SharedPreferencesHelper users_sph, String msg, boolean showErrorDialog) {
        if (showErrorDialog) {
            new LovelyStandardDialog(context, R.style.LovelyDialogTheme)
                    .setTopColorRes(R.color.red)
                    .setButtonsColorRes(R.color.colorAccent)
                    .setIcon(R.drawable.ic_error_white_48dp)
                    .setTitle(R.string.error)
                    .setMessage(msg != null && msg.length() > 0 ? msg : context.getString(R.string.generic_login_error))
                    .setNeutralButton(R.string.ok, null)
                    .setPositiveButton(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Blank Jwt before going to the auth activity
                            users_sph.putString("jwt", null);
                            // Redirect user to auth activity
                            Intent intent = new Intent(context, AuthActivity.class);
                            context.startActivity(intent);
                            Activity activity = (Activity) context;
                            activity.finish();
                            activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                        }
                    })
                    .show();
        }
    }
}
