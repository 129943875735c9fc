/*
 * Connects the IMA ads SDK to a player view and a SimpleExoPlayer. Construction builds an ads
 * loader whose display container is the player view's overlay frame; when an ads manager loads,
 * this object registers for its errors and events and initializes it. start() requests ads for
 * adTagUrl, and the request reports content progress from the player's position. Ad events pause
 * the content while an ad needs the screen and unpause it afterwards, pushing the shown state to
 * the emitter; ad errors also unpause. onPause and onResume reach the ads manager only while an ad
 * is shown, and release() tears it down.
 */
package com.brentvatne.exoplayer;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class AdsLoaderHelper implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
    static String LOGTAG = "AdsLoaderHelper";
    /**
     * An empty value makes start() request nothing; the value must not be null, because start()
     * calls equals on it.
     */
    public String adTagUrl = "";
    /**
     * Optional; sendEvent() skips the emit while it is null.
     */
    VideoEventEmitter eventEmitter;
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    /**
     * Null until onAdsManagerLoaded runs, and null again after release() or ALL_ADS_COMPLETED;
     * onPause, onResume and release check it first.
     */
    private AdsManager mAdsManager;
    private ViewGroup mAdUiContainer;
    private Context context;
    private ReactExoplayerView reactExoplayerView;
    private ExoPlayerView exoPlayerView;
    private SimpleExoPlayer player;
    /**
     * True from CONTENT_PAUSE_REQUESTED until CONTENT_RESUME_REQUESTED; it gates pause and resume
     * forwarding and makes the progress provider report not ready.
     */
    private boolean mIsAdDisplayed;


    /**
     * Content progress given to IMA is the player's own position.
     */
    AdsLoaderHelper(final ExoPlayerView exoPlayerView, final Context context, final ReactExoplayerView reactExoplayerView, final SimpleExoPlayer player) {
        this.exoPlayerView = exoPlayerView;
        this.context = context;
        this.reactExoplayerView = reactExoplayerView;
        this.player = player;
        // init() must run after the fields are set, since it reads exoPlayerView and context.
        init();
    }

    private void init() {

        // Ad UI is placed in the player view's overlay frame, so it is drawn over the video.
        mAdUiContainer = exoPlayerView.getOverlayFrameLayout();

        mSdkFactory = ImaSdkFactory.getInstance();
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(mAdUiContainer);
        ImaSdkSettings imaSdkSettings = mSdkFactory.createImaSdkSettings();

        mAdsLoader = mSdkFactory.createAdsLoader(context, imaSdkSettings, adDisplayContainer);

        // Errors raised while loading go to onAdError, which unpauses the content.
        mAdsLoader.addAdErrorListener(this);

        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {

            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(AdsLoaderHelper.this);
                mAdsManager.addAdEventListener(AdsLoaderHelper.this);
                // The manager must be initialized before it sends LOADED, which onAdEvent answers
                // by starting it.
                mAdsManager.init();
            }
        });
    }

    /**
     * request ads by url
     *
     * @param mURL adTagUrl
     */
    private void requestAds(String mURL) {
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(mAdUiContainer);
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(mURL);
        // IMA polls this provider to learn where content playback stands.
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // Not ready while an ad plays, after release() has cleared the player, or while
                // the duration is still unknown (ExoPlayer reports an unknown duration as a
                // negative value).
                if (mIsAdDisplayed || player == null || player.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                // Progress is the player's position within its duration, so pauses, buffering and
                // seeks move it as they move the content.
                long currentTime = player.getCurrentPosition();
                long duration = player.getDuration();
                return new VideoProgressUpdate(currentTime, duration);
            }
        });
        // The result arrives later, through onAdsManagerLoaded on success or onAdError on failure.
        mAdsLoader.requestAds(request);
    }


    /**
     * send ad state to react component
     */
    private void sendEvent() {
        if (eventEmitter != null) {
            eventEmitter.adsStateChanged(mIsAdDisplayed);
        }
    }

    public void start() {
        // No tag URL means no ad request; the content plays without ads.
        if (!adTagUrl.equals("")) {
            requestAds(adTagUrl);
        }
    }

    /**
     * release and destroy ima component
     */
    public void release() {
        // The manager may be missing if it never loaded or if ALL_ADS_COMPLETED already destroyed
        // it.
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
        mAdsLoader.contentComplete();
        // Once the player is cleared, the progress provider answers not ready; setPlayer can
        // attach a player again.
        player = null;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(LOGTAG, "Ad Error: " + adErrorEvent.getError().getMessage());
        // On any ad error the content is unpaused, so a failed ad does not leave the video
        // stopped.
        reactExoplayerView.setPausedModifier(false);
    }

    /**
     * resume ad when we resume player
     */
    public void onResume() {
        if (mAdsManager != null && mIsAdDisplayed) {
            mAdsManager.resume();
        }
    }

    /**
     * pause ad when we pause player
     */
    public void onPause() {
        if (mAdsManager != null && mIsAdDisplayed) {
            mAdsManager.pause();
        }
    }

    /**
     * helper method for set VideoEventEmitter
     *
     * @param eventEmitter VideoEventEmitter
     */
    public void setEventEmitter(VideoEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    /**
     * helper method for add player
     *
     * @param player SimpleExoPlayer
     */
    public void setPlayer(SimpleExoPlayer player) {
        // The progress provider reads this field on each poll, so a new player is used from the
        // next poll.
        this.player = player;
    }

    @Override
    public void onAdEvent(AdEvent event) {
        Log.i(LOGTAG, "onAdEvent: " + event.getType());

        switch (event.getType()) {
            case LOADED:
                // The manager has an ad ready, so ad playback begins.
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // The flag is set before sendEvent, so the emitter gets true, and then the content
                // pauses under the ad.
                mIsAdDisplayed = true;
                sendEvent();
                reactExoplayerView.setPausedModifier(true);
                break;
            case CONTENT_RESUME_REQUESTED:
                // The flag is cleared and sent, and then content playback is unpaused.
                mIsAdDisplayed = false;
                sendEvent();
                reactExoplayerView.setPausedModifier(false);
                break;
            case ALL_ADS_COMPLETED:
                // After the last ad the manager is destroyed and cleared, so pause, resume and
                // release skip it. This case falls through to default, which only breaks.
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
            default:
                break;
        }
    }
}
