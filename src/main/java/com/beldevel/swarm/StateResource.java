/*
 * Base of the per-chunk state machine: each transition method swaps a fresh state object into the
 * owning ResourceSwarm, subclasses block a transition by overriding it with an empty body, and
 * checkInternalMemory holds each state's fetch action.
 */
package com.beldevel.swarm;

public abstract class StateResource {
    protected ResourceSwarm resourceSwarm;

    public abstract void checkInternalMemory();

    public void setCantWait() {
        this.resourceSwarm.setStateResource(new CantWaitState(resourceSwarm));
    }

    public void setDownloading() {
        this.resourceSwarm.setStateResource(new DownloadingState(resourceSwarm));
    }

    public void setFetched() {
        this.resourceSwarm.setStateResource(new FetchedState(resourceSwarm));
    }

    public void setInStorage() {
        this.resourceSwarm.setStateResource(new InStorageState(resourceSwarm));
    }

    public void setStateHave() {
        this.resourceSwarm.setStateResource(new HaveState(resourceSwarm));
    }
}
