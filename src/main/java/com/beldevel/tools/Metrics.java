/*
 * Collects playback and peer-to-peer delivery statistics for a streaming session in one
 * process-wide instance, created lazily by getInstance and dropped by close. Download code reports
 * each received chunk through increaseChunksFromCDN or increaseChunksFromV2V, which feed both the
 * per-period counters and the running average chunk size. reset clears the per-period values,
 * while the totals, peer counts and timers persist. Player state changes arrive through
 * setPlayerStatus, which derives startup time, rebuffer count and duration, and the watching start
 * from the order of those states. Getters expose the values, turning millisecond timers into
 * seconds and ratios into formatted text.
 */
package com.beldevel.tools;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;

public class Metrics {
    /**
     * Shared by every caller until close sets it back to null; the next getInstance then builds a
     * fresh object with all counters at zero.
     */
    private static Metrics instance = null;
    String streamingProtocol = "hls";
    String v2vStatus = V2VStatus.off.status;
    /**
     * Keeps at most two decimals with no trailing zeros; it is used both for the buffer length and
     * for the V2V ratio text.
     */
    public DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");
    private int chunksSent = 0; //Count the number of chunks sent to other peers
    private int chunksSentTotal = 0; //Count the total number of chunks sent to other peers
    private int swarmSize = 0; //Count how much peers are in the swarm
    private int leechersCount = 0; //Count the leechers in the swarm
    private double bufferLength = 0; //Count the buffer length
    private boolean playWhenReady = false; //Flag to pause or play player
    private PlayerStatus playerStatus = null; //Keep the playback status
    private int playbackState = 1; //Flag to distinguish state of the player (1 = idle)
    private int chunksFromCDN = 0; //Count the number of chunks received from CDN
    private int chunksFromCDNTotal = 0; //Count the total number of chunks received from CDN
    private int chunksFromV2V = 0; //Count the number of chunks received from Video-to-Video
    private int chunksFromV2VTotal = 0; //Count the total number of chunks received from Video-to-Video
    private int remotePeers = 0; //Count the number of remote peers
    private int connectedRemotePeers = 0; //Count the number of connected remote peers
    private int chunksInStorage = 0; //Count the chunks in storage
    private double currentBitrate = 0; //Bitrate calculated from fetched bytes
    /**
     * Nonzero only between the first buffering state and the following ready state, when it is
     * turned into startupTime and cleared.
     */
    private long startTime = 0; //Startup timer
    private double startupTime = 0; //Startup duration in milliseconds
    private long rebufferingTime = 0; //Rebuffering time counter
    /**
     * Holds the start timestamp of the current rebuffering period, or 0 when none is open.
     */
    private long rebuffering = 0; //Rebuffering time counter support data
    private int rebuffers = 0; //Number of rebuffering events
    private long watchingTime = 0; //Watching time counter
    private int mcc = 0; //Mobile country code
    private int mnc = 0; //Mobile network code
    private NetworkType networkType = NetworkType.MOBILE_UNKNOWN; //Data network type
    private long avgContentTotal = 0; //Sum of all chunks lengths
    private long avgContentCount = 0; //Number of chunks received
    private boolean connectedToManager = false; //check bootstrap
    private boolean streamAudio = false; //check stream mode to build metric
    private boolean vod = false; // check stream type (live or vod) to build metric
    private int nf = 0;
    /**
     * Computed once when the instance is constructed, so the label is fixed for the instance's
     * lifetime.
     */
    private String androidVersion = calculAndroidVersion();
    private double selectedBitrate = 0;
    private String selectedCodec = "";

    private Metrics() {
    }

    /*
    -------------------------------------------------------------------------------------------------------
    -------------------------------------------------------------------------------------------------------
     *                                      Android methods
    -------------------------------------------------------------------------------------------------------
    -------------------------------------------------------------------------------------------------------
     */

