/*
 * Creates one EBDataSource per request, attaches the given transfer listener and, when a cache is
 * supplied, wraps the source in a CacheDataSource.
 */
package com.beldevel.player;

import android.content.Context;

import com.beldevel.tools.Constants;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

public final class EBDataSourceFactory implements DataSource.Factory {

	private final String userAgent;
	private final Context context;
	private final TransferListener listener;
	private final SimpleCache cache;

	EBDataSourceFactory(Context context, String userAgent, SimpleCache cache, TransferListener listener) {
		this.userAgent = userAgent;
		this.context = context;
		this.cache = cache;
		this.listener = listener;
	}

	@Override
	public DataSource createDataSource() {
		DataSource dataSource = new EBDataSource(context, userAgent);
		dataSource.addTransferListener(listener);
		// Without a cache, reads go straight to EBDataSource; otherwise CacheDataSource gets flags
		// 0 and the configured maximum cache file size.
		if (cache == null) return dataSource;
		return new CacheDataSource(cache, dataSource, 0, Constants.DEFAULT_MAX_CACHE_FILE_SIZE);
	}
}
