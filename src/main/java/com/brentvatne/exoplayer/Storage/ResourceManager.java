/*
 * Singleton, created on first use, that stores incoming content as chunks in Storage and forwards
 * resource requests and track changes to a VideoEventEmitter. Nothing is sent until
 * setEventEmitter has supplied an emitter.
 */
package com.brentvatne.exoplayer.Storage;

import android.util.Log;

import com.brentvatne.exoplayer.VideoEventEmitter;

public class ResourceManager implements Resource {
    private static final String TAG = ResourceManager.class.getSimpleName();
    private static ResourceManager instance;

    VideoEventEmitter eventEmitter;

    /**
     * The last accepted timeout, which is 8000 until a positive value replaces it.
     */
    private int timeoutInstance = 8000;

    ResourceManager() {
    }

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    @Override
    public void getResourceEventSender(String resource, int timeoutInstance) {
        if (eventEmitter != null) {
            // Only positive timeouts are kept, and they persist: after a call with 5000, a later
            // call with 0 sends 5000. When there is no emitter, the timeout is not updated either.
            if(timeoutInstance > 0){
                this.timeoutInstance = timeoutInstance;
            }
            eventEmitter.getResource(resource, this.timeoutInstance);
        }
    }

    public void trackChangedEventSender(String type, int level, String desc) {
        if (eventEmitter != null) {
            eventEmitter.trackChanged(type, level, desc);
        }
    }

    @Override
    public void addResource(String resourceId, byte[] data) {
        // Storage ignores an id it already holds, so the first chunk stored for an id is the one
        // kept.
        Storage.addChunkToStorage(resourceId, new Chunk(data));
        Log.v(TAG, "add chunk: " + resourceId);
    }

    public void setEventEmitter(VideoEventEmitter eventEmitter){
        this.eventEmitter = eventEmitter;
    }
}
