/*
 * Wraps a shared React Native player screen for native Android code: the nested Builder collects
 * stream and player options, and the private constructor turns them into a config Bundle that
 * start passes to the React app when it mounts it. All React state lives in the ReactNativeManager
 * singleton, so every EBPlayerManager shares one instance manager and one root view. start must
 * run before the controls can reach the player. play, pause, seek and the switch methods build the
 * event emitter on first use and do nothing while no React context exists. attachTo may be called
 * before or after start, and release takes the shared view down again.
 */
package com.beldevel.ebrnsdkmodule;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.beldevel.ebrnsdkmodule.controls.PlayerControllerEventEmitter;
import com.beldevel.ebrnsdkmodule.listener.DefaultActivityLifecycleCallbacks;
import com.beldevel.ebrnsdkmodule.listener.PlayerEventListener;
import com.facebook.react.bridge.ReactContext;

public class EBPlayerManager {
    /**
     * Keys passed to the React app as initial props. The five flag keys go into a nested bundle
     * under player_setting, while the back-button key is put at the top level.
     */
    private static final String PROP_URL = "channel_url";
    private static final String PROP_TITLE = "channel_title";
    private static final String PROP_UNIQUE_ID = "unique_id";
    private static final String PROP_CONFIG_URL = "config_url";
    private static final String PROP_ADS_URL = "ads_url";
    private static final String PROP_VIDEO_COVER_PICTURE = "channel_picture";
    private static final String PROP_PRIMARY_COLOR = "primary_color";
    private static final String PROP_PLAYERSETTING = "player_setting";
    private static final String PROP_PLAYERSETTING_ORIENTATION = "disablePortraitView";
    private static final String PROP_PLAYERSETTING_TOKEN_AUTH = "needToken";
    private static final String PROP_PLAYERSETTING_RESOLUTION = "hideQualitySelectionOption";
    private static final String PROP_PLAYERSETTING_SEEK_SLIDER = "disableSeekSlider";
    private static final String PROP_PLAYERSETTING_DISABLE_CONTROL = "disablePlayerControl";
    private static final String PROP_PLAYERSETTING_BACK_BUTTON_VISIBLE = "backButtonVisible";
    /**
     * Set by start. The destroy callback compares against it, and unregisterCallback needs it to
     * reach the Application.
     */
    private Activity currentActivity;
    private ReactContext reactContext;
    private PlayerControllerEventEmitter playerEventEmitter;
    private Application.ActivityLifecycleCallbacks callbacks;
    private ViewGroup container;
    /**
     * Built once in the constructor and later given unique_id and backButtonVisible. Each start
     * passes it to the React app, so a change only takes effect on the next start.
     */
    private Bundle configBundle;

    /**
     * Reads the builder when the manager is constructed, so changing the builder after build does
     * not affect this manager. The title and config URL default to empty strings, while the stream
     * URL stays null unless it was set.
     */
    private Bundle createPlayerBundle(Builder builder){
        Bundle playerSettingBundle = new Bundle();
        playerSettingBundle.putBoolean(PROP_PLAYERSETTING_ORIENTATION, builder.disablePortraitOrientation);
        playerSettingBundle.putBoolean(PROP_PLAYERSETTING_TOKEN_AUTH, builder.withTokenAuth);
        playerSettingBundle.putBoolean(PROP_PLAYERSETTING_RESOLUTION, builder.hideResolutionSelectionOption);
        playerSettingBundle.putBoolean(PROP_PLAYERSETTING_SEEK_SLIDER, builder.forceDisableSeekSlider);
        playerSettingBundle.putBoolean(PROP_PLAYERSETTING_DISABLE_CONTROL, builder.disablePlayerControl);

        Bundle retBundle = new Bundle();
        retBundle.putString(PROP_URL, builder.streamUrl);
        retBundle.putString(PROP_TITLE, builder.streamTitle);
        retBundle.putString(PROP_CONFIG_URL, builder.configUrl);
        retBundle.putBundle(PROP_PLAYERSETTING, playerSettingBundle);
        retBundle.putString(PROP_PRIMARY_COLOR, builder.playerControlPrimaryColor);
        // The cover picture and ads URL are left out when they are null or empty, so the React
        // side sees the key as absent rather than as an empty string.
        if (builder.radioPictureUrl != null && !builder.radioPictureUrl.isEmpty()) {
            retBundle.putString(PROP_VIDEO_COVER_PICTURE, builder.radioPictureUrl);
        }

        if (builder.AdsUrl != null && !builder.AdsUrl.isEmpty()) {
            retBundle.putString(PROP_ADS_URL, builder.AdsUrl);
        }

        return retBundle;
    }

