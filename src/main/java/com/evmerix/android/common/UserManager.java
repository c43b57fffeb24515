/*
 * Holds the signed-in user's state in static fields shared across the app and offers helpers for
 * the login state. askUserToLogIn shows a dialog that can send the user to the sign-in screen. The
 * two nav-drawer methods toggle the login, logout and user-content entries to match whether
 * someone is logged in.
 */
package com.evmerix.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;

import com.evmerix.android.R;
import com.evmerix.android.activities.AuthActivity;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class UserManager {
    /**
     * Process-wide static flags with no synchronization; nothing in this class sets them, so other
     * code has to update them on login and logout.
     */
    public static boolean isLoggedIn = false;
    public static boolean tempUser = false;

    public static String fullname;
    public static String email;
    public static String avatar;

    /**
     * The context must be an Activity, because the positive button casts it in order to finish the
     * current screen after starting AuthActivity; cancel just closes the dialog.
     */
    public static void askUserToLogIn(Context context) {
        LovelyStandardDialog dialog = new LovelyStandardDialog(context, R.style.LovelyDialogTheme);

        dialog.setTopColorRes(R.color.red)
                .setButtonsColorRes(R.color.colorAccent)
                .setIcon(R.drawable.ic_lock_white_48dp)
                .setTitle(R.string.stop)
                .setMessage(context.getString(R.string.login_needed))
                .setPositiveButton(R.string.log_in_or_register, v -> {
                    Activity activity = (Activity) context;
                    Intent i = new Intent(context, AuthActivity.class);
                    activity.startActivity(i);
                    activity.finish();
                    // Replaces the default transition so the sign-in screen slides up from the
                    // bottom.
                    activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                }).setNeutralButton(R.string.cancel, null).show();
    }

    /**
     * Hides logout and the user's content entry and shows login. The menu must contain all three
     * ids, because findItem returns null for a missing id.
     */
    public static void showMenuItemsInNavDrawerWhenNotLoggedIn(NavigationView navigationView) {
        MenuItem logoutItem = navigationView.getMenu().findItem(R.id.nav_logout);
        logoutItem.setVisible(false);

        MenuItem loginItem = navigationView.getMenu().findItem(R.id.nav_login);
        loginItem.setVisible(true);

        MenuItem userContentItem = navigationView.getMenu().findItem(R.id.nav_user_content);
        userContentItem.setVisible(false);
    }

    /**
     * The exact inverse of the logged-out setup.
     */
    public static void showProperMenuItemsInNavDrawerWhenLoggedIn(NavigationView navigationView) {

        MenuItem loginItem = navigationView.getMenu().findItem(R.id.nav_login);
        loginItem.setVisible(false);

        MenuItem logoutItem = navigationView.getMenu().findItem(R.id.nav_logout);
        logoutItem.setVisible(true);

        MenuItem userContentItem = navigationView.getMenu().findItem(R.id.nav_user_content);
        userContentItem.setVisible(true);
    }
}
