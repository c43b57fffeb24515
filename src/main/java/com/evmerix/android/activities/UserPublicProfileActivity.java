/*
 * Shows one user's public profile, chosen by the user_id extra, above a paged list of that user's
 * content. onCreate starts two independent requests: fetchUserInfo fills the header views and
 * title, and fetchContent loads page 1. Paging depends on a convention shared with
 * MyContentCardsAdapter. A null entry appended to itemList stands for the loading row, each
 * fetchContent answer removes that last entry before adding real items, and setLoaded resets the
 * adapter's loading state. Further pages are requested as page + 1 each time the adapter calls
 * onLoadMore.
 */
package com.evmerix.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evmerix.android.R;
import com.evmerix.android.api.ContentClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.App;
import com.evmerix.android.common.MyContentCardsAdapter;
import com.evmerix.android.common.OnLoadMoreListener;
import com.evmerix.android.models.User;
import com.evmerix.android.models.UserInfo;
import com.evmerix.android.models.mycontent.Content;
import com.evmerix.android.models.mycontent.Item;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A user's public details (extra user_id) above that user's content, five a page.
 */
public class UserPublicProfileActivity extends AppCompatActivity {

    /**
     * From the extra, 0 when absent, and placed in both request paths unchanged.
     */
    int userId;
    /** The last content page loaded; advanced only when a further page arrives. */
    int page = 1;
    /**
     * Backing list shared with the adapter; while a page is loading it ends in one null
     * placeholder.
     */
    List<Item> itemList;
    MyContentCardsAdapter adapter;
    CoordinatorLayout parentCoordinatorLayout;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_public_profile);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        userId = getIntent().getIntExtra("user_id", 0);
        parentCoordinatorLayout = findViewById(R.id.coor_layout);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        itemList = new ArrayList<>();
        // The adapter receives this same list instance, so every add or remove here needs a
        // matching notify call.
        adapter = new MyContentCardsAdapter(this, itemList, recyclerView, layoutManager, true, parentCoordinatorLayout, this);
        recyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Placeholder added before the request; fetchContent's callbacks remove it, so
                // each onLoadMore must be paired with exactly one fetchContent.
                itemList.add(null);
                adapter.notifyItemInserted(itemList.size() - 1);
                // page is not advanced here but only when the answer arrives, so after a failed
                // request the next onLoadMore asks for the same page again.
                fetchContent(page + 1);
            }
        });

        // The two requests run at once and may answer in either order, since they update different
        // views.
        fetchUserInfo();
        itemList.add(null);
        adapter.notifyItemInserted(itemList.size() - 1);
        fetchContent(page);
    }

    private void fetchUserInfo() {
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);
        Call<UserInfo> call = contentApi.userInfo(App.SITE_BASE_URL + "/json/external/v2/users/info/" + userId);
        call.enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                UserInfo userInfo = response.body();
                if (userInfo != null && userInfo.isSuccess()) {
                    User user = userInfo.getUser();
                    // The user's name becomes the toolbar title once the answer arrives.
                    getSupportActionBar().setTitle(user.fullname);
                    ((TextView) findViewById(R.id.profile_fullname)).setText(user.fullname);
                    ((TextView) findViewById(R.id.profile_username)).setText(user.username);
                    ((TextView) findViewById(R.id.profile_about)).setText(user.about);
                    ((TextView) findViewById(R.id.profile_reputation)).setText(getString(R.string.profile_reputation, String.valueOf(user.reputation)));
                    Glide.with(UserPublicProfileActivity.this)
                            .load(user.avatar)
                            .placeholder(R.drawable.user_generic)
                            .into((ImageView) findViewById(R.id.profile_avatar));
                } else {
                    // The server's reason is preferred; an HTTP error or a missing reason falls
                    // back to the generic loading error.
                    Snackbar.make(parentCoordinatorLayout, userInfo != null && userInfo.getReason() != null
                            ? userInfo.getReason() : getString(R.string.error_loading_data), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                Snackbar.make(parentCoordinatorLayout, R.string.error_loading_data, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks for one page of the user's content; the null loading row at the end is replaced by it.
     */
    private void fetchContent(final int requestedPage) {
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);
        // The requested page ends the path, e.g. user 7, page 2 gives
        // "/json/external/v2/content/user/content/7/all/2".
        Call<Content> call = contentApi.getUserContent("/json/external/v2/content/user/content/" + userId + "/all/" + requestedPage);
        call.enqueue(new Callback<Content>() {
            @Override
            public void onResponse(Call<Content> call, Response<Content> response) {
                Content content = response.body();
                // Removed before the success check, so the placeholder goes even when the server
                // refuses.
                removeLoadingRow();
                if (content != null && content.isSuccess()) {
                    for (Item item : content.getItems()) {
                        itemList.add(item);
                        adapter.notifyItemInserted(itemList.size() - 1);
                    }
                    // page only moves forward, so a late answer for an older page can't lower it;
                    // with page at 1, an answer for page 2 sets it to 2.
                    if (requestedPage > page) {
                        page = requestedPage;
                    }
                }
                // Called after every response, whatever the result, so the adapter's loading state
                // is reset.
                adapter.setLoaded();
            }

            @Override
            public void onFailure(Call<Content> call, Throwable t) {
                removeLoadingRow();
                adapter.setLoaded();
                Snackbar.make(parentCoordinatorLayout, R.string.error_loading_data, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Precondition: the list ends with the null placeholder added before the request.
     */
    private void removeLoadingRow() {
        itemList.remove(itemList.size() - 1);
        // After removal the old last index equals the new size, e.g. size 6 removes index 5 and
        // reports position 5.
        adapter.notifyItemRemoved(itemList.size());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
