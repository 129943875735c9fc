/*
 * Describes one playlist variant by its URL, codec and bitrate string, and is built through the
 * nested Builder. Each new Stream takes the next value of a static counter as its track number.
 * Equality and hashing use only the codec, so two variants with the same codec but different
 * bitrates count as equal.
 */
package com.beldevel.peerclient;

import android.text.TextUtils;

/**
 * Stream has information about quality of stream.
 */
public class Stream {

    public static final String DEFAULT_CODEC = "DEFAULT_CODEC";

    String bitrate;
    public String url;
    String codec;
    final long trackNumber;

    private static long numberOfStream = 0;

    public Stream(Builder builder) {
        this.bitrate = builder.bitrate;
        this.url = builder.url;
        // A null or empty codec becomes DEFAULT_CODEC, so codec is never null and hashCode is safe
        // to call.
        this.codec = TextUtils.isEmpty(builder.codec) ? DEFAULT_CODEC : builder.codec;
        // The counter is shared by every Stream. After a reset, three builds get track numbers 1,
        // 2 and 3.
        numberOfStream += 1;
        trackNumber = numberOfStream;
    }

    /**
     * The next Stream built gets track number 1.
     */
    public static void resetNumberOfStream() {
        numberOfStream = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Stream.class != o.getClass()) return false;
        Stream stream = (Stream) o;
        return TextUtils.equals(codec, stream.codec);
    }

    @Override
    public int hashCode() {
        return codec.hashCode();
    }

    public boolean isValid() {
        // The constructor never leaves codec empty, so in practice this checks only the URL and
        // the bitrate.
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(codec) && !TextUtils.isEmpty(bitrate);
    }

    @Override
    public String toString() {
        return "Stream {" +
                "url='" + url + '\'' +
                ", codec='" + codec + '\'' +
                ", bitrate='" + bitrate + '\'' +
                '}';
    }

    public static class Builder {
        private String bitrate;
        private String url;
        private String codec;

        public static Builder streamBuilder() {
            return new Builder();
        }

        public Stream build() {
            return new Stream(this);
        }

        public Builder withBitrate(String b) {
            this.bitrate = b;
            return this;
        }

        public Builder withCodec(String c) {
            this.codec = c;
            return this;
        }

        public Builder withURL(String url) {
            this.url = url;
            return this;
        }

    }
}
