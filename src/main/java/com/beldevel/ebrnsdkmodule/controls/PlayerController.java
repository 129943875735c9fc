/*
 * Exposes a React Native module through which JavaScript reports player events to native code and
 * asks native code to stop the hosted React app. JavaScript must first call
 * setEbPlayerEventListener, which copies the listener held by ReactNativeManager. Until then,
 * onBack, onLoad and onProgress return without doing anything. onLoad and onProgress turn the
 * incoming JavaScript maps into MediaData before handing them to that listener.
 */
package com.beldevel.ebrnsdkmodule.controls;

import com.beldevel.ebrnsdkmodule.ReactNativeManager;
import com.beldevel.ebrnsdkmodule.listener.MediaData;
import com.beldevel.ebrnsdkmodule.listener.PlayerEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlayerController extends ReactContextBaseJavaModule {

    private final static String PROP_CURRENT_TIME = "currentTime";
    private final static String PROP_DURATION = "duration";
    private final static String PROP_SEEKABLE_TIME = "seekableTime";
    private final static String PROP_TRACKS_GROUP = "tracksGroup";

    private final static String TAG = PlayerController.class.getSimpleName();
    /**
     * Stays null until setEbPlayerEventListener runs, and is re-read from ReactNativeManager only
     * on each such call.
     */
    private PlayerEventListener playerEventListener;

    PlayerController(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    private static void stopApp() {
        ReactNativeManager.rnManager().stopReactRootViewApp();
    }

    @Override
    public Map<String, Object> getConstants() {
        return new HashMap<>();
    }

    @Nonnull
    @Override
    public String getName() {
        // The module is registered under the simple class name, so JavaScript reaches it as
        // PlayerController.
        return TAG;
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void onBack() {
        if (playerEventListener == null) {
            return;
        }
        playerEventListener.onBack();
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void onLoad(@Nullable ReadableMap data) {
        if (data == null || playerEventListener == null) {
            return;
        }
        // A missing key falls back to -1 for the position and 0 for the duration; for example
        // {duration: 90} yields position -1, duration 90 and empty track lists.
        int currentTime = data.hasKey(PROP_CURRENT_TIME) ? data.getInt(PROP_CURRENT_TIME) : -1;
        int duration = data.hasKey(PROP_DURATION) ? data.getInt(PROP_DURATION) : 0;
        // Tracks arrive as a JSON string that MediaData.loadData parses.
        String tracksGroup = data.hasKey(PROP_TRACKS_GROUP) ? data.getString(PROP_TRACKS_GROUP) : null;
        MediaData mediaData = MediaData.loadData(currentTime, duration, tracksGroup);
        playerEventListener.onLoad(mediaData);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void onProgress(@Nullable ReadableMap data) {
        if (data == null || playerEventListener == null) {
            return;
        }
        int currentTime = data.hasKey(PROP_CURRENT_TIME) ? data.getInt(PROP_CURRENT_TIME) : -1;
        // A missing seekableTime becomes 0, while a missing currentTime again becomes -1.
        int seekableTime = data.hasKey(PROP_SEEKABLE_TIME) ? data.getInt(PROP_SEEKABLE_TIME) : 0;
        MediaData progressEvent = MediaData.progressData(currentTime, seekableTime);
        playerEventListener.onProgress(progressEvent);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void setEbPlayerEventListener() {
        playerEventListener = ReactNativeManager.rnManager().playerEventListener;
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void stop() {
        // React methods run off the main thread, so stopping the root view is posted to the UI
        // thread.
        UiThreadUtil.runOnUiThread(PlayerController::stopApp);
    }
}
