// Stand-in for Answers (Fabric), which is not served and not rebuilt: only the members this app
// calls; events are written to the log.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, "login " + event);
    }

    public void logSearch(SearchEvent event) {
        Log.i(TAG, "search " + event);
    }
}
