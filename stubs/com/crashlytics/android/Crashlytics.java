// Stand-in for Crashlytics (Fabric), which is not served and not rebuilt: only the members this app
// calls; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
