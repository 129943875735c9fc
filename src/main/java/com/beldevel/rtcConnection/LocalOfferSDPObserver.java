/*
 * Observes the creation and setting of a local session description for one member. On successful
 * creation the SDP text is passed through RTCHelper.preferISAC and stored, then
 * setLocalDescription is queued on the shared executor with this same object as observer, so the
 * later onSetSuccess comes back here and queues sendLocalDescription, which only logs the stored
 * description. Failures are only logged, and both success callbacks drop their work when the
 * executor is null or shut down.
 */
package com.beldevel.rtcConnection;

import android.util.Log;

import com.beldevel.peerclient.PeerClient;

import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class LocalOfferSDPObserver implements SdpObserver {

    private static final String TAG = "LocalOfferSDPObserver";
    private final PeerClient mPeerClient;
    private final RTCMember mRTCMember;
    /**
     * Written in onCreateSuccess and read in sendLocalDescription, so it is only set once a
     * creation has succeeded.
     */
    private SessionDescription localSDP;
    private ScheduledExecutorService executor;

    public LocalOfferSDPObserver (RTCMember rtcMember, PeerClient peerClient,
            ScheduledExecutorService executor) {
        this.mRTCMember = rtcMember;
        this.mPeerClient = peerClient;
        this.executor = executor;
    }

    private void sendLocalDescription () {
        Log.d(TAG, "------ sendLocalDescription(): " + mRTCMember.getPeerId() + " sdp: type " +
                localSDP.type + " sdp: description " + localSDP.description + " ------");
    }

    @Override
    public void onCreateFailure (String s) {
        Log.w(TAG, "COULD NOT CREATE DESCRIPTION: " + s);
    }

    @Override
    public void onCreateSuccess (SessionDescription sessionDescription) {
        Log.d(TAG, "onCreateSuccess " + sessionDescription.type);
        // The rewritten description is kept in localSDP and also copied to a final local for the
        // queued task.
        final SessionDescription sdp = this.localSDP = new SessionDescription(sessionDescription.type,
                RTCHelper.preferISAC(sessionDescription.description));
        if(this.executor == null || this.executor.isShutdown()) {
            Log.d(TAG, "onCreateSuccess : excutor is shutdown " + mRTCMember.getPeerId());
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if(mRTCMember == null || mRTCMember.getPeerConnection() == null) {
                    Log.e(TAG, "onCreateSuccess : mRTCMember or mRTCMember.getPeerConnection is null "
                            + mRTCMember.getPeerId());
                    return;
                }
                // The member is the lock that PeerConnectionsManager also holds around
                // setRemoteDescription and addIceCandidate, so calls on one member's connection do
                // not interleave.
                synchronized (mRTCMember) {
                    Log.d(TAG, "----- set SDP" + sdp.type + " " + sdp.description + " ------");
                    mRTCMember.getPeerConnection().setLocalDescription(LocalOfferSDPObserver.this, sdp);
                }
            }
        });
    }

    @Override
    public void onSetFailure (String s) {
        Log.w(TAG, "COULD NOT SET DESCRIPTION: " + s);
    }

    @Override
    public void onSetSuccess () {
        if(this.executor == null || this.executor.isShutdown()) {
            Log.d(TAG, "onSetSuccess : executor is shutdown " + mRTCMember.getPeerId());
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onSetSucces");
                sendLocalDescription();
            }
        });
    }

}
