/*
 * Stream formats the player builds; two of them count as low-latency.
 */
package com.beldevel.player;

public enum SourceType {

	HLS,
	HLS_LOW_LATENCY,
	DASH,
	DASH_LOW_LATENCY;

	public boolean isLowLatency() {
		return this == DASH_LOW_LATENCY || this == HLS_LOW_LATENCY;
	}
}
