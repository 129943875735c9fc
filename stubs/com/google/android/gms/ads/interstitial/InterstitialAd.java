/*
 * Stand-in for Google Mobile Ads, which no registry here serves: no ad is ever served, and every
 * load ends in onAdFailedToLoad, reported later on the main thread as the real SDK does.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        Log.i("Ads", "interstitial requested: " + adUnitId);
        LoadAdError.postNoFill(loadCallback::onAdFailedToLoad);
    }

    public abstract void show(Activity activity);
}
