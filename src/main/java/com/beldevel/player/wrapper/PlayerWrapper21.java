/*
 * Plays a stream through an EBPlayer built from the builder's config URL, source type and cache;
 * Builder.start picks it on API 21 and above. Its track selector is taken from that player instead
 * of being created here. The reload-on-error listener and the two-step release follow the same
 * pattern as PlayerWrapper16. In addition, a Handler passed into media source building is cleared
 * when the wrapper is released.
 */
package com.beldevel.player.wrapper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.beldevel.player.EBPlayer;
import com.beldevel.tools.SafeHandler;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlayerWrapper21 extends PlayerWrapper {

    private static final String TAG = "PlayerWrapper21";
    private Handler handler;
    private EBPlayer player;

    PlayerWrapper21(PlayerWrapper.Builder builder) {
        Log.d(TAG, "PlayerWrapper21");
        context = new WeakReference<>(builder.context);
        // Passed to buildMediaSource on each prepare; releaseWrapper removes anything still queued
        // on it.
        handler = SafeHandler.safeHandler();
        player = EBPlayer.create(builder.context, builder.configUrl, builder.type, builder.cache);
        initPlayer(builder);
        reloadOnError = new DefaultPlayerListener() {

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "onPlayerError: " + error.getMessage());
                // Reloads on the same three causes as PlayerWrapper16; setting resetState there is
                // permanent, so later reloads also clear state.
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
        // Called again on every reload with the same URL and audio flag.
        player.initRoom(builder.streamUrl, builder.audio);
        MediaSource mediaSource = player.buildMediaSource(Uri.parse(builder.streamUrl), handler, builder.type);
        // The source type comes from the builder, HLS unless withType changed it.
        player.prepare(mediaSource, false, builder.resetState);
        if (isLiveStream()) {
            goToLive();
        }
        player.setPlayWhenReady(builder.playWhenReady);
    }

    @Override
    protected DefaultTrackSelector getTrackSelector() {
        // Looked up through the player on each call rather than cached.
        return player.getTrackSelector();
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
            stop();
            // Unregistered before the async release so that errors raised during teardown do not
            // re-prepare the player.
            player.removeListener(reloadOnError);
            releasePlayerAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::releaseWrapper, PlayerWrapper21::logError);
        }
    }

    @Override
    protected void releaseWrapper() {
        Log.d(TAG, "releaseWrapper");
        player = null;
        context.clear();
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
