/*
 * Serves each ExoPlayer load either from an in-memory chunk store or over HTTP. For segment URLs
 * (not .m3u8 playlists or webvtt), open asks ResourceManager for the URL and waits on a one-thread
 * executor, for about 8 s at most, until Storage.store holds a chunk under the URL without its
 * query. It then takes that chunk, removes it and serves read from its bytes. Other URLs go
 * through a DefaultDataSource, with a token added when TokenManager has tokens on. readAsV2V, set
 * in open, picks the path for the read and close calls that follow, and the static bufferLength is
 * shared by all instances.
 */
package com.brentvatne.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.brentvatne.exoplayer.Storage.Chunk;
import com.brentvatne.exoplayer.Storage.ResourceManager;
import com.brentvatne.exoplayer.Storage.Storage;
import com.brentvatne.exoplayer.Storage.TokenManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EBDataSource implements DataSource {
    private final static String TAG = EBDataSource.class.getSimpleName();
    private final DefaultDataSource httpDataSource;
    private Uri uri;
    /**
     * The bytes of the chunk taken by the last chunk-path open; readPosition and bytesRemaining
     * index into them.
     */
    private byte[] data;
    private int readPosition;
    private int bytesRemaining;
    private boolean isChunk;
    private boolean isTokenConfigOn;
    private String url;
    private String urlBase;
    /**
     * Holds the wait's start time, and then the elapsed milliseconds.
     */
    private double tsLong;
    private ExecutorService executorService;
    private boolean hasBuffer;
    private boolean readAsV2V;
    /**
     * The buffer check applies only until the first chunk-path open; after that every segment URL
     * tries the chunk store.
     */
    private boolean firstLoad = true;
    /**
     * Static and shared by every instance; EBMediaSourceEventListener sets it after each completed
     * load, and each new instance resets it to 0.
     */
    private static double bufferLength;
    /**
     * Set by WaitForChunk on timeout, this sends segment opens to HTTP; the count tracks how many
     * segment opens were diverted.
     */
    private int forceLoadFromNativeCount = 0;
    private boolean forceLoadFromNative = false;


    public EBDataSource(Context context, String userAgent) {
        // One thread, which ends after a second without work, so an unused data source leaves
        // no thread behind.
        executorService = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Both connect and read time out after 8000 ms, and redirects between http and https are
        // followed.
        DefaultHttpDataSourceFactory defaultHttpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent,
                8000,
                8000,
                true
        );
        this.httpDataSource = new DefaultDataSourceFactory(context, defaultHttpDataSourceFactory).createDataSource();
        bufferLength = 0;
    }

    public static void updateBufferLength(double bufferLength) {
        EBDataSource.bufferLength = bufferLength;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Listeners are attached only to the HTTP source, so reads from the chunk store report no
        // transfers.
        httpDataSource.addTransferListener(transferListener);
    }

    private void updateUri(Uri uri) {
        this.uri = uri;
        this.url = uri.toString();
        // The store key drops the query string, e.g. "a/seg1.ts?t=x" becomes "a/seg1.ts".
        this.urlBase = url.split("\\?")[0];
        this.isChunk = !url.endsWith(".m3u8") && !url.contains(".m3u8?") && !url.contains("webvtt");
        this.isTokenConfigOn = TokenManager.getInstance().getIsTokenConfigOn();

        hasBuffer = bufferLength > 8000;
        // Example: a first segment open with bufferLength 5000 goes to HTTP and firstLoad stays
        // true; a later one with 9000 uses the store and clears firstLoad.
        if (firstLoad) {
            readAsV2V = isChunk && hasBuffer;
        } else {
            readAsV2V = isChunk;
        }
        if (readAsV2V) {
            firstLoad = false;
        }

        // Trace: after a timeout, six segment opens raise the count to 6 and go to HTTP; the
        // seventh sees 6 > 5, resets both fields and may use the store. Opens of other URLs do not
        // count.
        if (forceLoadFromNativeCount > 5) {
            Log.v(TAG, "reset forceLoadFromNative false");
            forceLoadFromNative = false;
            forceLoadFromNativeCount = 0;
        }
        if (forceLoadFromNative) {
            if(readAsV2V) {
                Log.v(TAG, "forceLoadFromNativeCount: " + forceLoadFromNativeCount);
                forceLoadFromNativeCount++;
            }
            readAsV2V = false;
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        updateUri(dataSpec.uri);
        if (readAsV2V) {
            return openChunk(dataSpec);
        } else {
            Log.v(TAG, "fetch with httpDataSource " + this.url);
            String url;
            // Tokens are added only on the HTTP path.
            if (this.isTokenConfigOn) {
                url = TokenManager.getInstance().addTokenToUrl(this.url);
            }else {
                url = this.url;
            }
            // Only position, length and key carry over to the new DataSpec; its other fields take
            // their defaults.
            long response = this.httpDataSource.open(new DataSpec(Uri.parse(url), dataSpec.position, dataSpec.length, dataSpec.key));
            // The URI is refreshed from the HTTP source so redirects are reflected. This re-runs
            // the readAsV2V decision, but this open stays on HTTP for read and close.
            this.updateUri(this.httpDataSource.getUri());
            this.readAsV2V = false;
            return response;
        }
    }

    private long openChunk(DataSpec dataSpec) throws IOException {
        Log.v(TAG, "fetch " + this.url);

        ResourceManager.getInstance().getResourceEventSender(url, -1);

        tsLong = System.currentTimeMillis();
        // With a single thread, waits from this instance run one after another.
        Future<Boolean> waitForChunk = executorService.submit(new WaitForChunk());
        try {
            // This blocks the loading thread for up to about 8 s while WaitForChunk polls Storage.
            // A failure is only logged, and the store is checked anyway. A cancelled load stops
            // the wait and keeps its interrupt.
            waitForChunk.get();
        } catch (InterruptedException | ExecutionException e) {
            waitForChunk.cancel(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Log.e(TAG, e.getMessage() == null ? e.toString() : e.getMessage());
        }

        // The store is read by urlBase even after a timeout. A missing chunk becomes an
        // IOException, which the loader sees as a failed load.
        Chunk chunk = Storage.store.get(urlBase);
        if (chunk == null) {
            data = null;
            Log.e(TAG, "chunk not available " + this.url);
            throw new IOException("chunk not available " + this.url);
        } else {
            tsLong = System.currentTimeMillis() - tsLong;
            Log.v(TAG, urlBase + " get source time is " + tsLong / 1000);

            data = chunk.getContent();
            // Each chunk is used once, so a second open of the same URL waits for a new chunk.
            Storage.removeChunk(urlBase);

            // The position is cast to int, so it must fit in an int.
            this.readPosition = (int) dataSpec.position;
            if (data == null) {
                return C.RESULT_END_OF_INPUT;
            }
            // An unknown length (C.LENGTH_UNSET) means reading from the position to the end of the
            // chunk. For a 1000-byte chunk at position 200, that gives 800 bytes.
            bytesRemaining = (int) (dataSpec.length == C.LENGTH_UNSET ? data.length - dataSpec.position : dataSpec.length);

            // A zero length throws, and so does an overrun: for example, position 900 and length
            // 200 on a 1000-byte chunk reach 1100.
            if (bytesRemaining <= 0 || (readPosition + bytesRemaining) > data.length) {
                throw new IOException("Unsatisfiable range: [" + readPosition + ", " + dataSpec.length
                        + "], length: " + data.length);
            }
            return bytesRemaining;
        }
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        if (!readAsV2V) {
            return httpDataSource.read(target, offset, length);
        }
        // Zero-length reads return 0, as DataSource requires.
        if (length == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // Example: with 800 bytes left and length 4096, 800 bytes are copied; the next call
        // returns end of input.
        int bytesRead = Math.min(length, bytesRemaining);
        System.arraycopy(data, readPosition, target, offset, bytesRead);
        readPosition += bytesRead;
        bytesRemaining -= bytesRead;
        return bytesRead;
    }

    @Override
    public Uri getUri() {
        // The HTTP source's URI, which shows redirects, wins when it has one; otherwise this
        // returns the last URI set by updateUri.
        if (httpDataSource != null && httpDataSource.getUri() != null) {
            return httpDataSource.getUri();
        }
        return this.uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        if (httpDataSource == null) {
            return Collections.emptyMap();
        }
        return httpDataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        if (readAsV2V) {
            // On the chunk path nothing is held open, so only the URI is cleared.
            this.uri = null;
        } else {
            httpDataSource.close();
        }
    }

    /**
     * Polls the store every 100 ms. Once more than 8000 ms have passed (after 81 sleeps, about 8.1
     * s), it sets forceLoadFromNative and stops. It returns true either way, so openChunk checks
     * the store itself.
     */
    private class WaitForChunk implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            long sleepTime = 0;
            while (Storage.store.get(urlBase) == null) {
                Thread.sleep(100);
                sleepTime = sleepTime + 100;
                if (8000 < sleepTime) {
                    Log.v(TAG, "set forceLoadFromNative");
                    forceLoadFromNative = true;
                    break;
                }
            }
            return true;
        }
    }
}
