/*
 * Shows the signed-in user's own content as a paged card list inside a collapsing-toolbar screen,
 * filtered by a content-type spinner. onCreate wires the views and issues the first request. The
 * spinner, pull-to-refresh and the adapter's load-more callback all go through fetchData, which
 * enqueues an asynchronous request and edits itemList in its callbacks. Before most requests a
 * null entry is appended to itemList as a loading row, and the callbacks remove it from the end;
 * the static page counter tracks the last page received. A floating button opens the screen for
 * sharing new content and hides while the list scrolls.
 */
package com.evmerix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evmerix.android.R;
import com.evmerix.android.api.ContentClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.App;
import com.evmerix.android.common.MyContentCardsAdapter;
import com.evmerix.android.common.OnLoadMoreListener;
import com.evmerix.android.common.UserManager;
import com.evmerix.android.common.Utils;
import com.evmerix.android.models.mycontent.Content;
import com.evmerix.android.models.mycontent.Item;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyContentActivity extends AppCompatActivity {

    private final static String TAG = "MyContentActivity";
    /**
     * Static, so every instance of this screen shares one counter; onCreate and a spinner change
     * reset it to 1, and the response callback advances or resets it.
     */
    private static int page = 1;
    ImageView collapsingImageview;
    CoordinatorLayout parentCoordinatorLayout;
    private String searchQuery;
    private List<Item> itemList;
    private boolean isSearching=false;
    private MyContentCardsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    SharedPreferencesHelper users_sph;
    int user_id;
    Context mContext;
    FloatingActionButton shareContentFab;
    /**
     * Position the spinner reported at its last callback, compared with the new position to decide
     * whether the list must be reloaded.
     */
    int spinnerCurrentSelection;
    AppCompatSpinner spinner;
    /**
     * Type segment placed in each request path; it starts as all and changes only when the spinner
     * selects a different entry.
     */
    String content_type="all";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // Applies the fast fade pair to the transition into this screen; any exception is
            // swallowed so it cannot stop onCreate.
            overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
        } catch (Exception e) {

        }

        setContentView(R.layout.activity_my_content);
        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // With the home-as-up flag off, this custom navigation icon is the only toolbar
            // control, and it just finishes the screen.
            toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_white_24dp));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         finish();
                                                     }
                                                 }
            );
        }

        collapsingImageview = findViewById(R.id.collapsing_imageview);

        // Loads a randomly picked drawable from the app's theme backgrounds into the collapsing
        // header, so the header image can vary each time the screen opens.
        Glide.with(this)
                .load(Utils.getRandom(App.THEME_BG_DRAWABLES))
                .into(collapsingImageview);

        MaterialProgressBar loadingProgressbar = findViewById(R.id.loading_progressbar);

        users_sph  = new SharedPreferencesHelper(this, "user");
        user_id = users_sph.getInt("id",0);
        // Without a stored user id there is no path to request, so the screen closes.
        if(!UserManager.isLoggedIn || user_id == 0){
            finish();
            return;
        }

        spinner = findViewById(R.id.content_type_spinner);

        // The order of these labels fixes the positions the selection listener receives; the
        // chosen label is turned back into the request's type segment by
        // Utils.getOriginalContentType.
        final List<String> spinnerList = new ArrayList<>();
        spinnerList.add(getString(R.string.all_items));
        spinnerList.add(getString(R.string.pamphlets));
        spinnerList.add(getString(R.string.books));
        spinnerList.add(getString(R.string.papers));
        spinnerList.add(getString(R.string.projects));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.custom_spinner_item, spinnerList);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);
        // Records the starting position, so a selection callback that reports the same position
        // triggers no extra load on top of the one at the end of onCreate.
        spinnerCurrentSelection = spinner.getSelectedItemPosition();

        // On versions before Lollipop the background is tinted white by hand; newDrawable gives a
        // separate instance, so the SRC_ATOP filter does not change other drawables sharing that
        // constant state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && spinner.getBackground().getConstantState() != null) {
            final Drawable spinnerDrawable = spinner.getBackground().getConstantState().newDrawable();
            spinnerDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
            spinner.setBackground(spinnerDrawable);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Recolours the selected label white; if the first child is missing or not a
                // TextView, the exception is caught and the label keeps its style.
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                } catch (Exception e) { }

                // A real change of type resets paging, empties the list, adds a loading row and
                // requests page 1 of the new type. Without the page reset, a later load-more would
                // ask for a page past the new type's first.
                if (spinnerCurrentSelection != position) {
                    content_type = Utils.getOriginalContentType(spinnerList.get(position), mContext);
                    page = 1;
                    Utils.clearData(itemList, adapter);
                    itemList.add(null);
                    adapter.notifyItemInserted(itemList.size() - 1);
                    fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
                }

                spinnerCurrentSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final TextView mTitle = toolbar.findViewById(R.id.title_txt);
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The title shows only when the bar is fully collapsed, meaning the offset
                // magnitude equals the total scroll range. At offset 0 the visibility is left as
                // it was, and any value in between hides it.
                if(Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()){
                    //  Collapsed
                    mTitle.setVisibility(View.VISIBLE);
                }else if(verticalOffset == 0){
                    //Expanded

                }else{
                    //Somewhere in between
                    mTitle.setVisibility(View.INVISIBLE);
                }


            }
        });

        // Passed to fetchData as the view for snackbars; findViewById on a view also matches the
        // view itself, so the lookups for coor_layout resolve to this layout.
        parentCoordinatorLayout = findViewById(R.id.coor_layout);
        shareContentFab = findViewById(R.id.share_content_fab);
        shareContentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MyContentActivity.this, NewContentActivity.class);
                MyContentActivity.this.startActivity(myIntent);
            }
        });

        // Resets the shared counter, because an earlier instance may have left it past page 1.
        page = 1;
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        recyclerView = findViewById(R.id.recycler_view);
        itemList = new ArrayList<>();
        // A GridLayoutManager with a span count of 1 lays the cards out as a single column.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        adapter = new MyContentCardsAdapter(this, itemList, recyclerView, mLayoutManager, false, parentCoordinatorLayout, this);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // Check if online
                        if(!Utils.isOnline(mContext)) {

                            Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection, Snackbar.LENGTH_LONG)
                                    .show();
                            swipeRefreshLayout.setRefreshing(false);

                        }else {
                            // A non-null SwipeRefreshLayout marks the call as a refresh. The
                            // callbacks then clear the list, reset the counter and skip
                            // placeholder removal, since no loading row was added for a refresh.
                            fetchData(5, 1, "most_recent", true, swipeRefreshLayout, parentCoordinatorLayout);
                        }
                    }
                }
        );


        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // Adds the loading row that the response or failure callback removes from the end
                // of the list.
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);

                if (!isSearching){
                    // Asks for the page after the shared counter. For example, a counter of 2
                    // requests page 3, and the counter moves only once that page arrives.
                    fetchData(5, page +1, "most_recent",true, null, parentCoordinatorLayout);
                }

            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Hide share a content fab on scroll
                if (dy > 0 || (dy < 0 && shareContentFab.isShown()))
                    shareContentFab.hide();

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // Show share a content fab on scroll final state
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    shareContentFab.show();
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

            // The first load happens only when online; offline, the snackbar appears and no
            // loading row is added, so none is left for a callback to remove.
            if(!Utils.isOnline(this)) {
                Snackbar.make(parentCoordinatorLayout.findViewById(R.id.coor_layout), R.string.error_no_connection, Snackbar.LENGTH_LONG)
                        .show();
            }else {
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);
                fetchData(5, page, "most_recent", true, null, parentCoordinatorLayout);
            }



    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
        } catch (Exception e) {

        }

    }

    /**
     * Builds the request and enqueues it without blocking, returning true once enqueueing
     * succeeds, long before any data arrives. It returns false only if building or enqueueing
     * throws. The page argument shadows the static counter, so the callbacks compare the two.
     */
    private boolean fetchData(int per_page, int page, String order_by, boolean std_error, final SwipeRefreshLayout swipeRefreshLayout, final View view) {

        boolean success = false;

        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);

        try {

            isSearching = false;
            // The path carries user id, type segment and page number; for example, user 42, type
            // all and page 3 give /json/external/v2/content/user/content/42/all/3.
            Call<Content> call = contentApi.getUserContent("/json/external/v2/content/user/content/"+user_id+"/"+content_type+"/" + page);

            call.enqueue(new Callback<Content>() {
                @Override
                public void onResponse(Call<Content> call, Response<Content> response) {
                    int statusCode = response.code();
                    Content content = response.body();

                    // Retrofit leaves the body null for a non-2xx response, so that case is sent
                    // to onFailure wrapped in an HttpException.
                    if (content != null) {

                        if(content.isSuccess()){
                            // On a refresh the whole list is replaced, and the counter goes back
                            // to 1 before the page check below.
                            if(swipeRefreshLayout != null){
                                itemList.clear();
                                MyContentActivity.page = 1;
                            }
                            // Remove the loading placeholder
                            try
                            {
                                // The loading row is always last. After a refresh cleared the
                                // list, size minus one is -1, the removal throws, and the catch
                                // absorbs it, so nothing is removed.
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            }catch (Exception e){

                            }

                            // New items follow the existing ones, so a later page extends the list
                            // rather than replacing it.
                            for(Item item: content.getItems()){
                                itemList.add(item);
                                adapter.notifyItemInserted(itemList.size());
                                adapter.notifyDataSetChanged();
                            }
                            // Called after both successful and unsuccessful responses, and again
                            // in onFailure, so each completed request ends with setLoaded on the
                            // adapter.
                            adapter.setLoaded();

                            // Only advance the shared counter when a later page arrived. For
                            // example, a load-more asking for page 2 while page is 1 moves it to
                            // 2; a refresh set it back to 1 above.
                            if(page > MyContentActivity.page){
                                MyContentActivity.page++;
                            }

                        }else{
                            // A response with success false still has to clear the loading row, or
                            // the spinner row stays at the bottom. A refresh added none.
                            if(swipeRefreshLayout == null){
                                itemList.remove(itemList.size() - 1);
                                adapter.notifyItemRemoved(itemList.size());
                            }
                            adapter.setLoaded();
                        }

                        if(swipeRefreshLayout != null){
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }else{
                        onFailure(call, new HttpException(response));
                    }
                }

                // On a network failure or an HTTP error, the placeholder and the refresh spinner are
                // cleared just like on a failed response, so a later load-more can fire.
                @Override
                public void onFailure(Call<Content> call, Throwable t) {
                    Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, null)
                            .setActionTextColor(Color.RED)
                            .show();
                    try
                    {
                        // Only loads that added a placeholder remove one; the catch covers an
                        // empty list, where removing the last entry would throw.
                        if(swipeRefreshLayout == null){
                            itemList.remove(itemList.size() - 1);
                            adapter.notifyItemRemoved(itemList.size());
                        }
                    }catch (Exception e){

                    }
                    adapter.setLoaded();

                    if(swipeRefreshLayout != null){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });

            // Reached once the call is enqueued; response handling happens later in the callbacks
            // above.
            success = true;


        } catch (Exception e) {

            // Runs when creating or enqueueing the call throws synchronously. It shows the same
            // error snackbar and stops a refresh spinner, but no callback will run.
            Snackbar.make(view.findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, null)
                    .setActionTextColor(Color.RED)
                    .show();

            if(swipeRefreshLayout != null){
                swipeRefreshLayout.setRefreshing(false);
            }

        }

        return success;

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets the custom font attributes in this
        // screen's layouts take effect.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
