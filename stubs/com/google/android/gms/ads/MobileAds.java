// Stand-in for the ads SDK's MobileAds: initialize only records that it ran.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /** True once initialize has run in this process. */
    public static volatile boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        initialized = true;
    }
}
