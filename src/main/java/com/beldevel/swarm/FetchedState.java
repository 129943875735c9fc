/*
 * Starting state of every ResourceSwarm: a memory check asks the server for the chunk at once, and
 * setFetched leaves it in place.
 */
package com.beldevel.swarm;

public class FetchedState extends StateResource {
    public FetchedState(ResourceSwarm resourceSwarm) {
        this.resourceSwarm = resourceSwarm;
    }

    @Override
    public void checkInternalMemory() {
        resourceSwarm.downloadFromCDN();
    }

    @Override
    public String toString() {
        return "FetchedState";
    }

    @Override
    public void setFetched() {
    }
}
