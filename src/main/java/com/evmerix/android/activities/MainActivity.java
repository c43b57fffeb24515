/*
 * Hosts the navigation drawer and swaps the four latest-content list fragments into
 * main_container; the drawer also opens the downloaded, user-content and login screens and handles
 * logout. onCreate builds the drawer, shows the combined latest list, then hands login state to
 * BaseUserLogin, and only if that did not finish the activity does it run the version check and
 * the rate prompt. Account data is kept in two places updated together: the "user" preferences
 * (users_sph) and the static UserManager fields, both cleared in logout. The floating button leads
 * to NewContentActivity only when UserManager reports a login.
 */
package com.evmerix.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.evmerix.android.R;
import com.evmerix.android.api.AppClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.App;
import com.evmerix.android.common.BaseUserLogin;
import com.evmerix.android.common.UserManager;
import com.evmerix.android.fragments.LatestBooksFragment;
import com.evmerix.android.fragments.LatestBooksPamphletsFragment;
import com.evmerix.android.fragments.LatestPamphletsFragment;
import com.evmerix.android.fragments.LatestPaperProjectsFragment;
import com.evmerix.android.models.AppVersionCheck;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The launcher: a drawer around the four latest-content lists, the user header and the links to
 * the other screens.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        LatestBooksPamphletsFragment.OnFragmentInteractionListener,
        LatestBooksFragment.OnFragmentInteractionListener,
        LatestPamphletsFragment.OnFragmentInteractionListener,
        LatestPaperProjectsFragment.OnFragmentInteractionListener {

    DrawerLayout drawer;
    NavigationView navigationView;
    /**
     * Helper over the "user" preferences, created in onCreate and used by logout and by the
     * profile-result refresh.
     */
    SharedPreferencesHelper users_sph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawer.addDrawerListener(toggle);
        // Brings the toolbar's drawer icon in line with the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        FloatingActionButton shareContentFab = findViewById(R.id.share_content_fab);
        shareContentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on each click, so a logout made earlier in this session takes effect
                // without recreating the activity.
                if (UserManager.isLoggedIn) {
                    startActivity(new Intent(MainActivity.this, NewContentActivity.class));
                } else {
                    UserManager.askUserToLogIn(MainActivity.this);
                }
            }
        });

        // Default page on every start, the same fragment the nav_latest entry shows.
        showFragment(LatestBooksPamphletsFragment.newInstance(null, null));

        users_sph = new SharedPreferencesHelper(this, "user");
        // Sends a first-time user (no token, not a temporary user) to AuthActivity and finishes.
        BaseUserLogin.tryLogin(this, navigationView, users_sph, drawer);

        // tryLogin may have called finish; skipping these avoids a network request and dialogs on
        // an activity that is going away.
        if (!isFinishing()) {
            checkForUpdate();
            askForRate();
        }
    }

    private void showFragment(Fragment fragment) {
        // replace swaps out whatever fragment is in the container, and nothing is added to the
        // back stack, so back leaves the activity rather than stepping through earlier lists.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_latest) {
            showFragment(LatestBooksPamphletsFragment.newInstance(null, null));
        } else if (id == R.id.nav_books) {
            showFragment(LatestBooksFragment.newInstance(null, null));
        } else if (id == R.id.nav_pamphlets) {
            showFragment(LatestPamphletsFragment.newInstance(null, null));
        } else if (id == R.id.nav_papers_projects) {
            showFragment(LatestPaperProjectsFragment.newInstance(null, null));
        } else if (id == R.id.nav_downloaded) {
            startActivity(new Intent(this, DownloadedContentActivity.class));
        } else if (id == R.id.nav_user_content) {
            startActivity(new Intent(this, MyContentActivity.class));
        } else if (id == R.id.nav_login) {
            // AuthActivity opens a new MainActivity when done, so this one goes.
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            // Applies the given enter and exit animations to this switch; it takes effect because
            // it follows startActivity and finish.
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
        } else if (id == R.id.nav_logout) {
            logout();
        }

        // Runs for every item, including those that open another activity.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Clears the same keys AuthActivity writes, with id reset to 0, then the UserManager copies,
     * and finally redraws the drawer for the logged-out state; the activity itself stays open.
     */
    private void logout() {
        users_sph.putString("jwt", null);
        users_sph.putString("email", null);
        users_sph.putString("fullname", null);
        users_sph.putString("avatar", null);
        users_sph.putInt("id", 0);

        UserManager.isLoggedIn = false;
        UserManager.fullname = null;
        UserManager.email = null;
        UserManager.avatar = null;

        UserManager.showMenuItemsInNavDrawerWhenNotLoggedIn(navigationView);
        View header = navigationView.getHeaderView(0);
        // The header views are looked up on header 0 of the navigation view each time rather than
        // kept in fields.
        BaseUserLogin.loadGenericUserDataInNav(this,
                header.findViewById(R.id.nav_header_user_avatar),
                header.findViewById(R.id.nav_header_user_fullname),
                header.findViewById(R.id.nav_header_user_email));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 45: back from the profile screen; the header is refreshed from the server.
        if (requestCode == 45) {
            BaseUserLogin.updateUserInfoInNav(this, navigationView, users_sph, drawer);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press; only with the drawer closed does back reach the
        // default handling and leave.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks the server whether a newer version than this one exists.
     */
    private void checkForUpdate() {
        // If the package info can't be read, the method returns without making a request.
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        AppClient appApi = ServiceGenerator.createService(AppClient.class);
        // The installed versionCode ends the path, e.g. code 17 requests
        // "/json/external/v2/app/version/17"; the server answers whether a newer one exists.
        Call<AppVersionCheck> call = appApi.checkVersionByVersionCode(App.SITE_BASE_URL + "/json/external/v2/app/version/" + versionCode);
        call.enqueue(new Callback<AppVersionCheck>() {
            @Override
            public void onResponse(Call<AppVersionCheck> call, Response<AppVersionCheck> response) {
                AppVersionCheck versionCheck = response.body();
                // The answer can arrive after the user has left, so isFinishing keeps the dialog
                // from being shown on a closing activity.
                if (versionCheck != null && versionCheck.getUpdateAvailable() && !isFinishing()) {
                    new LovelyStandardDialog(MainActivity.this, R.style.LovelyDialogTheme)
                            .setTopColorRes(R.color.colorPrimary)
                            .setButtonsColorRes(R.color.colorAccent)
                            .setIcon(R.drawable.ic_warning_white_24dp)
                            .setTitle(R.string.update_available)
                            .setMessage(getString(R.string.update_available_message, versionCheck.getNewVersionName()))
                            .setPositiveButton(R.string.update, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openStorePage();
                                }
                            })
                            .setNeutralButton(R.string.later, null)
                            .show();
                }
            }

            @Override
            public void onFailure(Call<AppVersionCheck> call, Throwable t) {
                // No prompt when the server can't be reached.
            }
        });
    }

    /**
     * Each start advances the counter (up to 4); App decides whether this start asks.
     */
    private void askForRate() {
        final SharedPreferencesHelper settings = new SharedPreferencesHelper(this, "settings");
        // The counter is capped at 4: from 0, successive starts store 1, 2, 3, 4, 4 and so on;
        // shouldAskUserToRateApp is then given the same settings.
        settings.putInt("askForRateCounter", Math.min(settings.getInt("askForRateCounter", 0) + 1, 4));

        if (((App) getApplication()).shouldAskUserToRateApp(settings)) {
            new LovelyStandardDialog(this, R.style.LovelyDialogTheme)
                    .setTopColorRes(R.color.colorPrimary)
                    .setButtonsColorRes(R.color.colorAccent)
                    .setIcon(R.drawable.ic_library)
                    .setTitle(R.string.rate_app_title)
                    .setMessage(R.string.rate_app_message)
                    .setPositiveButton(R.string.rate_now, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both buttons write flags into the same "settings" preferences that
                            // shouldAskUserToRateApp receives.
                            settings.putBoolean("rated", true);
                            openStorePage();
                        }
                    })
                    .setNegativeButton(R.string.never, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settings.putBoolean("shouldAskForRate", false);
                        }
                    })
                    .setNeutralButton(R.string.later, null)
                    .show();
        }
    }

    private void openStorePage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_handler_for_action, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Required by the four fragments' listener interfaces; no interaction is handled here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
