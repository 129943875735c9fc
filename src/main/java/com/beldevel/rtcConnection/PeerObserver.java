/*
 * Watches one WebRTC peer connection for an RTCMember, logs its state changes, and hands the local
 * offer data to the peer manager once ICE gathering ends. Each candidate is collected, and the
 * first one starts a five-second timer. Whichever comes first, the COMPLETE gathering state or
 * that timer, turns the candidates into JSON and calls swipeRight or itsAMatch, as chosen by the
 * constructor flag. An atomic flag shared by the callback thread and the timer thread lets only
 * one of the two paths send. Closed, disconnected or failed states mark the member as lost, and a
 * received data channel becomes the member's main one.
 */
package com.beldevel.rtcConnection;

import android.util.Log;

import com.beldevel.peerclient.PeerClient;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

class PeerObserver implements PeerConnection.Observer {
    private static final String TAG = "PeerObserver";
    /**
     * Counts only the signaling changes seen while the member is open; it is used just in logs.
     */
    private int signalingChangeCount;
    private final PeerClient mPeerClient;
    private final RTCMember rtcMember;
    // Shared by the signaling thread and the timeout's timer thread.
    private CopyOnWriteArrayList<IceCandidate> iceCandidates;
    /**
     * False while a gathering round is open; the first of the COMPLETE callback or the timeout
     * task to flip it to true sends the candidates.
     */
    private final AtomicBoolean gatheringCompleted = new AtomicBoolean();
    /**
     * Null while no timeout is pending; releaseTimeoutTimer resets it and the task so the next
     * candidate can arm a new one.
     */
    private Timer iceGatheringTimeoutTimer;
    private TimerTask iceGatheringTimeoutTask;
    /**
     * Holds the start time in ms during gathering, then the elapsed time once COMPLETE arrives;
     * e.g. a start at 1000 and completion at 3500 gives 2500, logged as 2.5 s.
     */
    private Long tsLong;
    private managerMesage protoMessageType;

    private enum managerMesage{
        SWIPE("swipeRight"),
        ITSAMATCH("itsAMatch");
        private String name = "";
        managerMesage(String name){
            this.name = name;
        }
    }

    public PeerObserver(final RTCMember rtcMember, PeerClient peerClient, boolean swipe) {
        this.rtcMember = rtcMember;
        this.mPeerClient = peerClient;
        // A true swipe sends the gathered data through swipeRight, false through itsAMatch.
        protoMessageType = swipe ? managerMesage.SWIPE : managerMesage.ITSAMATCH;
        iceCandidates = new CopyOnWriteArrayList<>();
        this.signalingChangeCount = 0;
    }

