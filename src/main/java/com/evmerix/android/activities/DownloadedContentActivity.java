/*
 * Lists every stored ContainerContent row in a vertical RecyclerView through
 * DownloadedContentCardsAdapter. The rows are read once in onCreate with listAll, so changes made
 * elsewhere appear only after the screen is created again. The toolbar's navigation icon just
 * finishes the activity.
 */
package com.evmerix.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evmerix.android.R;
import com.evmerix.android.common.DownloadedContentCardsAdapter;
import com.evmerix.android.models.local.ContainerContent;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Every downloaded item (a ContainerContent row) with its files.
 */
public class DownloadedContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_content);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.downloaded_content);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The read runs synchronously on the main thread while the screen is being created.
        List<ContainerContent> itemList = ContainerContent.listAll(ContainerContent.class);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The same layout manager set on the view is handed to the adapter as well, along with the
        // list read above.
        DownloadedContentCardsAdapter adapter = new DownloadedContentCardsAdapter(this, itemList, recyclerView, layoutManager, false);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
