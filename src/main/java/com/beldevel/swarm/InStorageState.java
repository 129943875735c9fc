/*
 * Final state for a stored chunk: every transition method is overridden to do nothing, so none of
 * them can replace it, and a memory check does nothing.
 */
package com.beldevel.swarm;

public class InStorageState extends StateResource {

    public InStorageState(ResourceSwarm resourceSwarm) {
        this.resourceSwarm = resourceSwarm;
    }

    public void checkInternalMemory() {
    }

    @Override
    public String toString() {
        return "InStorageState";
    }

    @Override
    public void setCantWait() {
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
    public void setInStorage() {
    }
}
