/*
 * Stand-in for Google Mobile Ads, which no registry here serves: no ad is ever served, and every
 * load ends in onAdFailedToLoad, reported later on the main thread as the real SDK does.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class LoadAdError {

    /** The real SDK's code for a request that got no ad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private final String message;

    private LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** Reports to the caller, later on the main thread, that no ad was served. */
    public static void postNoFill(Consumer<LoadAdError> report) {
        new Handler(Looper.getMainLooper()).post(
                () -> report.accept(new LoadAdError("No fill (code " + ERROR_CODE_NO_FILL + ")")));
    }
}
