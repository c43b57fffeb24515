/*
 * Signs a user in or registers one against the server and, on success, saves the returned account
 * to the "user" shared preferences and to the static UserManager fields before handing over to
 * MainActivity. Both account buttons build a fresh AuthenticateClient per click and pass the
 * resulting call to send. send clears the message line, locks the buttons while the request runs,
 * and routes the answer to onAuthenticated or to an error text. A third button skips the account
 * by flagging a temporary user. Every path that leaves this screen starts MainActivity and
 * finishes this one, so back does not return here.
 */
package com.evmerix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmerix.android.R;
import com.evmerix.android.api.AuthenticateClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.common.UserManager;
import com.evmerix.android.models.Authenticate;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Log in or register; a success stores the account in the "user" preferences and opens
 * MainActivity.
 */
public class AuthActivity extends AppCompatActivity {

    /**
     * Form fields; fullname is read only by the register button, while login uses email and
     * password alone.
     */
    EditText fullname, email, password;
    TextView message;
    /**
     * Visible only while a request is in flight, together with the two disabled buttons; see
     * setBusy.
     */
    MaterialProgressBar progressBar;
    Button loginButton, registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        fullname = findViewById(R.id.auth_fullname);
        email = findViewById(R.id.auth_email);
        password = findViewById(R.id.auth_password);
        message = findViewById(R.id.auth_message);
        progressBar = findViewById(R.id.auth_progressbar);
        loginButton = findViewById(R.id.btn_login);
        registerButton = findViewById(R.id.btn_register);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new service is built on every click; the call it returns is handed to send,
                // which enqueues it.
                AuthenticateClient authenticateApi = ServiceGenerator.createService(AuthenticateClient.class);
                send(authenticateApi.authenticate(email.getText().toString(), password.getText().toString(), null));
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthenticateClient authenticateApi = ServiceGenerator.createService(AuthenticateClient.class);
                send(authenticateApi.register(fullname.getText().toString(), email.getText().toString(), password.getText().toString()));
            }
        });

        findViewById(R.id.btn_continue_without_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BaseUserLogin lets a temporary user stay in MainActivity without an account.
                UserManager.tempUser = true;
                startActivity(new Intent(AuthActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Keeps the busy state in one place so neither button can start a second request while one is
     * pending; the continue-without-account button is not affected.
     */
    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
        registerButton.setEnabled(!busy);
    }

    /**
     * Log in and register answer alike: the account on success, else the server's reason.
     */
    private void send(Call<Authenticate> call) {
        // Clears an earlier error so a stale reason is not left beside a new attempt.
        message.setText(null);
        setBusy(true);
        call.enqueue(new Callback<Authenticate>() {
            @Override
            public void onResponse(Call<Authenticate> call, Response<Authenticate> response) {
                // Busy is cleared first in this callback and in onFailure, so the buttons come
                // back whatever the answer.
                setBusy(false);
                Authenticate authenticate = response.body();
                // Success needs a parsed body with success set; an HTTP error leaves the body null
                // and falls through to the generic message.
                if (authenticate != null && authenticate.success) {
                    onAuthenticated(authenticate);
                } else if (authenticate != null && authenticate.reason != null) {
                    message.setText(authenticate.reason);
                } else {
                    message.setText(R.string.unkown_error);
                }
            }

            @Override
            public void onFailure(Call<Authenticate> call, Throwable t) {
                setBusy(false);
                // Reached on transport problems such as no connection, as opposed to a server that
                // answered with a refusal.
                message.setText(R.string.network_error);
            }
        });
    }

    /**
     * Preferences keep the account across restarts, including the jwt that other screens read,
     * while UserManager holds it for this process; both are written before MainActivity starts so
     * it finds the user on create.
     */
    private void onAuthenticated(Authenticate authenticate) {
        SharedPreferencesHelper users_sph = new SharedPreferencesHelper(this, "user");
        users_sph.putString("jwt", authenticate.jwt);
        users_sph.putString("email", authenticate.email);
        users_sph.putString("fullname", authenticate.fullname);
        users_sph.putString("avatar", authenticate.avatar);
        // The id goes to preferences only; unlike the other fields it is not copied into
        // UserManager.
        users_sph.putInt("id", authenticate.id);

        UserManager.isLoggedIn = true;
        UserManager.fullname = authenticate.fullname;
        UserManager.email = authenticate.email;
        UserManager.avatar = authenticate.avatar;

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Wraps the base context with Calligraphy so this activity's views get its configured fonts.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
