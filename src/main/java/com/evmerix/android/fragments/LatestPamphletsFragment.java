/*
 * Shows a paged list of pamphlet items in a RecyclerView, five per page from a content API, with
 * pull-to-refresh, load-more paging and an action-bar search that swaps the list for search
 * results. onCreateView builds the list and adapter and starts the first fetch. Each load (first
 * page, load-more, collapse reload, new search) appends a null entry to the list, then fetchData
 * or searchFetchData enqueues a Retrofit call whose callback removes the last entry, appends the
 * results, calls setLoaded on the adapter and advances the static page counter. The isSearching
 * flag, written by both fetch methods and the collapse handler, decides which of the two loaders
 * load-more calls. The host must be a MainActivity that implements OnFragmentInteractionListener
 * and holds the coordinator layout and share button looked up here.
 */
package com.evmerix.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.evmerix.android.R;
import com.evmerix.android.activities.MainActivity;
import com.evmerix.android.api.ContentClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.MainCardsAdapter;
import com.evmerix.android.common.OnLoadMoreListener;
import com.evmerix.android.common.Utils;
import com.evmerix.android.models.Content;
import com.evmerix.android.models.Item;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Fragment for displaying Latest Pamphlets.
 */
public class LatestPamphletsFragment extends Fragment {
    /**
     * Bundle keys for the two factory arguments, read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Log tag for the fetch callbacks.
     */
    private static final String TAG = "LatestBooksPamphletsFrg";

    /**
     * Copied from the arguments bundle in onCreate when arguments are present; they stay null
     * otherwise.
     */
    private String mParam1;
    private String mParam2;

    /**
     * These counters are static, so every instance of this fragment shares them. page is reset to
     * 1 in onCreateView, when the search view collapses and when a refresh arrives; searchPage is
     * reset to 1 by a new search.
     */
    private static int page = 1;
    private static int searchPage = 1;
    /**
     * True while load-more should page through search results; searchFetchData sets it, and
     * fetchData and the collapse handler clear it.
     */
    private boolean isSearching = false;
    private boolean loading_data_for_list = false;
    private RecyclerView recyclerView;
    /**
     * The same list object is handed to MainCardsAdapter, so each change here is followed by a
     * notify call on the adapter.
     */
    private List<Item> itemList;
    private MainCardsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the typed text until a search is submitted, then the submitted query; the collapse
     * handler tests it for emptiness.
     */
    private String searchQuery;

    private OnFragmentInteractionListener mListener;

    /**
     * Looked up from the fragment layout in onCreateView and switched between the list and search
     * icon and title by the search item listener.
     */
    ImageView fragmentIcon;
    TextView fragmentTitle;
    /**
     * Taken from the host activity's layout, not this fragment's, so snackbars and the share
     * button belong to the activity.
     */
    CoordinatorLayout parentCoordinatorLayout;
    FloatingActionButton shareContentFab;

