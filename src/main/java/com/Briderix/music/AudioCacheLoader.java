/*
 * Loads one saved cache file on the IntentService worker thread. onHandleIntent checks
 * AudioCacheService's not-found mark, reads the file through read and AudioCacheMap.read, then
 * hands the map to the service; the outcome is one local broadcast whose action ends in the result
 * name.
 */
package com.Briderix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService before it broadcasts LOADED. A missing file, or one marked not found, gives
 * FILE_NOT_FOUND and a damaged one ERROR. MERGE_AND_DELETE goes back on each broadcast.
 */
public class AudioCacheLoader extends IntentService {
	
	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	static AudioCacheMap read(Context context, String filename) throws IOException {
		// Built with no delete listener.
		final AudioCacheMap map = new AudioCacheMap(null);
		final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			map.read(in);
		} finally {
			// The file is closed even when read throws.
			in.close();
		}
		return map;
	}
	
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
		// Starts as FILE_NOT_FOUND, so a file marked not found skips reading and is still
		// reported.
		String result = "FILE_NOT_FOUND";
		if (!AudioCacheService.isNotFound(this, filename)) {
			try {
				final AudioCacheMap map = read(this, filename);
				// Checked after the read, so a load cancelled during reading never registers its
				// map.
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerMap(filename, map);
					result = "LOADED";
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch has to come before the
				// general one.
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// For example, a successful read sends an action ending in "broadcast.LOADED".
		final Intent broadcast = new Intent("com.Briderix.music.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Briderix.music.extra.FILENAME", filename);
		// Copied from the request and false when absent, so receivers can act on it.
		broadcast.putExtra("com.Briderix.music.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.Briderix.music.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
}
