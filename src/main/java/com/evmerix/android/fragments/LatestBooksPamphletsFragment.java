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
 * Lists the newest shared content in pages of five, with pull to refresh, infinite scroll and a
 * search mode that pages through its own results. A null entry in itemList is the placeholder the
 * adapter shows as a bottom progress bar, so every fetch adds one first and removes the last entry
 * when the response arrives.
 */
public class LatestBooksPamphletsFragment extends Fragment {

    private static final String TAG = "LatestBooksPamphletsFrg";

    /**
     * Static, so the page counter is shared by every instance and survives recreation of the view;
     * onCreateView and collapsing search set it back to 1.
     */
    private static int page = 1;
    /**
     * Submitting a new query sets it back to 1.
     */
    private static int searchPage = 1;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private OnFragmentInteractionListener mListener;
    private MainCardsAdapter adapter;
    private List<Item> itemList;
    private RecyclerView recyclerView;
    TextView fragmentTitle;
    ImageView fragmentIcon;
    CoordinatorLayout parentCoordinatorLayout;
    FloatingActionButton shareContentFab;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String mParam1;
    private String mParam2;
    private String searchQuery;
    private boolean isSearching = false;
    private boolean loading_data_for_list = false;

    public LatestBooksPamphletsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LatestBooksPamphletsFragment.
     */
    public static LatestBooksPamphletsFragment newInstance(String param1, String param2) {
        LatestBooksPamphletsFragment fragment = new LatestBooksPamphletsFragment();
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
        // Gives a fragment the opportunity to configure the action bar
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // inflating the menu
        inflater.inflate(R.menu.menu_main_fragments, menu);

        // getting reference to search menu item
        final MenuItem item = menu.findItem(R.id.action_search);


        MenuItemCompat.setOnActionExpandListener(item,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        isSearching = false;
                        // Leaving search starts the latest list again from the first page, but
                        // only refetches when a query was typed, so an empty search keeps the list
                        // that is already on screen.
                        page = 1;
                        // restoring the default icon and title
                        fragmentIcon.setImageResource(R.drawable.ic_library);
                        fragmentTitle.setText(R.string.latest_shared_content);
                        if (searchQuery != null && !searchQuery.equals("")) {
                            Utils.clearData(itemList, adapter);
                            // The null goes in before the fetch so the response handler has a
                            // placeholder to remove as the last entry.
                            itemList.add(null);
                            adapter.notifyItemInserted(itemList.size() - 1);
                            fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
                        }
                        return true;  // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        fragmentIcon.setImageResource(R.drawable.ic_search);
                        fragmentTitle.setText(R.string.search_in_shared_content);
                        return true;  // Return true to expand action view

                    }
                });

        // creating a SearchView for the search menu item
        SearchView sv = new SearchView(((MainActivity) getActivity()).getSupportActionBar().getThemedContext());

        // need to set show IF room for the search icon and widget to be the same height and properly aligned
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // attaching the SearchView as the item's action view
        MenuItemCompat.setActionView(item, sv);



        // setup query listener
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                //Called when the user submits the query

                Utils.clearData(itemList, adapter);

                searchQuery = query;
                // a new search starts again from the first page
                searchPage = 1;

                // add null, so the adapter shows a progress bar at the bottom, then fetch search results
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);
                // Search pages count separately from the latest list; the query is stored first so
                // that load more keeps asking for the same text.
                searchFetchData(searchQuery, searchPage, true, parentCoordinatorLayout);

                // logging search event
                Answers.getInstance().logSearch(new SearchEvent().putQuery(searchQuery));

                // Returning false lets the SearchView carry out its default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Called when the query text is changed by the user; load-more of a submitted
                // search keeps to its query
                if (!isSearching) searchQuery = newText;

                // The typed text is stored on every change until a search is submitted, so
                // collapsing after typing without submitting still counts as a query and reloads
                // the latest list.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_latest_books_pamphlets, container, false);

        // The coordinator and the share button belong to the activity layout, not to this
        // fragment, so they are looked up through getActivity().
        parentCoordinatorLayout = getActivity().findViewById(R.id.coor_layout);
        shareContentFab = getActivity().findViewById(R.id.share_content_fab);

        // The list is rebuilt from the first page every time the view is created.
        page = 1;
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        itemList = new ArrayList<>();
        // A grid with one column lays out as a single list; the adapter gets the layout manager as
        // well as the list.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        adapter = new MainCardsAdapter(getContext(), itemList, recyclerView, mLayoutManager);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        fragmentIcon = view.findViewById(R.id.fragment_icon);
        fragmentTitle = view.findViewById(R.id.fragment_title);

        // SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!Utils.isOnline(getContext())) {
                            // The snackbar is anchored to coor_layout looked up inside the
                            // coordinator, with the same id the fetch methods use.
                            Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection, Snackbar.LENGTH_LONG).show();
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            // fetchData(per_page, page, order_by, std_error, swipeRefreshLayout, view)
                            fetchData(5, 1, "most_recent", true, swipeRefreshLayout, parentCoordinatorLayout);
                        }
                    }
                }
        );

        adapter.setOnLoadMoreListener(
                new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // add null , so the adapter will check view_type and show progress bar at bottom
                        itemList.add(null);
                        // The placeholder is inserted before the request, so the fetch has to
                        // remove it on every outcome.
                        adapter.notifyItemInserted(itemList.size() - 1);

                        if (!isSearching) {
                            // Asks for the page after the last one loaded; the counter itself only
                            // moves once that page arrives successfully.
                            fetchData(5, page + 1, "most_recent", true, null, parentCoordinatorLayout);
                        } else {
                            Log.d(TAG, "load more for search, current page is " + searchPage);
                            searchFetchData(searchQuery, searchPage + 1, true, parentCoordinatorLayout);
                        }
                    }
                }
        );


        /*this will hide fab button when scrolling list*/
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // hide fab while the list scrolls
                        if (dy > 0 || (dy < 0 && shareContentFab.isShown())) {
                            shareContentFab.hide();
                        }
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // this method is called when the current scroll state of the list changes.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // This state  indicates that the RecyclerView is not currently scrolling. the user has released the scroll

                            // show fab
                            shareContentFab.show();
                        }
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                });


        // With no connection nothing is fetched and no placeholder is added, so the list stays
        // empty until a refresh.
        if (!Utils.isOnline(getContext())) {
            Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection, Snackbar.LENGTH_LONG).show();
        } else {

            // Refreshing data
            // add null , so the adapter will check view_type and show progress bar at bottom
            itemList.add(null);
            adapter.notifyItemInserted(itemList.size() - 1);
            fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
        }

        return view;
    }

    private boolean searchFetchData(final String query, final int page, boolean std_error, final View view) {
        boolean result = true;

        // Instantiating Retrofit
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);

        try {
            // downloading data

            // Call and enqueue the client
            isSearching = true;
            // The query is URL encoded, so spaces and ampersands in it cannot split the query
            // string.
            Call<Content> call = contentApi.search("https://content-service.example/json/external/v2/content/search/all?page=" + page + "&query=" + Uri.encode(query));


            call.enqueue(
                    new Callback<Content>() {
                        @Override
                        public void onResponse(Call<Content> call, Response<Content> response) {
                            int responseCode = response.code();
                            Content content = response.body();

                            if (content != null) {
                                if (content.isSuccess()) {
                                    // removing progress bar
                                    try {
                                        // the data will be appended where the last null was added
                                        itemList.remove(itemList.size() - 1);
                                        adapter.notifyItemRemoved(itemList.size());
                                    } catch (Exception e) {
                                        // ignored
                                    }

                                    // update recycler view, notify adapter that data have changed
                                    for (Item item : content.getItems()) {
                                        itemList.add(item);
                                        adapter.notifyItemInserted(itemList.size());
                                        adapter.notifyDataSetChanged();
                                    }
                                    adapter.setLoaded(); // tells the adapter that we are done fetching latest data and no longer need to display the loading spinner

                                    // advance the current search page
                                    if (page > searchPage) {
                                        searchPage++;
                                    }

                                } else {
                                    // removing progress bar
                                    itemList.remove(itemList.size() - 1);
                                    adapter.notifyItemRemoved(itemList.size());

                                    adapter.setLoaded(); // tells the adapter that we are done fetching latest data and no longer need to display the loading spinner
                                }

                            } else {
                                onFailure(call, new HttpException(response));
                            }
                        }

                        @Override
                        public void onFailure(Call<Content> call, Throwable t) { // Handle the error
                            // The retry action has no listener, so tapping it only closes the
                            // snackbar.
                            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).setAction(R.string.retry, null).setActionTextColor(Color.RED).show();

                            // failed, remove progressbar
                            try {
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            } catch (Exception ex) {
                                // ignored
                            }

                            adapter.setLoaded(); // tells the adapter that we are done fetching latest data and no longer need to display the loading spinner

                            // stop the refresh indicator
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });


        } catch (Exception e) {
            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).setAction(R.string.retry, null).setActionTextColor(Color.RED).show();

            result = false;
        }

        return result;
    }

    // fetch data
    // /json/external/v2/content/get/latest/{per_page}/{page}/{order_by}
    private boolean fetchData(int per_page, final int page, String order_by, boolean std_error, final SwipeRefreshLayout swipeRefreshLayout, final View view) {
        boolean result = true;

        // Instantiating Retrofit
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);

        try {
            // Call and enqueue the client
            isSearching = false;
            // The path is relative, so the base URL set up by ServiceGenerator applies. For
            // example, 5, 2 and "most_recent" give
            // /json/external/v2/content/get/latest/5/2/most_recent.
            Call<Content> call = contentApi.latest("/json/external/v2/content/get/latest/" + per_page + "/" + page + "/" + order_by);


            call.enqueue(
                    new Callback<Content>() {
                        @Override
                        public void onResponse(Call<Content> call, Response<Content> response) {
                            int responseCode = response.code();
                            Content content = response.body();

                            if (content != null) {
                                if (content.isSuccess()) {


                                    // clear items on pull to refresh
                                    if (swipeRefreshLayout != null) {
                                        itemList.clear();
                                        LatestBooksPamphletsFragment.page = 1;
                                    }

                                    // removing progress bar
                                    try {
                                        // the data will be appended where the last null was added
                                        itemList.remove(itemList.size() - 1);
                                        adapter.notifyItemRemoved(itemList.size());
                                    } catch (Exception e) {
                                        // ignored
                                    }

                                    // update recycler view, notify adapter that data have changed
                                    for (Item item : content.getItems()) {
                                        itemList.add(item);
                                        adapter.notifyItemInserted(itemList.size());
                                        adapter.notifyDataSetChanged();
                                    }
                                    adapter.setLoaded(); // tells the adapter that we are done fetching latest data and no longer need to display the loading spinner

                                    // advance the current page
                                    if (page > LatestBooksPamphletsFragment.page) {
                                        LatestBooksPamphletsFragment.page++;
                                    }

                                } else {
                                    // removing progress bar (a refresh added none)
                                    if (swipeRefreshLayout == null) {
                                        itemList.remove(itemList.size() - 1);
                                        adapter.notifyItemRemoved(itemList.size());
                                    }

                                    adapter.setLoaded(); // tells the adapter that we are done fetching latest data and no longer need to display the loading spinner
                                }


                                // stop the refresh indicator
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }

                            } else {
                                onFailure(call, new HttpException(response));
                            }
                        }

                        @Override
                        public void onFailure(Call<Content> call, Throwable t) {
                            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).setAction(R.string.retry, null).setActionTextColor(Color.RED).show();

                            // failed, remove progressbar (a refresh added none)
                            try {
                                if (swipeRefreshLayout == null) {
                                    itemList.remove(itemList.size() - 1);
                                    adapter.notifyItemRemoved(itemList.size());
                                }

                                // Here setLoaded sits inside the try, so it is skipped when the
                                // removal throws.
                                adapter.setLoaded(); // tells the adapter that we are done fetching latest data and no longer need to display the loading spinner
                            } catch (Exception ex) {
                                // ignored
                            }


                            // stop the refresh indicator
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }

                        }
                    });


        } catch (Exception e) {
            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).setAction(R.string.retry, null).setActionTextColor(Color.RED).show();

            result = false;

            // stop the refresh indicator
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        return result;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener; attaching the fragment anywhere else
        // fails at once.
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
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
