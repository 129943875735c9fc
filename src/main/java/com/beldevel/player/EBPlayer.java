/*
 * Extends SimpleExoPlayer with a peer-delivery layer. create builds the track selector and load
 * control; the constructor picks the data source factory by SourceType, starts a timer that polls
 * the network type, and registers the EventLogger. initRoom stores the stream URL and starts a
 * PeerClient off the main thread, and network changes seen by the timer either end that client or
 * restart it through initRoomInternal. release stops the timer, the client and the token schedule,
 * and clears the shared chunk Storage.
 */
package com.beldevel.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.beldevel.peerclient.PeerClient;
import com.beldevel.peerclient.PeerClientConfig;
import com.beldevel.storage.Storage;
import com.beldevel.token.TokenManager;
import com.beldevel.tools.Constants;
import com.beldevel.tools.Metrics;
import com.beldevel.tools.NetworkType;
import com.beldevel.tools.Utils;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;

public class EBPlayer extends SimpleExoPlayer {

    /**
     * Passed to Util.getUserAgent as the application name, which yields the User-Agent header for
     * HTTP requests.
     */
    public static final String USER_AGENT = "Peerstream Android SDK";
    /**
     * One static meter shared by every instance: it is the player's bandwidth meter and the
     * transfer listener of each data source, so its estimate drives adaptive track selection.
     */
    static private final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private static final String TAG = EBPlayer.class.getSimpleName();
    /**
     * Holds the initRoomInternal subscriptions so that release can dispose any still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Context context;
    private String configUrl;
    private String url;
    private DefaultTrackSelector trackSelector;
    private EventLogger eventLogger;
    private Timer checkConnectivityStateTimer;
    private DataSource.Factory dataSourceFactory;
    private PeerClientConfig config;
    private PeerClient peerClient;
    /**
     * Last network type seen; checkConnectivityChange writes it on the timer thread and compares
     * against it to decide whether to end or restart the peer client.
     */
    private NetworkType currentNetworkType;

