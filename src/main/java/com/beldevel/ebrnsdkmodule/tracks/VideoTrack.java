/*
 * Gson model of one video list entry; bitrate, width and height are read as integers, codec as a
 * string.
 */
package com.beldevel.ebrnsdkmodule.tracks;

import com.google.gson.annotations.SerializedName;

public class VideoTrack {
    @SerializedName("bitrate")
    public int bitrate;
    @SerializedName("codec")
    public String codec;
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
}