    public LatestPamphletsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LatestPamphletsFragment.
     */
    public static LatestPamphletsFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle because Android recreates fragments through the empty
        // constructor and then restores their arguments.
        LatestPamphletsFragment fragment = new LatestPamphletsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment, so no
        // search item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_fragments, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // The menu resource must contain action_search; the expand listener swaps the header to
        // search mode and the collapse listener brings back the latest list.
        MenuItemCompat.setOnActionExpandListener(item,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        isSearching = false;
                        // Collapsing resets paging so the reload below requests page 1 of the
                        // latest list.
                        page = 1;

                        //restore default icon and title
                        fragmentIcon.setImageResource(R.drawable.ic_notes);
                        fragmentTitle.setText(R.string.latest_pamphlets);

                        // The latest list is reloaded only when the stored query is non-empty; an
                        // empty query leaves the current list in place.
                        if (!searchQuery.equals("")) {
                            Utils.clearData(itemList, adapter);

                            // Null entry at the end of the list, which the fetch callback removes
                            // as the last item before appending the results.
                            itemList.add(null);
                            adapter.notifyItemInserted(itemList.size() - 1);
                            // load new data
                            fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
                        }
                        // Return true to allow the action view to collapse
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        //set search icon
                        fragmentIcon.setImageResource(R.drawable.ic_search);
                        fragmentTitle.setText(R.string.search_books_and_pamphlets);

                        // Return true to allow the action view to expand
                        return true;
                    }
                });

        // Create the search view.
        SearchView sv = new SearchView(((MainActivity) getActivity()).getSupportActionBar().getThemedContext());

        // Define the action view layout if using the compat library.
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The SearchView, built with the action bar's themed context, becomes the collapsible
        // action view of the search item, so expanding and collapsing it fires the listener above.
        MenuItemCompat.setActionView(item, sv);

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The current list is emptied through Utils.clearData before the placeholder and
                // the first page of results are added.
                Utils.clearData(itemList, adapter);

                searchQuery = query;
                // a new search starts again from the first page
                searchPage = 1;
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);
                // load new data
                searchFetchData(searchQuery, searchPage, true, parentCoordinatorLayout);

                // Log custom search event
                Answers.getInstance().logSearch(new SearchEvent()
                        .putQuery(searchQuery));

                // Returning false leaves the SearchView's default submit handling in place after
                // the fetch is started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The latest text is stored here, until a search is submitted, so the collapse
                // handler can tell whether a search happened; load-more of a submitted search
                // keeps to its query.
                if (!isSearching) searchQuery = newText;
                // Returning false leaves the SearchView's default handling of text changes in
                // place.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_latest_pamphlets, container, false);

        //get views from the host activity
        parentCoordinatorLayout = getActivity().findViewById(R.id.coor_layout);
        // Both lookups go through the activity, so this fragment needs a host whose layout holds
        // these ids.
        shareContentFab = getActivity().findViewById(R.id.share_content_fab);

        //reset page
        page = 1;

        // Lookup the swipe container view
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);

        itemList = new ArrayList<>();
        // A GridLayoutManager with a span count of 1 lays items out in one column; it can be held
        // as a LinearLayoutManager because it extends that class, and the adapter receives the
        // same manager.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        adapter = new MainCardsAdapter(getContext(), itemList, recyclerView, mLayoutManager);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        fragmentIcon = view.findViewById(R.id.fragment_icon);
        fragmentTitle = view.findViewById(R.id.fragment_title);

        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A refresh fetches page 1 and passes the SwipeRefreshLayout, which makes the callback
        // clear the list, reset page and stop the spinner; offline, it only shows a snackbar and
        // stops the spinner at once. Refreshing also ends search mode, since fetchData clears
        // isSearching.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!Utils.isOnline(getContext())) {
                    // View.findViewById matches the view itself when its id fits, so this resolves
                    // to the coordinator layout.
                    Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection,
                            Snackbar.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // Load new data
                    fetchData(5, 1, "most_recent", true, swipeRefreshLayout, parentCoordinatorLayout);
                }
            }
        });

        //set on load more listener
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The placeholder goes in before the call, and the callback removes it on success,
                // failure or a null body.
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);

                // The next page is requested as counter plus one, but the counter itself only
                // advances in the callback after a successful response, so a failed load-more asks
                // for the same page next time.
                if (!isSearching) { // not searching
                    fetchData(5, page + 1, "most_recent", true, null, parentCoordinatorLayout);
                } else { // is searching
                    searchFetchData(searchQuery, searchPage + 1, true, parentCoordinatorLayout);
                }
            }
        });

        // Add Scroll listener for the recycler view
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The share button hides on any downward scroll, and on an upward scroll only
                // while it is shown.
                if (dy > 0 || dy < 0 && shareContentFab.isShown()) {
                    shareContentFab.hide();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The button reappears once scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    shareContentFab.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Offline, the list stays empty and only a snackbar is shown, with no placeholder added;
        // online, the first page loads under a placeholder.
        if (!Utils.isOnline(getContext())) {
            Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection,
                    Snackbar.LENGTH_LONG).show();
        } else {
            itemList.add(null);
            adapter.notifyItemInserted(itemList.size() - 1);
            // Load first set of data.
            fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
        }
        return view;
    }

    /**
     * Returns false only when building or enqueuing the call throws; the true result says nothing
     * about the response, which arrives later in the callback on the main thread.
     */
    private boolean searchFetchData(String query, final int pageNumber, final boolean showError, final View view) {
        boolean result = true;
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);
        try {
            // This flag stays set until the search view collapses or the latest list is fetched,
            // so load-more keeps paging through search results.
            isSearching = true;
            // The page number and the percent-encoded query are appended to a full search address,
            // so a query such as "a b" is sent as "a%20b".
            final Call<Content> call = contentApi.search("https://content-portal.example/json/external/v2/content/search/pamphlet?page=" + pageNumber + "&query=" + Uri.encode(query));
            call.enqueue(new Callback<Content>() {
                @Override
                public void onResponse(Call<Content> call, Response<Content> response) {

                    int statusCode = response.code();
                    final Content content = response.body();

                    // is called when server has responded
                    if (content != null) {

                        if (content.isSuccess()) {
                            //load content in recyclerview
                            Log.d(TAG, "successful loading content");
                            Log.d(TAG, "page is " + pageNumber);

                            try {
                                // Removes the trailing placeholder; the empty catch keeps an empty
                                // list from ending the callback.
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            } catch (Exception e) {

                            }

                            // Each result is appended and announced to the adapter before the next
                            // one.
                            for (Item item : content.getItems()) {
                                itemList.add(item);
                                adapter.notifyItemInserted(itemList.size());
                                adapter.notifyDataSetChanged();
                            }

                            adapter.setLoaded();

                            // searchPage moves forward only for a later page: with searchPage at
                            // 1, a successful load-more for page 2 sets it to 2, while a
                            // first-page response after a new search leaves it at 1.
                            if (pageNumber > searchPage) {
                                searchPage++;
                            }
                        } else {
                            Log.d(TAG, "failed loading content");

                            // Unlike the success path this removal is not guarded, so it relies on
                            // the placeholder still being at the end of the list.
                            itemList.remove(itemList.size() - 1);
                            adapter.notifyItemRemoved(itemList.size());
                            adapter.setLoaded();
                        }
                    } else {
                        // Retrofit gives a null body for non-success status codes, so such
                        // responses are routed through onFailure wrapped in an HttpException.
                        onFailure(call, new HttpException(response));
                    }
                }

                @Override
                public void onFailure(Call<Content> call, Throwable t) {
                    Log.d(TAG, "failed loading content");

                    // The snackbar shows a red retry action that has no click listener attached.
                    Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, null)
                            .setActionTextColor(Color.RED)
                            .show();

                    // Clears the placeholder added before the call so it does not stay at the end
                    // of the list.
                    itemList.remove(itemList.size() - 1);
                    adapter.notifyItemRemoved(itemList.size());
                    adapter.setLoaded();
                }
            });
        } catch (Exception e) {
            // Reached only for exceptions thrown while building or enqueuing the call, before any
            // placeholder is removed.
            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, null)
                    .setActionTextColor(Color.RED)
                    .show();
            result = false;
        }
        return result;
    }

    /**
     * Fetch data from the internet.
     *
     * @param per_page number of results on a single page
     * @param page page number to load
     * @param order_by order of the results
     * @param showError should the error be shown if any occurs
     * @param swipeRefreshLayout SwipeRefreshLayout object
     * @return result of fetching data
     */
    private boolean fetchData(int per_page, final int page, final String order_by, final boolean showError, final SwipeRefreshLayout swipeRefreshLayout, final View view) {
        // Stays false unless the call is enqueued without an exception.
        boolean result = false;
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);
        try {
            isSearching = false;
            // With per_page 5, page 2 and "most_recent" the path is
            // "/json/external/v2/content/get/pamphlet/5/2/most_recent".
            final Call<Content> call = contentApi.latest("/json/external/v2/content/get/pamphlet/" + per_page + "/" + page + "/" + order_by);

            call.enqueue(new Callback<Content>() {
                @Override
                public void onResponse(Call<Content> call, Response<Content> response) {

                    int statusCode = response.code();
                    final Content content = response.body();

                    // is called when server has responded
                    if (content != null) {

                        if (content.isSuccess()) {
                            //load content in recycler view

                            if (swipeRefreshLayout != null) {
                                // A refresh replaces the whole list and restarts paging; after the
                                // clear, removing the last entry below throws on the empty list
                                // and the empty catch absorbs it.
                                itemList.clear();
                                LatestPamphletsFragment.page = 1;
                            }

                            // On non-refresh loads this removes the placeholder added before the
                            // call.
                            try {
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            } catch (Exception e) {

                            }

                            // Appends every returned item in the order the response lists them.
                            for (Item item : content.getItems()) {
                                itemList.add(item);
                                adapter.notifyItemInserted(itemList.size());
                                adapter.notifyDataSetChanged();
                            }
                            adapter.setLoaded();

                            // The counter only moves forward when a later page arrives. For
                            // example, with page at 2, a response for page 3 sets it to 3.
                            if (page > LatestPamphletsFragment.page) {
                                LatestPamphletsFragment.page++;
                            }
                        } else {
                            Log.d(TAG, "failed loading content");
                            // a refresh added no placeholder
                            if (swipeRefreshLayout == null) {
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            }
                            adapter.setLoaded();
                        }

                        // Runs on both the success and unsuccessful-content paths, so the refresh
                        // spinner always stops once a body arrives.
                        if (swipeRefreshLayout != null) {
                            // Stop refresh animation
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        // A null body is handled exactly like a network failure.
                        onFailure(call, new HttpException(response));
                    }
                }

                @Override
                public void onFailure(Call<Content> call, Throwable t) {

                    // The error snackbar is shown for every failure, whether it came from the
                    // network or a null body.
                    Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, null)
                            .setActionTextColor(Color.RED)
                            .show();

                    try {
                        // a refresh added no placeholder
                        if (swipeRefreshLayout == null) {
                            itemList.remove(itemList.size() - 1);
                            adapter.notifyItemRemoved(itemList.size());
                        }
                    } catch (Exception e) {

                    }

                    // The adapter is marked loaded even after a failure, so load-more can fire
                    // again.
                    adapter.setLoaded();

                    // Stop refresh animation
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
            // Set only after enqueue returns, so true means the request was queued, not that it
            // succeeded.
            result = true;
        } catch (Exception e) {
            // Exceptions while building or enqueuing the call end up here; the spinner is stopped
            // so a refresh does not spin forever.
            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, null)
                    .setActionTextColor(Color.RED)
                    .show();
            if (swipeRefreshLayout != null) {
                // Stop refresh animation
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        return result;
    }

    /**
     * Forwards the Uri to the host activity only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails at once with a
        // RuntimeException naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes onButtonPressed a no-op after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
