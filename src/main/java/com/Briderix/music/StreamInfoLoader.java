/*
 * Builds the status-page URL from a stream URI's scheme, host and port, reads the whole body,
 * strips tags and matches the comma-separated fields. Each outcome goes to one callback method,
 * and the boolean return mirrors which one.
 */
package com.Briderix.music;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page /7.html of a stream's server, whose body reads
 * "listeners,status,peak,max,unique,bitrate,song title". Runs on the calling thread.
 */
final class StreamInfoLoader {
	
	interface DataCallback {
		void onStreamInfo(StreamInfo result);
		
		/**
		 * errorCode -1: the page does not parse; -2: no connection (html is null); -3: the stream
		 * is down.
		 */
		void onError(String html, int errorCode);
	}
	
	/**
	 * Group 1 is the second field, the status, and group 2 is everything after the sixth comma. A
	 * title with commas therefore stays whole, and DOTALL lets it span lines.
	 */
	private static final Pattern BODY = Pattern.compile("\\d+,(\\d+),\\d+,\\d+,\\d+,\\d+,(.*)", Pattern.DOTALL);
	
	/**
	 * Returns false where the callback got onError.
	 */
	static boolean load(final String streamUri, final DataCallback callback) {
		final String html;
		try {
			final Uri uri = Uri.parse(streamUri);
			final HttpURLConnection connection = (HttpURLConnection) new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html").openConnection();
			// The server answers with the status page, rather than the stream, only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				final InputStream in = connection.getInputStream();
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int count; (count = in.read(buffer)) >= 0; ) {
					body.write(buffer, 0, count);
				}
				html = body.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure ends here with no page, including a malformed URL or an error status
			// that makes getInputStream throw.
			callback.onError(null, -2);
			return false;
		}
		// Tags go first, so "<html><body>3,1,...</body></html>" reaches the pattern as the bare
		// field list.
		final Matcher matcher = BODY.matcher(html.replaceAll("<[^>]*>", "").trim());
		if (!matcher.matches()) {
			callback.onError(html, -1);
			return false;
		}
		// Only the exact text "0" in the status field takes this branch; any other digits count as
		// up.
		if ("0".equals(matcher.group(1))) {
			callback.onError(html, -3);
			return false;
		}
		callback.onStreamInfo(new StreamInfo(matcher.group(2)));
		return true;
	}
	
}
