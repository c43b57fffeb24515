/*
 * Exercises the content screen's actions against the server the base class starts: rating,
 * commenting through the comments page's JavaScript bridge, downloads through
 * DownloadFileServiceExp, and the downloaded-content list with its remove action. Most tests seed
 * an item with rated(), which sets the shared item field that open() reads to build
 * ContentActivity; open() also keeps the controller so a test can pause, resume or destroy the
 * screen. Helpers play the platform's part: tapFourthStar sends raw touch events, commentsPage
 * calls the bridge on its own thread, download starts the service the screen asked for. Assertions
 * read the server's ratings, comments and files, toasts, dialogs and local database rows.
 */
package com.evmerix.android;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evmerix.android.activities.ContentActivity;
import com.evmerix.android.activities.DownloadedContentActivity;
import com.evmerix.android.common.App;
import com.evmerix.android.models.local.ContainerContent;
import com.evmerix.android.models.local.DownloadedItem;
import com.evmerix.android.services.DownloadFileServiceExp;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentActionsTest extends AppTestBase {
    /**
     * Two short byte arrays that differ, so each downloaded file can be matched to the item it
     * came from.
     */
    private static final byte[] PDF = "%PDF-1.4 notes".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] TREES = "%PDF-1.4 trees".getBytes(StandardCharsets.US_ASCII);

    /**
     * Shared by helpers and tests: open() builds the screen for whichever item this holds at that
     * moment.
     */
    private ContentServer.Item item;
    /**
     * Kept from the last open() so a test can drive the screen through pause, stop, restart and
     * destroy.
     */
    private ActivityController<ContentActivity> controller;

    /** An item by another user, already rated 2 by its owner. */
    private ContentServer.Item rated() {
        ContentServer.User owner = server.register("Olga Owner", "olga@example.com", "pw");
        item = server.newContent(owner.id, "Graph notes", "About graphs", "pamphlet");
        // One rating of 2 makes the server's mean 2, the value the bar shows when the screen
        // opens.
        server.rate(item.id, owner.id, 2);
        return item;
    }

    private ContentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("content_id", item.id);
        controller = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        ContentActivity activity = controller.get();
        // The comments WebView exists once the tabs are set up; waiting also lets the first
        // network answers arrive.
        waitFor(() -> activity.findViewById(R.id.comments_webview) != null);
        // DescriptionFragment shows its content after a one-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return activity;
    }

    /** A tap on the fourth star. */
    private static SimpleRatingBar tapFourthStar(ContentActivity activity) {
        SimpleRatingBar bar = (SimpleRatingBar) activity.findViewById(R.id.content_rate);
        // A bar with no width or hidden from view could not be tapped at a star, so the test stops
        // here instead of sending a touch that hits nothing.
        assertTrue(bar.isShown() && bar.getWidth() > 0);
        // 70% across and halfway down the bar; the tests expect a tap there to give a rating of 4.
        float x = bar.getWidth() * 0.7f, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart form a tap rather than a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return bar;
    }

    /** Calls the comments page's bridge on a thread of its own, as the WebView does. */
    private static void commentsPage(ContentActivity activity, String method, Object... args) throws Exception {
        // The bridge object the screen registered on the comments WebView under the name
        // "interface".
        Object js = shadowOf((WebView) activity.findViewById(R.id.comments_webview)).getJavascriptInterface("interface");
        // Methods are matched by name only, so the first public method with that name is called
        // with the given arguments.
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(js, args));
                // The call runs off the main thread, as from the WebView, and get() waits for it
                // and rethrows, wrapped, whatever it threw.
                new Thread(call, "JavaBridge").start();
                call.get();
                // Runs what the bridge posted to the main thread, such as showing the comment
                // dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No bridge method has that name; the name is the failure message.
        throw new AssertionError(method);
    }

    private static void typeAndSend(String text) {
        // The comment dialog the last bridge call opened is the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        tapInDialog(string(R.string.send));
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first with the root checked first, so the first view of the type in child order is
        // returned.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The download button of the files tab's only row, once the list shows. */
    private static Button downloadButton(ContentActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The files list fills only after its answer arrives, so its first row may not exist yet.
        waitFor(() -> list.getChildCount() > 0);
        return (Button) list.getChildAt(0).findViewById(R.id.download_btn);
    }

    /** Taps download and starts the service the fragment asked for, as the system would. */
    private static Button download(ContentActivity activity) {
        // The download writes to external storage, so that permission is granted before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Button button = downloadButton(activity);
        button.performClick();
        // Robolectric records a started service rather than running it; the next recorded one must
        // be the download service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadFileServiceExp.class.getName(), started.getComponent().getClassName());
        // Built from the recorded intent and given start id 1, as the system would deliver it.
        Robolectric.buildService(DownloadFileServiceExp.class, started).create().startCommand(0, 1);
        return button;
    }

    // Job 9: a signed-in user's tap on the fourth star reaches the server's mean.
    @Test
    public void rateSignedIn() {
        rated();
        signIn("Rita Rater", "rita@example.com");
        ContentActivity activity = open();
        SimpleRatingBar bar = (SimpleRatingBar) activity.findViewById(R.id.content_rate);
        // Before the tap the bar shows the owner's single rating of 2.
        assertEquals(2f, bar.getRating(), 0);
        tapFourthStar(activity);
        // The owner's 2 and the new 4 average to 3, so this waits until the new rating is stored.
        waitFor(() -> server.getRate(item.id) == 3f);
        waitFor(() -> string(R.string.rate_submitted).equals(ShadowToast.getTextOfLatestToast()));
        // The bar keeps the tapped 4 rather than showing the new server mean of 3.
        assertEquals(4f, bar.getRating(), 0);
    }

    // Job 9 and 10 for a guest: rating and commenting ask to log in and send nothing.
    @Test
    public void guestIsAskedToLogIn() throws Exception {
        rated();
        ContentActivity activity = open();
        SimpleRatingBar bar = tapFourthStar(activity);
        // A guest's tap opens the login prompt instead of sending a rating, and the bar stays at
        // 2.
        assertNotNull(dialogWith(string(R.string.login_needed)));
        assertEquals(2f, bar.getRating(), 0);
        // dialogWith looks only at showing dialogs, so dismissing this one makes the next check
        // find the dialog the comment call opens.
        ShadowDialog.getLatestDialog().dismiss();
        commentsPage(activity, "submitComment");
        assertNotNull(dialogWith(string(R.string.login_needed)));
        // Only the owner's rating is stored and no comment, so neither action reached the server.
        assertEquals(1, server.getRatings(item.id).size());
        assertTrue(server.getComments(item.id).isEmpty());
    }

    // A guest asked to log in who logs in and comes back to the screen can rate.
    @Test
    public void guestWhoLogsInCanRate() {
        rated();
        ContentActivity activity = open();
        tapFourthStar(activity);
        // Cancel closes the prompt and leaves the user on the screen.
        tapInDialog(string(R.string.cancel));
        // Signing in while the screen is stopped and then bringing it back checks that the login
        // state is read again on return, not only when the screen is created.
        controller.pause().stop();
        signIn("Rita Rater", "rita@example.com");
        controller.restart().resume();
        tapFourthStar(activity);
        // The owner's 2 and the new 4 give the mean 3, so the rating was accepted after the
        // return.
        waitFor(() -> server.getRate(item.id) == 3f);
    }

    // A stored token the server no longer knows: its reason shows and the bar goes back.
    @Test
    public void refusedTokenRestoresTheBar() {
        rated();
        signIn("Rita Rater", "rita@example.com");
        // Overwrites the stored token after signIn: the app still holds a signed-in user, but the
        // server refuses the token it sends.
        new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), "user").putString("jwt", "expired");
        SimpleRatingBar bar = tapFourthStar(open());
        // The toast shows the server's refusal reason as it was sent.
        waitFor(() -> "invalid token".equals(ShadowToast.getTextOfLatestToast()));
        // The bar returns to the server's 2, and the owner's rating is still the only one stored.
        assertEquals(2f, bar.getRating(), 0);
        assertEquals(1, server.getRatings(item.id).size());
    }

    // The description reaches its page whole, '%' and '#' included.
    @Test
    public void descriptionKeepsPercentAndHash() {
        ContentServer.User owner = server.register("Olga Owner", "olga@example.com", "pw");
        // '%' and '#' have special meanings in percent-encoding and URLs, so this text shows
        // whether the description reaches the page unchanged.
        item = server.newContent(owner.id, "Graph notes", "100% of chapter #3", "pamphlet");
        WebView description = (WebView) open().findViewById(R.id.desc_webview);
        // Checks the data handed to loadDataWithBaseURL, which holds the page as the WebView
        // receives it.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("100% of chapter #3"));
    }

    // Job 10: a comment, then a reply to it, typed in the page's dialog.
    @Test
    public void commentAndReply() throws Exception {
        rated();
        ContentServer.User user = signIn("Cem Commenter", "cem@example.com");
        ContentActivity activity = open();
        // The page's comment button calls submitComment through the bridge, which opens the dialog
        // typed into next.
        commentsPage(activity, "submitComment");
        typeAndSend("Clear notes");
        waitFor(() -> server.getComments(item.id).size() == 1);
        waitFor(() -> string(R.string.comment_submitted).equals(ShadowToast.getTextOfLatestToast()));
        ContentServer.Comment comment = server.getComments(item.id).get(0);
        // The stored comment carries the signed-in user's id, the typed text and no reply target.
        assertEquals(user.id, comment.userId);
        assertEquals("Clear notes", comment.text);
        assertNull(comment.replyTo);

        // A reply passes the parent comment's id as a string, and a name.
        commentsPage(activity, "submitRespond", String.valueOf(comment.id), "cem");
        typeAndSend("Thanks");
        waitFor(() -> server.getComments(item.id).size() == 2);
        ContentServer.Comment reply = server.getComments(item.id).get(1);
        assertEquals("Thanks", reply.text);
        // replyTo holds the parent id as an Integer; for a top-level comment it is null.
        assertEquals(Integer.valueOf(comment.id), reply.replyTo);
    }

    // The server answers a comment after the user has left the screen.
    @Test
    public void commentAnsweredAfterLeaving() throws Exception {
        rated();
        signIn("Cem Commenter", "cem@example.com");
        commentsPage(open(), "submitComment");
        // Send and destroy happen inside the block that holds the server object's lock, so the
        // answer is handled with the screen already gone; the toast and the stored comment are
        // then both required.
        synchronized (server) { // the server answers once the user has left
            typeAndSend("Clear notes");
            controller.pause().stop().destroy();
        }
        waitFor(() -> string(R.string.comment_submitted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.getComments(item.id).size());
    }

    // A tracker script the page could not load leaves the comments shown.
    @Test
    public void failedTrackerScriptKeepsCommentsShown() {
        rated();
        WebView page = (WebView) open().findViewById(R.id.comments_webview);
        // A WebResourceRequest built as a proxy: getUrl gives the tracker script's address and
        // every other method answers null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, m, args) -> m.getName().equals("getUrl") ? Uri.parse("https://www.google-analytics.com/analytics.js") : null);
        // Reports a failed host lookup for that script, as the WebView does when a resource's host
        // cannot be resolved.
        shadowOf(page).getWebViewClient().onReceivedError(page, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // Progress 100 marks the page as loaded; an error on one of its resources must not hide
        // the comments.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    // The dialog refuses an empty comment: its error shows, it stays open, nothing is sent.
    @Test
    public void emptyCommentIsRefused() throws Exception {
        rated();
        signIn("Cem Commenter", "cem@example.com");
        commentsPage(open(), "submitComment");
        // The empty string goes through the same send button as a real comment.
        typeAndSend("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(dialogWith(string(R.string.error_comment_can_not_be_empty)));
        assertTrue(server.getComments(item.id).isEmpty());
    }

    // Job 11: download a file through the service, then open it.
    @Test
    public void downloadAndOpen() throws Exception {
        rated();
        server.addFile(item.id, "notes.pdf", PDF);
        ContentActivity activity = open();
        Button button = download(activity);
        // download() returns at once; the button's text becomes the open label only after the
        // service has finished.
        waitFor(() -> string(R.string.do_open).contentEquals(button.getText()));
        // The file is written into the download folder taken from the settings.
        File file = new File(App.getDownloadDirFromSettings(), "notes.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        // The content row is stored under the server item's id, with its title and one
        // downloaded-file row.
        ContainerContent content = ContainerContent.findById(ContainerContent.class, item.id);
        assertEquals("Graph notes", content.title);
        List<DownloadedItem> items = content.getDownloadedItems();
        assertEquals(1, items.size());
        assertEquals("notes.pdf", items.get(0).fileName);

        // A second tap on the same button now opens the file instead of downloading it again.
        button.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is shared through the app's content provider, with read permission granted to
        // the viewer.
        assertEquals("com.evmerix.android.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/notes.pdf"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // A file the server no longer has (404) ends in the cancel branch: no file, no rows.
    @Test
    public void missingFileCancelsTheDownload() {
        rated();
        ContentServer.StoredFile stored = server.addFile(item.id, "gone.pdf", PDF);
        ContentActivity activity = open();
        // Waits until the files list shows while the file still exists, then deletes it so the
        // download gets a 404.
        downloadButton(activity);
        server.deleteFile(stored.id);
        // The tap shows "Wait…" at once; only the service's cancel broadcast sets "Download" again.
        Button button = download(activity);
        waitFor(() -> string(R.string.download).contentEquals(button.getText()));
        assertFalse(new File(App.getDownloadDirFromSettings(), "gone.pdf").exists());
        assertEquals(0, ContainerContent.count(ContainerContent.class));
        assertEquals(0, DownloadedItem.count(DownloadedItem.class));
    }

    // An older file of that name in the download folder does not make the refused download look
    // done: it still ends in the cancel branch, with no rows.
    @Test
    public void missingFileOverAnOldCopyIsNotRecorded() throws Exception {
        rated();
        ContentServer.StoredFile stored = server.addFile(item.id, "gone.pdf", PDF);
        ContentActivity activity = open();
        downloadButton(activity);
        server.deleteFile(stored.id);
        // Sets the download folder now so the old copy lands in the same folder the service will
        // use.
        App.setDownloadDirFromSettings(activity);
        // An earlier copy with the same name and bytes; a file merely existing must not count as a
        // finished download.
        Files.write(new File(App.getDownloadDirFromSettings(), "gone.pdf").toPath(), PDF);
        Button button = download(activity);
        // Waits for the button to leave the wait label whatever its final text, so the next line
        // shows which branch ran.
        waitFor(() -> !string(R.string.please_wait_short).contentEquals(button.getText()));
        assertEquals(string(R.string.download), button.getText().toString());
        assertEquals(0, DownloadedItem.count(DownloadedItem.class));
    }

    // Two downloads from two contents, the second started in the one service while the first still
    // runs (the tasks wait in a held executor): each file keeps its own name, bytes and content.
    @Test
    public void overlappingDownloadsKeepTheirOwnFiles() throws Exception {
        ContentServer.Item notes = rated();
        server.addFile(notes.id, "notes.pdf", PDF);
        // A second item of the same owner with its own file, so the two downloads differ in item,
        // file name and bytes.
        ContentServer.Item trees = server.newContent(notes.userId, "Tree notes", "About trees", "pamphlet");
        server.addFile(trees.id, "trees.pdf", TREES);
        ContentActivity first = open();
        // open() reads item, so switching it first opens the second screen on the trees item.
        item = trees;
        ContentActivity second = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One service instance receives both start commands, as a running service would.
        ServiceController<DownloadFileServiceExp> service = Robolectric.buildService(DownloadFileServiceExp.class).create();
        List<Runnable> running = new ArrayList<>();
        // AsyncTasks are collected in this list instead of run, so the first download cannot
        // finish before the second starts.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        for (ContentActivity activity : new ContentActivity[]{first, second}) {
            // The queue length before this tap; the wait below returns once this download's task
            // has been queued.
            int started = running.size();
            downloadButton(activity).performClick();
            service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
            waitFor(() -> running.size() > started);
        }
        // Both queued tasks run only now, in order, and the idle then handles what they posted to
        // the main thread.
        running.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        File dir = new File(App.getDownloadDirFromSettings());
        assertArrayEquals(PDF, Files.readAllBytes(new File(dir, "notes.pdf").toPath()));
        assertArrayEquals(TREES, Files.readAllBytes(new File(dir, "trees.pdf").toPath()));
        // Each content row lists its own file name, not the other download's.
        assertEquals("notes.pdf", ContainerContent.findById(ContainerContent.class, notes.id).getDownloadedItems().get(0).fileName);
        assertEquals("trees.pdf", ContainerContent.findById(ContainerContent.class, trees.id).getDownloadedItems().get(0).fileName);
    }

    // Job 12: the downloaded item and its file are listed; remove deletes files and rows.
    @Test
    public void downloadedContentListsAndRemoves() {
        rated();
        server.addFile(item.id, "notes.pdf", PDF);
        // A finished download gives the downloaded-content screen one content with one file.
        Button button = download(open());
        waitFor(() -> string(R.string.do_open).contentEquals(button.getText()));
        File file = new File(App.getDownloadDirFromSettings(), "notes.pdf");
        assertTrue(file.exists());

        DownloadedContentActivity activity = Robolectric.buildActivity(DownloadedContentActivity.class).setup().get();
        waitFor(() -> findText(activity.getWindow().getDecorView(), "notes.pdf") != null);
        View root = activity.getWindow().getDecorView();
        // The row shows the content's title and its owner's full name, stored when the file was
        // downloaded.
        assertNotNull(findText(root, "Graph notes"));
        assertNotNull(findText(root, "Olga Owner"));

        // There is a single row, so findViewById finds its overflow button.
        activity.findViewById(R.id.overflow).performClick();
        // The popup's content view may wrap the list, so find() searches inside it for the
        // ListView.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // Idling lets the popup lay out its rows, which findText and getChildAt need.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(menu, string(R.string.remove)));
        // The first entry is remove; tapping it asks for confirmation.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertNotNull(dialogWith(string(R.string.remove_files_confirmation_msg)));
        // Confirming removes the file and both kinds of rows at once, so the checks follow with no
        // wait.
        tapInDialog(string(R.string.remove));

        assertFalse(file.exists());
        assertEquals(0, ContainerContent.count(ContainerContent.class));
        assertEquals(0, DownloadedItem.count(DownloadedItem.class));
    }
}
