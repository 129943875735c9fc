/*
 * Runs a throwaway PeerConnection only to collect ICE candidates and an offer SDP, then hands the
 * candidates to the Manager. The constructor configures the factory and connection, opens a data
 * channel and requests an offer. SdpObserver rewrites the offer through RTCHelper.preferISAC and
 * sets it as the local description, which starts gathering. IceObserver keeps each non-loopback
 * candidate and starts a 3-second timeout. Gathering ends once, by the COMPLETE state, the timeout
 * or a failed offer, each guarded by gatheringCompleted; close() then releases the timer, data
 * channel, connection and factory.
 */
package com.beldevel.manager;

import android.util.Log;

import com.beldevel.peerclient.PeerClientConfig;
import com.beldevel.rtcConnection.RTCHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

// Manage the Ice Candidates and the SDP needed to connect with WebRTC.
public class GatheringIces {

    private static final String TAG = "GatheringIces";

    /**
     * Holds the start time in milliseconds while gathering, then is overwritten with the elapsed
     * time on COMPLETE; e.g. start 1000 and end 3500 give 2500, logged as 2.5.
     */
    private Long tsLong;
    private PeerConnection.Observer observer;
    /**
     * Filled from the WebRTC callback thread in arrival order; this same list is passed to the
     * manager when gathering finishes.
     */
    private ArrayList<IceCandidate> iceCandidates;
    private Manager manager;
    private PeerConnection peerConnection;
    private PeerConnectionFactory factory;
    private DataChannel dataChannel;

    // Set in one step, as the timeout thread and the signaling thread both finish gathering.
    private final AtomicBoolean gatheringCompleted;
    /**
     * Both stay null until the first candidate is kept, and are reset to null by the task itself
     * after it runs or by releaseTimeoutTimer.
     */
    private Timer iceGatheringTimeoutTimer;
    private TimerTask iceGatheringTimeoutTask;

    /**
     * Used for both the createOffer and setLocalDescription callbacks.
     */
    private SdpObserver sdpObserver;

    private class IceObserver implements PeerConnection.Observer {

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            Log.d(TAG, "onAdStream");
        }

        @Override
        public void onAddTrack(final RtpReceiver rtpReceiver, final MediaStream[] mediaStreams) {
            Log.d(TAG, "onAddTrack() called with: rtpReceiver = [" + rtpReceiver + "], mediaStreams = [" + mediaStreams + "]");
        }

        @Override
        public void onDataChannel(final DataChannel dataChannel) {
            Log.d(TAG, "onDataChannel");
        }

        @Override
        public void onIceCandidate(IceCandidate ice) {
            Log.d(TAG, "onIceCandidate " + ice.toString());
            String ipAddr = ice.toString().split(" ")[4];

            // Only the literal loopback addresses are dropped; every other candidate is kept.
            if(!isLocalAddress(ipAddr)) {
                iceCandidates.add(ice);
            }
            // Candidates only arrive after setLocalDescription in onCreateSuccess, so the local
            // description is already set here.
            Log.d(TAG, "local description:" + peerConnection.getLocalDescription().description);

            // IceGathering timeout
            if(iceGatheringTimeoutTask == null) {
                // The task runs on the Timer's own thread, racing the COMPLETE callback;
                // compareAndSet lets whichever comes first finish gathering and makes the other do
                // nothing.
                iceGatheringTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "iceGathering Timeout");
                        if (gatheringCompleted.compareAndSet(false, true)) {
                            Log.d(TAG, "ice gathering finished : timeout");
                            try {
                                iceGatherFinished();
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                        iceGatheringTimeoutTimer = null;
                        iceGatheringTimeoutTask = null;
                    }
                };
            }
            // The timer starts only once a kept candidate exists, so a run that yields only
            // loopback candidates waits for COMPLETE or never ends.
            if(iceGatheringTimeoutTimer == null && !iceCandidates.isEmpty()) {
                iceGatheringTimeoutTimer = new Timer();
                // Gathering is declared finished 3000 ms after the first kept candidate, even if
                // COMPLETE has not been reported yet.
                iceGatheringTimeoutTimer.schedule(iceGatheringTimeoutTask, 3000);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Log.d(TAG, "onIceCandidatesRemoved() called with: iceCandidates = [" + iceCandidates + "]");
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d(TAG, "onIceConnectionChange " + iceConnectionState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.d(TAG, "onIceConnectionReceivingChange");
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "onIceGatheringChange " + iceGatheringState);
            // States are matched by name; a new GATHERING round clears the flag so that round can
            // finish again.
            if(iceGatheringState.toString().equals("GATHERING")) {
                tsLong =  System.currentTimeMillis();
                gatheringCompleted.set(false);
            }
            if(iceGatheringState.toString().equals("COMPLETE")) {
                tsLong = System.currentTimeMillis() - tsLong;
                Log.d(TAG, "ice gathering time: " + tsLong/1000f);
                if (gatheringCompleted.compareAndSet(false, true)) {
                    Log.d(TAG, "ice gathering finished : state change");
                    iceGatherFinished();
                    // Cancels the pending timeout; if it fires anyway, compareAndSet already
                    // blocks a second finish.
                    releaseTimeoutTimer();
                }
            }
        }

