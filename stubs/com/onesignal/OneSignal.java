// Stand-in for the OneSignal SDK 3.x, which is not served (it needs Google Play services) and not
// rebuilt: only the members this app calls.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        /** Nothing registers for pushes here; NotificationExtenderService shows the intents it gets. */
        public void init() {
        }
    }
}
