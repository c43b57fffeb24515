// Stand-in for com.orm.util.ContextUtil, which Sugar 1.5 lacks: only the members this app calls.
// App.onCreate calls init beside SugarContext.init.
package com.orm.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ContextUtil {
    private static Context context;

    public static void init(Context context) {
        ContextUtil.context = context.getApplicationContext();
    }

    public static PackageManager getPackageManager() {
        return context.getPackageManager();
    }
}
