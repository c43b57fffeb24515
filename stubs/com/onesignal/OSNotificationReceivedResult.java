// Stand-in for the OneSignal SDK 3.x, which is not served (it needs Google Play services) and not
// rebuilt: only the members this app calls.
package com.onesignal;

public class OSNotificationReceivedResult {
    /**
     * In the library these sit under payload, not on the result.
     */
    public final String title;
    public final String body;

    public OSNotificationReceivedResult(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
