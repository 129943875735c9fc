/*
 * State for a chunk a peer reports as downloading; a further Downloading notice keeps it as it is.
 */
package com.beldevel.swarm;

class DownloadingState extends StateResource {

    public DownloadingState(ResourceSwarm resourceSwarm) {
        this.resourceSwarm = resourceSwarm;
    }

    public void checkInternalMemory() {
        // Math.random() is below 1, so factorRand runs 0 to 10 and the delay 2000 to 3000 ms; 0.37
        // gives 4, so 2400 ms.
        int factorRand = (int) (Math.random() * 11);
        resourceSwarm.setTimerDownloading(2000 + 100 * factorRand);
    }

    @Override
    public void setDownloading() {
    }
}
