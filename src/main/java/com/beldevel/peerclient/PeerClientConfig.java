/*
 * Holds the client's playback choices (codec, bitrate, playlist URL) and values copied from the
 * server config, and picks the current Stream from the playlist variants. Selection runs again on
 * every getBitrate or getCodec call, and when the streams or codec change. A single variant is
 * always taken. Otherwise the variants with the requested codec are compared, and the one whose
 * bitrate is closest to the requested bitrate wins, or the first match if no bitrate is set.
 * Bitrate changes and codec changes after the first are reported to the Metrics singleton.
 */
package com.beldevel.peerclient;

import android.content.Context;
import android.util.Log;

import com.beldevel.tools.Metrics;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaConstraints;

/**
 * PeerClients config.
 */
public class PeerClientConfig {

    private static final String TAG = "PeerClientConfig";

    private final Context context;
    private String codec;
    private long bitrate;
    private String url;
    private ArrayList<String> turnsServers;
    private String managerUrl;
    private ArrayList<Stream> streams;
    private Stream currentStream;

    /**
     * Def constructor
     *
     * @param context Android context
     */
    private PeerClientConfig(Context context) {
        Log.d(TAG, "PeerClientConfig");
        this.context = context;
        // -1 means no bitrate was requested.
        bitrate = -1;
        turnsServers = new ArrayList<>();
        managerUrl = "";
    }

    /**
     * Select corresponding stream from Manifest file
     *
     * @param codec corresponding to @codec stream will be selected
     * @return Stream
     */
    private Stream correspondingStream(final String codec) {
        // Look for the closest bandwidth stream corresponding to @codec
        if (streams == null || codec == null) {
            // With no streams or no codec, the previous selection is kept, which is null at first.
            return currentStream;
        }

        // With only one variant it is chosen regardless of codec.
        if (streams.size() == 1) {
            currentStream = streams.get(0);
            return currentStream;
        }

        List<Stream> filteredStreams = new ArrayList<>();
        for (Stream stream : streams) {
            if (codec.equals(stream.codec)) {
                filteredStreams.add(stream);
            }
        }

        Stream stream=null;
        long closestDifference = Long.MAX_VALUE;

        for (Stream it: filteredStreams) {
            if (stream == null) {
                stream = it;
            }
            if (bitrate == -1) {
                continue;
            }
            // Example with a requested bitrate of 1500000 and matching variants "800000",
            // "2000000" and "1400000": the differences are 700000, 500000 and 100000, so the third
            // wins. Because the comparison is strict, a tie keeps the earlier stream. If nothing
            // matches the codec, the result is null. A non-numeric bitrate string throws
            // NumberFormatException.
            long difference = Math.abs(bitrate - Long.parseLong(it.bitrate));
            if (difference < closestDifference) {
                stream = it;
                closestDifference = difference;
            }
        }
        return stream;
    }

    /**
     * Create PeerClientConfig
     *
     * @param context      android context
     * @param clientConfig PeerClientConfig
     * @return PeerClientConfig
     */
    public static PeerClientConfig from(Context context, PeerClientConfig clientConfig) {
        // Only codec and bitrate are copied. URL, streams and servers start fresh.
        PeerClientConfig config = new PeerClientConfig(context);
        if (clientConfig != null) {
            config.codec = clientConfig.codec;
            config.bitrate = clientConfig.bitrate;
        }
        return config;
    }

    /**
     * Returns the selected stream's bitrate, and falls back to the requested bitrate when no
     * stream matches.
     */
    public Long getBitrate() {
        // Each call reruns selection and overwrites currentStream. A stream's bitrate string is
        // parsed, so it must be numeric.
        currentStream = correspondingStream(codec);
        if (currentStream != null) {
            return Long.parseLong(currentStream.bitrate);
        }
        Log.d(TAG, "== getBitrate ERROR ==");
        return bitrate;
    }

    public String getCodec() {
        currentStream = correspondingStream(codec);
        if (currentStream != null) {
            return currentStream.codec;
        }
        Log.d(TAG, "== getCodec ERROR ==");
        return codec;
    }

    public Context getContext() {
        return context;
    }

    public Stream getCurrentStream() {
        return currentStream;
    }

    public String getManagerUrl() {
        return managerUrl;
    }

    /**
     * Asks to receive neither audio nor video, with DTLS-SRTP key agreement as an optional
     * setting.
     */
    public MediaConstraints getMediaConstraints() {
        final MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return mediaConstraints;
    }

    public ArrayList<String> getTurnsServers() {
        return turnsServers;
    }

    public String getUrl() {
        return url;
    }

    void setManagerUrl(String managerUrl) {
        this.managerUrl = managerUrl;
    }

    void setStreams(ArrayList<Stream> streams) {
        this.streams = streams;
        if (streams != null) {
            Log.d(TAG, "numbers of streams " + streams.size());
            currentStream = correspondingStream(codec);
        }
    }

    /**
     * Set proposed bit rate
     *
     * @param bitrate proposed bit rate
     */
    public void setBitrate(long bitrate) {
        // An unchanged value returns early and is not reported to metrics.
        if (this.bitrate == bitrate) {
            return;
        }

        Log.d(TAG, "Bitrate has changed: " + bitrate);
        // Reported in millions. For example, 2500000 is recorded as 2.5.
        Metrics.getInstance().setSelectedBitrate(bitrate / 1000000.00);
        this.bitrate = bitrate;
    }

    /**
     * Set proposed codec
     *
     * @param codec proposed codec
     */
    public void setCodec(String codec) {
        // The first codec is stored without a metrics report. Only later changes to a different
        // value are reported.
        if (this.codec == null) {
            this.codec = codec;
            currentStream = correspondingStream(codec);
            Log.d(TAG, "setCodec: "+"CurrentStream: "+currentStream);
            return;
        }

        if (!this.codec.equals(codec)) {
            Log.d(TAG, "Codec has changed: " + codec);
            Metrics.getInstance().setSelectedCodec(codec);
            this.codec = codec;
            currentStream = correspondingStream(codec);
        }
    }

    void setTurnsServers(ArrayList<String> turnsServers) {
        this.turnsServers = turnsServers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
