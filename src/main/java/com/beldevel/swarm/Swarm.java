/*
 * Singleton hub for peer-to-peer chunk sharing: it keeps peer members by id and one ResourceSwarm
 * per chunk short name, and implements ChunksListener for incoming peer notices. fetchChunk
 * decides per chunk between a direct server download through DownloadManager and the per-chunk
 * state machine, which the Have and Downloading notices feed. It also answers peer requests from
 * Storage.store with a throttled send, and broadcasts Have and Downloading messages to members
 * whose data channel is open.
 */
package com.beldevel.swarm;

import android.util.Log;

import c.b_2;
import c.e;
import c.h;
import c.m;

import com.beldevel.rtcConnection.PeerConnectionsManager;
import com.beldevel.rtcConnection.RTCMember;
import com.beldevel.storage.Storage;
import com.beldevel.tools.Constants;
import com.beldevel.tools.DownloadManager;
import com.beldevel.tools.Metrics;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Swarm implements ChunksListener {

    /**
     * Built lazily by getInstance and cleared by close.
     */
    private static Swarm swarm;
    private final String TAG = Swarm.class.getSimpleName();
    private final ConcurrentHashMap<String, RTCMember> rtcMembers;
    private DownloadManager downloadManager;
    private PeerConnectionsManager peerConnectionsManager;
    /**
     * Static, so every Swarm instance shares one value, set through setCurrentPeerId.
     */
    private static String currentPeerId;
    /**
     * Keyed by chunk short name; entries are made by getResourceSwarm and dropped by
     * removeResource.
     */
    private ConcurrentHashMap<String, ResourceSwarm> resourceSwarms;
    /**
     * Count of sends started within the last 3 s; onRequest raises it and a scheduled task lowers
     * it.
     */
    private final AtomicInteger numberOfMessageSending;
    /**
     * Taken from the PeerConnectionsManager, so timers here run on its executor.
     */
    private ScheduledExecutorService executor;

    private Swarm(PeerConnectionsManager peerConnectionsManager) {
        this.peerConnectionsManager = peerConnectionsManager;
        Swarm.currentPeerId = "";
        this.numberOfMessageSending = new AtomicInteger(0);

        this.rtcMembers = new ConcurrentHashMap<>();
        this.resourceSwarms = new ConcurrentHashMap<>();
        this.executor = peerConnectionsManager.getExecutor();
        this.downloadManager = new DownloadManager(this);
    }

    private List<RTCMember> getConnectedMembers() {
        // The returned list is a snapshot of members with an open data channel; later changes to
        // the map do not alter it.
        List<RTCMember> opened = new CopyOnWriteArrayList<>();

        for (final RTCMember rtcMember : rtcMembers.values()) {
            if (rtcMember.isDataChannelOpen()) {
                opened.add(rtcMember);
            }
        }
        return opened;
    }

    /**
     * The first call builds the instance with its argument; later calls ignore the argument and
     * return the same one until close() clears it.
     */
    public static Swarm getInstance(PeerConnectionsManager peerConnectionsManager) {
        if (Swarm.swarm == null) {
            Swarm.swarm = new Swarm(peerConnectionsManager);
        }

        return Swarm.swarm;
    }

    /**
     * Keyed by the short name; an entry made from a short name, such as a peer's notice, takes the
     * full name with its query once the player asks for it.
     */
    private ResourceSwarm getResourceSwarm(String fullName) {
        ResourceSwarm resourceSwarm;
        String name = fullName.split("\\?")[0];
        if (resourceSwarms.containsKey(name)) {
            resourceSwarm = resourceSwarms.get(name);
            // A query-less name never overwrites a stored full name, so a later plain notice keeps
            // the query the player supplied.
            if (!fullName.equals(name)) {
                resourceSwarm.setFullName(fullName);
            }
        } else {
            resourceSwarm = new ResourceSwarm(fullName,
                    downloadManager, executor);
            resourceSwarms.put(name, resourceSwarm);
        }

        return resourceSwarm;
    }

    @Override
    public void addChunksToStorage(String name, String fromPeerId,
                                   byte[] content) {
        downloadManager.addChunkToStorage(name, fromPeerId, content);
    }

    public void addPeer(String peerId, RTCMember rtcMember) {
        rtcMembers.put(peerId, rtcMember);
    }

    public void close() {
        if (rtcMembers != null) {
            // A ConcurrentHashMap key view tolerates removal during iteration, so each member is
            // removed and then closed within the loop.
            for (String peerId : rtcMembers.keySet()) {

                RTCMember rtcMember = rtcMembers.get(peerId);
                if (rtcMember != null) {
                    rtcMembers.remove(peerId);
                    rtcMember.close();
                }
            }
        }

        // Clearing the singleton lets the next getInstance build a fresh Swarm with whatever
        // manager it is given.
        Swarm.swarm = null;
    }

    @Override
    public void closeConnection(String peerId) {
        Log.d(TAG, "------ start closeConnection() id : " + peerId
                + " ------");
        // Removed before the metrics update, so the reported count already excludes this peer.
        RTCMember rtcMember = rtcMembers.remove(peerId);

        Metrics.getInstance().setRemotePeers(rtcMembers.size());

        if (rtcMember != null) {
            Log.v(TAG, "closeConnection() close() " + peerId);
            rtcMember.close();
        } else {
            Log.v(TAG, "closeConnection() not found member " + peerId);
        }

        Log.d(TAG, "end closeConnection() id : " + peerId);
    }

    public void fetchChunk(String name) {
        // Until setCurrentPeerId gives a non-empty id, the swarm is skipped and every chunk comes
        // from the server.
        if (currentPeerId.equals("")) {
            Log.d(TAG, "Not registered on manager download from CDN");
            downloadManager.getChunkFromServer(name);
        } else {
            // Created or refreshed before the buffer test, so the full name with its query is
            // recorded even when the server is used.
            ResourceSwarm resourceSwarm = getResourceSwarm(name);
            // Buffer length is scaled by 1000 before comparing with EXOPLAYER_BUFFER_SIZE: a
            // length of 1.5 becomes 1500.0, and the server is used whenever the constant exceeds
            // that.
            double bufferSize = Metrics.getInstance().getBufferLength() * 1000.0;
            Log.d(TAG, "------ Current buffer size = " + bufferSize
                    + " ------");
            if (Constants.EXOPLAYER_BUFFER_SIZE > bufferSize) {
                downloadManager.getChunkFromServer(name);
            } else if (peerConnectionsManager.swarmSize() > 0) {
                // With enough buffer and at least one peer in the swarm, the chunk's current state
                // picks the action: server, peer request, timed wait or nothing.
                resourceSwarm.checkInternalMemory();
            } else {
                // No peers to ask, so the server is used.
                downloadManager.getChunkFromServer(name);
            }
        }
    }

    @Override
    public String getCurrentPeerId() {
        return currentPeerId;
    }

    public PeerConnectionsManager getPeerConnectionsManager() {
        return peerConnectionsManager;
    }

    @Override
    public ConcurrentHashMap<String, RTCMember> getRtcMembers() {
        return rtcMembers;
    }

    @Override
    public void notifyConnection(String peerId) {
        if (rtcMembers.get(peerId) != null) {
            // Only known members are checked, and the count includes this peer if its channel is
            // already open: with a maximum of 4 and 4 open channels, this peer is closed.
            if (getConnectedMembers().size() >= peerConnectionsManager.getMaxSwarmSize()) {
                Log.d(TAG, "Too many connected peer disconnect " + peerId);
                closeConnection(peerId);
            }
        }
    }

    @Override
    public void onBusy(String name, RTCMember rtcMember) {
        // A known resource is fetched from the server under its full name, query included; an
        // unknown name is ignored.
        String shortName = name.split("\\?")[0];
        if (resourceSwarms.containsKey(shortName)) {
            ResourceSwarm resourceSwarm = resourceSwarms.get(shortName);
            // DownloadManager is called directly, so ResourceSwarm's isDownloadingOnServer check
            // does not apply here.
            downloadManager.getChunkFromServer(resourceSwarm.getFullName());
        }
    }

    @Override
    public void onDownloading(String name, RTCMember rtcMember) {
        String shortName = name.split("\\?")[0];
        if (Storage.store.containsKey(shortName)) {
            Log.d(TAG, "onDownloading: Already have " + shortName + " in storage");
            // A notice for a chunk already stored lowers the sender's score by 2 and leaves the
            // state machine alone.
            rtcMember.changeScore(-2);
        } else {
            ResourceSwarm resourceSwarm = getResourceSwarm(shortName);
            // Moves the state to Downloading unless the current state ignores it, which
            // Downloading, CantWait, Have and InStorage do.
            resourceSwarm.downloadingPeer(rtcMember);
        }
    }

    @Override
    public void onHave(String name, RTCMember rtcMember) {
        String shortName = name.split("\\?")[0];
        if (Storage.store.containsKey(shortName)) {
            Log.d(TAG, "onHave: Already have " + shortName + " in storage");
            rtcMember.changeScore(-2);
        } else {
            ResourceSwarm resourceSwarm = getResourceSwarm(shortName);
            // Records this peer as the source and moves to Have unless the state is InStorage; an
            // existing Have state stays, now pointing at the newer peer.
            resourceSwarm.havePeer(rtcMember);
        }
    }

    @Override
    public void onRequest(String name, RTCMember rtcMember) {

        // Limits concurrent outgoing chunk sends to 10. Each slot frees after a fixed 3 s whether
        // or not the send finished. The counter is atomic, as several threads change it.
        if (numberOfMessageSending.get() >= Constants.MAX_LEECHERS) {
            Log.d(TAG, "onRequest: Sending Busy Too many chunk send at the same time");
            sendBusy(name, rtcMember);
        } else {
            String shortName = name.split("\\?")[0];
            // The slot is taken before the content check, so a busy reply for a missing chunk also
            // holds it for 3 s.
            numberOfMessageSending.incrementAndGet();
            if (Storage.store.get(shortName) != null &&
                    Storage.store.get(shortName).getContent() != null &&
                    Storage.store.get(shortName).getContent().length > 0) {
                Log.d(TAG, "Sending content " + shortName + " via V2V");
                // The chunk is sent under its short name, while busy replies echo the name as
                // received.
                rtcMember.sendChunk(shortName, Storage.store.get(shortName).getContent());
            } else {
                Log.e(TAG, "onRequest : Sending Busy chunk not in storage, perhaps deleted to free space or content is empty");
                sendBusy(name, rtcMember);
            }

            // With a maximum of 2, requests at 0 s and 1 s fill both slots, one at 2 s gets busy,
            // and one at 3.5 s is served after the first slot frees at 3 s.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    numberOfMessageSending.decrementAndGet();
                }
            }, 3000L, TimeUnit.MILLISECONDS);

        }
    }


    public void removeResource(String fullName) {
        // Drops only the per-chunk state; chunk bytes in Storage.store are untouched.
        String shortName = fullName.split("\\?")[0];
        if (resourceSwarms.containsKey(shortName)) {
            resourceSwarms.remove(shortName);
        }
    }

    public void request(String name, RTCMember rtcMember) {
        // Built from the chunk name and the target member's own peer id, whereas the broadcasts
        // below use the local peer id.
        b_2 info = b_2.d()
                .b(name)
                .a(rtcMember.getPeerId())
                .build();
        e message = e.g()
                .a(h.MessageTypeRequestonHave)
                .a(info)
                .build();

        Log.d(TAG, "Send request for " + name + " to " + rtcMember.getPeerId());
        rtcMember.sendDataChannelMessage(message);
    }

    public void resourceInStorage(String fullName) {
        String shortName = fullName.split("\\?")[0];
        if (resourceSwarms.containsKey(shortName)) {
            ResourceSwarm resourceSwarm = resourceSwarms.get(shortName);
            // Moves a known chunk to the final InStorage state; unknown names are ignored.
            resourceSwarm.setInStorage();
        }
    }

    public void sendBusy(String name, RTCMember rtcMember) {
        // Uses the name as given, query included if present.
        m content = m.d()
                .a(name)
                .build();
        e message = e.g()
                .a(h.MessageTypeBusy).a(content).build();
        rtcMember.sendDataChannelMessage(message);
    }

    public void sendDownloadingToAllPeers(String name) {

        Log.d(TAG, "------ Sending Downloading to all members ------");

        b_2 info = b_2.d().a(
                getCurrentPeerId())
                .b(name)
                .build();

        e message = e.g()
                .a(h.MessageTypeDownloading)
                .a(info)
                .build();

        // Only members with an open data channel are told.
        for (final RTCMember rtcMember : getConnectedMembers()) {
            rtcMember.sendDataChannelMessage(message);
        }
        // Marked after the broadcast; from then on this resource's downloadFromCDN and requestPeer
        // do nothing, and a name not yet seen gets a new entry.
        ResourceSwarm resourceSwarm = getResourceSwarm(name);
        resourceSwarm.setDownloadingOnServer();
    }

    public void sendHaveToAllPeers(String name) {
        b_2 info = b_2.d().b(name)
                .a(currentPeerId)
                .build();

        e message = e.g()
                .a(h.MessageTypeHave)
                .a(info)
                .build();

        Log.d(TAG, "Send sendHaveToAllPeers resource " + name);

        for (final RTCMember rtcMember : getConnectedMembers()) {
            rtcMember.sendDataChannelMessage(message);
        }
    }

    public void setCurrentPeerId(String currentPeerId) {
        // Writes the static id shared by all Swarm instances and read by fetchChunk and the
        // broadcasts.
        Swarm.currentPeerId = currentPeerId;
    }

    public int size() {
        // Counts only members with an open data channel, not every known member.
        return getConnectedMembers().size();
    }

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        strb.append("Swarm: Peer dans le swarm").append("\n");
        for (String peerId : rtcMembers.keySet()) {
            RTCMember member = rtcMembers.get(peerId);
            // Each line pairs a peer id with that member's isConnecting result.
            strb.append(peerId).append(" Connexion STATE: ")
                    .append(member.isConnecting()).append("\n");
        }
        return strb.toString();
    }

    /**
     * Same broadcast as the one-argument form, except that the member whose id equals
     * providerPeerId is not sent the message.
     */
    public void sendHaveToAllPeers(String name, String providerPeerId) {
        b_2 info = b_2.d()
                .b(name)
                .a(currentPeerId)
                .build();

        e message = e.g()
                .a(h.MessageTypeHave)
                .a(info)
                .build();

        Log.d(TAG, "Send sendHaveToAllPeers except peer provider " + providerPeerId);

        for (final RTCMember rtcMember : getConnectedMembers()) {
            if (!rtcMember.getPeerId().equals(providerPeerId))
                rtcMember.sendDataChannelMessage(message);
        }
    }
}