    private EBPlayer(Context context, TrackSelector trackSelector, LoadControl loadControl, String configUrl, SourceType sourceType, SimpleCache cache) {
        // Util.getLooper returns the calling thread's looper, or the main looper if that thread
        // has none, and player events are delivered on it.
        super(context, new DefaultRenderersFactory(context), trackSelector, loadControl, BANDWIDTH_METER, null, Util.getLooper());
        this.context = context;
        this.trackSelector = (DefaultTrackSelector) trackSelector;
        this.configUrl = configUrl;
        this.currentNetworkType = Utils.getCurrentNetworkType(context);
        this.checkConnectivityStateTimer = new Timer("connectivityState");
        // Runs at once and then every CONNECTIVITY_CHECK_DELAY ms on the Timer's own thread, not
        // on the player thread.
        this.checkConnectivityStateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkConnectivityChange();
            }
        }, 0, Constants.CONNECTIVITY_CHECK_DELAY);
        this.dataSourceFactory = createDataSourceFactory(sourceType, cache);
        this.eventLogger = new EventLogger(this.trackSelector);
        this.addListener(eventLogger);
        this.addMetadataOutput(eventLogger);
        this.setAudioDebugListener(eventLogger);
        this.setVideoDebugListener(eventLogger);
    }

    private synchronized void createPeerClient() {

        // Ends any previous client first so that two clients are never left running; synchronized,
        // so calls from two threads take their turns.
        if (peerClient != null) {
            peerClient.end();
            peerClient = null;
        }

        // Runs on an io scheduler thread and takes the config that initRoomInternal has just
        // prepared.
        peerClient = PeerClient.from(this.config, this.configUrl);
    }

    private static void logInitRoomSuccess() throws Exception {
        Log.d(TAG, "initRoomInternal success");
    }

    private void checkConnectivityChange() {
        NetworkType connectionState = Utils.getCurrentNetworkType(this.context);

        // An unchanged type needs nothing; the cases below are first reading, loss, recovery, a
        // Wi-Fi/mobile switch, and a change within one kind.
        if (connectionState == currentNetworkType) {
            return;
        }

        // A first known type is simply recorded, with no restart.
        if (currentNetworkType == null) {
            currentNetworkType = connectionState;
            Log.d(TAG, "------ init currentNetworkType " + connectionState.name() + " ------");
            return;
        }

        // Loss ends the client but keeps the reference; on reconnect, createPeerClient ends it
        // again and replaces it.
        if (connectionState == NetworkType.NOT_CONNECTED) {
            Log.d(TAG, "------ lost connection to " + currentNetworkType.name() + " ------");

            currentNetworkType = connectionState;
            if (peerClient != null) {
                peerClient.end();
            }
            // A loss, a reconnection and a Wi-Fi/mobile switch each increment this counter; a
            // change within one kind does not.
            Metrics.getInstance().incrementNF();
        } else if (currentNetworkType == NetworkType.NOT_CONNECTED) {
            Log.d(TAG, "------ reconnect to " + connectionState.getType() + " after lost internet connection ------");
            currentNetworkType = connectionState;
            Metrics.getInstance().incrementNF();
            // Rebuilds the config and a new PeerClient for the stored url.
            initRoomInternal();
        } else if ((currentNetworkType.isWifi() && connectionState.isMobile()) || (currentNetworkType.isMobile() && connectionState.isWifi())) {
            Log.d(TAG, "------ switch from " + currentNetworkType.name() + " to " + connectionState.name() + " ------");
            currentNetworkType = connectionState;
            Metrics.getInstance().incrementNF();
            initRoomInternal();
        } else {
            // switch between mobile or WiFi network case
            Log.d(TAG, "------ switch between mobile network case " + connectionState.name() + " ------");
            currentNetworkType = connectionState;
        }
    }

    public static EBPlayer create(Context context, String configUrl, SourceType sourceType, SimpleCache cache) {
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = createLoadControl(sourceType);
        return new EBPlayer(context, trackSelector, loadControl, configUrl, sourceType, cache);
    }

    private DataSource.Factory createDataSourceFactory(SourceType sourceType, SimpleCache cache) {
        String userAgent = Util.getUserAgent(context, USER_AGENT);
        switch (sourceType) {
            case DASH:
            case DASH_LOW_LATENCY:
            case HLS_LOW_LATENCY:
                // DASH and both low-latency types get a plain default factory, so their segments
                // never pass through EBDataSource or the cache; only HLS does.
                return new DefaultDataSourceFactory(context, userAgent, BANDWIDTH_METER);
            default:
                return new EBDataSourceFactory(context, userAgent, cache, BANDWIDTH_METER);
        }
    }

    private static LoadControl createLoadControl(SourceType sourceType) {
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        if (sourceType.isLowLatency()) {
            // Minimum and maximum buffer are both 10000 ms, and both playback thresholds are 0, so
            // playback starts or resumes with any media buffered; other types keep the builder
            // defaults.
            builder.setBufferDurationsMs(10000, 10000, 0, 0);
        }
        // The allocator trims its memory on reset and hands out 64 KiB segments.
        return builder.setAllocator(new DefaultAllocator(true, 65536)).createDefaultLoadControl();
    }

    private MediaSource createMediaSource(SourceType sourceType, Uri uri) {
        MediaSource mediaSource;
        switch (sourceType) {
            case DASH:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case DASH_LOW_LATENCY:
                // Zero live presentation delay, and the true flag makes it override any delay the
                // manifest states.
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).setLivePresentationDelayMs(0, true).createMediaSource(uri);
                break;
            case HLS_LOW_LATENCY:
            // HLS_LOW_LATENCY gets no special source setting; it differs from HLS only in load
            // control and data source factory.
            default:
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        return mediaSource;
    }

    private synchronized void initRoomInternal() {
        Log.d(TAG, "initRoomInternal");
        // PeerClientConfig.from receives the previous config, which is null on the first call; the
        // stored url is set on the result each time.
        this.config = PeerClientConfig.from(this.context, this.config);
        this.config.setUrl(this.url);
        // createPeerClient runs on an io thread so the caller is not blocked; its outcome is only
        // logged, on the main thread.
        this.disposables.add(
                Completable
                        .fromRunnable(this::createPeerClient)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                EBPlayer::logInitRoomSuccess,
                                EBPlayer::logInitRoomError
                        )
        );
    }

    public MediaSource buildMediaSource(Uri uri, Handler handler, SourceType sourceType) {
        MediaSource mediaSource = createMediaSource(sourceType, uri);
        // The listener gets this.config as it stands now; a config made by a later
        // initRoomInternal reaches it only if PeerClientConfig.from returns the same instance.
        mediaSource.addEventListener(handler, new EBMediaSourceEventListener(this, this.config));
        return mediaSource;
    }

    public DefaultTrackSelector getTrackSelector() {
        return this.trackSelector;
    }

    public void initRoom(String url, boolean isAudio) {
        Log.d(TAG, "initRoom " + url);
        this.url = url;
        // Metrics records whether the stream is audio before the peer client starts.
        Metrics.getInstance().setStreamAudio(isAudio);
        initRoomInternal();
    }

    @Override
    public void release() {
        // The player is released first; then the timer is cancelled so no later check can restart
        // the client, and the static Storage is cleared, dropping chunks for every EBDataSource.
        super.release();
        if (checkConnectivityStateTimer != null) {
            checkConnectivityStateTimer.cancel();
            checkConnectivityStateTimer = null;
        }
        if (peerClient != null) {
            peerClient.end();
        }
        eventLogger = null;
        Storage.store.clear();
        TokenManager tokenManager = TokenManager.instance();
        if (tokenManager != null) {
            tokenManager.cancelScheduling();
        }
        // A disposed CompositeDisposable disposes anything added later at once, so an
        // initRoomInternal after release delivers no result.
        this.disposables.dispose();
    }

    private static void logInitRoomError(Throwable ex) throws Exception {
        Log.e(TAG, "initRoomInternal ERROR: " + ex.getMessage());
    }

}
