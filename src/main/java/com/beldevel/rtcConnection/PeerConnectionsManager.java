/*
 * Singleton that runs the WebRTC peer connections of one swarm. Every init call routes through
 * update, which builds a single-thread scheduled executor; that thread runs the periodic
 * lost-member check, the queued offer, answer and ICE handlers and connection setup, so these run
 * one at a time in arrival order. Members live in the Swarm's map keyed by peer id;
 * createPeerConnection builds an RTCMember, its PeerObserver and native connection, and on the
 * master side also a data channel and an offer. STUN servers must be added before connections are
 * made, and initSwarm must set the local id before newCandidate picks the master.
 */
package com.beldevel.rtcConnection;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import b.k;

import com.beldevel.peerclient.PeerClient;
import com.beldevel.swarm.Swarm;
import com.beldevel.tools.Constants;
import com.beldevel.tools.Metrics;
import com.beldevel.tools.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

public class PeerConnectionsManager {
    private static final String TAG = PeerConnectionsManager.class.getSimpleName();

    /**
     * Set by init; getInstance throws until then.
     */
    private static PeerConnectionsManager instance;
    private  Swarm swarm;
    private PeerClient peerClient;
    /**
     * Taken from Utils.getSwarmSize with the ActivityManager and only exposed through its getter.
     */
    private int maxSwarmSize;
    private ScheduledExecutorService executor;

    private OkHttpClient okHttpClient;
    private ActivityManager activityManager;
    private ArrayList<PeerConnection.IceServer> servers;
    // One native factory, with its threads, for every peer connection of this manager.
    private PeerConnectionFactory peerConnectionFactory;

    /**
     * Null until initSwarm; passed to Utils.isMaster to decide which side offers.
     */
    private String currentPeerId;

    public static PeerConnectionsManager getInstance() {
        if(instance == null)
            throw new IllegalStateException("PeerConnectionsManager not initialized");
        return instance;
    }

    /**
     * The first call builds the instance, and each later call keeps it but swaps in the new
     * client, executor and an empty server list.
     */
    public static void init (PeerClient peerClient, OkHttpClient okHttpClient ) {
        if(instance == null) {
            instance = new PeerConnectionsManager(peerClient, okHttpClient);
        } else {
            instance.update(peerClient, okHttpClient);
        }
    }

    private PeerConnectionsManager (PeerClient peerClient, OkHttpClient okHttpClient) {
        this.update(peerClient, okHttpClient);
    }

    /**
     * Each call builds a new executor and empties the ICE server list, so addStunServer must be
     * called again after any later init. The old executor is shut down here.
     */
    private void update(PeerClient peerClient, OkHttpClient okHttpClient) {
        this.peerClient = peerClient;
        if (this.executor != null) {
            this.executor.shutdown();
        }
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.okHttpClient = okHttpClient;
        this.servers = new ArrayList<>();
        // The client's config context supplies the ActivityManager used for the RAM log line and
        // the swarm size.
        this.activityManager = (ActivityManager) this.peerClient.getConfig().getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        Log.d(TAG, "------ Ram size " + Utils.getRAMSize(activityManager) + " ------");
        this.maxSwarmSize = Utils.getSwarmSize(activityManager);
        // swarm is assigned before the check is scheduled, as the scheduled task reads it.
        swarm = Swarm.getInstance(this);
        // Initial delay 0, so the first check runs at once and then every CHECK_CONNECTION_SWARM
        // ms; being on the single thread, a slow check holds back queued handlers.
        executor.scheduleAtFixedRate(()->{
            checkConnectionSwarm();
        }, 0,  Constants.CHECK_CONNECTION_SWARM, TimeUnit.MILLISECONDS);

    }

    /**
     * Runs on the executor thread: returns the member's existing connection or builds a new one.
     */
    private void ensurePeerConnectionNow (String peerId, boolean isMaster) {
        Log.d(TAG, "Runnable : ensurePeerConnection");
        getPeerConnection(peerId, isMaster);
    }

    /**
     * Work queued after shutdown is logged and dropped, never retried.
     */
    private void runOrError(Runnable action, String errorMessage) {
        if(this.executor == null || this.executor.isShutdown()) {
            Log.e(TAG, errorMessage);
            return;
        }
        this.executor.execute(action);
    }

