/*
 * Stand-in for Google Mobile Ads, which no registry here serves: no ad is ever served, and every
 * load ends in onAdFailedToLoad, reported later on the main thread as the real SDK does.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
