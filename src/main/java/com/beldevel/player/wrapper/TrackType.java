/*
 * Maps each of three track kinds to a title string, an ExoPlayer renderer type and an icon.
 * PlayerWrapper uses the renderer type to find the matching renderer and the title to label the
 * selection dialog.
 */
package com.beldevel.player.wrapper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.beldevel.sdk.R;
import com.google.android.exoplayer2.C;

public enum TrackType {

    VIDEO(R.string.track_video, C.TRACK_TYPE_VIDEO, R.drawable.ic_tracks_video),
    AUDIO(R.string.track_audio, C.TRACK_TYPE_AUDIO, R.drawable.ic_tracks_audio),
    /**
     * Subtitles map to ExoPlayer's text renderer type.
     */
    SUBTITLES(R.string.track_subtitles, C.TRACK_TYPE_TEXT, R.drawable.ic_tracks_text);

    private final int drawableResId;
    private final int rendererType;
    private final int titleResId;

    /**
     * The arguments come in the order title, renderer type, drawable, which differs from the field
     * declaration order.
     */
    TrackType(int titleResId, int rendererType, int drawableResId) {
        this.titleResId = titleResId;
        this.rendererType = rendererType;
        this.drawableResId = drawableResId;
    }

    /**
     * getDrawable
     *
     * @param context Context
     * @return Drawable
     */
    public Drawable getDrawable(Context context) {
        // AppCompatResources also loads vector drawables on older platform versions.
        return AppCompatResources.getDrawable(context, drawableResId);
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public int getRendererType() {
        return rendererType;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public String getTitleString(Context context) {
        return context.getString(titleResId);
    }
}