    /*
    Closes the connections of the swarm members that are lost.
     */
    private void checkConnectionSwarm () {
        for (RTCMember peer : swarm.getRtcMembers().values()) {
            String id = peer.getPeerId();
            if(peer.isLost()) {
                Log.d(TAG, "------ Peer " + id + " is lost remove from swarm -----");
                closeConnection(id);
            }
        }
    }

    /**
     * Answering side: an unknown id gets a member built with isMyRTCMember false, so no data
     * channel or offer is made here.
     */
    private void handleNewOffer (String id, k sdp) {
        Log.d(TAG, "newOffer: " + id + " swarm:" + swarm);
        if (!swarm.getRtcMembers().contains(id)) {
            Log.d(TAG, "------ newOffer: " + id + " createPeerConnection() ------");
            createPeerConnection(id, false);
        }
        // Read again because createPeerConnection stores the new member through swarm.addPeer.
        RTCMember rtcMember = swarm.getRtcMembers().get(id);
        if(rtcMember == null) {
            Log.e(TAG, "newOffer member is null : " + id);
            return;
        }
        PeerConnection peerConnection = rtcMember.getPeerConnection();
        if(peerConnection == null) {
            Log.e(TAG, "newOffer peerConnection is null : " + id);
            return;
        }
        // The string read from the message is rewritten by RTCHelper.preferISAC and wrapped as an
        // OFFER.
        final String sdp_str = sdp.e().d();
        SessionDescription _sdp = new SessionDescription(SessionDescription.Type.OFFER,
                RTCHelper.preferISAC(sdp_str));
        RemoteOfferSDPObserver observer = new RemoteOfferSDPObserver(rtcMember, peerClient,
                this.executor);
        // The closed check runs under the member's lock, so a close done under that lock is seen
        // before the description is applied.
        synchronized (rtcMember) {
            if(!rtcMember.isClosed()) {
                Log.d(TAG, "set remote Offer description");
                peerConnection.setRemoteDescription(observer, _sdp);
            } else {
                Log.e(TAG, "newOffer member closed : " + id);
            }
        }
        Log.d(TAG, "end newOffer : " + id);
    }

    /**
     * Unlike an offer, an answer for an unknown id creates nothing: it is logged and dropped.
     */
    private void handleNewAnswer (String id, k sdp) {
        Log.d(TAG, "newAnswer: " + id + " swarm:" + swarm);
        RTCMember rtcMember = swarm.getRtcMembers().get(id);
        if(rtcMember == null) {
            Log.e(TAG, "newAnswer member is null : " + id);
            return;
        }
        PeerConnection peerConnection = rtcMember.getPeerConnection();
        if(peerConnection == null) {
            Log.e(TAG, "newAnswer peerConnection is null : " + id);
            return;
        }
        final String sdp_str = sdp.e().d();
        SessionDescription _sdp = new SessionDescription(SessionDescription.Type.ANSWER,
                RTCHelper.preferISAC(sdp_str));
        RemoteAnswerSDPObserver observer = new RemoteAnswerSDPObserver(rtcMember, peerClient);
        synchronized (rtcMember) {
            if(!rtcMember.isClosed()) {
                Log.d(TAG, "set remote Answer description");
                peerConnection.setRemoteDescription(observer, _sdp);
            } else {
                Log.e(TAG, "newAnswer member closed : " + id);
            }
        }
        Log.d(TAG, "end newAnswer : " + id);
    }

    /**
     * Expects payload fields sdpMLineIndex, sdpMid and candidate.
     */
    private void handleNewIce(String id, JSONObject payload) {
        Log.d(TAG, "newIce: " + id);
        RTCMember rtcMember = swarm.getRtcMembers().get(id);
        if(rtcMember == null) {
            Log.e(TAG, "newIce member is null : " + id);
            return;
        }
        PeerConnection peerConnection = rtcMember.getPeerConnection();
        if(peerConnection == null) {
            Log.e(TAG, "newIce peerConnection is null : " + id);
            return;
        }
        // A missing or mistyped field throws JSONException, which is caught and logged, so that
        // candidate is dropped and later ones still go through.
        try {
            int sdpMLineIndex;
            sdpMLineIndex = payload.getInt("sdpMLineIndex");
            String sdpMid = payload.getString("sdpMid");
            String candidateSdp = payload.getString("candidate");
            Log.v(TAG, "sdpMLineIndex: " + sdpMLineIndex);
            Log.v(TAG, "sdpMid: " + sdpMid);
            Log.v(TAG, "candidate: " + candidateSdp);
            IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, candidateSdp);
            synchronized (rtcMember) {
                if(!rtcMember.isClosed()) {
                    peerConnection.addIceCandidate(candidate);
                }  else {
                    Log.d(TAG, "member closes");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString());
        }
    }

