/*
 * Shows the current user's name, email and avatar from the static UserManager fields, which
 * AuthActivity fills at login and MainActivity clears at logout. The values are read once in
 * onCreate. Glide loads the avatar URL into the image view, showing the generic user picture until
 * it arrives.
 */
package com.evmerix.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evmerix.android.R;
import com.evmerix.android.common.UserManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The signed-in user's name, email and avatar. No client offers a profile update, so nothing is
 * sent; MainActivity refreshes its header from the server when this returns (request code 45).
 */
public class EditProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.profile);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.profile_fullname)).setText(UserManager.fullname);
        ((TextView) findViewById(R.id.profile_email)).setText(UserManager.email);
        Glide.with(this)
                .load(UserManager.avatar)
                .placeholder(R.drawable.user_generic)
                .into((ImageView) findViewById(R.id.profile_avatar));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
