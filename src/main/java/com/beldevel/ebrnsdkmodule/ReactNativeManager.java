/*
 * Holds the single React Native instance manager and root view that the player code shares,
 * created on demand through rnManager. init builds the instance manager from a bundled JS file and
 * a fixed package list. startReactRootViewApp mounts the EBPlayerModule app with a config bundle,
 * and stopReactRootViewApp unmounts it. EBPlayerManager reads and resets the package-private
 * fields directly.
 */
package com.beldevel.ebrnsdkmodule;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.beldevel.ebrnsdkmodule.controls.PlayerControllerPackage;
import com.beldevel.ebrnsdkmodule.listener.PlayerEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.github.yamill.orientation.OrientationPackage;
import com.oney.WebRTCModule.WebRTCModulePackage;

import java.util.Arrays;

public class ReactNativeManager {
    private final static String TAG = ReactNativeManager.class.getSimpleName();
    private static ReactNativeManager instance = null;
    /**
     * Package-private so that EBPlayerManager can read and null them. Null means not yet built, or
     * released.
     */
    ReactInstanceManager rnInstanceManager;
    ReactRootView rnRootView;

    public PlayerEventListener playerEventListener;

    private ReactNativeManager() {

    }

    public static ReactNativeManager rnManager() {
        if (instance == null)
            instance = new ReactNativeManager();
        return instance;
    }

    /**
     * Does nothing once an instance manager exists.
     */
    public void init(Activity activity) {
        if (rnInstanceManager == null) {
            rnInstanceManager = ReactInstanceManager.builder()
                    .setApplication(activity.getApplication())
                    .setCurrentActivity(activity)
                    .addPackages(Arrays.<ReactPackage>asList(
                            new MainReactPackage(),
                            new PlayerControllerPackage(),
                            new RNFetchBlobPackage(),
                            new OrientationPackage(),
                            new WebRTCModulePackage(),
                            new ReactVideoPackage()
                    ))
                    .setJSBundleFile("assets://index.android.bundle")
                    .setUseDeveloperSupport(false)
                    .setInitialLifecycleState(LifecycleState.RESUMED)
                    .build();
            // Mounting a throwaway root view once lets the instance manager start its React
            // context early. The view is then unmounted and dropped, so the next mount makes its
            // own.
            rnRootView = new ReactRootView(activity);
            rnRootView.startReactApplication(rnInstanceManager, "EBPlayerModule");
            rnRootView.unmountReactApplication();
            rnRootView = null;
        }
    }

    void initInstanceManager(Activity activity) {
        if (rnInstanceManager == null) {
            init(activity);
        }
    }

    void startReactRootViewApp(Activity activity, Bundle configBundle) {
        if (rnRootView != null) {
            stopReactRootViewApp();
        }

        // Any previous root view is stopped first, which also clears playerEventListener.
        rnRootView = new ReactRootView(activity.getBaseContext());
        if (rnInstanceManager == null) {
            init(activity);
        }

        try {
            // A failure to start is logged and not thrown, which leaves rnRootView set to a view
            // with no running app.
            rnRootView.startReactApplication(rnInstanceManager, "EBPlayerModule", configBundle);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void stopReactRootViewApp() {
        try {
            if (rnRootView != null) {
                rnRootView.unmountReactApplication();
                rnRootView = null;
                // The listener is cleared together with the view, so it must be set again after
                // every restart.
                playerEventListener = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
}
