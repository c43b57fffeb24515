/*
 * Drives the main screen's drawer lists, search, pull-to-refresh and paging against the server the
 * base class starts, and checks each list against titles worked out from the server's own items.
 * Each test calls start() first, which seeds two authors with 28 items, signs in a reader and
 * opens MainActivity; drawer() then switches the one RecyclerView to a chosen list and waits for
 * its first page. expected() and kind() rebuild what a list should show from server.getItems(), so
 * assertions follow whatever the server holds, including items a test adds midway. LISTS and
 * LIST_KINDS are read together by the same index.
 */
package com.evmerix.android;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmerix.android.activities.ContentActivity;
import com.evmerix.android.activities.MainActivity;
import com.evmerix.android.activities.UserPublicProfileActivity;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTestBase {
    /**
     * The content types start() seeds: for each number 1 to 7 one item of each type is created in
     * this order, so the last item created is "project 7".
     */
    private static final String[] TYPES = {"pamphlet", "book", "paper", "project"};
    /**
     * Drawer entries in the same order as LIST_KINDS, so index i pairs a list with the kinds it
     * should show.
     */
    private static final int[] LISTS = {R.id.nav_latest, R.id.nav_books, R.id.nav_pamphlets, R.id.nav_papers_projects};
    /** The kinds each list shows and searches ("" = all). */
    private static final String[] LIST_KINDS = {"", "book", "pamphlet", "paper project"};
    /**
     * Set by start(): ann owns the items with odd numbers (1, 3, 5, 7, four types each, 16 items)
     * and bob those with even numbers (12 items).
     */
    private ContentServer.User ann, bob;

    @Test // Job 6: each drawer list shows its own types, five a page, and a further page on scrolling
    public void listsShowTheirTypesPageByPage() {
        MainActivity main = start();
        for (int i = 0; i < LISTS.length; i++) {
            RecyclerView rv = drawer(main, LISTS[i]);
            List<String> all = expected(kind(LIST_KINDS[i]));
            // A freshly opened list must hold exactly the first five expected titles, with no
            // loading row, since the page size is five.
            assertEquals(all.subList(0, 5), titles(rv));
            scrollToEnd(rv);
            // Scrolling to the end loads one more page, up to ten titles; a shorter list shows all
            // it has, e.g. books has seven, so min(10, 7) = 7.
            assertEquals(all.subList(0, Math.min(10, all.size())), titles(rv));
        }
    }

    @Test // Job 6: pull to refresh replaces each list with the server's current first page; scrolling then loads page 2
    public void pullToRefreshShowsCurrentFirstPage() throws Exception {
        MainActivity main = start();
        for (int i = 0; i < LISTS.length; i++) {
            RecyclerView rv = drawer(main, LISTS[i]);
            // Page 2 is loaded first so the refresh has to drop it; the wait for exactly five rows
            // below checks that it did.
            scrollToEnd(rv);
            // The new item gets a type the current list shows: "book" for the all-items list and
            // for books, otherwise the first word of the list's kinds ("pamphlet", "paper"), so it
            // tops that list's expected first page.
            server.newContent(bob.id, "fresh " + i, "new", i == 0 ? "book" : LIST_KINDS[i].split(" ")[0]);
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
            // A pull only starts a refresh at the top of the list, so the list is scrolled all the
            // way up first.
            rv.scrollBy(0, -100000);
            pull(swipe);
            waitFor(() -> !swipe.isRefreshing() && titles(rv).size() == 5);
            // Computed after the new item was added, so its title comes first and the old fifth
            // title moves to page 2.
            List<String> all = expected(kind(LIST_KINDS[i]));
            assertEquals(all.subList(0, 5), titles(rv));
            scrollToEnd(rv);
            assertEquals(all.subList(0, Math.min(10, all.size())), titles(rv));
        }
    }

    @Test // Job 7: each list's search view shows matching items of its kinds, a further page on scrolling, then a new query's first page
    public void searchFromEachList() {
        MainActivity main = start();
        for (int i = 0; i < LISTS.length; i++) {
            RecyclerView rv = drawer(main, LISTS[i]);
            MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            // Expanding the action view opens the query field; passing true to setQuery submits
            // the query at once.
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery("atlas", true);
            waitFor(loaded(rv));
            // Every seeded description except those of number 6 contains "atlas", so books has six
            // matches: five on the first page and the sixth after scrolling.
            List<String> all = expected(kind(LIST_KINDS[i]).and(it -> it.description.contains("atlas")));
            assertEquals(all.subList(0, 5), titles(rv));
            scrollToEnd(rv);
            assertEquals(all.subList(0, Math.min(10, all.size())), titles(rv));
            ((SearchView) item.getActionView()).setQuery("plain", true);
            waitFor(loaded(rv));
            // Only number 6 has the description "plain", one item per type: four rows in the
            // all-items list, two in papers and projects, one elsewhere, so each result fits in
            // one page and the whole list is compared.
            assertEquals(expected(kind(LIST_KINDS[i]).and(it -> it.description.equals("plain"))), titles(rv));
            // Leaving search brings back the list's own first page.
            item.collapseActionView();
            waitFor(loaded(rv));
            assertEquals(expected(kind(LIST_KINDS[i])).subList(0, 5), titles(rv));
        }
    }

    @Test // Job 8: a card opens ContentActivity: description (title, rating), files, comments page
    public void cardOpensDescriptionFilesAndComments() {
        MainActivity main = start();
        // The item whose id equals the item count; the content_id assertion below requires it to
        // be the one the first card opens.
        ContentServer.Item item = server.getItem(server.getItems().size());
        // Two ratings, 4 and 3, so the bar should show their mean, (4 + 3) / 2 = 3.5.
        server.rate(item.id, ann.id, 4);
        server.rate(item.id, bob.id, 3);
        server.addFile(item.id, "notes.pdf", new byte[]{1, 2});
        server.addFile(item.id, "slides.zip", new byte[]{3});
        ContentActivity content = openFirstCard(main);
        assertEquals(item.id, content.getIntent().getIntExtra("content_id", 0));
        View root = content.getWindow().getDecorView();
        // The files arrive in their own answer, so the test waits until both file names are on
        // screen.
        waitFor(() -> findText(root, "notes.pdf") != null && findText(root, "slides.zip") != null);
        assertEquals(item.title, ((TextView) content.findViewById(R.id.content_title)).getText().toString());
        assertEquals(3.5f, ((SimpleRatingBar) content.findViewById(R.id.content_rate)).getRating(), 0.01f);
        WebView comments = (WebView) content.findViewById(R.id.comments_webview);
        // The comments tab loads a page by URL ending in the item id rather than inline HTML.
        assertEquals("https://content-portal.example/mobile/get/comments/" + item.id, shadowOf(comments).getLastLoadedUrl());
    }

    @Test // Job 16: the author's name opens the public profile: details, content cards, favourites coming soon
    public void authorOpensPublicProfile() {
        // By the seeding order the first card is "project 7", and 7 is odd, so its author is ann.
        ContentActivity content = openFirstCard(start());
        content.findViewById(R.id.user_fullname).performClick();
        UserPublicProfileActivity profile = follow(content, UserPublicProfileActivity.class);
        assertEquals(ann.id, profile.getIntent().getIntExtra("user_id", 0));
        RecyclerView rv = list(profile);
        // The profile details and the profile's list arrive separately, so both are awaited
        // together.
        waitFor(() -> "Ann Author".equals(text(profile, R.id.profile_fullname)) && loaded(rv).getAsBoolean());
        assertEquals("ann", text(profile, R.id.profile_username));
        // ann owns 16 items; only the first five form the profile's first page.
        assertEquals(expected(it -> it.userId == ann.id).subList(0, 5), titles(rv));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.overflow).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's entries are matched by title, so the menu's order does not matter.
        for (int i = 0; i < menu.getCount(); i++) {
            if (string(R.string.add_to_favourites).equals(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        assertEquals(string(R.string.feature_coming_soon), ShadowToast.getTextOfLatestToast());
    }

    @Test // Paging: a failed page removes the loading row and is asked for again; past the end no row is left
    public void failedPageIsAskedAgain() {
        MainActivity main = start();
        RecyclerView rv = drawer(main, R.id.nav_books);
        List<String> books = expected(kind("book"));
        // The content server's address, saved so it can be restored after the failing phase.
        String api = System.getProperty("evmerix.api");
        // Nothing is expected to accept connections on local port 1, so the page-2 request fails.
        System.setProperty("evmerix.api", "http://127.0.0.1:1");
        scrollToEnd(rv);
        // The failed page leaves the first five rows and removes the loading row; if it stayed,
        // loaded() would never hold and scrollToEnd would fail.
        assertEquals(books.subList(0, 5), titles(rv));
        System.setProperty("evmerix.api", api);
        // With the real address back, the same scroll asks for page 2 again and all seven books
        // show.
        scrollToEnd(rv);
        assertEquals(books, titles(rv));
        // Past the last page a further scroll must leave no loading row, so the list stays at
        // seven titles.
        scrollToEnd(rv);
        assertEquals(books, titles(rv));
    }

    @Test // Paging in each list: an HTTP error ends loading, a failed refresh keeps the list, search pages keep to the submitted query, a refresh leaves search paging
    public void errorsAndRefreshesKeepEachListPaging() throws Exception {
        MainActivity main = start();
        String api = System.getProperty("evmerix.api");
        for (int i = 0; i < LISTS.length; i++) {
            RecyclerView rv = drawer(main, LISTS[i]);
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
            // Every request now gets a 503 with an empty body: the page-2 request in scrollToEnd
            // fails, and so does the refresh after it.
            answerAll(503, "");
            scrollToEnd(rv);
            refresh(rv, swipe);
            // A 200 answer whose JSON reports failure must also count as a failed refresh.
            answerAll(200, "{\"success\":false}");
            refresh(rv, swipe);
            // A connection that fails outright is the third kind of failed refresh.
            System.setProperty("evmerix.api", "http://127.0.0.1:1");
            refresh(rv, swipe);
            List<String> all = expected(kind(LIST_KINDS[i]));
            // After the failed page and three failed refreshes, the list still shows its own first
            // five titles.
            assertEquals(all.subList(0, 5), titles(rv));
            System.setProperty("evmerix.api", api);

            MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery("atlas", true);
            waitFor(loaded(rv));
            // Only the search's second page is made to fail; the first atlas page is already
            // shown.
            answerAll(503, "");
            scrollToEnd(rv);
            System.setProperty("evmerix.api", api);
            ((SearchView) item.getActionView()).setQuery("plain", false);
            scrollToEnd(rv);
            List<String> atlas = expected(kind(LIST_KINDS[i]).and(it -> it.description.contains("atlas")));
            // Page 2 of the atlas search now succeeds, e.g. six titles for books and ten for the
            // all-items list.
            assertEquals(atlas.subList(0, Math.min(10, atlas.size())), titles(rv));
            // A refresh during a search goes back to the list's own pages, as the assertion
            // against all shows.
            refresh(rv, swipe);
            scrollToEnd(rv);
            assertEquals(all.subList(0, Math.min(10, all.size())), titles(rv));
            // Search is closed before the next drawer list, so each round begins from the same
            // state.
            item.collapseActionView();
            waitFor(loaded(rv));
        }
    }

    private MainActivity start() {
        ann = server.register("Ann Author", "ann@example.org", "pw");
        bob = server.register("Bob Writer", "bob@example.org", "pw");
        for (int i = 1; i <= 7; i++) {
            for (String type : TYPES) {
                // The owner alternates with the parity of i; number 6 of each type gets the
                // description "plain", all others contain "atlas".
                server.newContent(i % 2 == 1 ? ann.id : bob.id, type + " " + i, i == 6 ? "plain" : "an atlas of " + type, type);
            }
        }
        // The reader is signed in before the activity is built, so MainActivity starts with a
        // signed-in user.
        signIn("Rita Reader", "rita@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(loaded(list(main)));
        return main;
    }

    /** Published titles the predicate accepts, newest first. */
    private List<String> expected(Predicate<ContentServer.Item> p) {
        List<String> out = new ArrayList<>();
        for (ContentServer.Item item : server.getItems()) {
            // Only published items count, and prepending with add(0, ...) reverses the server's
            // order, so the item created last comes first.
            if (item.status.equals("published") && p.test(item)) {
                out.add(0, item.title);
            }
        }
        return out;
    }

    /** Items of the given kinds ("" = all). */
    private static Predicate<ContentServer.Item> kind(String kinds) {
        // Matches by substring: "paper project" accepts both "paper" and "project", and an empty
        // string accepts every type.
        return it -> kinds.isEmpty() || kinds.contains(it.type);
    }

    private ContentActivity openFirstCard(MainActivity main) {
        // Taps the first row; follow() then builds the ContentActivity that the tap asked the
        // system to start.
        list(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        ContentActivity content = follow(main, ContentActivity.class);
        // The title view exists only once the description part is attached, hence the wait.
        waitFor(() -> content.findViewById(R.id.content_title) != null);
        // The description shows after its one-second loading delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return content;
    }

    private RecyclerView drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = list(main);
        waitFor(loaded(rv));
        return rv;
    }

    private static RecyclerView list(Activity activity) {
        // Both MainActivity and the public profile use the same recycler_view id.
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }
}
