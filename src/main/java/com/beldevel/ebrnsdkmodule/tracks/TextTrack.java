/*
 * Gson model of one text list entry; each field reads its same-named JSON key.
 */
package com.beldevel.ebrnsdkmodule.tracks;

import com.google.gson.annotations.SerializedName;

public class TextTrack {
    @SerializedName("type")
    public String type;
    @SerializedName("title")
    public String title;
    @SerializedName("language")
    public String language;
}
