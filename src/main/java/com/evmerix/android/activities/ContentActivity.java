/*
 * Loads a single item by the content_id extra and, once it arrives, builds three tabs from it:
 * description, files and comments. onCreate only wires the toolbar and views and then calls
 * loadContent, whose request carries the stored jwt as a query parameter. The pager is created in
 * showItem only after a successful answer, so until then, or after an error, the tabs stay empty.
 * Each tab fragment is built through its newInstance from fields of the loaded Item.
 */
package com.evmerix.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evmerix.android.R;
import com.evmerix.android.api.ContentClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.App;
import com.evmerix.android.fragments.CommentsFragment;
import com.evmerix.android.fragments.DescriptionFragment;
import com.evmerix.android.fragments.FilesFragment;
import com.evmerix.android.models.Item;
import com.evmerix.android.models.SingleItem;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One item (extra content_id) in three tabs: description, files and comments.
 */
public class ContentActivity extends AppCompatActivity {

    /**
     * Defaults to 0 when the extra is missing; that value is still placed in the request path.
     */
    int contentId;
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;
    MaterialProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_white_24dp));
        // The navigation icon only finishes the activity, returning to whichever screen opened it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        progressBar = findViewById(R.id.loading_progressbar);

        contentId = getIntent().getIntExtra("content_id", 0);
        loadContent();
    }

    private void loadContent() {
        progressBar.setVisibility(View.VISIBLE);

        // The jwt saved by AuthActivity at login, or null when none is stored.
        String jwt = new SharedPreferencesHelper(this, "user").getString("jwt", null);
        ContentClient contentApi = ServiceGenerator.createService(ContentClient.class);
        // The client gets a complete URL, e.g. content 12 gives SITE_BASE_URL +
        // "/json/external/v2/content/get/single/12?user_jwt=" + the token.
        Call<SingleItem> call = contentApi.single(App.SITE_BASE_URL + "/json/external/v2/content/get/single/" + contentId + "?user_jwt=" + jwt);
        call.enqueue(new Callback<SingleItem>() {
            @Override
            public void onResponse(Call<SingleItem> call, Response<SingleItem> response) {
                // The spinner is hidden in both callbacks so it does not stay up after the request
                // ends.
                progressBar.setVisibility(View.GONE);
                SingleItem singleItem = response.body();
                // Only a parsed body flagged successful builds the tabs; an HTTP error (null body)
                // and a refusal show the same snackbar.
                if (singleItem != null && singleItem.isSuccess()) {
                    showItem(singleItem.getItem());
                } else {
                    Snackbar.make(findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SingleItem> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.coor_layout), R.string.error_loading_data, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs after a successful load; it sets the title and installs a pager adapter whose pages are
     * created by position when needed.
     */
    private void showItem(final Item item) {
        getSupportActionBar().setTitle(item.getTitle());

        // The order of this array fixes the tab order and must match the position checks in
        // getItem: 0 description, 1 files, anything else comments.
        final String[] titles = {getString(R.string.tab_description), getString(R.string.tab_files), getString(R.string.tab_comments)};
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return DescriptionFragment.newInstance(item.getTitle(), item.getDescription(), item.getRate(),
                            item.getThumbnail(), item.getUserFullname(), item.getUserUsername(), item.getUserId(),
                            item.getContentId(), item.getUserAvatar());
                } else if (position == 1) {
                    return FilesFragment.newInstance(item.getContentId(), item.getTitle(), item.getUserFullname());
                }
                // Position 2, the last of the three, falls through to comments.
                return CommentsFragment.newInstance(item.getContentId());
            }

            @Override
            public int getCount() {
                // The page count comes from the titles array, so adding a tab needs both a title
                // here and a branch in getItem.
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // All three tabs stay alive, so switching tabs does not reload them.
        viewPager.setOffscreenPageLimit(2);
        // Must follow setAdapter, since TabLayout takes its tabs and titles from the pager's
        // current adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
