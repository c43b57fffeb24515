package com.evmerix.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class LatestBooksFragment extends Fragment {
    //log tag
    private static final String TAG = "LatestBooksFragment";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    FloatingActionButton shareContentFab;
    CoordinatorLayout parentCoordinatorLayout;

    TextView fragmentTitle;
    ImageView fragmentIcon;

    //search var
    private boolean isSearching = false;
    private String searchQuery;
    /**
     * Static, so the search page counter is shared by every instance of this fragment and survives
     * recreation. Only onQueryTextSubmit and onLoadMore read it, and only a successful search
     * response advances it.
     */
    private static int searchPage = 1;
    //Swipe container refresh
    private SwipeRefreshLayout swipeRefreshLayout;
    //recycler var
    private RecyclerView recyclerView;
    private MainCardsAdapter adapter;
    private List<Item> itemList;

    private boolean loading_data_for_list = false;

    /**
     * Static and shared across instances. onCreateView and collapsing the search both reset it to
     * 1, and so does a refresh once its first page arrives. fetchData raises it by one only when a
     * loaded page is higher than the current value.
     */
    private static int page = 1;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public LatestBooksFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method creating a {@link LatestBooksFragment}
     * with the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LatestBooksFragment.
     */
    public static LatestBooksFragment newInstance(String param1, String param2) {
        LatestBooksFragment fragment = new LatestBooksFragment();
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
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call, onCreateOptionsMenu is never invoked and the search item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_fragments, menu);

        MenuItem item = menu.findItem(R.id.action_search);

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                isSearching = false;
                // Resets latest-list paging so the reload starts from the first page.
                page = 1;
                fragmentIcon.setImageResource(R.drawable.ic_book);
                fragmentTitle.setText(R.string.latest_books);

                // Reloads the latest list only if a non-empty query was typed. Collapsing without
                // a query keeps the list that is already showing. Note that searchQuery is also
                // set on every keystroke until a search is submitted.
                if (searchQuery != null && !searchQuery.equals("")) {
                    //clear existing items
                    Utils.clearData(itemList, adapter);
                    //then wait for the response
                    itemList.add(null);
                    adapter.notifyItemInserted(itemList.size() - 1);

                    fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                fragmentIcon.setImageResource(R.drawable.ic_search);
                fragmentTitle.setText(R.string.search_books_and_pamphlets);
                return true;
            }
        });


        // Create the SearchView and attach it to the search item
        SearchView sv = new SearchView(((MainActivity) getActivity()).getSupportActionBar().getThemedContext());
        // COLLAPSE_ACTION_VIEW is what makes the expand and collapse callbacks above fire.
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, sv);

        // Add listener to search view
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                //clear existing items
                Utils.clearData(itemList, adapter);
                searchQuery = query;
                //then wait for the response
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);

                // a new search starts again from the first page
                searchPage = 1;
                searchFetchData(searchQuery, searchPage, true, parentCoordinatorLayout);

                //send answers analytics event
                Answers.getInstance().logSearch(new SearchEvent()
                        .putQuery(searchQuery));

                // Returning false lets the SearchView perform its default submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // load-more of a submitted search keeps to its query
                if (!isSearching) searchQuery = newText;
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_latest_books, container, false);

        // These views live in the host activity, not in this fragment's layout, so the activity
        // must already have inflated them.
        parentCoordinatorLayout = getActivity().findViewById(R.id.coor_layout);

        shareContentFab = getActivity().findViewById(R.id.share_content_fab);

        // Each new view starts the latest list from page 1 again, even though the page field is
        // shared static state.
        page = 1;
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        recyclerView = view.findViewById(R.id.recycler_view);
        itemList = new ArrayList<Item>();
        // A one-column grid behaves like a vertical list. The adapter receives the same manager it
        // uses for scroll tracking.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        adapter = new MainCardsAdapter(getContext(), itemList, recyclerView, mLayoutManager);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        fragmentIcon = view.findViewById(R.id.fragment_icon);
        fragmentTitle = view.findViewById(R.id.fragment_title);

        //Refrsh layout refresh listener
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //if no connection show snackbar
                if (!Utils.isOnline(getContext())) {
                    // parentCoordinatorLayout is itself coor_layout, so findViewById returns that
                    // same view.
                    Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection, Snackbar.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // Always reloads page 1 with five items. The non-null layout tells fetchData
                    // to replace the list.
                    fetchData(5, 1, "most_recent", true, swipeRefreshLayout, parentCoordinatorLayout);
                }
            }
        });

        //To load more items
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null item is the loading card placeholder. Every fetch path expects it to be
                // the last entry and removes it when the response arrives.
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);

                if (!isSearching) {
                    // Requests the page after the last one loaded. The page field is not advanced
                    // until the response succeeds, so a failed load can be retried with the same
                    // number.
                    fetchData(5, (page + 1), "most_recent", true, null, parentCoordinatorLayout);
                } else {
                    Log.d(TAG, "load more for search, current page is " + searchPage);
                    searchFetchData(searchQuery, searchPage + 1, true, parentCoordinatorLayout);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //hide the fab while the list is scrolling
                if (dy > 0 || dy < 0 && shareContentFab.isShown())
                    shareContentFab.hide();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                //show the fab again once scrolling stops
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    shareContentFab.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        //if there is an connection, let's try to load
        if (!Utils.isOnline(getContext())) {
            //if no connection show snackbar
            Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection, Snackbar.LENGTH_LONG).show();
        } else {
            //add the loading card, then wait for the response
            itemList.add(null);
            adapter.notifyItemInserted(itemList.size() - 1);
            fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
        }

        return view;
    }

    private boolean searchFetchData(String query, final int page, boolean std_error, final View view) {
        // True means the call was enqueued. It does not mean the search succeeded; the outcome
        // arrives later in the callback. It turns false only if building or enqueuing the request
        // throws.
        boolean result = true;
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);
        try {
            // Set before the request is sent, so onLoadMore routes to search paging even if this
            // request later fails. Collapsing the search item or a latest fetch clears it.
            isSearching = true;
            // A null query is passed through as null rather than encoded, so it reaches the URL as
            // the text "null". A non-null query is encoded as UTF-8 form data, so spaces become
            // '+'.
            String encodedQuery = query == null ? null : URLEncoder.encode(query, "UTF-8");
            Call<Content> call = contentApi.search("https://books-library.example/json/external/v2/content/search/book?page=" + page + "&query=" + encodedQuery);
            call.enqueue(new Callback<Content>() {
                @Override
                public void onResponse(Call<Content> call, Response<Content> response) {
                    int statusCode = response.code();
                    Content data = response.body();

                    if (data != null) {
                        if (data.isSuccess()) {
                            Log.d(TAG, "successful loading content");
                            Log.d(TAG, "page is " + page);
                            try {
                                // Removes the null placeholder added before the request. Any
                                // exception from an already empty list is ignored.
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            } catch (Exception e) {
                            }

                            for (Item item : data.getItems()) {
                                itemList.add(item);
                                adapter.notifyItemInserted(itemList.size());
                                // Redraws the whole list for every added item, on top of the
                                // insert notification above.
                                adapter.notifyDataSetChanged();
                            }
                            adapter.setLoaded();

                            // Mirrors the page logic in fetchData. searchPage grows only when a
                            // later page than the one recorded succeeds.
                            if (page > searchPage) {
                                searchPage += 1;
                            }
                        } else {
                            Log.d(TAG, "failed loading content");
                            itemList.remove(itemList.size() - 1);
                            adapter.notifyItemRemoved(itemList.size());
                            adapter.setLoaded();
                        }
                    } else {
                        onFailure(call, new HttpException(response));
                    }
                }

                @Override
                public void onFailure(Call<Content> call, Throwable t) {
                    Log.d(TAG, "failed loading content");
                    // The retry action has a null listener, so tapping it only dismisses the
                    // snackbar.
                    Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).setAction(R.string.retry, null).setActionTextColor(Color.RED).show();

                    itemList.remove(itemList.size() - 1);
                    adapter.notifyItemRemoved(itemList.size());

                    adapter.setLoaded();
                }
            });
        } catch (Exception e) {
            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).setAction(R.string.retry, null).setActionTextColor(Color.RED).show();
            result = false;
        }
        return result;
    }

    /**
     * @param per_page           number of items added to the list per request
     * @param page               the page to load
     * @param order_by           the order the content should appear in, e.g. most_recent
     * @param std_error          unused
     * @param swipeRefreshLayout refresh layout to stop when done, or null
     * @param view               view used to show error snackbars
     */
    private boolean fetchData(int per_page, final int page, String order_by, boolean std_error, final SwipeRefreshLayout swipeRefreshLayout, final View view) {
        // Unlike searchFetchData, this starts false and becomes true only after enqueue returns
        // without throwing.
        boolean result = false;
        //we are going to create the client interface
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);

        try {
            isSearching = false;
            Call<Content> call = contentApi.latest("/json/external/v2/content/get/book/" + per_page + "/" + page + "/" + order_by);
            call.enqueue(new Callback<Content>() {
                @Override
                public void onResponse(Call<Content> call, Response<Content> response) {
                    int statusCode = response.code();
                    Content data = response.body();

                    // A null body, such as from a non-2xx status, is handled as a failure.
                    if (data != null) {
                        if (data.isSuccess()) {
                            //clear existing data
                            if (swipeRefreshLayout != null) {
                                itemList.clear();
                                LatestBooksFragment.page = 1;
                            }

                            // Drops the trailing null loading card. The call fails silently when
                            // the list is empty, as happens after the refresh clear above.
                            try {
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            } catch (Exception e) {
                            }

                            for (Item item : data.getItems()) {
                                itemList.add(item);
                                adapter.notifyItemInserted(itemList.size());
                                adapter.notifyDataSetChanged();
                            }
                            adapter.setLoaded();

                            // Advance only when a higher page arrived. A load-more for page + 1
                            // bumps it, e.g. 2 -> 3 after page 3 loads.
                            if (page > LatestBooksFragment.page) {
                                LatestBooksFragment.page += 1;
                            }
                        } else {
                            // a refresh added no loading card
                            if (swipeRefreshLayout == null) {
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            }
                            adapter.setLoaded();
                        }

                        // Stops the spinner only for refresh-triggered calls.
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        onFailure(call, new HttpException(response));
                    }
                }

                @Override
                public void onFailure(Call<Content> call, Throwable t) {
                    //if error loading data prompt an snackbar with the retry button
                    Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).setAction(R.string.retry, null).setActionTextColor(Color.RED).show();
                    //remove the loading card from the rv (a refresh added none)
                    try {
                        if (swipeRefreshLayout == null) {
                            itemList.remove(itemList.size() - 1);
                            adapter.notifyItemRemoved(itemList.size());
                        }
                    } catch (Exception e) {

                    }
                    adapter.setLoaded();

                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                }
            });
            result = true;
        } catch (Exception e) {
            //if error loading data prompt an snackbar with the retry button
            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).setAction(R.string.retry, null).setActionTextColor(Color.RED).show();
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
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The host activity must implement the listener, or attaching this fragment fails.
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
