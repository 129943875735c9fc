/*
 * Runs a client's signalling session with a remote manager service over a websocket owned by
 * SocketManager, and bridges it to PeerConnectionsManager. The constructor builds the socket URL
 * and starts ICE gathering on the executor. onIceGatheringFinished then connects, websocketOpened
 * registers with the gathered candidates, and onRegistered starts asking for peers every ten
 * seconds. Incoming messages arrive through the package-private on* callbacks and become offers,
 * answers, candidates or closures on PeerConnectionsManager. Every outgoing message passes through
 * send, which queues it on the executor. The end flag, canSendMessage and the current socket are
 * shared state that the send and reconnect paths check.
 */
package com.beldevel.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import b.A;
import b.G;
import b.J;
import b.M;
import b.P;
import b.S;
import b.V;
import b.Y;
import b.aa;
import b.da;
import b.h;
import b.k;
import b.n;

import com.beldevel.peerclient.PeerClientConfig;
import com.beldevel.rtcConnection.PeerConnectionsManager;
import com.beldevel.tools.SafeHandler;
import com.beldevel.tools.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class Manager {
    public static final String TAG = Manager.class.getSimpleName();
    private String url;
    /**
     * Empty when not registered; isRegistered and unregister rely on the empty string meaning no
     * registration.
     */
    private String registerId;
    /**
     * Set by end(); once it is true, restartConnexion and reconnectSocket stop opening sockets.
     */
    private boolean end;
    private PeerConnectionsManager peerConnectionsManager;
    private GatheringIces gatheringIces;
    private SocketManager webSocket;
    private Handler handler;
    private boolean imGood;
    private Timer askingTimer;
    private TimerTask askingTask;
    private PeerClientConfig config;
    /**
     * Candidates reported by setIceCandidates; register advertises each one's address and type.
     */
    private ArrayList<IceCandidate> iceCandidates;
    /**
     * Last bitrate sent to the manager. It starts at 0, so the first timer run sends the
     * configured bitrate unless that is also 0.
     */
    private long currentBandwith;
    /**
     * False until the socket opens and for a minute after an enhance-your-calm message; send drops
     * messages while it is false rather than queueing them.
     */
    private boolean canSendMessage;
    /**
     * Upper bound on swarm members from Utils.getSwarmSize; two thirds of it is the target when
     * seeking peers.
     */
    private int swarmSize;
    private ScheduledExecutorService executor;


    public Manager(PeerClientConfig config,
                   PeerConnectionsManager peerConnectionsManager,
                   ScheduledExecutorService executor) {
        Log.d(TAG, "Manager");
        Log.i("AutoTest", "start connection");
        this.config = config;
        this.peerConnectionsManager = peerConnectionsManager;
        this.executor = executor;

        String baseUrl = TextUtils.isEmpty(this.config.getManagerUrl()) ?
                "wss://manager.streaming.example/service/test/" :
                this.config.getManagerUrl().replace("https", "wss");
        Log.d(TAG, "URL is " + baseUrl);

        char lastC = baseUrl.charAt(baseUrl.length() - 1);
        if (lastC == '/') {
            baseUrl = baseUrl + Utils.createPeerId();
        } else {
            baseUrl = baseUrl + "/" + Utils.createPeerId();
        }
        this.url = baseUrl;

        String _registerId = this.peerConnectionsManager.getCurrentPeerId();
        this.registerId = TextUtils.isEmpty(_registerId) ? "" : _registerId;
        this.handler = SafeHandler.safeHandler(Looper.getMainLooper());

        ActivityManager activityManager =
                (ActivityManager) this.config.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        this.swarmSize = Utils.getSwarmSize(activityManager);

        this.iceCandidates = new ArrayList<>();
        this.webSocket = new SocketManager(this);
        this.currentBandwith = 0;
        this.canSendMessage = false;
        this.imGood = false;
        this.end = false;

        // Gathering runs on the executor so the constructor returns at once; connecting waits for
        // onIceGatheringFinished.
        executor.execute(this::startGatheringIces);
    }

    private void startGatheringIces() {
        Log.d(TAG, "Starting ICE gathering");
        this.gatheringIces = new GatheringIces(this.config, this);
    }

    /**
     * Connects the socket and then releases the gatherer, both queued on the executor in that
     * order.
     */
    void onIceGatheringFinished() {
        Log.d(TAG, "call onIceGatheringFinished");
        executor.execute(this::connectSocket);

        if (this.gatheringIces != null)
            executor.execute(this::closeGatheringIces);
    }

    /**
     * Each candidate string in the pairing request is parsed as JSON and handed to the peer; a
     * malformed one is printed and skipped while the rest are still added.
     */
    private void addIcesToPeer(k pairingRequest, String peerId) {
        Log.d(TAG, "addIcesToPeer");
        for (String ice : pairingRequest.e().b()) {
            JSONObject iceJS;
            try {
                iceJS = new JSONObject(ice);
                this.peerConnectionsManager.newIce(peerId, iceJS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void askPeers() {
        Log.d(TAG, "-------- Asking for peers --------");
        send(k.i()
                .a(n.MessageTypeGiveMePeers)
                .build());
    }

    private void enableSending() {
        this.canSendMessage = true;
    }

    private void connectSocket() {
        this.webSocket.connect(this.url, config.getContext().getApplicationContext());
    }

    private void closeGatheringIces() {
        this.gatheringIces.close();
        this.gatheringIces = null;
    }

    /**
     * Used for the delayed retry after a socket error; if end() has set the flag or cleared the
     * socket by the time it runs, nothing is opened.
     */
    private void reconnectSocket() {
        if (this.end || webSocket == null)
            return;
        this.webSocket.connect(this.url, config.getContext().getApplicationContext());
    }

    /**
     * The same TimerTask is returned until a stop path sets askingTask to null; a TimerTask can be
     * scheduled only once, so each new Timer needs a new one.
     */
    private TimerTask getAskingTask() {
        if (this.askingTask == null)
            this.askingTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "askingTask");
                    // Below two thirds of the swarm size it asks for more peers and clears imGood.
                    if (!isSwarmFull(true)) {
                        askPeers();
                        imGood = false;
                    }

                    // The bitrate is only sent when it differs from the last one sent.
                    long bitrate = config.getBitrate();
                    if (bitrate != currentBandwith) {
                        Log.d(TAG, "------ Update bandWidth " + currentBandwith + " => "
                                + bitrate + " ------");
                        currentBandwith = bitrate;
                        sentBandwidth(currentBandwith);
                    } else
                        Log.d(TAG, "------ Current bandWidth = " + currentBandwith + " ------");
                }
            };
        return this.askingTask;
    }

    /**
     * Maps the type word parsed from a candidate string; any other word leaves the result null.
     */
    private Y getIceCandidateType(String typ) {
        Y pType = null;

        switch (typ) {
            case "host":
                pType = Y.CandidateTypeHost;
                break;
            case "prflx":
                pType = Y.CandidateTypePeerReflexive;
                break;
            case "relay":
                pType = Y.CandidateTypeRelay;
                break;
            case "srflx":
                pType = Y.CandidateTypePeerReflexive;
                break;
        }
        return pType;
    }

    /**
     * Any code outside 1 to 3, such as the 0 used when refusing an offer, maps to the unknown
     * reason.
     */
    private P getSwipeLeftReason(int reason) {
        switch (reason) {
            case 1:
                return P.SwipeLeftNotReachable;
            case 2:
                return P.SwipeLeftTimedOut;
            case 3:
                return P.SwipeLeftNotInteresting;
            default:
                return P.UnknownSwipeLeftReason;
        }
    }

    /**
     * Codes 1 to 4 map to named reasons and any other code is unknown; end() sends 2, and register
     * sends 4 before re-registering.
     */
    private da getUnregisterReason(int reason) {
        switch (reason) {
            case 1:
                return da.UnregisterPlaybackPaused;
            case 2:
                return da.UnregisterFinished;
            case 3:
                return da.UnregisterClosed;
            case 4:
                return da.UnregisterSwitching;
            default:
                return da.UnknownUnregisterReason;
        }
    }

    private void imGood() {
        Log.d(TAG, "-------- Sending I'm good --------");
        send(k.i()
                .a(n.MessageTypeImGood)
                .build());
    }

    private boolean isRegistered() {
        return !TextUtils.isEmpty(this.registerId);
    }

    private boolean isSwarmFull(boolean isForIceRequest) {
        int maxSwarmSize = this.swarmSize;
        // Requests aim for two thirds of the bound using double division: swarmSize 9 gives 6, and
        // swarmSize 10 gives round(6.67) = 7.
        if (isForIceRequest)
            maxSwarmSize = Math.round((float) (this.swarmSize / 3.0 * 2.0));
        int currentSwarmSize = this.peerConnectionsManager.swarmSize();
        Log.d("AutoTest", "swarm current size connecting: " + currentSwarmSize);
        Log.d("AutoTest",
                "swarm current size connected: " + this.peerConnectionsManager.getConnectedMembersTest_connected());
        Log.d("AutoTest", "swarm max size: " + maxSwarmSize);
        // Full when the count from PeerConnectionsManager.swarmSize reaches the chosen limit.
        return currentSwarmSize >= maxSwarmSize;
    }

    private void register() {
        Log.d(TAG, "register");
        // An existing registration is withdrawn first with the switching reason, which also clears
        // registerId and cancels the timer.
        if (this.isRegistered()) {
            this.unregister(4);
        }

        URI url = URI.create(this.config.getUrl());
        URI streamUrl;
        try {
            // A stream URL that fails to parse falls back to the configured URL, which is then
            // registered unchanged.
            streamUrl = new URI(this.config.getCurrentStream().url);
        } catch (Exception e) {
            streamUrl = url;
        }
        if (streamUrl.getHost() == null) {
            // Relative stream URL: resolve it against the configured URL
            if (!streamUrl.getPath().isEmpty()) {
                url = url.resolve(streamUrl.getPath());
            }
        } else {
            url = streamUrl;
        }
        Log.d(TAG, "register_url: " + url.toString());
        Log.d(TAG, "register_bd: " + this.config.getBitrate());
        Log.d(TAG, "register_codec: " + this.config.getCodec());
        A.a builder = A.b()
                .b(url.toString())
                .a(this.config.getBitrate())
                .a(this.config.getCodec())
                .b(0);

        for (IceCandidate c : this.iceCandidates) {
            // The type is the word after "typ". In "... typ host generation 0" the text after
            // "typ" starts with a space, so element 1 of the space split is "host".
            String[] typParts = c.toString().split("typ");
            String typ = typParts[1].split(" ")[1];
            Y proto = getIceCandidateType(typ);
            Log.d(TAG, "Candidate type register: String: " + typ + " proto " + proto);

            // The address is taken as the fifth space-separated token, matching the order
            // foundation, component, transport, priority, address in an SDP candidate line.
            String[] candidateFields = c.toString().split(" ");
            String address = candidateFields[4];

            builder.a(V.b()
                    .a(address)
                    .a(proto)
                    .build());
        }

        k registerMessage = k.i()
                .a(n.MessageTypeRegister)
                .a(builder.build())
                .build();
        Log.d(TAG, "------------------------------");
        Log.d(TAG, "------- Register infos -------");
        Log.d(TAG, registerMessage.toString());
        Log.d(TAG, "------------------------------");
        send(registerMessage);
    }

    /**
     * Closes any current socket and opens a replacement on the same URL, which carries the same
     * peer id.
     */
    private void restartConnexion() {
        // After end() no socket is opened again.
        if (this.end)
            return;
        if (this.webSocket != null) {
            this.webSocket.closeConnection();
            this.webSocket = null;
        }
        this.webSocket = new SocketManager(this);
        this.webSocket.connect(this.url, config.getContext().getApplicationContext());
    }

    /**
     * Without a socket the message is not sent and a reconnect is started instead; with a socket
     * but canSendMessage false it is dropped silently.
     */
    private void send(k message) {
        if (this.webSocket != null) {
            Log.d(TAG, "send");
            if (this.canSendMessage) {
                // The socket is taken now, so a send queued before end() still goes out on it.
                SocketManager socket = this.webSocket;
                executor.execute(() -> sendToSocket(socket, message));
                Log.d(TAG, "----smg----");
                Log.d(TAG, message.toString());
            }
        } else {
            this.restartConnexion();
        }
    }

    private void sendToSocket(SocketManager socket, k message) {
        socket.send(ByteString.of(message.toByteArray()));
    }

    private void sentBandwidth(long bitrate) {
        G bd = G.b()
                .a(bitrate)
                .build();
        send(k.i()
                .a(n.MessageTypeSetBandwidth)
                .a(bd)
                .build());
    }

    /**
     * Swipes left on every peer that PeerConnectionsManager reports, with reason 3.
     */
    private void synchronizedSwarm() {
        Log.d(TAG, "Synchronized peer swarm after re connexion to Manager");
        List<String> peers = this.peerConnectionsManager.getPeers();
        for (String p : peers) {
            this.swipeLeft(p, 3);
        }
    }

    /**
     * Stops gathering and the asking timer, then unregisters and closes the socket; setting the
     * end flag first stops any later reconnect.
     */
    public void end() {
        Log.d(TAG, "end");
        this.end = true;
        if (this.gatheringIces != null) {
            this.gatheringIces.close();
            this.gatheringIces = null;
        }

        if (this.askingTask != null) {
            this.askingTimer.cancel();
            this.askingTask = null;
        }

        if (this.askingTimer != null) {
            this.askingTimer.cancel();
            this.askingTimer.purge();
            this.askingTask = null;
        }

        // The unregister is queued on the executor with its socket, and the close is queued after
        // it, so the unregister goes out before the socket closes.
        if (this.webSocket != null) {
            this.unregister(2);
            executor.execute(this.webSocket::closeConnection);
            this.webSocket = null;
        }
    }

    /**
     * Sends the answer description and the given candidate strings to the manager for peerId;
     * nothing goes out if send drops the message.
     */
    public void itsAMatch(String peerId,
                          SessionDescription answer,
                          ArrayList<String> iceCandidates) {
        Log.d(TAG, "------ Sending itsAMatch for peer: " + peerId + " ------");
        Log.i("AutoTest", "ItsAMatch " + peerId);

        h.a builder = h.b()
                .c(peerId)
                .b(answer.description);
        for (String ice : iceCandidates) {
            builder.a(ice);
        }

        h match = builder.build();
        k message = k
                .i()
                .a(n.MessageTypeItsAMatch)
                .a(match)
                .build();
        send(message);
    }

    void onBye(k bye) {
        Log.d(TAG, "Manager will close the connection");
        Log.d(TAG, "Reason: " + bye.b().c());
        // Only a bye with exactly this reason text schedules a new connection five seconds later;
        // every bye stops the asking timer.
        if (bye.b().c().equals("Error while registering")) {
            executor.schedule(() -> this.restartConnexion(),
                    5, TimeUnit.SECONDS);
        }

        if (this.askingTimer != null) {
            this.askingTimer.cancel();
            this.askingTimer.purge();
            this.askingTask = null;
        }
    }

    void onEnhanceYourCalm() {
        Log.d(TAG, "Too many message send to manager, can't send other for a minute");
        this.canSendMessage = false;
        // enableSending runs on the main looper after 60000 ms, and messages sent in between are
        // not kept.
        this.handler.postDelayed(this::enableSending, 60000);
    }

    void onNewPeers(k peers) {
        // An empty peer list is ignored.
        if (peers.d().c().isEmpty())
            return;
        Log.d(TAG, "onNewPeers");
        List<String> peersList = peers.d().c();
        for (int i = 0; i < peersList.size(); i++)
            Log.d("AutoTest", "peer List " + i + " : " + peersList.get(i));

        // Up to swarmSize / 3 candidates are tried with integer division, so swarmSize 10 gives 3
        // tries. Each pick is random from the list, and once the swarm reaches two thirds the
        // manager is sent imGood and the loop stops.
        for (int i = 0; i < (this.swarmSize / 3); i++) {
            Random rand = new Random();

            String peerId = peersList.get(rand.nextInt(peersList.size()));

            if (isSwarmFull(true)) {
                imGood();
                return;
            }
            Log.d(TAG, "New Peer id: " + peerId);
            Log.d("AutoTest", "New Peer id: " + peerId);
            this.peerConnectionsManager.newCandidate(peerId);
        }
    }

    void onPairingRequest(k pairingRequest) {
        Log.d(TAG, "----- On Pairing Request ------");
        String peerId = pairingRequest.e().e();
        Log.d(TAG, "Type pairing request: " + pairingRequest.h());

        // Pairing request type: 0 = offer, 1 = answer
        switch (pairingRequest.e().f().getNumber()) {
            case 0:
                Log.d(TAG, "Pairing request from Type OFFER: " + peerId);
                Log.i("AutoTest", "Pair request Offer " + peerId);
                // Offers are checked against the full swarm size, not two thirds, and refused with
                // reason 0, which maps to the unknown swipe-left reason.
                if (isSwarmFull(false)) {
                    this.swipeLeft(peerId, 0);
                    Log.d(TAG, "Swarm is full, refusing offer from " + peerId);
                    return;
                }
                // The offer is set before its candidates are added to that peer.
                this.peerConnectionsManager.newOffer(peerId, pairingRequest);
                addIcesToPeer(pairingRequest, peerId);
                break;
            case 1:
                Log.d(TAG, "Pairing request from Type ANSWER: " + peerId);
                Log.i("AutoTest", "Pair request Answer " + peerId);
                this.peerConnectionsManager.newAnswer(peerId, pairingRequest);
                addIcesToPeer(pairingRequest, peerId);
                break;
            default:
                Log.d(TAG, "Unknown pairing request type");
                break;
        }
    }

    void onPeerLeft(k peerLeft) {
        Log.d(TAG, "Peer left: Start remove from RTCMember");
        this.peerConnectionsManager.closeConnection(peerLeft.f().c());
    }

    /**
     * When registerId is already set, the existing peers are swiped left instead of starting a new
     * swarm; otherwise the new id starts the swarm.
     */
    void onRegistered(String registerId) {
        if (this.isRegistered()) {
            this.synchronizedSwarm();
        } else {
            this.registerId = registerId;
            this.peerConnectionsManager.initSwarm(this.registerId);
        }
        Log.i("AutoTest", "Registered, register id is " + registerId);
        this.askPeers();
        // The timer exists only after websocketOpened; the first repeat comes ten seconds after
        // the immediate askPeers.
        if (this.askingTimer != null) {
            this.askingTimer.scheduleAtFixedRate(
                    getAskingTask(),
                    10000,
                    10000);
        }
    }

    /**
     * Replaces the list that register reads, so it must be set before the socket opens for its
     * candidates to be advertised.
     */
    void setIceCandidates(ArrayList<IceCandidate> iceCandidates) {
        this.iceCandidates = iceCandidates;
    }

    public void setTimeshift(long timeshift) {
        J ts = J.b()
                .a(timeshift)
                .build();
        send(k.i()
                .a(n.MessageTypeSetTimeshift)
                .a(ts)
                .build());
    }

    /**
     * Stops the timer and swaps in an unconnected SocketManager at once, so sends in the meantime
     * are dropped by it rather than starting restartConnexion. The connection is retried after two
     * seconds on the main looper.
     */
    void socketError() {
        Log.d(TAG, "socketError");
        if (this.askingTimer != null) {
            this.askingTimer.cancel();
            this.askingTimer.purge();
            this.askingTask = null;
        }
        this.webSocket = new SocketManager(this);
        this.handler.postDelayed(this::reconnectSocket, 2000);
    }

    public void swipeLeft(String peerId, int reason) {
        Log.d(TAG, "------- Sending Swipe Left for peer: " + peerId + " -------");
        M swipeLeft = M.b()
                .a(peerId)
                .a(getSwipeLeftReason(reason))
                .build();

        send(k.i()
                .a(n.MessageTypeSwipeLeft)
                .a(swipeLeft)
                .build());
    }

    public void swipeRight(String peerId,
                           SessionDescription answer,
                           ArrayList<String> iceCandidates) {
        Log.d(TAG, "------- Sending Swipe Right for peer: " + peerId + " -------");
        Log.i("AutoTest", "SwipeRight " + peerId);
        S.a builder = S.b()
                .c(peerId)
                .b(answer.description);

        for (String ice : iceCandidates) {
            builder.a(ice);
        }
        send(k.i()
                .a(n.MessageTypeSwipeRight)
                .a(builder.build())
                .build());
    }

    /**
     * Does nothing when unregistered, so repeated calls send one message; registerId is cleared
     * and the timer cancelled right after the message is queued.
     */
    void unregister(int reason) {
        Log.d(TAG, "unregister");
        if (!isRegistered())
            return;

        aa unregister = aa.b()
                .a(getUnregisterReason(reason))
                .build();

        send(k.i()
                .a(n.MessageTypeUnregister)
                .a(unregister)
                .build());
        this.registerId = "";
        if (this.askingTimer != null)
            this.askingTimer.cancel();
    }

    /**
     * Sending is enabled before register so its message passes the canSendMessage check. The Timer
     * is made after register because register may call unregister, which cancels the previous
     * timer, and a cancelled Timer cannot schedule again.
     */
    void websocketOpened() {
        Log.d(TAG, "websocketOpened");
        this.canSendMessage = true;
        this.register();
        this.askingTimer = new Timer();
    }
}
