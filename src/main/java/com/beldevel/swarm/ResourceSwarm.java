/*
 * Tracks one chunk's fetch decision, delegating each step to its current StateResource, which the
 * transition setters replace. Swarm calls checkInternalMemory to act, and havePeer or
 * downloadingPeer as peer notices arrive. Actions end in a server download through DownloadManager
 * or in a peer request with a timed server fallback on the shared executor. Once
 * setDownloadingOnServer has run, downloadFromCDN and requestPeer do nothing.
 */
package com.beldevel.swarm;

import com.beldevel.rtcConnection.RTCMember;
import com.beldevel.storage.Storage;
import com.beldevel.tools.DownloadManager;
import com.beldevel.tools.Utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ResourceSwarm {
    private final String TAG = ResourceSwarm.class.getSimpleName();
    /**
     * Set by setDownloadingOnServer and never set back to false in this class.
     */
    private boolean isDownloadingOnServer;
    private String name, fullName;
    private StateResource stateResource;
    private DownloadManager downloadManager;
    private ScheduledExecutorService executor;
    private RTCMember lastHavePeer;

    public ResourceSwarm(String fullName,
                         DownloadManager downloadManager,
                         ScheduledExecutorService executor) {
        this.fullName = fullName;
        // The short name is the text before the first '?': "seg1.ts?t=9" gives "seg1.ts"; the
        // Storage.store checks below use it.
        this.name = fullName.split("\\?")[0];
        this.downloadManager = downloadManager;
        this.executor = executor;
        this.stateResource = new FetchedState(this);
        this.lastHavePeer = null;
        this.isDownloadingOnServer = false;
    }

    public void checkInternalMemory() {
        stateResource.checkInternalMemory();
    }


    public void downloadFromCDN() {
        if (!isDownloadingOnServer) {
            downloadManager.getChunkFromServer(fullName);
        }
    }

    public void downloadingPeer(RTCMember rtcMember) {
        setDownloading();
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Only fullName changes; name keeps its constructor value, so the Storage checks still use the
     * first short name.
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void havePeer(RTCMember rtcMember) {
        lastHavePeer = rtcMember;
        setStateHave();
    }

    public void requestPeer() {
        if (!isDownloadingOnServer) {
            // With no announcing peer recorded there is no one to ask, so the chunk goes to the
            // server at once.
            if (lastHavePeer != null) {
                downloadManager.requestPeer(fullName, lastHavePeer);
                // From Have this moves to CantWait, so a later memory check goes straight to the
                // server.
                setCantWait();
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Fallback after Utils.getTimeoutToGetChunkFromCDN() ms, taken only if the
                        // requested chunk has not reached storage by then.
                        if (!Storage.store.containsKey(name)) {
                            downloadFromCDN();
                        }
                    }
                }, Utils.getTimeoutToGetChunkFromCDN(), TimeUnit.MILLISECONDS);
            } else {
                downloadFromCDN();
            }
        }
    }

    public void setCantWait() {
        this.stateResource.setCantWait();
    }

    public void setDownloading() {
        this.stateResource.setDownloading();
    }

    public void setDownloadingOnServer() {
        this.isDownloadingOnServer = true;
    }

    public void setFetched() {
        this.stateResource.setFetched();
    }

    public void setInStorage() {
        this.stateResource.setInStorage();
    }

    public void setStateHave() {
        this.stateResource.setStateHave();
    }

    public void setStateResource(StateResource stateResource) {
        this.stateResource = stateResource;
    }

    /**
     * Moves to CantWait first, so when the timer fires with the chunk still absent, the state's
     * check normally downloads from the server; a Have or InStorage transition in between changes
     * what runs.
     */
    public void setTimerDownloading(int millis) {
        setCantWait();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (!Storage.store.containsKey(name)) {
                    stateResource.checkInternalMemory();
                }
            }
        }, millis, TimeUnit.MILLISECONDS);
    }
}
