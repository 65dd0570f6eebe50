/*
 * Saves one registered cache map to its private file on the IntentService worker thread. Because
 * it is started with startForegroundService, Android requires it to call startForeground soon
 * after it is created, which onCreate does through enterForeground. onHandleIntent looks up the
 * map, writes it with write and reports the outcome by local broadcast.
 */
package com.Briderix.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file and
 * broadcasts SAVED, or ERROR. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	/**
	 * The notification goes on the "audio_cache" channel that AudioCacheService creates.
	 */
	static void enterForeground(Service service) {
		// The notification id comes from the app's resources.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
	
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier contents of the file.
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			map.write(out);
		} finally {
			// Closing flushes the buffered stream; without it the data could stay in the buffer
			// and never reach the file.
			out.close();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, so the service is in the foreground before any intent is handled.
		enterForeground(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getMap(filename);
		// Starts as ERROR, so a file with no registered map is reported as ERROR too.
		String result = "ERROR";
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				// The failure is only logged; receivers learn of it from the ERROR broadcast.
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.Briderix.music.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers which file the result is for.
		broadcast.putExtra("com.Briderix.music.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
}
