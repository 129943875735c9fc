/*
 * Watches one player's media source events. It remembers the URI of the latest manifest load and,
 * after each completed load, sends the player's buffered-ahead span to EBDataSource. It reports
 * format changes with a known bitrate and codecs to ResourceManager, tagged with that manifest
 * URI. The other callbacks only log.
 */
package com.brentvatne.exoplayer;

import android.util.Log;

import com.brentvatne.exoplayer.Storage.ResourceManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

public class EBMediaSourceEventListener implements MediaSourceEventListener {
    private final static String TAG = EBMediaSourceEventListener.class.getSimpleName();
    private final SimpleExoPlayer player;
    /**
     * Stays empty until the first manifest load, so earlier format reports carry "".
     */
    private String currentUri;

    EBMediaSourceEventListener(SimpleExoPlayer player) {
        this.player = player;
        this.currentUri = "";
    }

    @Override
    public void onLoadStarted(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Only manifest loads update the URI; segment loads leave it as is.
        if(mediaLoadData.dataType==C.DATA_TYPE_MANIFEST  ){
            currentUri = loadEventInfo.uri.toString();
        }
    }

    @Override
    public void onLoadCompleted(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Buffered minus current position, in ms; for example, 30000 − 21000 = 9000, which is
        // above EBDataSource's 8000 threshold. Because the target is static, the value applies to
        // every EBDataSource.
        double len = player.getBufferedPosition() - player.getCurrentPosition();
        EBDataSource.updateBufferLength(len);
        Log.d(TAG,"buffer length : " + len);
    }

    @Override
    public void onLoadCanceled(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.v(TAG, "onLoadCanceled " + loadEventInfo.dataSpec.uri);
    }

    @Override
    public void onLoadError(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException e, boolean b) {
        Log.e(TAG,"onLoadError " + e.toString());
    }

    @Override
    public void onReadingStarted(int i, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.v(TAG,"onReadingStarted");
    }

    @Override
    public void onMediaPeriodCreated(int i, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.v(TAG,"onMediaPeriodCreated");
    }

    @Override
    public void onMediaPeriodReleased(int i, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.v(TAG,"onMediaPeriodReleased");
    }

    @Override
    public void onUpstreamDiscarded(int i, MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
        Log.v(TAG,"onUpstreamDiscarded");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
        Log.v(TAG,"onDownstreamFormatChanged");
        // With no format, the values default to -1 and "", and nothing is reported.
        int bitrate = mediaLoadData.trackFormat != null ? mediaLoadData.trackFormat.bitrate : -1;
        String codecs = mediaLoadData.trackFormat != null ? mediaLoadData.trackFormat.codecs : "";
        // ExoPlayer uses -1 for an unknown bitrate, so only formats with a known bitrate and
        // non-empty codecs are reported.
        if (bitrate != -1 && codecs != null && !codecs.equals("")) {
            Log.d("onLoadingChanged", "bitrate " + bitrate);
            ResourceManager.getInstance().trackChangedEventSender(this.currentUri, bitrate, codecs);
        }
    }
}
