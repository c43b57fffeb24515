/*
 * Robolectric tests of sign-in, registration, login with a stored token, logout, refreshing the
 * profile and the start-up update and rate prompts. Each test sets up users and content on the
 * test ContentServer. It drives the activities by clicking views and menu items and waits until
 * the expected text or dialog appears. It then checks the drawer header, which menu items are
 * visible, the stored preferences and UserManager's static fields. freshProcess stands for a
 * restart, and assertSignedIn and assertGuest define the two drawer states the tests compare
 * against.
 */
package com.evmerix.android;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evmerix.android.activities.AuthActivity;
import com.evmerix.android.activities.EditProfileActivity;
import com.evmerix.android.activities.MainActivity;
import com.evmerix.android.common.App;
import com.evmerix.android.common.UserManager;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    // Job 1: first start → AuthActivity; continue as guest → latest content; drawer offers log in.
    @Test
    public void firstStartAsGuestShowsLatestContent() {
        // An author with one item gives the guest list a known title to wait for.
        ContentServer.User author = server.register("Author", "author@example.com", "pw");
        server.newContent(author.id, "Algebra notes", "d", "pamphlet");
        AuthActivity auth = follow(start(), AuthActivity.class);
        auth.findViewById(R.id.btn_continue_without_account).performClick();
        MainActivity main = follow(auth, MainActivity.class);
        // The list arrives through an asynchronous call whose callback is posted to the main
        // looper, so the test polls instead of asserting at once.
        waitFor(() -> findText(main.findViewById(R.id.recycler_view), "Algebra notes") != null);
        assertFalse(main.isFinishing());
        assertGuest(main);
        // performIdentifierAction runs the menu item as if it had been tapped in the drawer.
        nav(main).getMenu().performIdentifierAction(R.id.nav_login, 0);
        follow(main, AuthActivity.class);
    }

    // Job 2: register (a taken email shows the server's reason) → signed-in drawer.
    @Test
    public void registerShowsAccountInDrawer() {
        // The email is taken before the attempt, so the first registration fails with the server's
        // reason.
        server.register("Other", "taken@example.com", "pw");
        AuthActivity auth = follow(start(), AuthActivity.class);
        type(auth, R.id.auth_fullname, "Nika Ray");
        type(auth, R.id.auth_email, "taken@example.com");
        type(auth, R.id.auth_password, "pw1");
        auth.findViewById(R.id.btn_register).performClick();
        waitFor(() -> "this email is already registered".equals(text(auth, R.id.auth_message)));
        type(auth, R.id.auth_email, "nika@example.com");
        auth.findViewById(R.id.btn_register).performClick();
        // A finishing AuthActivity is the sign that the registration succeeded.
        waitFor(auth::isFinishing);
        MainActivity main = follow(auth, MainActivity.class);
        // Confirms that the typed password, and not the one from the failed try, reached the
        // server.
        assertEquals("pw1", server.userByEmail("nika@example.com").password);
        assertSignedIn(main, "Nika Ray");
        assertEquals("nika@example.com", header(main, R.id.nav_header_user_email).getText().toString());
    }

    // Job 3: log in; an empty or wrong password shows the server's reason.
    @Test
    public void logInWithPassword() {
        server.register("Sara Lin", "sara@example.com", "right");
        AuthActivity auth = follow(start(), AuthActivity.class);
        type(auth, R.id.auth_email, "sara@example.com");
        // No password has been typed yet, so this sends an empty one and expects the same reason
        // as a wrong password.
        auth.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "wrong email or password".equals(text(auth, R.id.auth_message)));
        type(auth, R.id.auth_password, "wrong");
        auth.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "wrong email or password".equals(text(auth, R.id.auth_message)));
        type(auth, R.id.auth_password, "right");
        auth.findViewById(R.id.btn_login).performClick();
        waitFor(auth::isFinishing);
        assertSignedIn(follow(auth, MainActivity.class), "Sara Lin");
        // The token stored under jwt in the user preferences must equal the one the server holds
        // for this user.
        assertEquals(server.userByEmail("sara@example.com").jwt, prefs("user").getString("jwt", null));
    }

    // Job 4: a stored token signs in without typing, with the server's name in the header.
    @Test
    public void storedTokenSignsIn() {
        ContentServer.User user = signIn("Old Name", "tok@example.com");
        freshProcess();
        // The name changes on the server after the account was stored, so the header can show it
        // only if the token login asked the server.
        user.fullname = "Server Name";
        MainActivity main = start();
        waitFor(() -> UserManager.isLoggedIn);
        assertSignedIn(main, "Server Name");
        assertEquals("Server Name", prefs("user").getString("fullname", null));
    }

    // Job 4: a refused token shows the server's reason; retry blanks the jwt and opens AuthActivity.
    @Test
    public void refusedTokenOffersRetry() {
        signIn("Tom", "tom@example.com");
        freshProcess();
        // The stored token is replaced with one the server refuses.
        prefs("user").putString("jwt", "expired");
        MainActivity main = start();
        waitFor(() -> dialogWith("invalid token") != null);
        assertGuest(main);
        tapInDialog(string(R.string.retry));
        // Retry clears jwt before opening AuthActivity, so the next start does not try the refused
        // token again.
        assertNull(prefs("user").getString("jwt", null));
        follow(main, AuthActivity.class);
    }

    // A refresh (back from the profile) whose token the server refuses: its reason shows and the app is logged out.
    @Test
    public void refreshWithRefusedTokenLogsOut() {
        signIn("Tom", "tom@example.com");
        MainActivity main = start();
        // The token is swapped only after start, so the first login succeeds and only the refresh
        // on return is refused.
        prefs("user").putString("jwt", "expired");
        header(main, R.id.nav_header_user_fullname).performClick();
        // Returning with RESULT_CANCELED still triggers the refresh, so cancelling the profile is
        // enough to reach the refused token.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> dialogWith("invalid token") != null);
        assertFalse(UserManager.isLoggedIn);
        assertGuest(main);
    }

    // Rule: an unreachable server gives the generic login error (no reason to show).
    @Test
    public void tokenLoginWithoutServerShowsGenericError() {
        signIn("Tom", "tom@example.com");
        freshProcess();
        // With the server stopped there is no reply to carry a reason, so the generic message is
        // expected.
        server.stop();
        start();
        waitFor(() -> dialogWith(string(R.string.generic_login_error)) != null);
        assertFalse(UserManager.isLoggedIn);
    }

    // Job 5: log out from the drawer clears preferences and UserManager; guest drawer again.
    @Test
    public void logOutClearsAccount() {
        signIn("Lea", "lea@example.com");
        MainActivity main = start();
        nav(main).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        SharedPreferencesHelper user = prefs("user");
        assertNull(user.getString("jwt", null));
        assertNull(user.getString("email", null));
        // The id must read 0. A removed key would give the default -1, so this checks that logout
        // writes 0.
        assertEquals(0, user.getInt("id", -1));
        assertFalse(UserManager.isLoggedIn);
        assertNull(UserManager.fullname);
        assertGuest(main);
    }

    // Job 17: header tap → EditProfileActivity (45); on return the header shows the server's name.
    @Test
    public void profileReturnRefreshesHeader() {
        ContentServer.User user = signIn("Ann", "ann@example.com");
        MainActivity main = start();
        header(main, R.id.nav_header_user_fullname).performClick();
        IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.class.getName(), sent.intent.getComponent().getClassName());
        // The result on return is delivered under this request code, which the refresh depends on.
        assertEquals(45, sent.requestCode);
        // The profile screen is built from the sent intent to check that it opens filled with the
        // stored name.
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, sent.intent).setup().get();
        assertEquals("Ann", text(profile, R.id.profile_fullname));
        // The server name changes after the profile has loaded, so the new header text can only
        // come from the refresh on return.
        user.fullname = "Ann Berg";
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> "Ann Berg".equals(header(main, R.id.nav_header_user_fullname).getText().toString()));
    }

    // Job 19: update dialog for an older version; rate prompt when due; "never" stops it.
    @Test
    public void startUpAsksForUpdateAndRate() {
        signIn("Ivo", "ivo@example.com");
        server.setNewestVersion(2, "1.1");
        // With the counter at 3, this start brings the rate prompt first; it is answered with
        // never, and only then does the update dialog appear.
        prefs("settings").putInt("askForRateCounter", 3);
        start();
        tapInDialog(string(R.string.never));
        // The placeholder is filled in by hand, the same way a format call would fill it, to get
        // the exact dialog text.
        waitFor(() -> dialogWith(string(R.string.update_available_message).replace("%1$s", "1.1")) != null);
        // The second start reaches the same counter, but the earlier never keeps the rate prompt
        // away.
        prefs("settings").putInt("askForRateCounter", 3);
        start();
        assertNull(dialogWith(string(R.string.rate_app_title)));
    }

    // Rule: asks only when the counter reads 4 (then resets), never once rated or declined.
    @Test
    public void rateRuleAsksOnlyAtFour() {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferencesHelper settings = prefs("settings");
        settings.putInt("askForRateCounter", 3);
        // At 3 the check answers false and leaves the counter as it was; at 4 it answers true and
        // resets the counter to 0.
        assertFalse(app.shouldAskUserToRateApp(settings));
        assertEquals(3, settings.getInt("askForRateCounter", -1));
        settings.putInt("askForRateCounter", 4);
        assertTrue(app.shouldAskUserToRateApp(settings));
        assertEquals(0, settings.getInt("askForRateCounter", -1));
        settings.putInt("askForRateCounter", 4);
        // Either rated set to true or shouldAskForRate set to false blocks the prompt even with
        // the counter at 4.
        settings.putBoolean("rated", true);
        assertFalse(app.shouldAskUserToRateApp(settings));
        settings.putBoolean("rated", false);
        settings.putBoolean("shouldAskForRate", false);
        assertFalse(app.shouldAskUserToRateApp(settings));
    }

    /**
     * setup takes the activity through create, start and resume, so its start-up requests are
     * already sent when this returns.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A new process: the stored preferences stay, UserManager's statics start unset. */
    private static void freshProcess() {
        // Only the statics are reset; the preferences stay, as they would across a real restart.
        UserManager.isLoggedIn = false;
        UserManager.fullname = UserManager.email = UserManager.avatar = null;
    }

    private static SharedPreferencesHelper prefs(String name) {
        return new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), name);
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static NavigationView nav(MainActivity main) {
        return (NavigationView) main.findViewById(R.id.nav_view);
    }

    private static TextView header(MainActivity main, int id) {
        // The drawer has a single header view, at index 0.
        return (TextView) nav(main).getHeaderView(0).findViewById(id);
    }

    private static void assertSignedIn(MainActivity main, String fullname) {
        assertEquals(fullname, header(main, R.id.nav_header_user_fullname).getText().toString());
        assertTrue(nav(main).getMenu().findItem(R.id.nav_logout).isVisible());
        assertTrue(nav(main).getMenu().findItem(R.id.nav_user_content).isVisible());
        assertFalse(nav(main).getMenu().findItem(R.id.nav_login).isVisible());
    }

    private static void assertGuest(MainActivity main) {
        assertEquals(string(R.string.not_logged_in), header(main, R.id.nav_header_user_fullname).getText().toString());
        // A guest's email view is INVISIBLE, not GONE, so it keeps its space in the header.
        assertEquals(View.INVISIBLE, header(main, R.id.nav_header_user_email).getVisibility());
        assertTrue(nav(main).getMenu().findItem(R.id.nav_login).isVisible());
        assertFalse(nav(main).getMenu().findItem(R.id.nav_logout).isVisible());
        assertFalse(nav(main).getMenu().findItem(R.id.nav_user_content).isVisible());
    }
}
