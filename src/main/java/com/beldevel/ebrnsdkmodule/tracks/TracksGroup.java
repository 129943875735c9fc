/*
 * Gson model of the track JSON with lists under the keys video, audio and text; each starts empty,
 * so an absent key yields no tracks.
 */
package com.beldevel.ebrnsdkmodule.tracks;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TracksGroup {
    @SerializedName("video")
    public List<VideoTrack> videoTracks = new ArrayList<>();
    @SerializedName("audio")
    public List<AudioTrack> audioTracks = new ArrayList<>();
    @SerializedName("text")
    public List<TextTrack> textTracks = new ArrayList<>();
}
