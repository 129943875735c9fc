/*
 * Describes one selectable track, given by its renderer, group and track indices and the
 * renderer's TrackGroupArray, or a default entry, together with a display title. It is built
 * through Builder and can travel through a Parcel. Equality and hashing use only the three
 * indices, so title, trackGroups and isDefault are ignored. A default entry keeps the zero group
 * and track indices, so it equals the real track at group 0, track 0 of the same renderer.
 */
package com.beldevel.player.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Objects;

public class TrackDetails implements Parcelable {

    /**
     * Fields that are never set keep their zero defaults. Default entries therefore carry group and
     * track indices 0 and null track groups.
     */
    public static class Builder {

        private String title;
        private int groupIndex;
        private int rendererIndex;
        private int trackIndex;
        private TrackGroupArray trackGroups;
        private boolean isDefault;

        private Builder(String name) {
            this.title = name;
        }

        public static Builder trackDetails(String name) {
            return new Builder(name);
        }

        public TrackDetails build() {
            return new TrackDetails(this);
        }

        public Builder isDefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public Builder withGroupIndex(int groupIndex) {
            this.groupIndex = groupIndex;
            return this;
        }

        public Builder withRendererIndex(int rendererIndex) {
            this.rendererIndex = rendererIndex;
            return this;
        }

        public Builder withTrackGroups(TrackGroupArray trackGroups) {
            this.trackGroups = trackGroups;
            return this;
        }

        public Builder withTrackIndex(int trackIndex) {
            this.trackIndex = trackIndex;
            return this;
        }
    }

    /**
     * Required by Parcelable; it rebuilds entries through the Parcel constructor.
     */
    public static final Creator<TrackDetails> CREATOR = new Creator<TrackDetails>() {
        @Override
        public TrackDetails createFromParcel(Parcel in) {
            return new TrackDetails(in);
        }

        @Override
        public TrackDetails[] newArray(int size) {
            return new TrackDetails[size];
        }
    };

    public final int groupIndex;
    public final boolean isDefault;
    public final int rendererIndex;
    public final String title;
    public final int trackIndex;
    public final TrackGroupArray trackGroups;

    private TrackDetails(TrackDetails.Builder builder) {
        title = builder.title;
        rendererIndex = builder.rendererIndex;
        groupIndex = builder.groupIndex;
        trackIndex = builder.trackIndex;
        trackGroups = builder.trackGroups;
        isDefault = builder.isDefault;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    protected TrackDetails(Parcel in) {
        title = in.readString();
        rendererIndex = in.readInt();
        groupIndex = in.readInt();
        trackIndex = in.readInt();
        // A null array written by writeParcelable reads back as null, as default entries carry.
        trackGroups = in.readParcelable(TrackGroupArray.class.getClassLoader());
        // The flag is stored inverted: 0 means default and 1 means a real track, matching
        // writeToParcel.
        isDefault = in.readInt() == 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof TrackDetails)) return false;
        TrackDetails that = (TrackDetails) obj;
        // For example, entries (renderer 1, group 0, track 2) with different titles are equal.
        return this.rendererIndex == that.rendererIndex &&
                this.groupIndex == that.groupIndex &&
                this.trackIndex == that.trackIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same three indices as equals, so equal entries share a hash.
        return Objects.hash(rendererIndex, groupIndex, trackIndex);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(rendererIndex);
        dest.writeInt(groupIndex);
        dest.writeInt(trackIndex);
        dest.writeParcelable(trackGroups, 0);
        dest.writeInt(isDefault ? 0 : 1);
    }
}
