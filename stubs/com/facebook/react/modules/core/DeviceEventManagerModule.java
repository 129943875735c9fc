/*
 * Stand-in for React Native's runtime, which cannot run here (its JavaScript engine is native
 * Android code). It does the host's plain part for the player module; no JavaScript runs.
 */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    /** Events for JavaScript's device event emitter. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
