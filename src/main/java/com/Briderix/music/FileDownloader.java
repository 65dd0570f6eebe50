/*
 * Downloads one file per request on the IntentService worker thread. onHandleIntent announces
 * DOWNLOADING, opens the connection, rejects responses other than 200 and any listed MIME type,
 * then copies the body to the target file while sending PROGRESS. It ends with DOWNLOADED,
 * CANCELLED or ERROR. createBroadcast gives each broadcast the same identifying extras, and
 * cancelled, set by onDestroy, is checked before each block is read.
 */
package com.Briderix.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET and reports through local broadcasts, each
 * carrying FROM_URI, TO_PATH and the request's AUDIO_CACHE_FILENAME. A download still running
 * when the service is destroyed stops and reports CANCELLED.
 */
public class FileDownloader extends IntentService {
	
	private static final String BROADCAST_PREFIX = "com.Briderix.music.FileDownloader.broadcast.";
	
	/**
	 * Set by onDestroy on the main thread and polled by the copy loop, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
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
		// Created before the try, so both the cancel path and the catch can delete the file.
		final File file = new File(intent.getStringExtra("com.Briderix.music.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try {
			// Sent before connecting, so receivers hear of the request even if it fails at once.
			broadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADING"));
			// The cast holds only for http and https URLs.
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.Briderix.music.extra.FROM_URI")).openConnection();
			final String accept = intent.getStringExtra("com.Briderix.music.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request and waits for the status line.
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP " + code);
				// Returning here still runs the finally block, which disconnects.
				return;
			}
			// The MIME type is compared without its parameters, such as "; charset=UTF-8".
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Briderix.music.extra.UNACCEPTABLE_MIME_TYPES");
			// For example, "audio/MPEG; charset=x" is compared as "audio/mpeg", so the entries in
			// the list must be lower case to match.
			if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				broadcastError(intent, "Unacceptable MIME type " + type);
				return;
			}
			// getContentLength returns -1 when the server sends no length; TOTAL_BYTES then
			// carries -1.
			final long total = connection.getContentLength();
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				long bytes = 0;
				long lastProgressTime = 0;
				int count;
				// read returns -1 at the end of the body; a cancel stops the loop before the next
				// read.
				while (!cancelled && ((count = in.read(buffer)) >= 0)) {
					out.write(buffer, 0, count);
					bytes += count;
					// PROGRESS goes out for the first block and then at most twice a second.
					final long now = SystemClock.elapsedRealtime();
					// For example, with the first block at time t, blocks at t+300 ms are skipped
					// and the next PROGRESS goes out at t+520 ms.
					if ((lastProgressTime == 0) || (now - lastProgressTime >= 500)) {
						lastProgressTime = now;
						final Intent progress = createBroadcast(intent, "PROGRESS");
						progress.putExtra("com.Briderix.music.extra.PROGRESS_BYTES", bytes);
						progress.putExtra("com.Briderix.music.extra.TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progress);
					}
				}
			} finally {
				// Both streams are closed before the cancel check, so the partly written file can
				// then be deleted.
				out.close();
				in.close();
			}
			if (cancelled) {
				// The partial file is removed, so it is never left looking like a finished
				// download.
				file.delete();
				broadcastManager.sendBroadcast(createBroadcast(intent, "CANCELLED"));
				return;
			}
			final Intent downloaded = createBroadcast(intent, "DOWNLOADED");
			// DOWNLOADED also carries every extra of the request, beyond the three that
			// createBroadcast sets.
			downloaded.putExtras(intent);
			broadcastManager.sendBroadcast(downloaded);
		} catch (IOException e) {
			// On any I/O failure, the file, partial or empty, is removed before ERROR is sent.
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			// Runs on every path, including the early returns.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so receivers can match
	 * it to its request.
	 */
	private Intent createBroadcast(Intent request, String name) {
		final Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Briderix.music.extra.FROM_URI", request.getStringExtra("com.Briderix.music.extra.FROM_URI"));
		broadcast.putExtra("com.Briderix.music.extra.TO_PATH", request.getStringExtra("com.Briderix.music.extra.TO_PATH"));
		broadcast.putExtra("com.Briderix.music.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.Briderix.music.extra.AUDIO_CACHE_FILENAME"));
		return broadcast;
	}
	
	private void broadcastError(Intent request, String message) {
		final Intent error = createBroadcast(request, "ERROR");
		// The message is either "HTTP" with the status code, the rejected MIME type, or the
		// exception's text.
		error.putExtra("com.Briderix.music.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(error);
	}
	
}
