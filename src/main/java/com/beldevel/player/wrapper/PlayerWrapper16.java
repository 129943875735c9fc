/*
 * Plays an HLS stream on a SimpleExoPlayer that it builds itself, with its own adaptive
 * DefaultTrackSelector; Builder.start picks it below API 21. The constructor creates the selector
 * and player, prepares through initPlayer, and then registers reloadOnError, which reruns
 * initPlayer with the same builder on some errors. release stops playback and unregisters that
 * listener. It then frees the player on an IO thread and calls releaseWrapper on the main thread
 * to drop the references.
 */
package com.beldevel.player.wrapper;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PlayerWrapper16 extends PlayerWrapper {

    private static final String TAG = "PlayerWrapper16";

    protected SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;

    PlayerWrapper16(PlayerWrapper.Builder builder) {
        Log.d(TAG, "PlayerWrapper16");
        context = new WeakReference<>(builder.context);
        // Kept in a field because getTrackSelector hands this instance to the shared track
        // methods.
        trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
        player = ExoPlayerFactory.newSimpleInstance(builder.context, new DefaultRenderersFactory(builder.context), trackSelector);
        initPlayer(builder);
        reloadOnError = new DefaultPlayerListener() {

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "onPlayerError: " + error.getMessage());
                // On a behind-live-window, parse or I/O cause, the builder is switched to
                // resetState permanently, so every later re-prepare resets the position too. Only
                // these causes trigger a re-prepare; any other error, such as a renderer failure,
                // is left to the player's listeners.
                if (error.getCause() instanceof BehindLiveWindowException
                        || error.getCause() instanceof ParserException
                        || error.getCause() instanceof IOException) {
                    builder.resetState(true);
                    initPlayer(builder);
                }
            }
        };
        player.addListener(reloadOnError);
    }

    private static void logError(Throwable throwable) throws Exception {
        Log.e(TAG, "Error: " + throwable.getMessage());
    }

    private void initPlayer(PlayerWrapper.Builder builder) {
        Log.d(TAG, "initPlayer");
        // A new user agent and data source factory are built on every prepare, including reloads.
        String userAgent = Util.getUserAgent(builder.context, "BeldeVel Android SDK");
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(builder.context, userAgent);
        // Always HLS; the builder's type is not read here.
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(builder.streamUrl));
        // Keeps the position and clears state only when resetState is set.
        player.prepare(mediaSource, false, builder.resetState);
        // On the first call no timeline exists yet, so the duration reads as unset, the stream
        // counts as live and goToLive seeks to the default position.
        if (isLiveStream()) {
            goToLive();
        }
        player.setPlayWhenReady(builder.playWhenReady);
    }

    @Override
    protected DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    @Override
    SimpleExoPlayer player() {
        return player;
    }

    @SuppressLint("CheckResult")
    @Override
    public void release() {
        if (player != null) {
            Log.d(TAG, "release");
            // The listener is removed before the async release, so a late error cannot re-prepare
            // a player that is being freed.
            stop();
            player.removeListener(reloadOnError);
            // The release runs on the IO scheduler, and releaseWrapper runs on the main thread
            // only on success; on failure the error is just logged and the fields stay set.
            releasePlayerAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::releaseWrapper, PlayerWrapper16::logError);
        }
    }

    @Override
    protected void releaseWrapper() {
        Log.d(TAG, "releaseWrapper");
        context.clear();
        player = null;
        trackSelector = null;
    }
}
