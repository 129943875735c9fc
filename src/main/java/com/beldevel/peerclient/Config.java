/*
 * Holds the peer settings that Gson reads from the server's JSON, with each public field bound to
 * the JSON key in its annotation.
 */
package com.beldevel.peerclient;

import com.beldevel.token.TokenStatus;
import com.beldevel.tools.Metrics;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Peer configuration settings.
 */
public class Config {

    @SerializedName("backoffice_server_url")
    public String backendUrl;

    @SerializedName("token_server_url")
    public String tokenUrl;

    @SerializedName("metrics_url")
    public String metricsUrl;

    @SerializedName("turn_servers")
    public ArrayList<String> turnServers;

    @SerializedName("manager_server_url")
    public String managerUrl;

    @SerializedName("data_channel_name")
    public String dataChannelName;

    @SerializedName("token")
    public TokenStatus tokenStatus;

    /**
     * The token duration is kept as the raw JSON string and is not parsed here.
     */
    @SerializedName("token_duration")
    public String tokenDurationInSeconds;

    @SerializedName("v2v")
    public Metrics.V2VStatus v2v;

    @SerializedName("peer_id_preffix")
    public String prefix;

    @SerializedName("hls_format")
    public String hlsFormat;

    @SerializedName("origin")
    public String origin;

    /**
     * A missing "v2v" key leaves the field null, and that counts as on. Only an explicit value
     * other than on turns V2V off.
     */
    boolean isV2Von() {
        return v2v == null || v2v.equals(Metrics.V2VStatus.on);
    }
}
