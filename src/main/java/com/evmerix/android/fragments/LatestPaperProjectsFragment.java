/*
 * Shows a paged, single-column list of paper project items loaded from a content web service, with
 * pull-to-refresh, load-more on scroll and a search box in the options menu. onCreateView builds
 * the list and, when online, requests the first page. After that, the refresh listener, the
 * adapter's load-more callback and the search listeners call fetchData for the recent list or
 * searchFetchData for search results. Both enqueue a Retrofit call whose callback drops the
 * trailing null loading row, appends the items and advances the shared static page counter. The
 * isSearching flag, set by whichever fetch started last, decides which endpoint load-more uses.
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

public class LatestPaperProjectsFragment extends Fragment {

    /**
     * The host activity as listener. It is set in onAttach and cleared in onDetach, so
     * onButtonPressed reaches it only while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    private static final String TAG = "LatestPaperProjectsFragment";

    /**
     * These counters are static, so every instance shares them. onCreateView and a refresh reset
     * page to 1 and a submitted search resets searchPage to 1. Each counter holds the last page
     * that loaded successfully.
     */
    private static int page = 1, searchPage = 1;
    /**
     * List handed to the adapter. A null entry stands for the loading row, which is why each
     * successful fetch removes the last element before appending new items.
     */
    private List<Item> itemList;
    private MainCardsAdapter adapter;
    private RecyclerView recyclerView;
    private String searchQuery;
    /**
     * Set true when searchFetchData starts and false when fetchData starts. Load-more and
     * onQueryTextChange read it to tell search results from the recent list.
     */
    private boolean isSearching = false;
    private boolean loading_data_for_list = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Header and action views looked up in onCreateView. The expand and collapse callbacks swap
     * the icon and title between recent and search modes.
     */
    FloatingActionButton shareContentFab;
    CoordinatorLayout parentCoordinatorLayout;
    ImageView fragmentIcon;
    TextView fragmentTitle;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one has
     * to stay.
     */
    public LatestPaperProjectsFragment() {
    }

    public static LatestPaperProjectsFragment newInstance(String param1, String param2) {
        LatestPaperProjectsFragment fragment = new LatestPaperProjectsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the framework never invokes onCreateOptionsMenu, so the search item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_fragments, menu);
        // This item hosts the SearchView. Expanding it switches the header to search mode, and
        // collapsing it returns to the recent list.
        final MenuItem item = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing leaves search mode and resets the recent-list counter, so the reload
                // below and any later load-more count again from page 1.
                isSearching = false;
                page = 1;
                fragmentIcon.setImageResource(R.drawable.ic_library);
                fragmentTitle.setText(R.string.latest_exam_projects);
                // Reloading happens only after a query has been typed, since searchQuery is first
                // set from onQueryTextChange, until a search is submitted. The list is then
                // cleared and the first page of recent items is fetched again.
                if (!searchQuery.equals("")) {
                    Utils.clearData(itemList, adapter);
                    itemList.add(null);
                    adapter.notifyItemInserted(itemList.size() - 1);
                    fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
                }
                // Returning true allows the action view to collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                fragmentIcon.setImageResource(R.drawable.ic_search);
                fragmentTitle.setText(R.string.search_exam_projects);
                return true;
            }
        });
        // The cast requires the host to be MainActivity. The action bar's themed context gives the
        // SearchView the toolbar's styling.
        SearchView sv = new SearchView(((MainActivity) getActivity()).getSupportActionBar().getThemedContext());
        // COLLAPSE_ACTION_VIEW shows the item as an icon that expands into the SearchView, and
        // that expansion fires the expand and collapse callbacks above.
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, sv);
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Earlier results are cleared before the loading row is added, so the new query's
                // first page is not appended to old items.
                Utils.clearData(itemList, adapter);
                searchQuery = query;
                // a new search starts again from the first page
                searchPage = 1;
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);
                searchFetchData(searchQuery, searchPage, true, parentCoordinatorLayout);
                // Each submitted query is also reported to the Answers analytics service.
                Answers.getInstance().logSearch(new SearchEvent().putQuery(searchQuery));
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // load-more of a submitted search keeps to its query
                if (!isSearching) searchQuery = newText;
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_latest_exams_projects, container, false);
        // The coordinator and the FAB belong to the host activity's layout, not the inflated view,
        // so they are looked up through getActivity.
        parentCoordinatorLayout = getActivity().findViewById(R.id.coor_layout);
        shareContentFab = getActivity().findViewById(R.id.share_content_fab);
        page = 1;
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        itemList = new ArrayList<>();
        // A grid with one span lays the cards out as a single column. It is held as a
        // LinearLayoutManager, which is its superclass.
        final LinearLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        // The adapter receives the list, the view and the layout manager. From then on the
        // fragment edits itemList directly and sends the matching notify calls itself.
        adapter = new MainCardsAdapter(getContext(), itemList, recyclerView, mLayoutManager);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        fragmentIcon = view.findViewById(R.id.fragment_icon);
        fragmentTitle = view.findViewById(R.id.fragment_title);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always requests page 1; the counter goes back to 1 when it arrives.
                // Passing the layout tells fetchData to clear the list and stop the spinner.
                if (!Utils.isOnline(getContext())) {
                    // Calling findViewById on the coordinator returns the coordinator itself,
                    // because a view checks its own id first.
                    Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection, Snackbar.LENGTH_LONG).show();
                    // Offline, no fetch runs, so the spinner has to be stopped here; otherwise
                    // fetchData's callback would stop it.
                    swipeRefreshLayout.setRefreshing(false);
                }
                else fetchData(5, 1, "most_recent", true, swipeRefreshLayout, parentCoordinatorLayout);
            }
        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // a null entry shows the loading row at the end of the list
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);
                // Example: with page at 3, load-more requests page 4 of the recent list, and page
                // becomes 4 only once that response succeeds. Search load-more advances searchPage
                // the same way.
                if (!isSearching)
                    fetchData(5, page + 1, "most_recent", true, null, parentCoordinatorLayout);
                else
                    searchFetchData(searchQuery, searchPage + 1, true, parentCoordinatorLayout);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The FAB hides on any downward scroll, and on an upward scroll while it is still
                // shown. It reappears once scrolling goes idle.
                if (dy > 0 || (dy < 0 && shareContentFab.isShown())) {
                    shareContentFab.hide();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    shareContentFab.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Offline at start-up, only a snackbar appears and no loading row is added. A later
        // pull-to-refresh can still fill the list.
        if (!Utils.isOnline(getContext())) {
            Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection, Snackbar.LENGTH_LONG).show();
        } else {
            itemList.add(null);
            adapter.notifyItemInserted(itemList.size() - 1);
            fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
        }
        return view;
    }

    /**
     * Requests one page of search results for query and appends them on success. Search mode is
     * marked before the call is built, so isSearching stays true even if building the call throws.
     */
    private boolean searchFetchData(String query, final int page, boolean std_error, final View view) {
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);
        try {
            isSearching = true;
            // The query is form-encoded as UTF-8, so "exam 2" is sent as exam+2. The checked
            // encoding exception is caught below. This URL is absolute, unlike the relative path
            // fetchData sends.
            Call<Content> call = contentApi.search("https://content.example/json/external/v2/content/search/paper_project?page=" + page + "&query=" + URLEncoder.encode(query, "UTF-8"));
            call.enqueue(new Callback<Content>() {
                @Override
                public void onResponse(Call<Content> call, Response<Content> response) {
                    Content content = response.body();
                    if (content != null) {
                        if (content.isSuccess()) {
                            try {
                                // Removes the trailing loading row. After the removal, size()
                                // equals the removed row's old index, so that index is reported.
                                // The try swallows the IndexOutOfBoundsException an empty list
                                // would throw.
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            } catch (Exception e) {
                            }
                            for (Item item : content.getItems()) {
                                itemList.add(item);
                                adapter.notifyItemInserted(itemList.size());
                                adapter.notifyDataSetChanged();
                            }
                            // setLoaded runs on every outcome, so the adapter's next load-more can
                            // fire.
                            adapter.setLoaded();
                            // Here page is the parameter. searchPage rises only when a later page
                            // arrives: a first page after submit leaves it at 1, and a load-more
                            // for page 2 raises it to 2.
                            if (page > searchPage) {
                                searchPage++;
                            }
                        } else {
                            // An unsuccessful response still removes the loading row so the
                            // adapter can request more. A null body is handled as a failure.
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
                    Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, null).setActionTextColor(Color.RED).show();
                    try {
                        itemList.remove(itemList.size() - 1);
                        adapter.notifyItemRemoved(itemList.size());
                    } catch (Exception e) {
                    }
                    adapter.setLoaded();
                    // This reads the fragment's field, so a refresh spinner that is still turning
                    // is stopped on a search failure too.
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                }
            });
            return true;
        } catch (Exception e) {
            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, null).setActionTextColor(Color.RED).show();
            return false;
        }
    }

    /**
     * Requests one page of the recent list, per_page items ordered by order_by, and appends it. A
     * non-null swipeRefreshLayout marks a refresh: that response replaces the list, no loading row
     * is expected, and the spinner is stopped on every outcome.
     */
    private boolean fetchData(int per_page, final int page, String order_by, boolean std_error, final SwipeRefreshLayout swipeRefreshLayout, final View view) {
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);
        try {
            isSearching = false;
            // Example: per_page 5, page 2 and "most_recent" give a path ending in
            // /paper_project/5/2/most_recent.
            Call<Content> call = contentApi.latest("/json/external/v2/content/get/paper_project/" + per_page + "/" + page + "/" + order_by);
            call.enqueue(new Callback<Content>() {
                @Override
                public void onResponse(Call<Content> call, Response<Content> response) {
                    Content content = response.body();
                    if (content != null) {
                        if (content.isSuccess()) {
                            if (swipeRefreshLayout != null) {
                                // After clear, the removal below throws on the empty list and is
                                // swallowed, so nothing else is removed. Setting page to 1 makes
                                // the later counter check leave it at 1.
                                itemList.clear();
                                LatestPaperProjectsFragment.page = 1;
                            }
                            try {
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            } catch (Exception e) {

                            }
                            for (Item item : content.getItems()) {
                                itemList.add(item);
                                adapter.notifyItemInserted(itemList.size());
                                adapter.notifyDataSetChanged();
                            }
                            adapter.setLoaded();
                            // This updates the static counter rather than the parameter of the
                            // same name. It advances by one only when a later page arrived.
                            if (page > LatestPaperProjectsFragment.page) {
                                LatestPaperProjectsFragment.page++;
                            }
                        } else {
                            // a refresh added no loading row
                            if (swipeRefreshLayout == null) {
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            }
                            adapter.setLoaded();
                        }
                        // Stops the refresh spinner after both successful and unsuccessful
                        // responses.
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    } else {
                        // A null body, such as from an HTTP error status, is handled as a failure.
                        onFailure(call, new HttpException(response));
                    }
                }

                @Override
                public void onFailure(Call<Content> call, Throwable t) {
                    Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, null).setActionTextColor(Color.RED).show();
                    // setLoaded sits inside the try, so it is skipped when the removal throws. A
                    // refresh added no loading row.
                    try {
                        if (swipeRefreshLayout == null) {
                            itemList.remove(itemList.size() - 1);
                            adapter.notifyItemRemoved(itemList.size());
                        }
                        adapter.setLoaded();
                    } catch (Exception e) {
                    }
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                }
            });
            return true;
        } catch (Exception e) {
            // The call is only enqueued, so this catch sees only errors thrown while the call is
            // built. Network and HTTP errors arrive in onFailure instead.
            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, null).setActionTextColor(Color.RED).show();
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return false;
        }
    }

    /**
     * Forwards uri to the host. It does nothing before onAttach or after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach time with a RuntimeException, rather than
        // later at some cast.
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
        // Dropping the reference stops the fragment from holding on to the detached activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
