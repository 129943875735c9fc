package com.beldevel.manager;

import java.util.ArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Contain the default infos about the WebRTC Connection
 */
public class DefaultWebRTCValue {

    /**
     * Candidates kept in arrival order; duplicates are not filtered.
     */
    private ArrayList<IceCandidate> iceCandidates = new ArrayList<IceCandidate>();

    private SessionDescription sdp = null;

    DefaultWebRTCValue() {
    }

    /**
     * Add an Ice Candidate to a list of ices.
     *
     * @param ice is the ice Candidat to add to the list of ices
     */
    void addIce(IceCandidate ice) {
        this.iceCandidates.add(ice);
    }

    /**
     * Returns the live list, so changes made by the caller show up here.
     */
    ArrayList<IceCandidate> getIceCandidates() {
        return iceCandidates;
    }

    SessionDescription getSdp() {
        return sdp;
    }

    /**
     * Tell if the sdp or at least one Ice Candidate is set up.
     *
     * @return true if the sdp or at least one Ice Candidate is set up, otherwise return false
     */
    boolean isValid() {
        // Either part alone is enough to count as valid, so an offer with no candidates still
        // passes.
        return this.sdp != null || this.iceCandidates.size() > 0;
    }

    void setSdp(SessionDescription sdp) {
        this.sdp = sdp;
    }

    /**
     * Needs the sdp to be set first, because sdp fields are read without a null check.
     */
    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();

        string.append("Default connexion values: ").append("\n");
        string.append("sdp type: ").append(this.sdp.type).append("\n");
        string.append("sdp description: ").append(this.sdp.description);

        for(IceCandidate ice : this.iceCandidates) {
            string.append("\n");
            string.append("Ice sdp: ").append(ice.sdp).append("\n");
            string.append("Ice sdpMid: ").append(ice.sdpMid).append("\n");
            string.append("Ice sdpMLineIndex: ").append(ice.sdpMLineIndex);
        }

        return string.toString();
    }
}
