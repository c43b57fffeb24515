// Stand-in for the Fabric SDK, which is not served and not rebuilt: only the members this app calls;
// it sends nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
