/*
 * Manages one remote peer of the swarm: it holds that peer's WebRTC peer connection and main data
 * channel, parses each incoming data channel message and routes it by type to a handler that
 * answers directly or hands the resource key to the shared ChunksListener. Callers attach the
 * connection, observer and channel through the setters. The channel's OPEN event starts a ping
 * chain on a Timer, repeated every 30 seconds, and the first pong answered by the peer triggers a
 * single update. Outgoing chunks are cut into numbered Satisfy parts, and incoming parts are
 * gathered until the last one arrives. The closed flag, mainDataChannel and sendPingTimer are
 * touched from observer callbacks, the executor and the Timer thread, and close() tears all of
 * them down under the member's lock.
 */
package com.beldevel.rtcConnection;

import android.util.Log;

import c.b_2;
import c.e;
import c.h;
import c.j;
import c.p;

import com.beldevel.storage.Storage;
import com.beldevel.swarm.ChunksListener;
import com.beldevel.tools.Constants;
import com.beldevel.tools.Metrics;
import com.beldevel.tools.Utils;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

public class RTCMember {
    private final static String TAG = "RTCMember";
    private PeerObserver peerObserver;
    /**
     * Set to true only by close(). Senders, observer callbacks and onMessage check it first and
     * return early, which stops work on a member that is being torn down.
     */
    private boolean closed;
    private DataChannel mainDataChannel;
    private PeerConnection peerConnection;
    public PeerConnection getPeerConnection() {
        return peerConnection;
    }
    private String sparkUUID;
    /**
     * Starts at Constants.SCORE_START and moves only through changeScore, which never applies a
     * change that would make it negative.
     */
    private int score;
    /**
     * Gates sendUpdate to the first pong after construction; it is not reset when a channel is
     * reopened, so a reconnect sends no second update.
     */
    private boolean firstPong = true;
    private boolean isConnecting = true;
    /**
     * Holds the creation time until the channel first opens, then is overwritten in place with the
     * elapsed milliseconds that are logged as the connection time.
     */
    private long tsLong;
    /**
     * Set by the 25-second check in the constructor and by an unexpected CLOSED state, cleared on
     * OPEN; others read it through isLost().
     */
    private boolean lost = false;
    private IncomingContent incomingContent;
    private ChunksListener chunksListener;
    /**
     * Cancelled and set to null by close() and by an unexpected CLOSED state; onStateChange
     * creates a new one when the channel opens again.
     */
    private Timer sendPingTimer;
    private final ScheduledExecutorService executor;