    /**
     * Builds one JSON string per candidate with sdpMLineIndex, sdpMid and candidate keys; a
     * candidate whose put throws is logged and left out, so the list can be shorter than
     * iceCandidates.
     */
    private void iceGatherFinished() {
        ArrayList<String> iceL = new ArrayList<>();
        for (IceCandidate ic : iceCandidates
        ) {
            JSONObject iceCT = new JSONObject();
            try {
                iceCT.put("sdpMLineIndex", ic.sdpMLineIndex);
                iceCT.put("sdpMid", ic.sdpMid);
                iceCT.put("candidate", ic.sdp);
                iceL.add(iceCT.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switch (this.protoMessageType){
            case SWIPE:
                Log.d(TAG, "Swipe Right: " + this.rtcMember.getPeerId());
                // The local description is read at send time, so it is whatever the connection
                // holds when gathering ends.
                mPeerClient.getManager().swipeRight(this.rtcMember.getPeerId(), this.rtcMember.getPeerConnection().getLocalDescription(), iceL);
                break;
            case ITSAMATCH:
                Log.d(TAG, "It's a match! " + this.rtcMember.getPeerId());
                mPeerClient.getManager().itsAMatch(this.rtcMember.getPeerId(), this.rtcMember.getPeerConnection().getLocalDescription(), iceL);
                break;
            default:
                Log.d(TAG,"Erreur onIceGatheringChange");
        }
    }

    private boolean isInvalidCandidate(IceCandidate iceCandidate) {
        return (iceCandidate.sdp.equals("") || iceCandidate.sdpMid.equals(""));
    }

    /* METHODS WebRTC.PeerConnection.Observer */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        // Callbacks that arrive after the member is closed are ignored; the other handlers that
        // check isClosed do the same.
        if (rtcMember.isClosed()) {
            Log.d(TAG, "onSignalingChange peer closed yet id :" + rtcMember.getPeerId());
            return;
        }
        Log.d(TAG, "====Signaling state change====");
        Log.d(TAG, "onSignalingChange id : " + rtcMember.getPeerId() + " State: " + signalingState.name());
        // Pre-increment, so the first logged call is number 1.
        Log.d(TAG, "onSignalingChange number of call: " + ++this.signalingChangeCount);

        // A CLOSED signaling state marks the member lost; STABLE is only logged.
        if (signalingState.equals(PeerConnection.SignalingState.CLOSED)) {
            Log.d(TAG, "====== " + rtcMember.getPeerId() + " IS CLOSED ======");
            this.rtcMember.setLost(true);
        } else if (signalingState.equals(PeerConnection.SignalingState.STABLE)) {
            Log.d(TAG, "====== " + rtcMember.getPeerId() + " IS STABLE ======");
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

        if (rtcMember.isClosed()) {
            Log.d(TAG, "onIceConnectionChange peer closed yet id :" + rtcMember.getPeerId());
            return;
        }

        Log.d(TAG, "====Ice Connection state change====");
        Log.d(TAG, "onIceConnectionChange id : " + rtcMember.getPeerId() + " State: " + iceConnectionState.name());

        if (iceConnectionState.equals(PeerConnection.IceConnectionState.CONNECTED)) {
            Log.i("AutoTest", "Connected "+ rtcMember.getPeerId());
        }
        // Disconnected and failed both mark the member lost, while connected is only logged under
        // the AutoTest tag.
        if (iceConnectionState.equals(PeerConnection.IceConnectionState.DISCONNECTED)) {
            Log.i("AutoTest", "Disconnected "+ rtcMember.getPeerId());
            this.rtcMember.setLost(true);
        }
        if (iceConnectionState.equals(PeerConnection.IceConnectionState.FAILED)) {
            Log.e(TAG, "Connection FAILED to id : " + this.rtcMember.getPeerId() + " State: " + iceConnectionState.name());
            Log.i("AutoTest", "Failed "+ rtcMember.getPeerId());
            this.rtcMember.setLost(true);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiveFlag) {
        Log.d(TAG, "onIceConnectionReceivingChange boolean "+ receiveFlag + " id: " + rtcMember.getPeerId());
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        if (rtcMember.isClosed()) {
            Log.d(TAG, "onIceGatheringChange peer closed yet id :" + rtcMember.getPeerId());
            return;
        }

        Log.d(TAG, "====Ice Gathering state change====");
        Log.d(TAG, "onIceGatheringChange id : " + rtcMember.getPeerId() + " State : " + iceGatheringState.name());
        if (iceGatheringState.equals(PeerConnection.IceGatheringState.GATHERING)) {
            // A new gathering round reopens the flag, so a round that follows an earlier one can
            // send again.
            this.gatheringCompleted.set(false);
            tsLong = System.currentTimeMillis();
        }
        if (iceGatheringState.equals(PeerConnection.IceGatheringState.COMPLETE)) {
            tsLong = System.currentTimeMillis() - tsLong;
            Log.d(TAG, "p2p ice gathering time: " + tsLong / 1000.0f);
        }

        switch (iceGatheringState) {
            case COMPLETE:
                Log.d(TAG, "ice Gathering complete id : "+ rtcMember.getPeerId());
                // The timeout task may already have sent the candidates. This flag, set in one
                // step, makes sure they are sent only once per gathering round.
                if (this.gatheringCompleted.compareAndSet(false, true)) {
                    iceGatherFinished();
                    // Cancels the pending timeout so its task will not run after the candidates
                    // are sent.
                    releaseTimeoutTimer();
                }
            default:
                break;
        }
    }

    @Override
    public void onRenegotiationNeeded() {
        // WebRTC wants us to renegotiate the peer connection.

        Log.d(TAG, "onRenegotiationNeeded id : " + rtcMember.getPeerId());
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        Log.d(TAG, "------ onIceCandidate id :" + rtcMember.getPeerId() + " ice " + iceCandidate + " ------");

        if (this.rtcMember.isClosed()) {
            Log.d(TAG, "onIceCandidate peer closed yet id :" + this.rtcMember.getPeerId());
            return;
        }

        // Candidates are stored even after a send; the copy-on-write list lets iceGatherFinished
        // iterate on another thread while this one adds.
        this.iceCandidates.add(iceCandidate);
        isInvalidCandidate(iceCandidate);

        // The first candidate of a round creates the task and timer, and both are kept until
        // releaseTimeoutTimer clears them, so later candidates do not restart the five seconds.
        if (this.iceGatheringTimeoutTask == null) {
            this.iceGatheringTimeoutTask = new TimerTask() {
                @Override
                public void run() {

                    // If the COMPLETE path already sent, the task only releases the timer.
                    if (gatheringCompleted.compareAndSet(false, true)) {
                        // When the client, manager or connection is missing nothing is sent, yet
                        // the flag is already true, so this round sends nothing at all.
                        if (mPeerClient != null && mPeerClient.getManager() != null
                                && rtcMember.getPeerConnection() != null) {
                            Log.d(TAG, "p2p gathering ice candidate finished by timeout");
                            iceGatherFinished();
                        }
                    }

                    // Runs on the timer thread; cancelling a Timer from its own task lets the
                    // current run finish and then ends that thread.
                    releaseTimeoutTimer();
                }
            };
        }
        if (this.iceGatheringTimeoutTimer == null) {
            if (!this.iceCandidates.isEmpty()) {
                this.iceGatheringTimeoutTimer = new Timer();
                // Fires 5 * 1000L = 5000 ms after the candidate that armed it.
                this.iceGatheringTimeoutTimer.schedule(this.iceGatheringTimeoutTask, 5 * 1000L);
            }
        }
    }

    /**
     * With no timer pending it only clears the fields.
     */
    public void releaseTimeoutTimer() {
        if (this.iceGatheringTimeoutTimer != null) {
            this.iceGatheringTimeoutTimer.cancel();
        }
        this.iceGatheringTimeoutTimer = null;
        this.iceGatheringTimeoutTask = null;
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.d(TAG, "------ onIceCandidateRemoved Peer id :" + rtcMember.getPeerId() + "------");
        Log.d(TAG, "onIceCandidatesRemoved() called with: iceCandidates = [" + iceCandidates + "]");
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(TAG,"onAddStream");
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "---------- RECEIVED new DataChannel from user " + rtcMember.getPeerId() + "  ----------");

        // A channel opened by the remote side replaces the member's main data channel.
        this.rtcMember.setMainDataChannel(dataChannel);
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        Log.d(TAG, "onAddTrack() called with: rtpReceiver = [" + rtpReceiver + "], mediaStreams = [" + mediaStreams + "]");
    }
}
