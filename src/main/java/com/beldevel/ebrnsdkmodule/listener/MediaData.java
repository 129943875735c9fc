/*
 * Carries one player update to PlayerEventListener, built from either a load event, with duration
 * and parsed track lists, or a progress event, with a seekable value. Fields the event does not
 * provide are set to -1, and the track lists are empty rather than null when no track JSON is
 * given.
 */
package com.beldevel.ebrnsdkmodule.listener;

import com.beldevel.ebrnsdkmodule.tracks.AudioTrack;
import com.beldevel.ebrnsdkmodule.tracks.TextTrack;
import com.beldevel.ebrnsdkmodule.tracks.TracksGroup;
import com.beldevel.ebrnsdkmodule.tracks.VideoTrack;
import com.google.gson.Gson;

import java.util.List;

import javax.annotation.Nullable;

public class MediaData {
    public final int positionMs;
    public final int durationMs;
    public final int seekableMs;
    public final List<VideoTrack> videoTracks;
    public final List<AudioTrack> audioTracks;
    public final List<TextTrack> textTracks;

    private MediaData(int positionMs, int durationMs, int seekableMs, List<VideoTrack> videoTracks, List<AudioTrack> audioTracks, List<TextTrack> textTracks) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.seekableMs = seekableMs;
        this.videoTracks = videoTracks;
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;
    }

    public static MediaData loadData(int positionMs, int durationMs, @Nullable String tracks) {
        Gson gson = new Gson();
        // A JSON object lacking a key keeps that list's empty default, since Gson builds
        // TracksGroup with its no-argument constructor.
        TracksGroup tracksGroup = (tracks == null) ? new TracksGroup() :
                gson.fromJson(tracks, TracksGroup.class);
        return new MediaData(
                positionMs,
                durationMs,
                -1,
                tracksGroup.videoTracks,
                tracksGroup.audioTracks,
                tracksGroup.textTracks);
    }

    public static MediaData progressData(int positionMs, int seekable) {
        // Progress updates carry no tracks; an empty group keeps the lists non-null.
        TracksGroup tracksGroup = new TracksGroup();
        return new MediaData(positionMs, -1, seekable,
                tracksGroup.videoTracks,
                tracksGroup.audioTracks,
                tracksGroup.textTracks);
    }
}