    /**
     * An open member's connection is returned as is; a closed one is first closed out of the swarm
     * and then replaced by a new member.
     */
    private PeerConnection createPeerConnection(String id, boolean isMyRTCMember) {
        Log.d(TAG, "start createPeerConnection for: " + id);
        if (swarm.getRtcMembers().contains(id)) {
            if(!swarm.getRtcMembers().get(id).isClosed()) {
                return swarm.getRtcMembers().get(id).getPeerConnection();
            } else {
                Log.d(TAG, "createPeerConnection: ");
                this.swarm.closeConnection(id);
            }
        }
        RTCMember rtcMember = new RTCMember(id, swarm, this.executor);
        // The observer is made before the connection because the factory takes it at creation.
        PeerObserver peerObserver = new PeerObserver(rtcMember, peerClient, isMyRTCMember);
        rtcMember.setPeerObserver(peerObserver);
        // Disable the network monitor and ignore loopback network adapters
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableNetworkMonitor = true;
        options.networkIgnoreMask = PeerConnectionFactory.Options.ADAPTER_TYPE_LOOPBACK;
        // The factory is built on first use and reused, so these options only take effect that
        // first time.
        if (peerConnectionFactory == null) {
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .createPeerConnectionFactory();
        }
        // The server list is read here, so STUN servers added later do not reach connections that
        // already exist.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(servers);
        // No TCP candidates are gathered for this connection.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        PeerConnection peerConnection =peerConnectionFactory
                .createPeerConnection(rtcConfig, peerObserver);
        rtcMember.setPeerConnection(peerConnection);
        // The data channel is created before createOffer so the offer includes it; only the side
        // that offers opens it.
        if (isMyRTCMember) {
            Log.d(TAG, "---------- CREATE new DataChannel for peer " + rtcMember.getPeerId() + " ----------");
            // Set up a consistent dataChannel for all the stream
            DataChannel dc = peerConnection.createDataChannel("V2VEasyBroadcast", new DataChannel.Init());
            rtcMember.setMainDataChannel(dc);
        }
        if (isMyRTCMember) {
            Log.d(TAG, "created localOfferSDPObserver");
            LocalOfferSDPObserver localOfferSDPObserver = new LocalOfferSDPObserver(rtcMember, peerClient, this.executor);
            Log.d(TAG, "creating offer");
            peerConnection.createOffer(
                    localOfferSDPObserver, this.peerClient.getMediaConstraints());
        }
        // The member joins the swarm after the offer has started, and the metric is set to the new
        // member count.
        swarm.addPeer(id, rtcMember);
        Metrics.getInstance().setRemotePeers(swarm.getRtcMembers().size());
        return peerConnection;
    }

    /**
     * Returns a stored member's connection even if that member is closed; only a missing member
     * leads to createPeerConnection.
     */
    private PeerConnection getPeerConnection(String id, boolean isMyRTCMember) {
        RTCMember rtcMember = swarm.getRtcMembers().get(id);
        if (rtcMember != null) {
            return rtcMember.getPeerConnection();
        }
        return createPeerConnection(id, isMyRTCMember);
    }

    /**
     * Queues the lookup or creation onto the executor thread.
     */
    private void ensurePeerConnection (String id, boolean isMyRTCMember) {
        runOrError(()->{
            PeerConnectionsManager.this.ensurePeerConnectionNow(id, isMyRTCMember);
        }, "ensurePeerConnection : executor has been shutdown");
    }