    private String calculAndroidVersion() {
        // Every SDK level falls into one of the branches below, so the result is never left null.
        String androidVersion = null;
        if (Build.VERSION.SDK_INT < 16) {
            androidVersion = "and_old";
        } else if (Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT == 17 || Build.VERSION.SDK_INT == 18) {
            androidVersion = "and_4.x";
        } else if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 20) {
            androidVersion = "and_4.4";
        } else if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            androidVersion = "and_5";
        } else if (Build.VERSION.SDK_INT == 23) {
            androidVersion = "and_6";
        } else if (Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25) {
            androidVersion = "and_7";
        } else if (Build.VERSION.SDK_INT >= 28) {
            androidVersion = "and_9";
        } else if (Build.VERSION.SDK_INT >= 26) {
            androidVersion = "and_8";
        }
        return androidVersion;
    }

    /**
     * Counters are not saved anywhere; they are lost with the instance.
     */
    public static void close() {
        instance = null;
    }

    /**
     * Creates the instance on first use only; later calls return the same object until close is
     * called.
     */
    public static Metrics getInstance() {
        if (instance == null) {
            instance = new Metrics();
        }
        return instance;
    }

    public void computeAvgContentLength(long length) {
        avgContentTotal += length;
        avgContentCount++;
    }

    /*
    ---------------------------------------------------------------------------------------------------------------
    ---------------------------------------------------------------------------------------------------------------
     *                                    Getters sessions metrics
      --------------------------------------------------------------------------------------------------------------
    ---------------------------------------------------------------------------------------------------------------
     */
    public String getAndroidVersion() {
        return androidVersion;
    }

    public long getAvgContentLength() {
        long avg = 0;
        if (avgContentCount != 0 && avgContentTotal != 0) {
            // Long division already truncates before floor runs, e.g. a total of 2501 over 2
            // chunks gives 1250; a zero count or total returns 0 instead of dividing.
            avg = (long) Math.floor(avgContentTotal / avgContentCount);
        }
        return avg;
    }

    public double getBufferLength() {
        return bufferLength;
    }

    public int getChunkCount() {
        // Packs the low byte of each per-period counter into one int, CDN in bits 8 to 15 and V2V
        // in bits 0 to 7; for example 3 from the CDN and 5 from V2V give 0x0305 = 773, and a count
        // of 300 keeps only 300 & 0xFF = 44.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[] {0, 0, (byte) chunksFromCDN, (byte) chunksFromV2V});
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        return byteBuffer.getInt();
    }

    public int getChunksFromCDN() {
        return chunksFromCDN;
    }

    public int getChunksFromCDNTotal() {
        return chunksFromCDNTotal;
    }

    public int getChunksFromV2V() {
        return chunksFromV2V;
    }

    public int getChunksFromV2VTotal() {
        return chunksFromV2VTotal;
    }

    public int getChunksInStorage() {
        return chunksInStorage;
    }

    public int getChunksSent() {
        return chunksSent;
    }

    public int getChunksSentTotal() {
        return chunksSentTotal;
    }

    public int getConnectedRemotePeers() {
        return connectedRemotePeers;
    }

    public double getCurrentBitrate() {
        return currentBitrate;
    }

    public int getLeechersCount() {
        return leechersCount;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public NetworkType getNetworkType() {
        // setNetworkType accepts null, so the getter substitutes the same default the field starts
        // with.
        if(networkType == null){
            return NetworkType.MOBILE_UNKNOWN;
        }
        return networkType;
    }

    public int getNf() {
        return nf;
    }

    public String getPlayerStatus() {
        // Returns an empty string until setPlayerStatus has been called at least once.
        return playerStatus != null ? playerStatus.status : "";
    }

    public long getRebufferingTime() {
        // Stored in milliseconds; integer division yields whole seconds, e.g. 2999 ms gives 2.
        return rebufferingTime / 1000;
    }

    public int getRebuffers() {
        return rebuffers;
    }

    public int getRemotePeers() {
        return remotePeers;
    }

    public double getSelectedBitrate() {
        return selectedBitrate;
    }

    public String getSelectedCodec() {
        return selectedCodec;
    }

    public double getStartupTime() {
        // Stored in milliseconds; the double division keeps fractions, e.g. 1500 ms gives 1.5.
        return startupTime / 1000;
    }

    public String getStreamingProtocol() {
        return streamingProtocol;
    }

    public int getSwarmSize() {
        return swarmSize;
    }

    public String getV2VRatio() {
        float ratio = 0;
        int totalReceived = chunksFromCDN + chunksFromV2V;
        // Uses only the per-period counters, so the ratio restarts after reset; with 1 chunk from
        // the CDN and 2 from V2V, 2/3 is formatted as "0.67", and no chunks gives "0".
        if (totalReceived > 0) ratio = (float) chunksFromV2V / totalReceived;
        return DECIMAL_FORMAT.format(ratio);
    }

    public String getV2vStatus() {
        return v2vStatus;
    }

    public long getWatchingTime() {
        // Seconds elapsed since playback first became ready, or 0 if it never did.
        return watchingTime != 0 ? (System.currentTimeMillis() - watchingTime) / 1000 : 0;
    }

    /*
    *********************************************************************************************************************
    ---------------------------------------------------------------------------------------------------------------
     *                                    MAIN METHODS
    ---------------------------------------------------------------------------------------------------------------
    *********************************************************************************************************************
    */
    public synchronized void increaseChunksFromCDN(long length) {
        // Both the per-period counter and the total are bumped under the instance lock, so
        // concurrent reporters do not lose increments between these two synchronized methods.
        computeAvgContentLength(length);
        chunksFromCDN++;
        chunksFromCDNTotal++;
    }

    public synchronized  void increaseChunksFromV2V(long length) {
        computeAvgContentLength(length);
        chunksFromV2V++;
        chunksFromV2VTotal++;
    }

    public synchronized void increaseChunksSent() {
        chunksSent++;
        chunksSentTotal++;
    }

    public void incrementNF() {
        nf++;
    }

    public boolean isConnectedToManager() {
        return connectedToManager;
    }

    public boolean isStreamAudio() {
        return streamAudio;
    }

    public boolean isVod() {
        return vod;
    }

    /**
     * Leaves the totals, peer counts, bitrate and player timing untouched; only the per-period
     * chunk counters, the average-size inputs and nf start over.
     */
    public synchronized void reset() {
        chunksFromCDN = 0;
        chunksFromV2V = 0;
        chunksSent = 0;
        avgContentCount = 0;
        avgContentTotal = 0;
        nf = 0;
    }

    public void setBufferLength(double bufferLength) {
        try {
            // Rounds by formatting and parsing back, e.g. 12.3456 becomes 12.35; if the formatted
            // text cannot be parsed, such as when the default locale writes a decimal comma, the
            // value is stored as 0.
            this.bufferLength = Double.valueOf(DECIMAL_FORMAT.format(bufferLength));
        } catch (NumberFormatException e) {
            this.bufferLength = 0;
        }
    }

    public void setChunksFromCDNTotal(int chunksFromCDNTotal) {
        this.chunksFromCDNTotal = chunksFromCDNTotal;
    }

    public void setChunksFromV2VTotal(int chunksFromV2VTotal) {
        this.chunksFromV2VTotal = chunksFromV2VTotal;
    }

    public synchronized void setChunksInStorage(int chunksInStorage) {
        this.chunksInStorage = chunksInStorage;
    }

    public void setChunksSentTotal(int chunksSentTotal) {
        this.chunksSentTotal = chunksSentTotal;
    }

    public synchronized void setConnectedRemotePeers(int connectedRemotePeers) {
        this.connectedRemotePeers = connectedRemotePeers;
    }

    public void setConnectedToManager(boolean connectedToManager) {
        this.connectedToManager = connectedToManager;
    }

    public synchronized void setCurrentBitrate(int byteCount, long last) {
        // Elapsed time is truncated to whole seconds, so a call less than one second after last
        // leaves the previous bitrate unchanged rather than dividing by zero.
        long elapsed = (System.currentTimeMillis() - last) / 1000;
        if (elapsed != 0) {
            // Converts to whole kilobytes, then kilobytes per second times 8 gives kilobits per
            // second; 262144 bytes over 2 seconds is 256 / 2 * 8 = 1024.
            int kbyteCount = byteCount / 1024;
            double bitrate = ((double) kbyteCount / elapsed) * 8;
            this.currentBitrate = Math.floor(bitrate);
        }
    }

    public void setLeechersCount(int leechersCount) {
        this.leechersCount = leechersCount;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public void setNetworkType(NetworkType networkSubType) {
        this.networkType = networkSubType;
    }

    public synchronized void setPlayerStatus(boolean playWhenReady, int playbackState) {
        // The first report only records the player's state and marks it idle; no timers start,
        // because there is no previous state to compare with.
        if (playerStatus == null) {
            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;
            playerStatus = PlayerStatus.IDLE;
            return;
        }
        // Repeated identical reports are ignored so that timers are not restarted.
        if (this.playWhenReady == playWhenReady && this.playbackState == playbackState) return;
        // A change in playWhenReady wins over a simultaneous change in playbackState: the status
        // becomes PLAYING or PAUSED and the state-specific timing below is skipped, though the new
        // playbackState is still recorded at the end.
        if (this.playWhenReady != playWhenReady) {
            playerStatus = playWhenReady ? PlayerStatus.PLAYING : PlayerStatus.PAUSED;
        } else {
            // States other than 1, 2 and 3 leave playerStatus unchanged but are still stored as
            // the last state.
            switch (playbackState) {
                case 3: // ready
                    playerStatus = PlayerStatus.PLAY_BUFFERING;
                    if (watchingTime == 0) watchingTime = System.currentTimeMillis();
                    // Closes the startup timer opened by the first buffering, e.g. buffering at
                    // 1000 ms and ready at 2500 ms gives 1500 ms.
                    if (startTime != 0) {
                        startupTime = System.currentTimeMillis() - startTime;
                        startTime = 0;
                    }
                    // Each completed rebuffering period adds its duration and counts as one
                    // rebuffer; buffering and ready at 5000 ms and 5800 ms add 800 ms.
                    if (rebuffering !=0) {
                        rebufferingTime = rebufferingTime + (System.currentTimeMillis() - rebuffering);
                        rebuffering = 0;
                        rebuffers++;
                    }
                    break;
                case 2: // buffering
                    playerStatus = PlayerStatus.BUFFERING;
                    // A zero startupTime means startup has not been measured yet, so this
                    // buffering counts toward startup; any later buffering counts as rebuffering.
                    if (startupTime == 0) {
                        startTime = System.currentTimeMillis();
                    } else {
                        rebuffering = System.currentTimeMillis();
                    }
                    break;
                case 1: // idle
                    playerStatus = PlayerStatus.IDLE;
                    break;
            }
        }
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
    }

    public synchronized void setRemotePeers(int remotePeers) {
        this.remotePeers = remotePeers;
    }

    public synchronized void setSelectedBitrate(double selectedBitrate) {
        this.selectedBitrate = selectedBitrate;
    }

    public synchronized void setSelectedCodec(String selectedCodec) {
        this.selectedCodec = selectedCodec;
    }

    public void setStreamAudio(boolean streamAudio) {
        this.streamAudio = streamAudio;
    }

    public synchronized void setSwarmSize(int swarmSize) {
        this.swarmSize = swarmSize;
    }

    public synchronized void setV2vStatus(String status) {
        this.v2vStatus = status;
    }

    public void setVod(boolean vod) {
        this.vod = vod;
    }

    /**
     * Each status string is identical to its constant's name and is what getPlayerStatus returns.
     */
    public enum PlayerStatus {

        PLAYING("PLAYING"),
        IDLE("IDLE"),
        PLAY_BUFFERING("PLAY_BUFFERING"),
        BUFFERING("BUFFERING"),
        PAUSED("PAUSED");

        public String status;

        PlayerStatus(String status) {
            this.status = status;
        }
    }

    public enum V2VStatus {

        /**
         * The annotations make Gson read and write these constants as "on" and "off"; the
         * v2vStatus field starts with the "off" string.
         */
        @SerializedName("on") on("on"),
        @SerializedName("off") off("off");

        public String status;

        V2VStatus(String status) {
            this.status = status;
        }

    }
}
