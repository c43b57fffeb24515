/*
 * Drives the content screens under Robolectric against the ContentServer held by the base class.
 * Each test signs a user in, seeds the server, builds an activity, clicks its views and then waits
 * until both the server and the screen reach the expected state. Network trouble is produced by
 * answering every request with a fixed reply, or by pointing evmerix.api at port 1 on loopback,
 * and the saved address is put back afterwards. The private helpers at the end build the edit
 * screen for an id, fill in and submit the new-content form, pick files through the file-picker
 * result, and find list rows and popup menu entries by their text.
 */
package com.evmerix.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmerix.android.activities.EditContentActivity;
import com.evmerix.android.activities.HelpActivity;
import com.evmerix.android.activities.MyContentActivity;
import com.evmerix.android.activities.NewContentActivity;
import com.evmerix.android.common.App;
import com.evmerix.android.services.OneSignalNotificationExtender;

import contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareContentTest extends AppTestBase {

    // Job 13: my content lists every status, filters by type, disables and enables from the card menu.
    @Test
    public void myContentListsFiltersDisablesAndEnables() {
        ContentServer.User me = signIn("Sara", "sara@example.com");
        ContentServer.User other = server.register("Omid", "omid@example.com", "x");
        // The other user's item must not show; the three own items differ in status, so the list
        // must include drafts and pending items, newest first.
        server.newContent(other.id, "Not mine", "d", "book");
        ContentServer.Item book = server.newContent(me.id, "My book", "d", "book");
        server.setStatus(server.newContent(me.id, "My draft", "d", "pamphlet").id, "draft");
        server.setStatus(server.newContent(me.id, "My pending", "d", "paper").id, "pending");
        ActivityController<MyContentActivity> controller = Robolectric.buildActivity(MyContentActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        // The list loads in the background, so the order is checked only once all three rows
        // exist.
        waitFor(() -> titles(list).size() == 3);
        assertEquals(Arrays.asList("My pending", "My draft", "My book"), titles(list));

        Spinner spinner = (Spinner) controller.get().findViewById(R.id.content_type_spinner);
        // The filter is chosen by the adapter position of the localized "books" label, so the
        // spinner's entries must equal that string resource exactly.
        spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition(string(R.string.books)));
        waitFor(() -> titles(list).equals(Arrays.asList("My book")));

        tapCardMenu(controller.get(), "My book", string(R.string.disable));
        // Disabling is expected to turn the published book into a draft on the server.
        waitFor(() -> server.getItem(book.id).status.equals("draft"));
        // The screen recreates itself, back at all items.
        waitFor(() -> titles((RecyclerView) controller.get().findViewById(R.id.recycler_view)).size() == 3);
        tapCardMenu(controller.get(), "My book", string(R.string.enable));
        // Enabling from the recreated screen has to bring the book back to published.
        waitFor(() -> server.getItem(book.id).status.equals("published"));
    }

    // Job 13: my content pages on scrolling; a refresh starts paging again at page 1; an HTTP error, a refused
    // answer, a network failure or no connection ends loading and refreshing and keeps the list.
    @Test
    public void myContentRefreshesAndErrorsKeepPaging() throws Exception {
        ContentServer.User me = signIn("Sara", "sara@example.com");
        List<String> mine = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            // Each new title is put at index 0, so mine ends newest first, the order the screen
            // shows. With 12 items, "Mine 12" comes first.
            mine.add(0, server.newContent(me.id, "Mine " + i, "d", "book").title);
        }
        MyContentActivity activity = Robolectric.buildActivity(MyContentActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);
        waitFor(loaded(list));
        scrollToEnd(list);
        refresh(list, swipe);
        scrollToEnd(list);
        // After paging further and then refreshing, exactly the ten newest titles must be listed.
        assertEquals(mine.subList(0, 10), titles(list));

        // The real address is kept so it can be restored after the port-1 step.
        String api = System.getProperty("evmerix.api");
        // From here on, each failure kind is followed by a refresh; the final assertion checks
        // that none of them changed the list.
        answerAll(503, "");
        refresh(list, swipe);
        scrollToEnd(list);
        answerAll(200, "{\"success\":false}");
        refresh(list, swipe);
        // Nothing is expected to listen on port 1, so the request fails at the network level
        // rather than with an HTTP status.
        System.setProperty("evmerix.api", "http://127.0.0.1:1");
        refresh(list, swipe);
        System.setProperty("evmerix.api", api);
        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        refresh(list, swipe);
        assertEquals(mine.subList(0, 10), titles(list));
    }

    // Job 14: the empty-field checks in order, then type, file, submit: the item and its bytes are on the server.
    @Test
    public void shareNewContentCreatesItemUploadsFilesAndOpensEdit() throws Exception {
        ContentServer.User me = signIn("Sara", "sara@example.com");
        NewContentActivity activity = Robolectric.buildActivity(NewContentActivity.class).setup().get();
        View submit = activity.findViewById(R.id.btn_submit);
        // Each click checks one rule, and the toast names the first missing piece in the order
        // title, description, type, file.
        submit.performClick();
        assertEquals(string(R.string.title_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.title)).setText("Algebra notes");
        submit.performClick();
        assertEquals(string(R.string.description_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.description)).setText("Week one");
        submit.performClick();
        assertEquals(string(R.string.please_select_content_type), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.content_type).performClick();
        ListView types = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 of the type dialog is the pamphlet entry, as the next assertion reads back.
        types.performItemClick(null, 0, 0);
        assertEquals(string(R.string.pamphlet), ((TextView) activity.findViewById(R.id.content_type)).getText().toString());
        submit.performClick();
        assertEquals(string(R.string.please_select_at_least_one_file), ShadowToast.getTextOfLatestToast());

        // The bytes are encoded explicitly as UTF-8 so the comparison with the stored upload does
        // not depend on the platform charset.
        byte[] bytes = "week one notes".getBytes("UTF-8");
        pickFile(activity, "notes.pdf", bytes);
        submit.performClick();
        // The fresh server is expected to give the first item id 1; the upload is a separate
        // request, so both conditions are awaited.
        waitFor(() -> server.getItems().size() == 1 && server.getFiles(1).size() == 1);
        ContentServer.Item item = server.getItem(1);
        assertEquals(Arrays.asList(me.id, "Algebra notes", "Week one", "pamphlet"),
                Arrays.asList(item.userId, item.title, item.description, item.type));
        assertEquals("notes.pdf", server.getFiles(1).get(0).name);
        assertArrayEquals(bytes, server.getFiles(1).get(0).bytes);

        waitFor(() -> activity.findViewById(R.id.files_box_check_done).isShown());
        // Advancing the looper clock by two seconds lets a delayed move to the edit screen fire
        // before follow builds it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        EditContentActivity edit = follow(activity, EditContentActivity.class);
        waitFor(() -> edit.findViewById(R.id.newly_submitted).isShown());
    }

    // Job 14, confirm option: the server holds the item pending and the app shows the confirmation dialog.
    @Test
    public void shareNewContentNeedingConfirmationShowsDialog() throws Exception {
        signIn("Sara", "sara@example.com");
        server.setConfirm(true);
        // The helper picks type position 3, which the server stores as "project".
        NewContentActivity activity = submittedNewContent();
        waitFor(() -> dialogWith(string(R.string.content_submit_confirmation_message)) != null);
        assertEquals("project", server.getItem(1).type);
        assertEquals("pending", server.getItem(1).status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // With confirmation on, the form stays open after the same two seconds instead of moving
        // to the edit screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    // Job 14, confirm option: the user leaves while the files upload; the closed screen shows no dialog.
    @Test
    public void leavingDuringUploadShowsNoDialog() throws Exception {
        signIn("Sara", "sara@example.com");
        server.setConfirm(true);
        NewContentActivity activity = submittedNewContent();
        // Waiting here only sleeps, so the app has not yet handled the create answer when the
        // block below starts.
        awaitServer(() -> server.getItems().size() == 1);
        synchronized (server) { // the upload is taken only once the user has left
            // Waiting inside the block lets the app reach its upload spinner, so back is pressed
            // while the upload is still running.
            waitFor(() -> activity.findViewById(R.id.files_box_progressbar).getVisibility() == View.VISIBLE);
            activity.onBackPressed();
        }
        // The upload still finishes on the closed screen; the check is that no confirmation dialog
        // follows.
        waitFor(() -> activity.findViewById(R.id.files_box_check_done).getVisibility() == View.VISIBLE);
        assertNull(dialogWith(string(R.string.content_submit_confirmation_message)));
    }

    // Job 14: an upload that fails on the network is reported and its spinner stops.
    @Test
    public void shareNewContentReportsAFailedUpload() throws Exception {
        signIn("Sara", "sara@example.com");
        NewContentActivity activity = submittedNewContent();
        // The create request is taken before the address changes, so only the file upload that
        // follows goes to port 1.
        awaitServer(() -> server.getItems().size() == 1);
        System.setProperty("evmerix.api", "http://127.0.0.1:1"); // the network goes; the answer still comes
        waitFor(() -> string(R.string.file_upload_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the spinner must be gone, not just hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.files_box_progressbar).getVisibility());
    }

    // Job 15: another user's item and a locked item are refused with their dialogs; an HTTP error is told.
    @Test
    public void editContentRefusesOthersItemsAndLockedItems() throws Exception {
        ContentServer.User me = signIn("Sara", "sara@example.com");
        ContentServer.User other = server.register("Omid", "omid@example.com", "x");
        int others = server.newContent(other.id, "His", "d", "book").id;
        int locked = server.newContent(me.id, "Mine", "d", "book").id;
        server.setStatus(locked, "locked");
        // This screen is not kept; only its refusal dialog is checked.
        editScreen(others);
        waitFor(() -> dialogWith(string(R.string.content_access_not_authorized)) != null);
        EditContentActivity activity = editScreen(locked);
        waitFor(() -> dialogWith(string(R.string.content_is_locked)) != null);
        // A locked item keeps the content layout hidden behind its dialog.
        assertTrue(!activity.findViewById(R.id.content_layout).isShown());
        // An HTTP error with no body is told too.
        answerAll(503, "");
        editScreen(locked);
        waitFor(() -> string(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
    }

    // Job 15: the owner changes the title, removes a file, adds a file and a thumbnail; the server holds it all.
    @Test
    public void editContentChangesTitleFilesAndThumbnail() throws Exception {
        ContentServer.User me = signIn("Sara", "sara@example.com");
        int id = server.newContent(me.id, "Old title", "d", "book").id;
        // Two stored files: old.pdf is removed through its row, and kept.pdf must survive as the
        // first file.
        server.addFile(id, "old.pdf", new byte[]{1});
        ContentServer.StoredFile kept = server.addFile(id, "kept.pdf", new byte[]{2});
        EditContentActivity activity = editScreen(id);
        RecyclerView files = (RecyclerView) activity.findViewById(R.id.filesRecycler);
        waitFor(() -> files.getAdapter().getItemCount() == 2);
        ((TextView) activity.findViewById(R.id.title)).setText("New title");

        rowWithTitle(activity, files, "old.pdf").findViewById(R.id.remove).performClick();
        // Removing a stored file takes effect on the server at once, before submit, unlike a
        // picked file in the test below.
        waitFor(() -> server.getFiles(id).size() == 1 && files.getAdapter().getItemCount() == 1);
        pickFile(activity, "added.pdf", new byte[]{3, 4});

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        byte[] cover = new byte[]{5, 6, 7};
        // cover.png is the only image written to the public pictures directory, and the picker's
        // first entry is expected to be it.
        Files.write(new File(pictures, "cover.png").toPath(), cover);
        // Storage permission is granted before the click so the picker opens without a permission
        // prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btn_add_change_thumbnail).performClick();
        // Idling commits the picker fragment's transaction, so the tag lookup finds it.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("TedBottomPicker");
        ((ListView) picker.getView()).performItemClick(null, 0, 0);

        activity.findViewById(R.id.btn_submit).performClick();
        // The thumbnail and the new file go in separate requests, so both are awaited before the
        // item is read.
        waitFor(() -> server.getItem(id).thumbnail != null && server.getFiles(id).size() == 2);
        assertEquals("New title", server.getItem(id).title);
        assertArrayEquals(cover, server.getItem(id).thumbnailBytes);
        List<ContentServer.StoredFile> now = server.getFiles(id);
        // The remaining stored file keeps its id and comes before the newly added one.
        assertEquals(kept.id, now.get(0).id);
        assertEquals("added.pdf", now.get(1).name);
        assertArrayEquals(new byte[]{3, 4}, now.get(1).bytes);
    }

    // Job 15: a file picked and removed before submit only leaves the list; the server's file stays.
    @Test
    public void editContentRemovesAPickedFileFromTheListOnly() throws Exception {
        EditContentActivity activity = editScreenWithPickedFile();
        RecyclerView files = (RecyclerView) activity.findViewById(R.id.filesRecycler);
        // picked.pdf was never uploaded, so removing it only changes the list.
        rowWithTitle(activity, files, "picked.pdf").findViewById(R.id.remove).performClick();
        // The file box content must show again once the row is gone.
        waitFor(() -> files.getAdapter().getItemCount() == 1 && activity.findViewById(R.id.files_box_content).isShown());
        assertEquals(1, server.getFiles(1).size());
    }

    // Job 15: an upload that fails on the network is reported; the spinner stops and submit works again.
    @Test
    public void editContentReportsAFailedUpload() throws Exception {
        EditContentActivity activity = editScreenWithPickedFile();
        ((TextView) activity.findViewById(R.id.title)).setText("New title");
        activity.findViewById(R.id.btn_submit).performClick();
        // The title update is taken first; the address then moves to port 1, so the file upload
        // after it fails.
        awaitServer(() -> "New title".equals(server.getItem(1).title));
        System.setProperty("evmerix.api", "http://127.0.0.1:1"); // the network goes; the answer still comes
        waitFor(() -> string(R.string.file_upload_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.files_box_content).isShown());
        // Submit must be clickable again after the failure, so the user can retry.
        assertTrue(activity.findViewById(R.id.btn_submit).isClickable());
    }

    // Job 18: help from the new-content menu opens HelpActivity on the server's guide.
    @Test
    public void helpFromNewContentMenuOpensGuide() {
        signIn("Sara", "sara@example.com");
        NewContentActivity activity = Robolectric.buildActivity(NewContentActivity.class).setup().get();
        // The toolbar's menu item is passed straight to onOptionsItemSelected instead of being
        // tapped.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_help));
        HelpActivity help = follow(activity, HelpActivity.class);
        WebView web = (WebView) help.findViewById(R.id.help_webview);
        // The guide URL is built on App.SITE_BASE_URL, so it follows any change to that constant.
        assertEquals(App.SITE_BASE_URL + "/mobile/new_content_guide", shadowOf(web).getLastLoadedUrl());
    }

    // Job 20: a push handed to the extender is shown with its title and text.
    @Test
    public void pushNotificationIsShownUnchanged() {
        Intent push = new Intent("com.onesignal.NotificationExtender")
                .putExtra("title", "New books").putExtra("body", "Three new books were shared");
        // handleIntent runs the extender on the test thread, so the notification exists as soon as
        // it returns.
        Robolectric.buildIntentService(OneSignalNotificationExtender.class, push).create().handleIntent();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted for the single push.
        assertEquals(1, shown.size());
        assertEquals("New books", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three new books were shared", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * The item id reaches the screen as the "content_id" extra, and setup runs the whole start
     * cycle.
     */
    private EditContentActivity editScreen(int contentId) {
        return Robolectric.buildActivity(EditContentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditContentActivity.class).putExtra("content_id", contentId)).setup().get();
    }

    /** The edit screen of the user's item 1, with its file on the server and one newly picked file. */
    private EditContentActivity editScreenWithPickedFile() throws Exception {
        // Signs in, creates the item (id 1 on a fresh server) and stores kept.pdf for it; the
        // screen below relies on that id.
        server.addFile(server.newContent(signIn("Sara", "sara@example.com").id, "Title", "d", "book").id, "kept.pdf", new byte[]{1});
        EditContentActivity activity = editScreen(1);
        // The stored file must be listed before a new one is picked, so the list ends with exactly
        // two rows.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.filesRecycler)).getAdapter().getItemCount() == 1);
        pickFile(activity, "picked.pdf", new byte[]{2});
        return activity;
    }

    /** A new-content form filled in (project, one file) and submitted. */
    private static NewContentActivity submittedNewContent() throws Exception {
        NewContentActivity activity = Robolectric.buildActivity(NewContentActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.title)).setText("Thesis");
        ((TextView) activity.findViewById(R.id.description)).setText("Final");
        // List position 3 of the type dialog gives the "project" type the confirmation test
        // checks.
        activity.findViewById(R.id.content_type).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        pickFile(activity, "thesis.pdf", new byte[]{1, 2, 3});
        activity.findViewById(R.id.btn_submit).performClick();
        return activity;
    }

    /** Waits, without running the app's main thread, until the server has taken a request. */
    private static void awaitServer(BooleanSupplier taken) throws InterruptedException {
        // Gives up after about five seconds (500 rounds of 10 ms) without failing; a later wait or
        // assertion reports the timeout.
        for (int i = 0; i < 500 && !taken.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** Taps "add file" and hands back the picker's result for a new file on external storage. */
    private static void pickFile(Activity activity, String name, byte[] bytes) throws Exception {
        // The file sits at the root of external storage, and the FileProvider authority must cover
        // that path or getUriForFile throws.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), bytes);
        activity.findViewById(R.id.btn_add_file).performClick();
        // The started request is kept so receiveResult can answer that exact request.
        Intent request = shadowOf(activity).getNextStartedActivity();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(FileProvider.getUriForFile(activity, "com.evmerix.android.provider", file).toString());
        // The result carries the multiple-selection flag and the picked URIs as a string list
        // under the picker's paths key.
        Intent result = new Intent().putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
                .putStringArrayListExtra("nononsense.intent.PATHS", paths);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /**
     * A 4000-pixel-tall layout lets the RecyclerView attach more rows than a normal screen would,
     * since only attached rows exist as child views.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /**
     * Lays out first so rows are attached, then returns the first attached row holding the title
     * anywhere inside it; with no match it fails with an AssertionError.
     */
    private static View rowWithTitle(Activity activity, RecyclerView list, String title) {
        layout(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens a card's overflow menu and picks the item with the given title. */
    private static void tapCardMenu(Activity activity, String card, String action) {
        // The popup shown by the card's overflow button must have a ListView as its content; any
        // other content fails the assertNotNull.
        rowWithTitle(activity, (RecyclerView) activity.findViewById(R.id.recycler_view), card).findViewById(R.id.overflow).performClick();
        View content = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView menu = content instanceof ListView ? (ListView) content : null;
        assertNotNull(menu);
        // Menu entries are matched by their title text, and the first match is clicked at its own
        // position.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (action.equals(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + action);
    }
}
