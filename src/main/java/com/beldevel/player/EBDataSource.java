/*
 * Serves ExoPlayer reads of media segments either from the shared chunk Storage, which peer
 * connections fill, or over HTTP. Each open recomputes the URL state from the request. A .ts or
 * .aac segment, while Metrics reports more than 10000 buffered, is requested from
 * PeerConnectionsManager and then read from an in-memory byte array. Anything else goes to a
 * wrapped default data source, signed by TokenManager when one exists. The readAsV2V flag that
 * open sets decides the branch read and close take later, so open must run before either.
 */
package com.beldevel.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.beldevel.rtcConnection.PeerConnectionsManager;
import com.beldevel.storage.Chunk;
import com.beldevel.storage.Storage;
import com.beldevel.token.TokenManager;
import com.beldevel.tools.Constants;
import com.beldevel.tools.Metrics;
import com.beldevel.tools.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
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

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class EBDataSource implements DataSource {

	private static final String TAG = EBDataSource.class.getSimpleName();
	// Handles every request not served from Storage; it also supplies the response headers and,
	// once it holds a URI, the value of getUri.
	private final DefaultDataSource httpDataSource;
	// Bytes still to deliver from data in the Storage path, starting at readPosition; openChunk
	// sets them and each read reduces them.
	private int bytesRemaining;
	private Uri uri;
	private boolean isChunk;
	private boolean hasBuffer;
	// Chosen in updateUri: true only for a segment URL while more than 10000 of buffer is
	// reported; read and close branch on it.
	private boolean readAsV2V;
	private byte[] data;
	private int readPosition;
	private String url;
	// url with its query string cut off; it is the key under which Storage holds a chunk and the
	// base the token is added to.
	private String urlSmall;
	// Single thread, so each open blocks on at most one chunk wait at a time; it ends after a
	// second without work, so a data source no longer used leaves no thread behind.
	private ExecutorService executorService = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	// Builds the fallback path: 8000 ms connect and read timeouts, cross-protocol redirects
	// allowed, wrapped in a DefaultDataSource so that non-HTTP URIs also open.
	public EBDataSource(Context context, String userAgent) {
		HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, 8000, 8000, true);
		httpDataSource = new DefaultDataSourceFactory(context, httpDataSourceFactory).createDataSource();
	}

	@Override
	public void addTransferListener(TransferListener transferListener) {
		httpDataSource.addTransferListener(transferListener);
	}

	@Override
	public void close() throws IOException {
		// For a Storage read only the URI is dropped, and data stays referenced until the next
		// openChunk replaces it; the HTTP source is closed only when the last open took the HTTP
		// path.
		if (readAsV2V) {
			Log.v(TAG, "close chunk from peerstream " + url);
			uri = null;
		} else {
			Log.v(TAG, "close url " + url);
			httpDataSource.close();
		}
	}

	@Override
	public Map<String, List<String>> getResponseHeaders() {
		return httpDataSource == null ? Collections.<String, List<String>>emptyMap() : httpDataSource.getResponseHeaders();
	}

	@Override
	public Uri getUri() {
		// Prefers the HTTP source's URI, which after a redirect is the final one; otherwise falls
		// back to the last URI given to updateUri, as for a Storage read.
		return httpDataSource != null && httpDataSource.getUri() != null ? httpDataSource.getUri() : uri;
	}

	// Overridden methods
	@Override
	public long open(DataSpec dataSpec) throws IOException {
		// Sets url, urlSmall and readAsV2V from the requested URI; every step below depends on
		// this running first.
		updateUri(dataSpec.uri);
		if (readAsV2V) {
			Log.v(TAG, "open chunk " + url);
			return openChunk(dataSpec);
		} else {

			TokenManager tokenManager = TokenManager.instance();
			String requestUrl = null;
			// Without a TokenManager the query-less URL goes out unsigned, so any query string on
			// the original request is left off in both branches.
			if (tokenManager == null) {
				requestUrl = urlSmall;
			} else {
				requestUrl = tokenManager.addTokenTo(urlSmall);
			}

				Log.v(TAG, "open url " + requestUrl);


			// The request takes the signed URL with the caller's position, length and key.
			long result = httpDataSource.open(new DataSpec(Uri.parse(requestUrl), dataSpec.position, dataSpec.length, dataSpec.key));
			// Re-derives url from the final URI after a redirect; this open stays on HTTP for read
			// and close, whatever the buffer now says.
			updateUri(httpDataSource.getUri());
			readAsV2V = false;
			return result;
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws IOException {
		if (readAsV2V) {
			// A zero-length read returns 0 even at the end; otherwise end of input is reported
			// once bytesRemaining reaches 0.
			if (readLength == 0) {
				return 0;
			} else if (bytesRemaining == 0) {
				return C.RESULT_END_OF_INPUT;
			} else {
				// Copies at most what is left: with 1000 bytes left and readLength 4096, 1000
				// bytes are copied, readPosition advances by 1000 and the next call returns end of
				// input.
				int bytesRead = Math.min(readLength, bytesRemaining);
				System.arraycopy(data, readPosition, buffer, offset, bytesRead);
				readPosition += bytesRead;
				bytesRemaining -= bytesRead;
				return bytesRead;
			}
		} else {
			if(this.url.contains("chunks")){
				Log.v(TAG, new String(buffer, "UTF-8"));
			}
			return httpDataSource.read(buffer, offset, readLength);
		}
	}

	// Own methods
	private long openChunk(DataSpec dataSpec) throws IOException {
		Log.v(TAG, "fetch " + url);
		// Asks peers for the chunk by its full URL with the configured timeout; the result is not
		// returned here but looked up in Storage under urlSmall.
		PeerConnectionsManager.getInstance().fetch(url, Utils.getChunkTimeout());
		Future<Boolean> waitForChunk = executorService.submit(new WaitForChunk());
		try {
			// Blocks the loader thread for up to about 14 s; a failure is only logged, and the
			// Storage check below decides. A cancelled load stops the wait and keeps its interrupt.
			waitForChunk.get();
		} catch (InterruptedException | ExecutionException e) {
			waitForChunk.cancel(true);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			String message = e.getMessage();
			Log.e(TAG, message == null ? e.toString() : e.getMessage());
		}
		// Only Storage counts: a chunk that arrives late or not at all ends this open with an
		// IOException.
		Chunk chunk = Storage.store.get(urlSmall);
		if (chunk == null) {
			Log.e(TAG, "chunk not available " + url);
			data = null;
			throw new IOException("chunk not available " + url);
		} else {
			data = chunk.getContent();
		}
			Log.v(TAG, "end wait " + url);
		readPosition = (int) dataSpec.position;
		if (data == null) {return C.LENGTH_UNSET;}
		// With an unset length the rest of the chunk is served: a 5000-byte chunk opened at
		// position 1000 gives bytesRemaining 4000, while position 1000 with length 4500 would end
		// past 5000 and is refused.
		bytesRemaining = (int) (dataSpec.length == C.LENGTH_UNSET ? data.length - dataSpec.position : dataSpec.length);
		if (bytesRemaining <= 0 || (readPosition + bytesRemaining) > data.length) {
			throw new IOException("Unsatisfiable range: " + "[" + readPosition + ", " + dataSpec.length + "], length: " + data.length);
		}
		return bytesRemaining;
	}

	private void updateUri(Uri newUri) {
		uri = newUri;
		url = uri.toString();
		urlSmall = url.split("\\?")[0];
		// Segments are recognized by a .ts or .aac extension, with or without a query string;
		// other URLs never take the Storage path.
		isChunk = url.endsWith(".ts") || url.contains(".ts?") || url.endsWith(".aac") || url.contains(".aac?");
		// Compares against the value EBMediaSourceEventListener stores after each completed load
		// (buffered minus played, in ms), so 10000 means more than 10 s ahead; with less, segments
		// come over HTTP.
		hasBuffer = Metrics.getInstance().getBufferLength() > 10000;
		readAsV2V = isChunk && hasBuffer;
	}

	// Polls the storage until the chunk arrives or about 14 seconds have passed.
	private class WaitForChunk implements Callable<Boolean> {

		@Override
		public Boolean call() throws Exception {
			long totalWait = 0;
			// Checks every 100 ms and stops once Storage holds the chunk or totalWait passes
			// FETCH_TIMEOUT; the return value is not read, since openChunk checks Storage itself.
			while (Storage.store.get(urlSmall) == null) {
				Thread.sleep(100);
				totalWait += 100;
				if (Constants.FETCH_TIMEOUT < totalWait) {
					break;
				}
			}
			return true;
		}
	}
}
