/*
 * Wraps an ExoPlayer SimpleExoPlayer, which subclasses supply through player() and
 * getTrackSelector(), and adds seconds-based seeking, live-edge handling and track listing and
 * selection on top of it. Builder gathers the options, and start() builds PlayerWrapper21 on API
 * 21 and above, otherwise PlayerWrapper16; either constructor prepares playback at once.
 * getTracksFor turns the selector's mapped track info into TrackDetails, and applyTrackSelection
 * turns a chosen entry back into selector parameters. Both use rendererIndexFor to reach the same
 * renderer. Release is split: releasePlayerAsync frees the player inside a Completable, and the
 * subclass's releaseWrapper then drops its references.
 */
package com.beldevel.player.wrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.beldevel.player.SourceType;
import com.beldevel.sdk.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class PlayerWrapper {

    /**
     * Log lines from these shared methods carry the simple name of PlayerWrapper16, whichever
     * subclass is running.
     */
    private static final String TAG = PlayerWrapper16.class.getSimpleName();

    /**
     * 60 000 ms; hasTimeShiftBuffer needs a duration longer than this.
     */
    private static final int TIMESHIFT_WINDOW_MS = 60 * 1000;
    /**
     * 15 000 ms; clip and goToLive never target a point later than the duration minus this gap.
     */
    private static final int LIVE_DELAY_WINDOW_MS = 15 * 1000;

    protected WeakReference<Context> context;
    protected DefaultPlayerListener reloadOnError;

    /**
     * Clamps a millisecond position into [0, duration - 15000]. For example, with a duration of
     * 100000, a target of 95000 becomes 85000 and a target of -5000 becomes 0. A duration under
     * 15000 makes the upper bound negative, so every target ends up at 0.
     */
    private long clip(long position) {
        return Math.max(0L, Math.min(position, player().getDuration() - LIVE_DELAY_WINDOW_MS));
    }

    /**
     * Returns the first renderer whose type matches by a linear scan, or C.INDEX_UNSET when the
     * player has none; both callers check for that value before using the index.
     */
    private int rendererIndexFor(int rendererType) {
        for (int i = 0; i < player().getRendererCount(); i++) {
            if (player().getRendererType(i) == rendererType) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    /**
     * Serves as the Completable.create source, so it runs only on subscription. An exception from
     * release() reaches the subscriber as an error instead of completion.
     */
    private void releasePlayer(CompletableEmitter emitter) throws Exception {
        player().release();
        emitter.onComplete();
    }

    public void addListener(DefaultPlayerListener listener) {
        player().addListener(listener);
    }

    /**
     * applyTrackSelection
     *
     * @param details Track details
     */
    public void applyTrackSelection(TrackDetails details) {
        DefaultTrackSelector trackSelector = getTrackSelector();
        DefaultTrackSelector.SelectionOverride override;
        // A default entry clears every override for its renderer and lets the selector choose on
        // its own. Default entries built in getTracksFor carry their list's renderer index.
        if (details.isDefault) {
            DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
            builder.clearSelectionOverrides(details.rendererIndex);
            trackSelector.setParameters(builder);
        } else {
            // Pins exactly one track of one group. ExoPlayer stores the override under the
            // renderer index and the TrackGroupArray kept in the entry, so it applies only while
            // that same group array is mapped to the renderer.
            override = new DefaultTrackSelector.SelectionOverride(details.groupIndex, details.trackIndex);
            DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
            builder.setSelectionOverride(details.rendererIndex, details.trackGroups, override);
            trackSelector.setParameters(builder);
        }
    }

    /**
     * attachTo
     *
     * @param playerView PlayerView
     */
    public void attachTo(PlayerView playerView) {
        Log.d(TAG, "attachTo " + playerView.getId());
        // The built-in controls are turned off, and the view takes focus before the player is
        // bound.
        playerView.setUseController(false);
        playerView.requestFocus();
        playerView.setPlayer(player());
    }

    /**
     * back
     *
     * @param seconds Time to rewind
     * @return true if the target position was within the seekable range
     */
    public boolean back(long seconds) {
        // Works in milliseconds and returns true only when clip left the target unchanged. For
        // example, at 10000 ms, back(30) targets -20000, seeks to 0 and returns false.
        long position = player().getCurrentPosition() - seconds * 1000;
        long clipPosition = clip(position);
        player().seekTo(clip(position));
        return position == clipPosition;
    }

    @SuppressLint("CheckResult")
    public abstract void release();

    protected abstract DefaultTrackSelector getTrackSelector();

    /**
     * detachFrom
     *
     * @param playerView PlayerView
     */
    public void detachFrom(PlayerView playerView) {
        Log.d(TAG, "detachFrom " + playerView.getId());
        // Once releaseWrapper has nulled the player, the view is left untouched.
        if (player() != null) {
            playerView.setPlayer(null);
        }
    }

    public Player getPlayer() {
        return player();
    }

    /**
     * forward
     *
     * @param seconds Time to forward
     * @return true if the target position was within the seekable range
     */
    public boolean forward(long seconds) {
        // For example, at 80000 ms with a duration of 100000, forward(10) targets 90000, seeks to
        // the clipped 85000 and returns false.
        long position = seconds * 1000 + player().getCurrentPosition();
        long clipPosition = clip(position);
        player().seekTo(clip(position));
        return position == clipPosition;
    }

    public long getBufferedPosition(boolean seconds) {
        // Integer division truncates, so 1999 ms reads as 1 second.
        return player().getBufferedPosition() / (seconds ? 1000 : 1);
    }

    public long getDuration(boolean seconds) {
        return player().getDuration() / (seconds ? 1000 : 1);
    }

    public long getPosition(boolean seconds) {
        return player().getCurrentPosition() / (seconds ? 1000 : 1);
    }

    public void goToLive() {
        // Seeks to the live delay behind the end of the window. No clip is applied, so a short
        // duration gives a negative target; with the duration unset, the window's default
        // position, its live edge, is the target.
        if (player().getDuration() == C.TIME_UNSET) {
            player().seekToDefaultPosition();
        } else {
            player().seekTo(player().getDuration() - LIVE_DELAY_WINDOW_MS);
        }
    }

    /**
     * hasTimeShiftBuffer
     *
     * @return true if the player has time shift buffer
     */
    public boolean hasTimeShiftBuffer() {
        // An unset duration is negative, so it never counts as a buffer.
        return player().getDuration() > TIMESHIFT_WINDOW_MS;
    }

    protected abstract void releaseWrapper();

    /**
     * isLiveStream
     *
     * @return Is this a live stream
     */
    public boolean isLiveStream() {
        // Live means the current window is dynamic or its length is not yet known.
        return player().isCurrentWindowDynamic() || player().getDuration() == C.TIME_UNSET;
    }

    /**
     * isPlaying
     *
     * @return Is the player playing
     */
    public boolean isPlaying() {
        // Needs both the intent to play and the READY state; while buffering this returns false,
        // so togglePlayPause calls resume rather than pause.
        return player().getPlayWhenReady() && player().getPlaybackState() == Player.STATE_READY;
    }

    public void pause() {
        player().setPlayWhenReady(false);
    }

    /**
     * Package-private and lazy: nothing is released until someone subscribes, and the subscriber
     * picks the threads.
     */
    Completable releasePlayerAsync() {
        Log.d(TAG, "releasePlayerAsync");
        return Completable.create(this::releasePlayer);
    }

    public void removeListener(DefaultPlayerListener listener) {
        player().removeListener(listener);
    }

    public void resume() {
        player().setPlayWhenReady(true);
    }

    /**
     * seekTo
     *
     * @param seconds Position to seek to
     */
    public void seekTo(long seconds) {
        // Unlike back and forward, this target is not clipped.
        player().seekTo(seconds * 1000);
    }

    /**
     * showTrackSelectionDialogFor
     *
     * @param type TrackType to show
     */
    public void showTrackSelectionDialogFor(TrackType type, Activity activity) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = getTrackSelector().getCurrentMappedTrackInfo();
        int rendererType = type.getRendererType();
        int rendererIndex = rendererIndexFor(rendererType);
        // Shows nothing until tracks have been mapped or when no renderer of the type exists.
        if (mappedTrackInfo != null && rendererIndex != C.INDEX_UNSET) {
            // && binds tighter than ||: video is always adaptive, audio only when the stream has
            // no video tracks, and subtitles never.
            boolean allowAdaptiveSelections = type == TrackType.VIDEO
                    || type == TrackType.AUDIO
                    && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS;
            // The title comes from the weakly held context, while the dialog is built on the given
            // activity and edits getTrackSelector()'s parameters directly.
            Pair<AlertDialog, TrackSelectionView> dialogPair = TrackSelectionView.getDialog(activity, type.getTitleString(context.get()), getTrackSelector(), rendererIndex);
            dialogPair.second.setShowDisableOption(true);
            dialogPair.second.setAllowAdaptiveSelections(allowAdaptiveSelections);
            dialogPair.first.show();
        }
    }

    public void stop() {
        // Play-when-ready is cleared first, so the stopped player stays paused if it is prepared
        // again.
        pause();
        player().stop();
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            resume();
        }
    }

    /**
     * Every public method except the Builder goes through this. Both subclasses return null after
     * releaseWrapper, which leaves only release and detachFrom safe to call after that.
     */
    abstract SimpleExoPlayer player();

    /**
     * Lists only the tracks the renderer reports as FORMAT_HANDLED, then shapes the list. Zero
     * handled gives one default "none" entry. One handled is replaced by a single default entry,
     * leaving nothing to choose. Two or more get a default entry inserted at index 0; for example,
     * three handled tracks yield four entries. The list is empty when there is no mapped info or
     * no matching renderer.
     */
    public ArrayList<TrackDetails> getTracksFor(Context context, TrackType type) {
        ArrayList<TrackDetails> tracks = new ArrayList<>();
        int rendererType = type.getRendererType();
        int rendererIndex = rendererIndexFor(rendererType);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = getTrackSelector().getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null && rendererIndex != C.INDEX_UNSET) {
            // Track names use the context passed in, not the weakly held one.
            TrackNameProvider trackNameProvider = new DefaultTrackNameProvider(context.getResources());
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            int availableTracks = 0;
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup trackGroup = trackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex,
                            trackIndex) == RendererCapabilities.FORMAT_HANDLED) {
                        tracks.add(TrackDetails.Builder.trackDetails(trackNameProvider.getTrackName(trackGroup.getFormat(trackIndex))).withRendererIndex(rendererIndex).withGroupIndex(groupIndex).withTrackIndex(trackIndex).withTrackGroups(trackGroups).isDefault(false).build());
                        availableTracks++;
                    }
                }
            }
            if (availableTracks == 0) {
                tracks.add(TrackDetails.Builder.trackDetails(context.getString(R.string.track_selection_default_none)).withRendererIndex(rendererIndex).isDefault(true).build());
            } else if (availableTracks == 1) {
                tracks.clear();
                tracks.add(TrackDetails.Builder.trackDetails(context.getString(R.string.track_selection_default)).withRendererIndex(rendererIndex).isDefault(true).build());
            } else {
                tracks.add(0, TrackDetails.Builder.trackDetails(context.getString(R.string.track_selection_default)).withRendererIndex(rendererIndex).isDefault(true).build());
            }
        }
        return tracks;
    }

    /**
     * The subclass constructors read these fields. PlayerWrapper16 uses only context, streamUrl,
     * resetState and playWhenReady, while PlayerWrapper21 also uses configUrl, type, cache and
     * audio. The error listeners keep the builder and set resetState on it later.
     */
    public static class Builder {

        protected Context context;
        protected SimpleCache cache;
        protected boolean audio = false;
        protected String configUrl;
        protected String streamUrl;
        protected SourceType type = SourceType.HLS;
        protected boolean resetState = false;
        protected boolean playWhenReady = false;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder playerWrapper(Context context) {
            return new Builder(context);
        }

        public Builder asAudio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Builder playWhenReady(boolean playWhenReady) {
            this.playWhenReady = playWhenReady;
            return this;
        }

        public Builder resetState(boolean resetState) {
            this.resetState = resetState;
            return this;
        }

        /**
         * Both constructors prepare the stream immediately, so the stream URL must be set before
         * this call.
         */
        public PlayerWrapper start() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new PlayerWrapper21(this);
            } else {
                return new PlayerWrapper16(this);
            }
        }

        public Builder withCache(SimpleCache cache) {
            this.cache = cache;
            return this;
        }

        public Builder withConfigUrl(@NonNull String configUrl) {
            this.configUrl = configUrl;
            return this;
        }

        public Builder withStreamUrl(@NonNull String streamUrl) {
            this.streamUrl = streamUrl;
            return this;
        }

        public Builder withType(SourceType type) {
            this.type = type;
            return this;
        }
    }
}
