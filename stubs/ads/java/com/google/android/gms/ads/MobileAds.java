/*
 * Stand-in for Google Mobile Ads' MobileAds. play-services-ads is not available to this build and
 * no ad service is rebuilt: initialising does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