    /**
     * The executor must not be null, since it is used directly below to schedule the connection
     * check.
     */
    public RTCMember(String peerId, ChunksListener chunksListener, final ScheduledExecutorService executor) {
        score = Constants.SCORE_START;
        this.sparkUUID = peerId;
        this.chunksListener = chunksListener;
        this.executor = executor;
        sendPingTimer = new Timer("sendPing");
        incomingContent = new IncomingContent();
        firstPong = true;
        lost = false;
        isConnecting = true;
        tsLong = System.currentTimeMillis();

        // Mark the member as lost if the data channel is still not open after 25 seconds
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // Runs once on the executor 25 seconds after construction; a channel that opened
                // and then closed within that time is also marked lost here.
                if(!isDataChannelOpen()){
                    Log.d("AutoTest", "Connexion not established to " + peerId + " after 25 sec");
                    setLost(true);
                }
            }
        },25000, TimeUnit.MILLISECONDS );
    }
    ////////////////////////////////////
    // Handle Proto Message methods  //
    ///////////////////////////////////

    //Function to handle the datachannel messgaes received
    private void handleProtoMessage(e message) {
        //Message type number of proto message received
        switch (message.f()) {
            // Each handled type goes to exactly one handler; Update reaches the same listener call
            // as Have, and type 0 is only logged.
            case 514:
                Log.d(TAG, " ------ MessageType: Downloading ------");
                onDownloading(message);
                break;
            case 256:
                Log.d(TAG, "----- MessageType: Ping -----");
                onPing(message);
                break;
            case 257:
                Log.d(TAG, "----- MessageType: Pong -----" );
                onPong(message);
                break;
            case 768:
                Log.d(TAG, "----- MessageType: Request -----");
                onRequest(message);
                break;
            case 769:
                Log.d(TAG, "----- MessageType: Satisfy -----");
                onSatisfy(message);
                break;
            case 512:
                Log.d(TAG, "------ MessageType: Have ------");
                onHave(message);
                break;
            case 513:
                Log.d(TAG, "------ MessageType: Update ------");
                onUpdate(message);
                break;
            case 515:
                Log.d(TAG, "----- MessageType: Busy -----");
                onBusy(message);
                break;
            case 0:
                Log.d(TAG, "----- MessageType: Unknown -----");
                onUnKnown(message);
                break;
            // Unhandled types are logged and dropped, with no reply to the peer and no score
            // change.
            default:
                Log.d(TAG, "----- Uncatched peer message from/to sparkiud number = " + getPeerId() + "-----");
        }
    }

    private void onBusy(e message) {
        String key = message.c().c();
        // Decrease the score to decrease probability
        changeScore(-10);
        // The split on '?' shortens only the log text; the listener below receives the full key,
        // query part included.
        Log.d(TAG, "onBusy ressource : " + key.split("\\?")[0] );
        chunksListener.onBusy(key, this);
    }

    // Message Type Handling methods
    private void onDownloading(e message) {
        // Message from/to id
        Log.d(TAG, "------ onDownloading from " + getPeerId() + " ------");
        // Resource to be requested from the swarm members
        String key = message.b().c();
        // Debug log
        Log.d(TAG, "------ resource:" + key + " ------");
        // The listener gets this member as the source so it can answer or track this peer.
        chunksListener.onDownloading(key, this);
    }

    private void onHave(e message) {
        // Message from id
        Log.d(TAG, "------ onHave from " + getPeerId() + " ------");
        // Resource to be requested from the swarm members
        String key = message.b().c();
        // Debug log
        Log.d(TAG, "------ resource:" + key + " ------");
        chunksListener.onHave(key, this);
    }

    // Reply to a ping with a pong
    private void onPing(e message) {
        // The ping's content is ignored; the pong is built and sent later on the executor.
        sendPong();
    }

    // Pong response: raise the score, and send the last resource on the first one
    private void onPong(e message) {
        changeScore(1);
        // Only the first pong after construction sends the update; later pongs just add 1 to the
        // score.
        if (firstPong) {
            //get last resource when connect in p2p
            sendUpdate();
            firstPong = false;
        }
    }

    // Request from swarm or master to get the file datafeed (ahve --> request --> satisfy--> end)
    private void onRequest(e message) {
        String key = message.b().c();
        Log.d(TAG, "onRequest :  ressource : " + key.split("\\?")[0]);
        chunksListener.onRequest(key, this);
    }

    // Satisfy response after a request to provide the file to the swarm
    private void onSatisfy(e message) {
        // Parts whose key is already in Storage.store are dropped, so once a chunk is stored from
        // any source the remaining parts for it from this peer are ignored.
        String key = message.d().f();
        byte[] data = message.d().b().toByteArray();

        if (!Storage.store.containsKey(key) && data != null) {
            Log.d(TAG, "----satisfy: " + key + " partnumber " + message.d().d() + " parttotal " + message.d().e());
            receivedContent(message);
        } else {
            Log.d(TAG, "------ on satisfy resource null or already in storage -------" + key.split("\\?")[0]);
            Log.d(TAG, "On satisfy error from " + getPeerId());
        }
    }

    // Unknwon message type from the swarm or master
    private void onUnKnown(e message) {
        // Only logs; the score is not changed.
        Log.d(TAG, "Unknown message Type: " + message.e());
    }

    // Update from a swarm member, handled like a Have
    private void onUpdate(e message) {
        // Resource to be requested from the swarm members
        String key = message.b().c();
        // Goes to onHave on the listener, so Have and Update messages are treated the same by the
        // swarm.
        chunksListener.onHave(key, this);
    }

    // Message handler method
    // We use : receivedContent(e message)

    /** Collects the parts received during a Satisfy and stores the chunk once its last part arrived
     *
     */
    private void receivedContent(e message) {

        // Slices are appended per key in incomingContent, and the chunk counts as complete based
        // only on the part number. For example, with parttotal 3 the message carrying part 2
        // triggers the store of everything collected for that key; a single-part chunk (part 0 of
        // 1) is stored at once.
        String key = message.d().f();
        int partnumber = message.d().d();
        int parttotal = message.d().e();
        byte[] data = message.d().b().toByteArray();

        incomingContent.addSlice(key, data);
        if(partnumber+1 == parttotal) {
            chunksListener.addChunksToStorage(key, sparkUUID, incomingContent.getContent(key));
            Log.d(TAG,"---------------- Number of things in incoming content " + incomingContent.size() +"-----------------------------");

            // Increase the score of the peer since he is somehow reliable
            changeScore(10);
            Log.d(TAG, "------ Received from V2V " + key + " peerid: " + getPeerId() + " ------");
            Log.i("AutoTest", "Received V2V " + key + " id "  + getPeerId());

        }
    }
    // Message sender methods
    private void sendPing() {

        // Stops both the executor-started first ping and any Timer-driven repeat once close() has
        // run.
        if(closed) {
            Log.e(TAG, "sendPing member closed yet " + sparkUUID );
            return;
        }

        j peerInfo = j.b()
                .a(sparkUUID)
                .build();
        sendDataChannelMessage(e.g()
                .a(h.MessageTypePing)
                .a(peerInfo)
                .build());

        // Ping again in 30 seconds
        Log.v(TAG, "schedule:  closeChannelRunnable " + sparkUUID);
        // Read into a local copy because close() or onStateChange may null the field on another
        // thread between the check and the use.
        Timer sendPingTimer = this.sendPingTimer;
        if(sendPingTimer != null) {
            try {
                // Each ping schedules exactly one follow-up, so the pings form a 30-second chain
                // that starts from the OPEN state change and ends when the timer is cancelled.
                sendPingTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendPing();
                    }
                }, 30 * 1000);
            } catch (IllegalStateException cancelled) {
                // The timer was cancelled meanwhile, by close() or a closing channel: no ping is due.
                Log.v(TAG, "sendPing timer cancelled " + sparkUUID);
            }
        }
    }

    private void sendPong() {
        if(closed) {
            Log.e(TAG, "sendPong member closed yet " + sparkUUID );
            return;
        }

        // If the executor is null or shut down, no pong is sent at all, so the pinging peer gets
        // no score increase from this exchange.
        if (executor != null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "sendPong() " + sparkUUID);
                    j to = j.b()
                            .a(sparkUUID)
                            .build();
                    e msg = e.g()
                            .a(h.MessageTypePong)
                            .a(to)
                            .build();
                    sendDataChannelMessage(msg);
                }
            });
        }else
            Log.e(TAG, "sendPong : executor has been shutdown");
    }

    // Send the last stored chunk to the new peer as a Have
    private void sendUpdate() {
        // Built from chunksListener.getCurrentPeerId() and Storage.lastChunk, and sent as a Have
        // so that the receiving member passes it through onHave to its listener.
        b_2 have = b_2.d()
                .a(chunksListener.getCurrentPeerId())
                .b(Storage.lastChunk)
                .build();
        e msgHave = e.g()
                .a(h.MessageTypeHave)
                .a(have)
                .build();

        Log.d(TAG, "Sending Update: last resource download to new peer");
        sendDataChannelMessage(msgHave);
    }

    /**
     * Change the score of the peer :
     * Called by onBusy (-10) , onPong (+1), receivedContent (+10)
     */
    public void changeScore(int value) {
        // Changes above 10000 are ignored. A negative result is not clamped but skipped: score 4
        // with -10 gives -6, so the score stays 4.
        if (value > 10000)
            return;

        int newScore = score + value;
        if (newScore >= 0) {
            score = newScore;
            Log.d(TAG, "RTC Member id: " + getPeerId() + " New score: " + getScore());
        }
    }

    /**
     * Safe to call more than once: the lock and the closed flag make every later call return at
     * once.
     */
    public void close() {
        Log.d(TAG, "close() id " + sparkUUID);
        Log.d(TAG, "schedule:  synchronized rtcMember " + sparkUUID);
        synchronized (this){

            if(closed ){
                Log.d(TAG, "close() closed yet " + sparkUUID );
                return;
            }
            // Set closed true to stop any other function call
            closed = true;

            if(sendPingTimer != null) {
                Log.d(TAG, "schedule:  sendPingTimer cancel " + sparkUUID);
                sendPingTimer.cancel();
                sendPingTimer = null;
            }

            // Handlers reach the listener only through onMessage, which returns early once closed
            // is set above.
            chunksListener = null;

            if (mainDataChannel != null) {
                // Its observer is removed before the channel closes, so an open channel leaves
                // the swarm size here.
                if (mainDataChannel.state().equals(DataChannel.State.OPEN)) {
                    Metrics.getInstance().setSwarmSize(Metrics.getInstance().getSwarmSize() - 1);
                }
                mainDataChannel.unregisterObserver();
                mainDataChannel.dispose();
                mainDataChannel = null;
                Log.d(TAG, "schedule:  mainDataChannel close " + sparkUUID );
            }
            if(peerObserver != null){
                // The observer's timeout timer is released before the peer connection, which is
                // disposed last, after its data channel.
                peerObserver.releaseTimeoutTimer();
                peerObserver= null;
            }

            if(peerConnection != null){
                peerConnection.dispose();
                peerConnection= null;
                Log.d(TAG, "schedule : peerConnection close " + sparkUUID );
            }
        }

        // Logged outside the lock, after all resources have been released.
        Log.v(TAG,"end close() id " + sparkUUID );

    }
    ////////////////////////////////////////////
    public int getScore() {
        return score;
    }

    public String getPeerId() {
        return sparkUUID;
    }

    public boolean isDataChannelOpen() {
        // Read into a local copy so that a concurrent close() clearing the field cannot cause a
        // null dereference between the null check and the state check.
        DataChannel mainDataChannel = this.mainDataChannel;
        return (mainDataChannel != null && mainDataChannel.state().equals(DataChannel.State.OPEN));
    }

    /**
     * Called from onStateChange after an unexpected CLOSED on the master side. The old channel
     * loses its observer before disposal so it sends no further state callbacks.
     */
    public void recreateDataChannel() {

        Log.v(TAG,"recreateDataChannel : synchronized RtcMember.this " + sparkUUID );

        synchronized (this){
            if(mainDataChannel != null){
                Log.d(TAG,"onStateChange : close old data channel " + sparkUUID );
                mainDataChannel.unregisterObserver();
                mainDataChannel.dispose();
                mainDataChannel = null;
            }

            Log.d(TAG,"onStateChange : create new data channel " + sparkUUID);
            // A new channel is created only if the ICE state is exactly COMPLETED and the listener
            // still lists this peer; in any other case, CONNECTED included, mainDataChannel stays
            // null, so isDataChannelOpen() is false and sends only log.
            if(peerConnection != null && chunksListener.getRtcMembers().containsKey(sparkUUID) && peerConnection.iceConnectionState().equals(PeerConnection.IceConnectionState.COMPLETED)) {
                DataChannel.Init init = new DataChannel.Init();
                // Set through setMainDataChannel, so the new channel gets its observer.
                setMainDataChannel(peerConnection.createDataChannel("V2VEasyBroadcast", init));
            }else {
                Log.d(TAG," recreateDataChannel : not able te recreate connection" + sparkUUID );
                Log.d(TAG," recreateDataChannel : peerConnection.iceConnectionState()" + (peerConnection != null ? peerConnection.iceConnectionState().name():""));
            }
        }
    }

    // Call to send chunk in V2V
    public void sendChunk(final String key, byte[] data){

        Log.d(TAG,"Start sending " + key + " to " + getPeerId());
        // data must not be null. An empty array takes the single-part branch and goes out as part
        // 0 of 1.
        int size = data.length;
        // Fragment the chunk in parts of 15000 bytes max
        if(size<Constants.MAX_SLICE_SIZE) {
            ByteString partBytes = ByteString.copyFrom(data);
            // Uses the same setter order as the multi-part branch below: total 1 and part number
            // 0, which receivedContent treats as complete at once.
            p part = p.g()
                    .a(key)
                    .a(partBytes)
                    .b(1)
                    .a(0)
                    .build();
            e msg = e.g()
                    .a(h.MessageTypeSatisfy)
                    .a(part)
                    .build();
            sendDataChannelMessage(msg);
            Metrics.getInstance().increaseChunksSent();
        }else {
            // With a slice size of 15000 and 40000 bytes, part_total is ceil(2.67) = 3 and the
            // last part holds 40000 - 2*15000 = 10000 bytes; with 30000 bytes it is 2 parts of
            // 15000 each.
            int part_total = (int) Math.ceil((double) size / Constants.MAX_SLICE_SIZE);
            int last_part_size = size - (part_total - 1) * Constants.MAX_SLICE_SIZE;
            byte[] part_data;
            boolean last = false;
            int part = 0;

            // i moves through 0, 15000, 30000 in that example while part counts 0, 1, 2, so the
            // last pass copies only last_part_size bytes and stays inside the array.
            for (int i = 0; i < size; i += Constants.MAX_SLICE_SIZE, part++) {
                if (part + 1 == part_total)
                    last = true;

                if (last) {
                    part_data = new byte[last_part_size];
                    System.arraycopy(data, i, part_data, 0, last_part_size);
                } else {
                    part_data = new byte[Constants.MAX_SLICE_SIZE];
                    System.arraycopy(data, i, part_data, 0, Constants.MAX_SLICE_SIZE);
                }

                ByteString partBytes = ByteString.copyFrom(part_data);
                p part_elem = p.g()
                        .a(key)
                        .a(partBytes)
                        .b(part_total)
                        .a(part)
                        .build();
                e msg = e.g()
                        .a(h.MessageTypeSatisfy)
                        .a(part_elem)
                        .build();
                sendDataChannelMessage(msg);

                if (last) {
                    Log.d(TAG, "------ End sending " + key + " to " + getPeerId() + " via V2V ------");
                    Log.i("AutoTest", "Send V2V " + key + " id "  + getPeerId());
                    // The chunks-sent metric is raised once per chunk, after its last part has
                    // been handed to the channel.
                    Metrics.getInstance().increaseChunksSent();

                }
            }
        }
    }

    //Send a message on the datachannel
    public void sendDataChannelMessage(e message) {
        // Satisfy messages (769) are not logged
        if (message.f() != 769)
            Log.d(TAG, "sendDataChannelMessage message: "+message.e().name() + " to " + sparkUUID);

        // Read once, as close() on another thread may clear the field meanwhile.
        DataChannel mainDataChannel = this.mainDataChannel;
        // Messages are sent only on an OPEN channel; otherwise they are dropped, not queued, and
        // only logged. The false flag marks the buffer as non-binary.
        if (mainDataChannel != null && mainDataChannel.state().equals(DataChannel.State.OPEN)) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(message.toByteArray());
            DataChannel.Buffer buffer = new DataChannel.Buffer(byteBuffer, false);
            mainDataChannel.send(buffer);
        } else if(mainDataChannel != null){
            Log.d(TAG, "data channel " + mainDataChannel.state() + " message : " + message.e() + " peer " + sparkUUID);
        } else
            Log.d(TAG, "data channel not open: " + message.e() + " peer " + sparkUUID);
    }
    public boolean isClosed() {
        return closed;
    }

    public void setLost(boolean lost) {
        this.lost = lost;
    }

    public boolean isLost() {return lost;}

    public boolean isConnecting(){return isConnecting;}

    ////////////////////////////////////////////
    // Setters                               //
    ///////////////////////////////////////////
    public void setPeerConnection(PeerConnection peerConnection) {
        // The connection must be set before recreateDataChannel can build a new channel, since a
        // null connection leads to the log-only branch there.
        this.peerConnection = peerConnection;
    }

    public void setPeerObserver(PeerObserver peerObserver){
        this.peerObserver = peerObserver;
    }

    /**
     * The channel must not be null, since registerObserver is called on it at once. An earlier
     * channel's observer is not removed here, which is why recreateDataChannel unregisters it
     * first.
     */
    public void setMainDataChannel(final DataChannel channel) {
        Log.v(TAG,"SETTING DATA CHANNEL");
        mainDataChannel = channel;
        mainDataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long l) {

            }

            @Override
            public void onStateChange() {
                // Once close() has run, state changes are ignored, so neither the swarm size nor
                // lost is touched.
                if (closed) {
                    Log.e(TAG, "onStateChange closed id " + sparkUUID );
                    return;
                }
                Log.d(TAG, "NEW STATE DATA CHANNEL: " + channel.state().name() + " id : " + sparkUUID );
                if (channel.state().equals(DataChannel.State.OPEN)) {
                    // Valid as a delay only on the first OPEN, when tsLong still holds the
                    // creation time.
                    tsLong = System.currentTimeMillis() - tsLong;
                    Log.d("AutoTest", "build connection for " + sparkUUID + " time: " + (float) tsLong / 1000);
                    // Each increment here is undone either by the CLOSED branch below or by
                    // close() when it finds the channel still open.
                    Metrics.getInstance().setSwarmSize(Metrics.getInstance().getSwarmSize() + 1);
                    closed = false;
                    lost = false;
                    // A channel reopened after an unexpected close gets a new ping timer.
                    if (sendPingTimer == null) {
                        sendPingTimer = new Timer("sendPing");
                    }
                    if (executor != null && !executor.isShutdown()) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Runnable : sendPing() to " + sparkUUID);
                                // The first ping goes out on the executor, and from then on
                                // sendPing keeps rescheduling itself on sendPingTimer.
                                sendPing();
                            }
                        });
                    } else {
                        Log.e(TAG, "onStateChange : executor has been shutdown");
                    }
                    // Tells the listener about the new connection only after the ping chain has
                    // been started.
                    chunksListener.notifyConnection(sparkUUID);

                }else if(channel.state().equals(DataChannel.State.CLOSED)){
                    Metrics.getInstance().setSwarmSize(Metrics.getInstance().getSwarmSize() - 1);

                    // if not closed by close(), recreate the data channel when master
                    if (!closed) {
                        // Marks the peer lost and stops pinging before any recreation, so no ping
                        // is scheduled against the dead channel.
                        lost = true;
                        Log.d(TAG, "onStateChange : closing then recreate dataChannel if master " + sparkUUID);
                        if (sendPingTimer != null) {
                            Log.v(TAG, "onStateChange : schedule:  sendPingTimer cancel " + sparkUUID);
                            sendPingTimer.cancel();
                            sendPingTimer = null;
                        }
                        // A new channel is built only on the side for which Utils.isMaster(own id,
                        // peer id) holds; on the other side the member stays lost with no channel.
                        if (Utils.isMaster(chunksListener.getCurrentPeerId(), sparkUUID))
                            recreateDataChannel();
                    } else {
                        Log.d(TAG, "onStateChange : closed then not recreate dataChannel");
                    }
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                if(closed) {
                    Log.e(TAG, "onMessage member closed yet " + sparkUUID );
                    return;
                }

                // Copies the buffer's full capacity, so it relies on the buffer starting at
                // position 0 with its limit at capacity.
                byte[] bytes = new byte[buffer.data.capacity()];
                buffer.data.get(bytes);
                // Messages that arrive while the channel is not OPEN are dropped without parsing.
                if(isDataChannelOpen()) {
                    try {
                        handleProtoMessage(e.a(bytes));
                    } catch (InvalidProtocolBufferException e2) {
                        // A message that cannot be parsed is logged and dropped; it does not
                        // change the score or get a reply.
                        e2.printStackTrace();
                    }
                }else {
                    Log.v(TAG ,"onMessage : data channel closed id : " + sparkUUID);
                }
            }
        });
    }
}
