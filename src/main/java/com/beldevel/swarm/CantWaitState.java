/*
 * State for a chunk that can no longer wait on peers: a memory check asks
 * ResourceSwarm.downloadFromCDN, and only the InStorage and Have transitions leave it.
 */
package com.beldevel.swarm;

public class CantWaitState extends StateResource {

    public CantWaitState(ResourceSwarm resourceSwarm) {
        this.resourceSwarm = resourceSwarm;
    }

    public void checkInternalMemory() {
        resourceSwarm.downloadFromCDN();
    }

    @Override
    public String toString() {
        return "CantWaitState";
    }

    @Override
    public void setFetched() {
    }

    @Override
    public void setDownloading() {
    }

    @Override
    public void setCantWait() {
    }
}