    /**
     * Always mounts a fresh React app, because startReactRootViewApp unmounts any existing root
     * view first, and builds the instance manager on demand. The root view fills its parent.
     */
    private void createRNPlayerView(Activity activity) {
        if (ReactNativeManager.rnManager().rnInstanceManager == null) {
            ReactNativeManager.rnManager().initInstanceManager(activity);
        }
        ReactNativeManager.rnManager().startReactRootViewApp(activity, this.configBundle);
        ReactNativeManager.rnManager().rnRootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Makes the emitter on the first control call. It stays null until the shared instance manager
     * has a current React context, so calls made earlier are dropped.
     */
    private void initEventEmitter() {
        if (playerEventEmitter == null) {
            if (ReactNativeManager.rnManager().rnInstanceManager != null) {
                reactContext = ReactNativeManager.rnManager().rnInstanceManager.getCurrentReactContext();
                if (reactContext != null) {
                    playerEventEmitter = PlayerControllerEventEmitter.playerControllerEventEmitter(reactContext);
                }
            }
        }
    }

    /**
     * run initiate in background for quick launch
     */
    public static void initInBackground(Activity activity) {
        // Builds the shared instance manager ahead of start so the later mount can reuse it. Does
        // nothing if one already exists.
        ReactNativeManager.rnManager().init(activity);
    }

    private void registerCallback(Activity activity) {
        unregisterCallback();
        callbacks = new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the player's own activity ends the React app; other screens of the app
                // leave it mounted.
                if (activity != currentActivity) {
                    return;
                }
                if (ReactNativeManager.rnManager().rnInstanceManager != null) {
                    ReactNativeManager.rnManager().rnInstanceManager.onHostDestroy(activity);
                }

                if (ReactNativeManager.rnManager().rnRootView != null) {
                    ReactNativeManager.rnManager().rnRootView.unmountReactApplication();
                }
            }

            // Pause and resume are forwarded for every activity of the application, not only for
            // currentActivity.
            @Override
            public void onActivityPaused(Activity activity) {
                if(ReactNativeManager.rnManager().rnInstanceManager != null)
                    ReactNativeManager.rnManager().rnInstanceManager.onHostPause(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if(ReactNativeManager.rnManager().rnInstanceManager != null)
                    ReactNativeManager.rnManager().rnInstanceManager.onHostResume(activity);
            }
        };

        // The field keeps only the latest callback, so the earlier one is unregistered above.
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    private void removeViewFromParent() {
        // remove rn view from parent if exist
        if (container != null && ReactNativeManager.rnManager().rnRootView != null) {
            container.removeView(ReactNativeManager.rnManager().rnRootView);
        }
    }

    private void setPlayerBackButtonVisible(Boolean visible) {
        // Stored at the top level of the config bundle, not inside player_setting.
        configBundle.putBoolean(PROP_PLAYERSETTING_BACK_BUTTON_VISIBLE, visible);
    }

    private void setUniqueId() {
        // Reads the device ANDROID_ID through currentActivity, which must already be set; start
        // sets it just before calling this.
        String ANDROID_ID = Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        configBundle.putString(PROP_UNIQUE_ID, ANDROID_ID);
    }

    private void unregisterCallback() {
        // Unregisters through the current activity's Application. Without a current activity,
        // nothing is removed.
        if (currentActivity != null && callbacks != null) {
            currentActivity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }
    }

    /**
     * When no root view exists yet, this only remembers the container, and start adds the view
     * later. When the view already exists, it is moved here.
     */
    public void attachTo(ViewGroup parent) {
        container = parent;
        if (ReactNativeManager.rnManager().rnRootView != null) {
            // A view can have only one parent, so it is detached from any earlier container first;
            // otherwise addView would throw.
            if(ReactNativeManager.rnManager().rnRootView.getParent() != null){
                ((ViewGroup) ReactNativeManager.rnManager().rnRootView.getParent()).removeView(ReactNativeManager.rnManager().rnRootView);
            }
            // Clears every other child of the container so that the player is its only content.
            container.removeAllViews();
            container.addView(ReactNativeManager.rnManager().rnRootView);
        }
    }

    /**
     * Returns the existing root view unchanged if there is one, so the config bundle is used only
     * when a new view is created here.
     */
    public View getView(Activity activity) {
        if (ReactNativeManager.rnManager().rnRootView == null) {
            createRNPlayerView(activity);
        }

        return ReactNativeManager.rnManager().rnRootView;
    }

    /**
     * Pause Video
     */
    public void pause() {
        initEventEmitter();
        if (playerEventEmitter != null) {
            playerEventEmitter.pause();
        }
    }

    /**
     * Play Video
     */
    public void play() {
        initEventEmitter();
        if (playerEventEmitter != null) {
            playerEventEmitter.play();
        }
    }

    /**
     * release  / remove react-native component
     */
    public void release() {
        // Must run before the stop, because stopReactRootViewApp nulls the root view and the
        // container could then no longer find it.
        removeViewFromParent();

        // stop react-native
        ReactNativeManager.rnManager().stopReactRootViewApp();

        ReactNativeManager.rnManager().rnRootView = null;
        playerEventEmitter = null;
        // With the instance manager cleared, the next start or getView builds a new one through
        // init.
        ReactNativeManager.rnManager().rnInstanceManager = null;

        unregisterCallback();
    }

    /**
     * Seek current Video
     *
     * @param seekInMillis seek position
     */
    public void seek(int seekInMillis) {
        initEventEmitter();
        if (playerEventEmitter != null) {
            playerEventEmitter.seek(seekInMillis);
        }
    }

    /**
     * Sets backButtonVisible in the config bundle, which reaches the React app only on the next
     * start. The singleton holds the listener and clears it whenever a root view is stopped,
     * including the restart inside start when a view already exists.
     */
    public void setPlayerEventListener(PlayerEventListener listener) {
        setPlayerBackButtonVisible(true);
        ReactNativeManager.rnManager().playerEventListener = listener;
    }

    /**
     * Order matters: the activity is stored before setUniqueId reads it, the React app is mounted
     * with the current config, the host is resumed and the emitter is made from the context. Only
     * then is the view placed and the callbacks registered.
     */
    public void start(Activity activity) {
        currentActivity = activity;
        setUniqueId();
        // create or reuse instance
        createRNPlayerView(currentActivity);
        if (ReactNativeManager.rnManager().rnInstanceManager != null) {
            // The context may still be null here if it has not finished loading. In that case no
            // emitter is made, and initEventEmitter tries again on the first control call.
            reactContext = ReactNativeManager.rnManager().rnInstanceManager.getCurrentReactContext();
            ReactNativeManager.rnManager().rnInstanceManager.onHostResume(currentActivity);
        }

        if (reactContext != null) {
            // Moves the React host to this activity when the context is still bound to another
            // one.
            if (reactContext.getCurrentActivity() != activity) {
                reactContext.onHostResume(currentActivity);
            }
            playerEventEmitter = PlayerControllerEventEmitter.playerControllerEventEmitter(reactContext);
        }

        // Handles the case where attachTo was called before start.
        if (container != null) {
            container.removeAllViews();
            container.addView(ReactNativeManager.rnManager().rnRootView);
        }

        registerCallback(activity);
    }

    /**
     * Switch FullScreen
     *
     * @param isFullScreen if true set full screen
     */
    public void switchFullScreen(boolean isFullScreen) {
        initEventEmitter();
        if (playerEventEmitter != null) {
            playerEventEmitter.switchFullScreen(isFullScreen);
        }
    }

    /**
     * SwitchResolution to change video resolution
     * if outHeight is not greater than 0 then automatic resolution will enable
     *
     * @param outHeight output video height
     */
    public void switchResolution(int outHeight) {
        initEventEmitter();
        if (playerEventEmitter != null) {
            // The first argument is the automatic flag: 720 sends (false, 720), while 0 or -5
            // sends (true, 0).
            if (outHeight > 0) {
                playerEventEmitter.switchResolution(false, outHeight);
            } else {
                playerEventEmitter.switchResolution(true, 0);
            }
        }
    }

    /**
     * SwitchResource to change video resource
     *
     * @param nameKey resource name key
     * @param url     channel url
     */
    public void switchResource(String nameKey, String url) {
        initEventEmitter();
        if (playerEventEmitter != null) {
            // Passes the url first and nameKey second, the reverse of this method's parameter
            // order.
            playerEventEmitter.changeResource(url, nameKey);
        }
    }

    private EBPlayerManager(Builder builder) {
        configBundle = createPlayerBundle(builder);
    }

    /**
     * Its fields are package-private and read directly by createPlayerBundle. Each setter returns
     * the builder so calls can be chained.
     */
    public static class Builder {
        String streamTitle;
        String streamUrl;
        String configUrl;
        String radioPictureUrl;
        String AdsUrl;
        String playerControlPrimaryColor;

        boolean disablePortraitOrientation;
        boolean withTokenAuth;
        boolean hideResolutionSelectionOption;
        boolean forceDisableSeekSlider;
        boolean disablePlayerControl;

        /**
         * Flags default to false, the primary colour to a fixed hex string, and the title and
         * config URL to empty strings. The stream, picture and ads URLs stay null.
         */
        Builder() {
            this.disablePortraitOrientation = false;
            this.withTokenAuth = false;
            this.hideResolutionSelectionOption = false;
            this.forceDisableSeekSlider = false;
            this.disablePlayerControl = false;
            this.playerControlPrimaryColor = "#30409e";
            this.streamTitle = "";
            this.configUrl = "";
        }

        /**
         * Public entry point, since the constructor is not public.
         */
        public static Builder ebPlayerManager() {
            return new Builder();
        }

        public EBPlayerManager build() {
            return new EBPlayerManager(this);
        }

        public Builder setConfigUrl(String value) {
            this.configUrl = value;
            return this;
        }

        public Builder setDisablePlayerControl(boolean disablePlayerControl) {
            this.disablePlayerControl = disablePlayerControl;
            return this;
        }

        public Builder setDisablePortraitOrientation(boolean value) {
            this.disablePortraitOrientation = value;
            return this;
        }

        public Builder setForceDisableSeekSlider(boolean b) {
            this.forceDisableSeekSlider = b;
            return this;
        }

        public Builder setHideResolutionSelectionOption(boolean b) {
            this.hideResolutionSelectionOption = b;
            return this;
        }

        public Builder setPlayerControlPrimaryColor(String value) {
            this.playerControlPrimaryColor = value;
            return this;
        }

        public Builder setRadioPictureUrl(String value) {
            this.radioPictureUrl = value;
            return this;
        }

        public Builder setStreamTitle(String streamTitle) {
            this.streamTitle = streamTitle;
            return this;
        }

        public Builder setStreamUrl(String streamUrl) {
            this.streamUrl = streamUrl;
            return this;
        }

        /**
         * Set Ads VAST Url
         */
        public Builder setVASTUrl(String vastAdsUrl) {
            this.AdsUrl = vastAdsUrl;
            return this;
        }

        public Builder setWithTokenAuth(boolean b) {
            this.withTokenAuth = b;

            return this;
        }
    }
}
