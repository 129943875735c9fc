/*
 * Stand-in for Google Mobile Ads, which no registry here serves: no ad is ever served, and every
 * load ends in onAdFailedToLoad, reported later on the main thread as the real SDK does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/** A banner ad's place in a layout; it stays empty. */
public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "banner requested");
        LoadAdError.postNoFill(error -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    /** A destroyed banner tells its listener nothing more. */
    public void destroy() {
        adListener = null;
    }
}
