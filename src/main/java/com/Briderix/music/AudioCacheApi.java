/*
 * Cache operations by key, offered to bound components. The per-key getters and setters match
 * AudioCacheMap's, and Listener is the type AudioCacheMap.itemListener holds.
 */
package com.Briderix.music;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the components bound to it.
 */
public interface AudioCacheApi {
	
	interface Listener {
		/**
		 * Called from AudioCacheMap.setState, on the thread that set the state.
		 */
		void onItemStatusChanged(String key, CacheItem.CacheState state);
	}
	
	boolean delete(String key);
	
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	
	void queueDownload(String key);
	
	CacheItem getItem(String key);
	
	String getPath(String key);
	
	boolean hasItem(String key);
	
	boolean isCached(String key);
	
	void setItemStatus(String key, CacheItem.CacheState status);
	
	void setItemAvailable(String key, boolean available);
	
	void setItemProgress(String key, int progress);
	
}
