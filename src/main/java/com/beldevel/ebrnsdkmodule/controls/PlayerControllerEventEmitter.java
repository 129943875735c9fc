/*
 * Pushes player commands from native code to JavaScript as device events, each with a fixed event
 * name and a small map payload. A single shared instance holds the JavaScript emitter module taken
 * from the first React context it is given. Every public method builds its map and goes through
 * sendEvent.
 */
package com.beldevel.ebrnsdkmodule.controls;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PlayerControllerEventEmitter {

    private static final String EVENT_CHANGE_RESOURCE = "onChangeResource";
    private static final String EVENT_PAUSE = "onPause";
    private static final String EVENT_PLAY = "onPlay";
    private static final String EVENT_SEEK = "onSeek";
    private static final String EVENT_SWITCH_FULL_SCREEN = "onSwitchFullScreen";
    private static final String EVENT_SWITCH_RESOLUTION = "onSwitchResolution";

    /**
     * Created lazily by playerControllerEventEmitter and never reset, so the context passed on
     * later calls is ignored.
     */
    private static PlayerControllerEventEmitter instance;
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    private PlayerControllerEventEmitter(ReactContext reactContext) {
        this.eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    public static PlayerControllerEventEmitter playerControllerEventEmitter(ReactContext context) {
        if (instance == null) {
            instance = new PlayerControllerEventEmitter(context);
        }
        return instance;
    }

    private void sendEvent(@PlayerControllerEvent String eventName, WritableMap params) {
        eventEmitter.emit(eventName, params);
    }

    public void changeResource(String videoUri, String videoTitle) {
        WritableMap map = Arguments.createMap();
        map.putString("videoUri", videoUri);
        map.putString("videoTitle", videoTitle);
        sendEvent(EVENT_CHANGE_RESOURCE, map);
    }

    public void pause() {
        // Pause and play carry no payload, so JavaScript listeners receive a null params argument.
        sendEvent(EVENT_PAUSE, null);
    }

    public void play() {
        sendEvent(EVENT_PLAY, null);
    }

    public void seek(long time) {
        WritableMap map = Arguments.createMap();
        // JS side expects seconds, callers pass milliseconds
        double timeSeconds = time / 1000d;
        // For example, seek(1500) sends seekTime 1.5.
        map.putDouble("seekTime", timeSeconds);
        sendEvent(EVENT_SEEK, map);
    }

    public void switchFullScreen(boolean isFullScreen) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("switchFullScreen", isFullScreen);
        sendEvent(EVENT_SWITCH_FULL_SCREEN, map);
    }

    /**
     * height is sent as given alongside isAuto; the payload has both keys even when isAuto is
     * true.
     */
    public void switchResolution(boolean isAuto, int height) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("isAuto", isAuto);
        map.putInt("height", height);
        sendEvent(EVENT_SWITCH_RESOLUTION, map);
    }

    /**
     * Retained only in source, so the marker on sendEvent's eventName has no effect at runtime and
     * does not restrict which strings can be passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayerControllerEvent {
    }
}
