/*
 * Stand-in for Google Mobile Ads, which no registry here serves: no ad is ever served, and every
 * load ends in onAdFailedToLoad, reported later on the main thread as the real SDK does.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Nothing to start: this stand-in serves no ads. */
    public static void initialize(Context context) {
    }
}
