/*
 * Contract that Swarm implements: it hands received chunk bytes on with the sender's id, closes or
 * checks peer connections, exposes the local peer id and member map, and takes Busy, Downloading,
 * Have and Request notices per chunk name.
 */
package com.beldevel.swarm;

import com.beldevel.rtcConnection.RTCMember;

import java.util.concurrent.ConcurrentHashMap;

public interface ChunksListener {
        void addChunksToStorage(String name, String peerId, byte[] content);

        void closeConnection(String peerId);

        String getCurrentPeerId();

        ConcurrentHashMap<String, RTCMember> getRtcMembers();

        void notifyConnection(String peerID);

        void onBusy(String name, RTCMember rtcMember);

        void onDownloading(String name, RTCMember rtcMember);

        void onHave(String name, RTCMember rtcMember);

        void onRequest(String name, RTCMember rtcMember);
}
