/*
 * Fetches chunks from the CDN on a background executor and stores chunks from the CDN or from
 * peers in the shared Storage map, keyed by the resource URL without its query string. A CDN fetch
 * first tells every peer the chunk is downloading, reads the whole body into memory and stores it
 * with no peer id. Storing updates metrics, announces the chunk, evicts entries until it fits the
 * size limit and registers the resource with the swarm.
 */
package com.beldevel.tools;

import android.app.ActivityManager;
import android.util.Log;

import com.beldevel.rtcConnection.PeerConnectionsManager;
import com.beldevel.rtcConnection.RTCMember;
import com.beldevel.storage.Chunk;
import com.beldevel.storage.Storage;
import com.beldevel.swarm.Swarm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Manager that is responsible for downloading from CDN or remote peers and adding it to our storage.
 */
public class DownloadManager {

    /**
     * TAG for any logs related to the DownloadManager.
     */
    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * Peer connection manager providing the http client, the executor and the activity manager.
     */
    private PeerConnectionsManager peerConnectionsManager;

    /**
     * Swarm associated to the peer connection manager.
     */
    private Swarm swarm;

    /**
     * Http client to make http request to the CDN.
     */
    private OkHttpClient okHttpClient;

    /**
     * Executor running the downloads from the CDN.
     */
    private ScheduledExecutorService executor;

    /**
     * Used to access to the ram data available in the device.
     */
    private ActivityManager activityManager;

    /**
     * The client, executor and activity manager are read once from the swarm's
     * PeerConnectionsManager, which must already exist.
     */
    public DownloadManager(Swarm swarm) {
        this.swarm = swarm;
        this.peerConnectionsManager = swarm.getPeerConnectionsManager();
        this.okHttpClient = this.peerConnectionsManager.getOkHttpClient();
        this.executor = this.peerConnectionsManager.getExecutor();
        this.activityManager = this.peerConnectionsManager.getActivityManager();
    }

    /**
     * Peers are told the query-stripped name, matching the storage key; a failed download returns
     * null and stores nothing.
     */
    private void downloadAndStore(String resource) {
        this.swarm.sendDownloadingToAllPeers(resource.split("\\?")[0]);
        byte[] content = this.downloadChunkFromCDN(resource);
        if (content != null) {
            this.addChunkToStorage(resource, null, content);
        }
    }

    /**
     * Returns the whole body, or null on any failure, including an error status or a read error.
     * The body is copied in 1 KB reads and the start time goes to Metrics so the bitrate covers
     * the whole request.
     */
    private byte[] downloadChunkFromCDN(String resource) {
        Log.d(TAG, "downloadChunkFromCDN start");
        long time = System.currentTimeMillis();
        Request request = new Request.Builder().url(resource).addHeader("Accept", "*/*").build();
        byte[] data = null;
        Response response = null;

        try {
            Log.d(TAG, "Download from CDN");
            response = this.okHttpClient.newCall(request).execute();
            // An error status carries an error page, not the chunk, so nothing is stored.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + resource);
            }

            InputStream initialStream = response.body().byteStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;

            while ((read = initialStream.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }

            data = byteArrayOutputStream.toByteArray();

            Log.d(TAG, "downloadChunkFromCDN resource ()" + resource + " size " + data.length);

            response.body().close();

            Metrics.getInstance().setCurrentBitrate(data.length, time);
        } catch (Exception e) {
            Log.e(TAG, "downloadChunkFromCDN error " + e.getMessage());
            e.printStackTrace();
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        Log.d(TAG, "downloadChunkFromCDN end");
        return data;
    }

    /**
     * Get the current size of the storage
     *
     * @return size
     */
    private long getCurrentStorageSize() {
        // Sums every chunk on each call, so the eviction loop rescans the whole store after each
        // removal.
        long size = 0;
        for (Chunk chunk : Storage.store.values()) {
            size += chunk.size();
        }
        return size;
    }

    /**
     * Removes the first key the store's iterator yields, which is the oldest only if that map
     * keeps insertion order, and tells the swarm. An empty store is left unchanged.
     */
    private void removeOldestChunkInStorage() {
        String key = null;
        Iterator<Map.Entry<String, Chunk>> iter = Storage.store.entrySet().iterator();

        if (iter.hasNext()) {
            key = iter.next().getKey();
        }

        if (key != null) {
            Log.d(TAG, "removeOldestChunkInStorage key " + key);
            Storage.store.remove(key);
            this.swarm.removeResource(key);
        }
    }

    public void addChunkToStorage(String resource, String fromPeerId, byte[] data) {
        // Example: "seg1.ts?token=abc" is stored and announced as "seg1.ts", so the same chunk
        // under different tokens is kept once.
        resource = resource.split("\\?")[0];

        // Empty data, an existing key and a chunk over CHUNK_MAX_SIZE bytes are dropped before any
        // metric or announcement, so counters reflect accepted chunks only.
        if (data == null || data.length == 0) {
            Log.e(TAG, "start addChunksToStorage resource : " + resource + " content null or length is equal to 0");
            return;
        }

        if (Storage.store.get(resource) != null) {
            Log.d(TAG, "addChunksToStorage resource already in storage user : " + fromPeerId + " resource " + resource);
            return;
        }

        final Chunk chunk = new Chunk(data);

        if (chunk.size() > Constants.CHUNK_MAX_SIZE) {
            Log.d(TAG, "addChunksToStorage : Chunk is bigger than storage size " + fromPeerId);
            return;
        }

        // A null peer id marks a CDN download; any other value is the peer that sent the chunk.
        if (fromPeerId == null) {
            Log.d(TAG, "------ addChunksToStorage from CDN : " + resource + " ------");
            Metrics.getInstance().increaseChunksFromCDN(data.length);
        } else {
            Log.d(TAG, "------ addChunksToStorage from USER : " + fromPeerId + " resource : " + resource + " ------");
            Metrics.getInstance().increaseChunksFromV2V(data.length);
        }

        // Announce the new chunk to the peers of the swarm
        if (this.swarm.size() > 0) {
            if (fromPeerId == null) {
                this.swarm.sendHaveToAllPeers(resource);
            } else {
                this.swarm.sendHaveToAllPeers(resource, fromPeerId);
            }
        }

        // Example: with a 30 MB limit, 29 MB stored and a 2 MB chunk, entries are removed until at
        // most 28 MB remain. The announcement above goes out before this eviction.
        while (getCurrentStorageSize() + chunk.size() > Utils.getStorageMaxSize(this.activityManager)) {
            removeOldestChunkInStorage();
        }

        Storage.addChunkToStorage(resource, chunk);
        // The swarm registers the resource only after the chunk is in Storage.
        this.swarm.resourceInStorage(resource);

        Metrics.getInstance().setChunksInStorage(Storage.store.size());
        Metrics.getInstance().setRemotePeers(this.peerConnectionsManager.swarmSize());
    }

    /**
     * Returns at once; if the executor is missing or shut down the request is only logged and
     * dropped.
     */
    public void getChunkFromServer(String resource) {
        if (executor != null && !executor.isShutdown()) {
            executor.execute(() -> downloadAndStore(resource));
        } else {
            Log.d(TAG, "Executor has been shutdown " + resource);
        }
    }

    public void requestPeer(String resource, RTCMember peer) {
        this.swarm.request(resource, peer);
    }
}
