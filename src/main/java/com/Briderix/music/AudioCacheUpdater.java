/*
 * Marks one download as finished in a cache map, loading that map from its file when none is
 * registered, and writes the map back. onCreate enters the foreground with AudioCacheSaver's
 * notification, as startForegroundService requires. onDestroy sets cancelled, which is checked
 * only between changing the map and writing it.
 */
package com.Briderix.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for another cache file than the one in use: KEY is stored as
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its
 * file, else a new one), and the file is written. SAVED, ERROR or CANCELLED carries the
 * request's extras. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
	
	/**
	 * Set on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}
	
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if ((intent == null) || !"com.Briderix.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.Briderix.music.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.Briderix.music.extra.KEY");
		String result;
		try {
			// A registered map is changed in place, so the change is visible to the map's other
			// users at once.
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file yields a new map, so the first download recorded for a cache
					// file creates that file.
					map = new AudioCacheMap(null);
				}
			}
			// Path and availability are set before the state, because setState notifies the
			// listener, which then sees a complete entry.
			map.setPath(key, intent.getStringExtra("com.Briderix.music.extra.PATH"));
			map.setAvailable(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// A cancel that comes this late leaves a registered map already changed but not
			// written to its file.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheSaver.write(this, filename, map);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.Briderix.music.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras, KEY and PATH included, go back with the result.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
}
