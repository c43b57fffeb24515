// Stand-in for the support customtabs library, which is not served: only the members this app calls.
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;

public class CustomTabsClient {
    static final String ACTION_CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";

    CustomTabsClient() {
    }

    /** Binds the given browser's custom-tabs service; false when that package has none. */
    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent(ACTION_CUSTOM_TABS_SERVICE);
        intent.setPackage(packageName);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            return false;
        }
        // The library adds BIND_WAIVE_PRIORITY here; this stub does not.
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
