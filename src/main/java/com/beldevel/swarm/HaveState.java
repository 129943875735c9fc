/*
 * State after a peer announces it has the chunk: a memory check requests it from that peer, and
 * only CantWait or InStorage can replace this state.
 */
package com.beldevel.swarm;

public class HaveState extends StateResource {

    public HaveState(ResourceSwarm resourceSwarm) {
        this.resourceSwarm = resourceSwarm;
    }

    @Override
    public String toString() {
        return "HaveState";
    }

    @Override
    public void setDownloading() {
    }

    @Override
    public void setFetched() {
    }

    @Override
    public void setStateHave() {
    }

    @Override
    public void checkInternalMemory() {
        resourceSwarm.requestPeer();
    }
}
