// Stand-in for the Fabric SDK, which is not served and not rebuilt: only the members this app calls;
// it sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Unlike Fabric, the kits are dropped here, so none is ever started.
         */
        public Builder kits(Kit... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
