/*
 * Receives ExoPlayer load events for a media source built by EBPlayer. Most callbacks only log. A
 * completed load stores the player's buffered-ahead time in Metrics, and EBDataSource reads that
 * value to choose peer or HTTP delivery. A started load copies the track's codec and bitrate into
 * the shared PeerClientConfig.
 */
package com.beldevel.player;

import android.util.Log;

import androidx.annotation.Nullable;

import com.beldevel.peerclient.PeerClientConfig;
import com.beldevel.tools.Metrics;
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

class EBMediaSourceEventListener implements MediaSourceEventListener {

    private static final String TAG = EBMediaSourceEventListener.class.getSimpleName();
    /**
     * The config the player held when buildMediaSource ran; it is null if that ran before
     * initRoom, which onLoadStarted allows for.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private final PeerClientConfig config;
    private final EBPlayer player;

    EBMediaSourceEventListener(EBPlayer player, PeerClientConfig config) {
        this.player = player;
        this.config = config;
    }

    @Override
    public void onDownstreamFormatChanged(int i, @Nullable MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
        Log.v(TAG, "onDownstreamFormatChanged");
    }

    @Override
    public void onLoadCanceled(int i, @Nullable MediaPeriodId mediaPeriodId, MediaSourceEventListener.LoadEventInfo loadEventInfo,
        MediaSourceEventListener.MediaLoadData mediaLoadData) {
        Log.v(TAG, "onLoadCanceled " + loadEventInfo.dataSpec.uri);
    }

    @Override
    public void onLoadCompleted(int i, @Nullable MediaPeriodId mediaPeriodId, MediaSourceEventListener.LoadEventInfo loadEventInfo,
        MediaSourceEventListener.MediaLoadData mediaLoadData) {
        Log.v(TAG, "onLoadCompleted " + loadEventInfo.dataSpec.uri + " getBufferedPosition " + (player.getBufferedPosition() - player.getCurrentPosition()) + "length "+loadEventInfo.bytesLoaded);
        // Buffered position minus playback position, in ms: with 25000 buffered and 12000 played,
        // 13000 is stored, which is above EBDataSource's 10000 threshold, so the next segment is
        // sought from peers.
        Metrics.getInstance().setBufferLength(player.getBufferedPosition() - player.getCurrentPosition());
    }

    @Override
    public void onLoadError(int i, @Nullable MediaPeriodId mediaPeriodId, MediaSourceEventListener.LoadEventInfo loadEventInfo,
        MediaSourceEventListener.MediaLoadData mediaLoadData, IOException e, boolean wasCanceled) {
        Log.e(TAG, "onLoadError " + e.toString());
    }

    @Override
    public void onLoadStarted(int i, @Nullable MediaPeriodId mediaPeriodId, MediaSourceEventListener.LoadEventInfo loadEventInfo,
        MediaSourceEventListener.MediaLoadData mediaLoadData) {
        Log.v(TAG, "onLoadStarted " + loadEventInfo.dataSpec.uri);
        // Loads without a track format write nothing; a missing codec string is replaced by a
        // fixed name so that setCodec never receives null.
        if (config != null && mediaLoadData.trackFormat != null) {
            String codec = mediaLoadData.trackFormat.codecs;
            if (codec == null) {
                codec = "DEFAULT_CODEC";
            }
            config.setCodec(codec);
            config.setBitrate(mediaLoadData.trackFormat.bitrate);
        }
    }

    @Override
    public void onMediaPeriodCreated(int windowIndex, @Nullable MediaPeriodId mediaPeriodId) {
        Log.v(TAG, "onMediaPeriodCreated");
    }

    @Override
    public void onMediaPeriodReleased(int windowIndex, @Nullable MediaPeriodId mediaPeriodId) {
        Log.v(TAG, "onMediaPeriodReleased");
    }

    @Override
    public void onReadingStarted(int windowIndex, @Nullable MediaPeriodId mediaPeriodId) {
        Log.v(TAG, "onReadingStarted");
    }

    @Override
    public void onUpstreamDiscarded(int i, @Nullable MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
        Log.v(TAG, "onUpstreamDiscarded");
    }
}
