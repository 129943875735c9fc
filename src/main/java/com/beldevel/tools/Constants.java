package com.beldevel.tools;

public class Constants {

    // Url to connect to the manager
    public static final String URL_MANAGER = "wss://manager4.signal.example/broadcast/test/";

    // Protocol used by android app
    public static final String PROTOCOL = "beldevel.fr_2.0";

    // Peerconnection datachannel name
    public static final String DATA_CHANNEL_NAME = "V2VEasyBroadcast";

    // How many time we need to wait until we begin a scoring for a peer
    public static final long METRICS_DELAY = 30000;

    // How many time we need to wait until we remove a non-answering peers
    public static final long PEER_PING_DELAY = 30000;

    // Delay between ping from a peer to another
    public static final long CONNECTIVITY_CHECK_DELAY = 500;

    // Number of connection for our download manager
    public static final long MAX_LEECHERS = 10;

    // Peer id prefixes for match-making
    public static final String PEER_ID_PREFFIX = "android";

    public static final int CHECK_CONNECTION_SWARM = 30000;

    public static final long EXOPLAYER_BUFFER_SIZE = 8000000;
    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes.
     */
    public static final long STORAGE_MAX_SIZE =  30 * 1024 * 1024;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, which fits in int arithmetic before widening to long.
     */
    public static final long DEFAULT_MAX_CACHE_FILE_SIZE = 200 * 1024 * 1024;

    /**
     * DownloadManager refuses to store any chunk larger than this many bytes.
     */
    public static final long CHUNK_MAX_SIZE = 10240000;

    // Peer connection http config
    public static final int HTTP_READ_TIMEOUT = 10000;
    public static final int HTTP_CONNECT_TIMEOUT = 10000;

    public static final long FETCH_TIMEOUT = 14000;

    public static final String CANDIDATE = "candidate";

    public static final int MAX_SLICE_SIZE = 15000;

    public static final String HLS_FORMAT = "hls";

    public static final long FIRST_INTERESTED_TIMEOUT_3G = 4000;
    public static final long FIRST_INTERESTED_TIMEOUT_WIFI = 5000;
    public static final long FIRST_INTERESTED_TIMEOUT_EDGE = 2000;
    public static final long FETCH_TIMEOUT_CASE_EDGE = 10000;

    public static final long CHUNK_FROM_CDN_TIMEOUT_3G = 4500;
    public static final long CHUNK_FROM_CDN_TIMEOUT_WIFI = 5000;
    public static final long CHUNK_FROM_CDN_TIMEOUT_EDGE = 4000;

    public static final String AUTOTAG = "AutoTest";
    public static final int ONHAVE = 2;
    public static final long NEXT_SLICE_DELAY_FOR_ANDROID = 50;
    public static final long NEXT_SLICE_DELAY_FOR_WEB = 200;

    /// signaling fields
    public static final int PONG = 1;
    public static final int ONDOWNLOADING = 2;

    // Wifi type ( WIFI, 2G, 3G, 4G, ... )
    public static final String MOBILE = "MOBILE";

    // Score that is attributed to peer who has been connected from more than 30 seconds
    public static final int SCORE_START = 1000;

    public static final int SATISFY = 10;
}