    /**
     * Main logic to handle a new peer arrival.
     * Whether this side creates the offer is decided by Utils.isMaster.
     */
    public void newCandidate (String remoteToConnect) {
        RTCMember rtcMember = swarm.getRtcMembers().get(remoteToConnect);
        if( rtcMember != null) {
            // check is connected
            if (rtcMember.isDataChannelOpen()) {
                Log.d(TAG, rtcMember.getPeerId() + " Already connected");
                peerClient.getManager().swipeLeft(rtcMember.getPeerId(),3);
                return;
            }
            // check is trying to connect
            if (rtcMember.isConnecting()) {
                return;
            }
            // restart lost connections
            if (!rtcMember.isConnecting() && rtcMember.isLost()) {
                Log.d(TAG, rtcMember.getPeerId() + " restart connection");
                closeConnection(rtcMember.getPeerId());
            }
        }
        // Also reached for stored members that are neither open, connecting nor lost;
        // getPeerConnection then just returns their connection.
        ensurePeerConnection(remoteToConnect, Utils.isMaster(currentPeerId, remoteToConnect));
    }

    /**
     * Counts through getConnectedMembers, so members without an open channel can be included.
     */
    public int swarmSize () {
        return this.getConnectedMembers().size();
    }


    /**
     * newOffer, newAnswer and newIce only queue their handlers, so the handlers run on the
     * executor in call order.
     */
    public void newOffer (String id, k sdp) {
        runOrError(()->{
            PeerConnectionsManager.this.handleNewOffer(id, sdp);
        }, "newOffer : executor has been shutdown");
    }
    public void newAnswer (String id, k sdp) {
        runOrError(()->{
            PeerConnectionsManager.this.handleNewAnswer(id, sdp);
        }, "newAnswer : executor has been shutdown");
    }
    public void newIce (String id, JSONObject payload) {
        runOrError(()->{
            PeerConnectionsManager.this.handleNewIce(id, payload);
        }, "newIce : executor has been shutdown");
    }

    public void closeConnection(String id) {
        this.swarm.closeConnection(id);
    }

    /**
     * The list is replaced on each init, so servers must be added again afterwards.
     */
    public void addStunServer(String stunURL) {
        this.servers.add(new PeerConnection.IceServer(stunURL));
    }

    /**
     * Builds the swarm if it is null, then fetches by resourceID.
     */
    public void fetch (String resourceID, long segNum) {
        Log.d(TAG, "------ Fetch resource " + resourceID + " ------");
        if(this.swarm == null) {
            this.swarm = Swarm.getInstance(this);
        }
        this.swarm.fetchChunk(resourceID);
    }

    /**
     * The test reads as (not lost and not closed) or channel open: a lost member with an open
     * channel is included, while a closed member without one is left out.
     */
    public List<RTCMember> getConnectedMembers () {
        // A little hook to prevent concurrent iteration while building the children array.
        List<RTCMember> res = new CopyOnWriteArrayList<>();
        for (RTCMember remote : swarm.getRtcMembers().values()) {
            if (!remote.isLost() && !remote.isClosed() || remote.isDataChannelOpen()) {
                res.add(remote);
            }
        }
        return res;
    }


    /**
     * Counts only members whose data channel is open.
     */
    public int getConnectedMembersTest_connected() {
        // A little hook to prevent concurrent iteration while building the children array.
        List<RTCMember> res = new CopyOnWriteArrayList<>();
        for (RTCMember peer : swarm.getRtcMembers().values()) {
            if (peer.isDataChannelOpen()) {
                res.add(peer);
            }
        }
        return res.size();
    }

    /**
     * Sets the metric off, closes the swarm, then closes each member still returned by
     * getConnectedMembers.
     */
    public void end () {
        Metrics.getInstance().setV2vStatus(Metrics.V2VStatus.off.status);
        if(this.swarm != null) {
            swarm.close();
        }
        for (RTCMember peer : this.getConnectedMembers()) {
            Log.d(TAG, "Close connection peer connection manager");
            peer.close();
        }
    }

    /**
     * Must run before newCandidate, which passes currentPeerId to Utils.isMaster.
     */
    public void initSwarm(String currentPeerId) {
        swarm.setCurrentPeerId(currentPeerId);
        this.currentPeerId = currentPeerId;
    }

    /*
     * Getters
     */

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Returns the key set of the swarm's member map.
     */
    public Set<String> getPeers() {
        return this.swarm.getRtcMembers().keySet();
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    public String getCurrentPeerId() {
        return currentPeerId;
    }

    public int getMaxSwarmSize() {
        return maxSwarmSize;
    }

}
