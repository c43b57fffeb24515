package com.evmerix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmerix.android.common.UserManager;
import com.sun.net.httpserver.HttpServer;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the content server stand-in on a free port for each test, points the app at it, and
 * gives the tests the host's waiting and finding: the app's state itself is never faked.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ContentServer server;
    private HttpServer failing;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the server bind a free port, so tests never clash on a fixed one; getPort
        // then gives the port it got.
        server = new ContentServer(0);
        server.start();
        // The app's requests go to this base, so it is set before any activity is built.
        System.setProperty("evmerix.api", "http://127.0.0.1:" + server.getPort());
        // A new process starts with these statics unset; Robolectric keeps them between tests.
        UserManager.isLoggedIn = false;
        UserManager.tempUser = false;
        UserManager.fullname = UserManager.email = UserManager.avatar = null;
    }

    @After
    public void stopServer() {
        server.stop();
        // failing exists only after answerAll, so tests that never call it leave it null.
        if (failing != null) {
            failing.stop(0);
        }
        // Cleared so the next test cannot keep the address of a server stopped here.
        System.clearProperty("evmerix.api");
    }

    /** Idles the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 rounds of at least 10 ms sleep give about five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idling before each check runs the callbacks that network threads have posted, so the
            // condition sees their effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so callers never go on past an unmet condition.
        fail("condition not met in time");
    }

    /** Stores a signed-in user the way AuthActivity does after the server accepted the login. */
    protected ContentServer.User signIn(String fullname, String email) {
        ContentServer.User user = server.register(fullname, email, "secret");
        // Both the stored values and the UserManager statics are set, as a real sign-in does;
        // setting only one leaves them out of step.
        SharedPreferencesHelper sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), "user");
        sph.putString("jwt", user.jwt);
        sph.putString("email", user.email);
        sph.putString("fullname", user.fullname);
        sph.putInt("id", user.id);
        UserManager.isLoggedIn = true;
        UserManager.fullname = user.fullname;
        UserManager.email = user.email;
        return user;
    }

    /** Starts the activity that the given one asked the system to start. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The null check comes first, so a start that never happened fails with a message instead
        // of a NullPointerException.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        // Building with the captured intent gives the new activity the extras the app passed.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The first visible view under root whose text equals the given text, or null. */
    protected static TextView findText(View root, String text) {
        // contentEquals accepts any CharSequence, styled text included. isShown skips views hidden
        // themselves or through an ancestor. The search is depth first, and the first match in
        // child order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The showing dialog that holds the given text, or null. */
    protected static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown list can still hold dismissed dialogs, hence the isShowing check.
            if (dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Taps the button with the given text in the showing dialog that holds it. */
    protected static void tapInDialog(String text) {
        Dialog dialog = dialogWith(text);
        // fail throws, so the lookup below only runs on a dialog that holds the text.
        if (dialog == null) {
            fail("no \"" + text + "\" in a showing dialog");
        }
        findText(dialog.getWindow().getDecorView(), text).performClick();
        // Runs what the click posted, such as the dialog closing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The title each row of the list shows (null for the loading row). */
    protected static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter adapter = rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound afresh rather than read off the screen, so rows
            // scrolled away or not laid out still count.
            RecyclerView.ViewHolder vh = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(vh, i);
            TextView title = (TextView) vh.itemView.findViewById(R.id.title);
            // A row without a title view, the loading row, is recorded as null; loaded() depends
            // on that.
            out.add(title == null ? null : title.getText().toString());
        }
        return out;
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Sends the app's requests to a server that answers each with the given status and body. */
    protected void answerAll(int status, String body) throws IOException {
        if (failing != null) {
            failing.stop(0);
        }
        // A second server on a free port; the content server keeps running, so a test can go back
        // to it by resetting the property.
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // -1 means no body; 0 would mean a chunked body of unknown length.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        failing.start();
        // Requests go here until the test restores the property or stopServer clears it.
        System.setProperty("evmerix.api", "http://127.0.0.1:" + failing.getAddress().getPort());
    }

    /** The pull-down gesture on the list's top edge, then the end of the spinner's animation, which starts
     * the refresh on a device; Robolectric draws no frames, so the test ends it as the host would. */
    protected static void pull(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // A long pull from near the top edge: 790 pixels from the first event to the last.
        int[] ys = {10, 60, 400, 800};
        for (int i = 0; i < ys.length; i++) {
            // The first event is DOWN, the last UP and the ones between MOVE; each is 10 ms after
            // the one before.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, x, ys[i], 0));
        }
        // Gives the layout's posted work one second of simulated time before the refreshing check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(swipe.isRefreshing());
        // onAnimationEnd is protected on View, so it is looked up there and made accessible.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (!(swipe.getChildAt(i) instanceof RecyclerView)) {
                animationEnd.invoke(swipe.getChildAt(i)); // the spinner
            }
        }
    }

    /** Pulls to refresh from the top of the list and waits until the refresh has ended. */
    protected static void refresh(RecyclerView rv, SwipeRefreshLayout swipe) throws Exception {
        // A large upward scroll puts the list at its top, where the pull has to start.
        rv.scrollBy(0, -100000);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
    }

    protected static BooleanSupplier loaded(RecyclerView rv) {
        // Loaded means there are rows and none of them is the loading row; an empty list never
        // counts.
        return () -> rv.getAdapter().getItemCount() > 0 && !titles(rv).contains(null);
    }

    /** Scrolls up, then down to the end, and waits for the page that asks for. */
    protected static void scrollToEnd(RecyclerView rv) {
        // Scrolling up first makes the downward scroll always move, even when the list already sat
        // at its end.
        rv.scrollBy(0, -100000);
        rv.scrollBy(0, 100000);
        // Returns once the loading row is gone, whether the page arrived or failed.
        waitFor(loaded(rv));
    }
}
