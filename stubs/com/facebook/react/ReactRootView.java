/*
 * Stand-in for React Native's runtime, which cannot run here (its JavaScript engine is native
 * Android code). It does the host's plain part for the player module; no JavaScript runs.
 */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;

public class ReactRootView extends FrameLayout {

    private String jsModuleName;
    private Bundle appProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        startReactApplication(reactInstanceManager, moduleName, null);
    }

    /** What JavaScript would get, the application's name and its props, goes to the log. */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle initialProperties) {
        jsModuleName = moduleName;
        appProperties = initialProperties == null ? null : new Bundle(initialProperties);
        reactInstanceManager.attachRootView();
        Log.i(ReactContext.TAG, "runApplication " + moduleName + " " + initialProperties);
    }

    public void unmountReactApplication() {
        Log.i(ReactContext.TAG, "unmountApplication " + jsModuleName);
        jsModuleName = null;
    }

    /** The running application's name, null once unmounted. */
    public String getJSModuleName() {
        return jsModuleName;
    }

    public Bundle getAppProperties() {
        return appProperties;
    }
}