        @Override
        public void onRemoveStream(final MediaStream mediaStream) {
            Log.d(TAG, "onRemoveStream");
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded");
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "onSignalingChange " + signalingState);
        }
    }

    private class SdpObserver implements org.webrtc.SdpObserver {

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, "onCreateFailure " + error);
            // No offer means no candidates and no timeout, so gathering ends here, empty.
            if (gatheringCompleted.compareAndSet(false, true)) {
                iceGatherFinished();
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // Set description
            SessionDescription modifiedSdp = new SessionDescription(sessionDescription.type, RTCHelper.preferISAC(sessionDescription.description));

            // Setting the rewritten offer as local description is what starts ICE gathering and
            // the onIceCandidate calls.
            peerConnection.setLocalDescription(this, modifiedSdp);
        }

        @Override
        public void onSetFailure(String error) {
            Log.d(TAG, "onSetFailure");
        }

        @Override
        public void onSetSuccess() {
            Log.d(TAG, "onSetSuccess");
        }
    }

    GatheringIces(PeerClientConfig clientConfig, Manager client) {
        Log.d(TAG, "GatheringIces");

        this.manager = client;
        this.gatheringCompleted = new AtomicBoolean(false);

        //Init list of ice servers
        ArrayList<PeerConnection.IceServer> iceServerList = new ArrayList<>();

        // One ICE server is built per configured TURN URL.
        for (String turn : clientConfig.getTurnsServers()) {
            iceServerList.add(PeerConnection.IceServer.builder(turn).createIceServer());
        }

        this.iceCandidates = new ArrayList<>();

        this.observer = new IceObserver();

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // Loopback adapters are ignored and network monitoring is turned off for this short-lived
        // factory.
        options.networkIgnoreMask = PeerConnectionFactory.Options.ADAPTER_TYPE_LOOPBACK;
        options.disableNetworkMonitor = true;
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();

        builder.setOptions(options);

        // Kept, so that close() disposes it with the connection it made.
        this.factory = builder.createPeerConnectionFactory();

        PeerConnection.RTCConfiguration rtcC = new PeerConnection.RTCConfiguration(iceServerList);

        // With TCP candidates disabled, only UDP candidates are gathered.
        rtcC.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        this.peerConnection = factory.createPeerConnection(rtcC, this.observer);
        DataChannel.Init init = new DataChannel.Init();
        // Without a track or data channel the offer would have no media section and nothing to
        // gather candidates for.
        this.dataChannel = this.peerConnection.createDataChannel("V2VEasyBroadcast", init);

        this.sdpObserver = new SdpObserver();

        // init ICE gathering
        this.peerConnection.createOffer(this.sdpObserver, clientConfig.getMediaConstraints());
    }

    /**
     * May run on the Timer thread or the WebRTC callback thread; the gatheringCompleted flag keeps
     * it to one call per round.
     */
    private void iceGatherFinished() {
        DefaultWebRTCValue newConnexion = new DefaultWebRTCValue();

        // The list is handed over before the notification, so the manager can read it in
        // onIceGatheringFinished.
        this.manager.setIceCandidates(this.iceCandidates);

        for(IceCandidate ice : this.iceCandidates) {
            newConnexion.addIce(ice);
        }

        // After a failed offer there is no local description, so the SDP may be null here.
        newConnexion.setSdp(peerConnection.getLocalDescription());

        this.manager.onIceGatheringFinished();
    }

    private static boolean isLocalAddress(String addr){
        return addr.equals("::1") || addr.equals("127.0.0.1");
    }

    /**
     * Shared by the COMPLETE path and close(); cancel stops a scheduled task that has not yet run.
     */
    private void releaseTimeoutTimer() {
        if(iceGatheringTimeoutTimer != null) {
            iceGatheringTimeoutTimer.cancel();
        }

        iceGatheringTimeoutTimer = null;
        iceGatheringTimeoutTask = null;
    }

    public void close() {
        Log.d(TAG, "close");
        // Synchronized so concurrent close calls do not dispose the same objects twice; each field
        // is nulled right after release.
        synchronized (this) {

            // The data channel is released before the connection that owns it.
            if(this.dataChannel != null) {
                Log.d(TAG, "Close Datachannel");
                this.dataChannel.unregisterObserver();
                this.dataChannel.dispose();
                this.dataChannel = null;
            }

            if(this.observer != null) {
                Log.d(TAG, "Close Observer");
                // The timeout is cancelled here so it cannot report finished gathering after
                // close.
                releaseTimeoutTimer();
                this.observer = null;
            }

            if(this.sdpObserver != null) {
                Log.d(TAG, "Close sdpObserver");
                this.sdpObserver = null;
            }

            if(this.peerConnection != null) {
                Log.d(TAG, "Close peerConnection");
                // The connection is disposed before the factory that created it.
                this.peerConnection.dispose();
                this.peerConnection = null;
            }

            if(this.factory != null) {
                this.factory.dispose();
                this.factory = null;
            }
        }
    }
}
