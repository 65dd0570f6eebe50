/*
 * A mutable cache entry; its fields are volatile because worker threads set them while other
 * threads read them.
 */
package com.Briderix.music;

/**
 * One entry of an AudioCacheMap: where the track is stored, whether its file is there, and how
 * its download stands.
 */
public final class CacheItem {
	
	public enum CacheState {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	/**
	 * A new entry is READY, with an empty path, not available and at progress 0.
	 */
	volatile CacheState state = CacheState.READY;
	volatile String path = "";
	volatile boolean available;
	volatile int progress;
	
	static CacheItem empty() {
		return new CacheItem();
	}
	
}
